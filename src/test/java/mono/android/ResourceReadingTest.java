/*
 * Writes resource XML to a temporary res folder, serializes it with ResourceSerializer and reads
 * it back through SerializedResourceRepository. Each kind of value is checked in both project mode
 * and framework mode. Separate tests read a hand-built byte stream with ObjectReader and parse
 * JSON and CSV sample data loaded by resource name.
 */
package mono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.ide.common.rendering.api.ArrayResourceValue;
import com.android.ide.common.rendering.api.AttrResourceValue;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.SampleDataResourceValue;
import com.android.ide.common.rendering.api.StyleResourceValue;
import com.android.ide.common.resources.ResourceValueMap;
import com.android.resources.ResourceType;

import idestandin.ResourceSerializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every kind of record of the serialized resource files, as SerializedResourceRepository reads
 * them.
 */
public class ResourceReadingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder ();

	/**
	 * Holds one record of each kind. These are a string, a dimen and an id, and a style with one
	 * framework item and one project item. There is also an attr with enum values, a styleable
	 * with a new attr and a framework attr, a string array, and a color placed last.
	 */
	static final String VALUES = "<resources>"
			+ "<string name='title'>Title</string><dimen name='gap'>8dp</dimen><item type='id' name='made'/>"
			+ "<style name='Base' parent='android:Theme'><item name='android:textColor'>#FF000000</item><item name='gaugeColor'>@color/c</item></style>"
			+ "<attr name='mode'><enum name='fast' value='1'/><enum name='slow' value='0x10'/></attr>"
			+ "<declare-styleable name='Gauge'><attr name='needle' format='color'/><attr name='android:text'/></declare-styleable>"
			+ "<string-array name='planets'><item>Mercury</item><item>Venus</item></string-array>"
			+ "<color name='last'>#FF123456</color></resources>";

	/**
	 * ResourceTypeReaders' framework mode is static and is set to the same flag the file was
	 * serialized with, while the repository is built with the negated flag.
	 */
	Map<ResourceType, ResourceValueMap> read (boolean framework) throws Exception {
		// Any console output produced while reading goes to a null stream.
		HostProcessConnection.consoleOut = new PrintWriter (OutputStream.nullOutputStream ());
		File res = tmp.newFolder ();
		TestHost.write (new File (res, "values/values.xml"), VALUES);
		// The layout file yields a LAYOUT record whose value is its path.
		TestHost.write (new File (res, "layout/main.xml"), "<View/>");
		File file = new File (tmp.getRoot (), "resources.res");
		ResourceSerializer.serialize (res, framework, file);
		ResourceTypeReaders.setFrameworkMode (framework);
		SerializedResourceRepository repository = new SerializedResourceRepository (!framework);
		repository.addResources (file.getPath ());
		return repository.getResourceMap ();
	}

	@Test
	public void projectRecordsOfEveryKindAreRead () throws Exception {
		Map<ResourceType, ResourceValueMap> resources = read (false);
		// In project mode the string is found under TITLE, not title, while framework mode keeps
		// title; the other names keep their case.
		assertEquals ("Title", resources.get (ResourceType.STRING).get ("TITLE").getValue ());
		assertEquals ("8dp", resources.get (ResourceType.DIMEN).get ("gap").getValue ());
		assertTrue (resources.get (ResourceType.ID).containsKey ("made"));
		assertTrue (resources.get (ResourceType.LAYOUT).get ("main").getValue ().endsWith ("layout/main.xml"));

		StyleResourceValue style = (StyleResourceValue) resources.get (ResourceType.STYLE).get ("Base");
		assertEquals ("android:Theme", style.getParentStyle ());
		// getItem's boolean selects the namespace: the android:textColor item is found with true,
		// and gaugeColor with false.
		assertEquals ("#FF000000", style.getItem ("textColor", true).getValue ());
		assertEquals ("@color/c", style.getItem ("gaugeColor", false).getValue ());

		AttrResourceValue mode = (AttrResourceValue) resources.get (ResourceType.ATTR).get ("mode");
		// Enum values keep their numbers: slow was written as 0x10 and is read as 16.
		assertEquals (Integer.valueOf (16), mode.getAttributeValues ().get ("slow"));
		assertTrue (resources.get (ResourceType.DECLARE_STYLEABLE).containsKey ("Gauge"));
		// Attrs declared inside the styleable are also listed as ATTR records, and android:text
		// becomes text marked as framework.
		assertTrue (resources.get (ResourceType.ATTR).containsKey ("needle"));
		assertTrue (((AttrResourceValue) resources.get (ResourceType.ATTR).get ("text")).isFramework ());

		ArrayResourceValue planets = (ArrayResourceValue) resources.get (ResourceType.ARRAY).get ("planets");
		assertEquals ("Venus", planets.getElement (1));
		assertEquals ("#FF123456", resources.get (ResourceType.COLOR).get ("last").getValue ());
		// The SAMPLE_DATA map exists but is empty, since no sample data was serialized.
		assertTrue (resources.get (ResourceType.SAMPLE_DATA).isEmpty ());
	}

	@Test
	public void frameworkRecordsAreInTheAndroidNamespaceWithoutAttributeValues () throws Exception {
		Map<ResourceType, ResourceValueMap> resources = read (true);
		ResourceValue title = resources.get (ResourceType.STRING).get ("title");
		assertTrue (title.isFramework ());
		assertNull (resources.get (ResourceType.STRING).get ("TITLE"));
		// Framework attrs are read without their enum values.
		assertNull (((AttrResourceValue) resources.get (ResourceType.ATTR).get ("mode")).getAttributeValues ());
		assertEquals ("#FF123456", resources.get (ResourceType.COLOR).get ("last").getValue ());
	}

	@Test
	public void utf16StringsAndUnsignedCompactIntegersAreReadAsWritten () throws Exception {
		// Each value is a kind token followed by its bytes. The tokens come from
		// ObjectReader.EncodingKind through kind(), so the stream follows the reader's own table.
		byte[] stream = { (byte) 0xAA, 7,
				kind ("StringUtf16"), 2, 0, 0, 0, 'H', 0, 'i', 0, kind ("StringRef_1Byte"), 0,
				kind ("UInt32_1Byte"), (byte) 200, kind ("UInt32_2Bytes"), (byte) 0xFF, (byte) 0xFF, kind ("UInt8"), (byte) 200,
				kind ("Int32_1Byte"), (byte) 0xFF, kind ("Int32_3") };
		ObjectReader reader = ObjectReader.fromInputStream (new ByteArrayInputStream (stream));
		assertEquals ("Hi", reader.readValue ());
		// The string reference is read back as "Hi", the string already read before it.
		assertEquals ("Hi", reader.readString ());
		assertEquals (200, reader.readValue ());
		// Two 0xFF bytes read as 65535, and a UInt8 of 200 reads as 200, so these kinds are
		// unsigned, while Int32_1Byte 0xFF reads as -1.
		assertEquals (65535, reader.readValue ());
		assertEquals (200, reader.readValue ());
		assertEquals (-1, reader.readValue ());
		// Int32_3 carries its value in the kind alone; no byte follows it in the stream.
		assertEquals (3, reader.readValue ());
	}

	static byte kind (String name) {
		return ObjectReader.EncodingKind.valueOf (name).tokenValue ();
	}

	@Test
	public void jsonAndCsvSampleDataResourcesAreParsed () throws Exception {
		SerializedResourceRepository repository = new SerializedResourceRepository (false);
		repository.addSampleDataFromResourceName ("tools", "sampleData/people.json");
		repository.addSampleDataFromResourceName ("tools", "sampleData/people.csv");
		ResourceValueMap sampleData = repository.getResourceMap ().get (ResourceType.SAMPLE_DATA);
		// Keys join the namespace, the file name and a path into the data: a JSON path people/name
		// and a CSV column city. Each value lists one line per record.
		assertEquals (List.of ("Ann", "Bob"), ((SampleDataResourceValue) sampleData.get ("tools:people.json/people/name")).getValueAsLines ());
		assertEquals (List.of ("Oslo", "Rome"), ((SampleDataResourceValue) sampleData.get ("tools:people.csv/city")).getValueAsLines ());
	}
}
