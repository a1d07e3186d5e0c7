// Part of the IDE stand-in: serializes a res folder into the resource file that a designer
// session's Initialize reads (the format of mono.android.ObjectReader and ResourceTypeReaders).
package idestandin;

import com.android.SdkConstants;
import com.android.resources.ResourceFolderType;
import com.android.resources.ResourceType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceSerializer {
	// Tags of ObjectReader.EncodingKind and indexes of ObjectReader's type readers.
	static final int KIND_NULL = 0;
	static final int KIND_OBJECT = 2;
	static final int KIND_STRING_UTF8 = 6;
	static final int READER_RESOURCE_TYPE = 1;
	static final int READER_SIMPLE = 2;
	static final int READER_FILE = 3;
	static final int READER_DECLARE_STYLEABLE = 5;
	static final int READER_STYLE = 6;
	static final int READER_TOP_LEVEL_ATTR = 8;
	static final int READER_ARRAY = 9;
	static final int READER_GENERATED_ID = 10;

	final boolean framework;
	ByteArrayOutputStream records = new ByteArrayOutputStream ();
	int count;

	/**
	 * In framework mode the enum and flag values of attributes are left out, as the host reads
	 * none there.
	 */
	ResourceSerializer (boolean framework) {
		this.framework = framework;
	}

	public static void serialize (File resDir, boolean framework, File outFile) throws IOException, XmlPullParserException {
		ResourceSerializer serializer = new ResourceSerializer (framework);
		File[] folders = resDir.listFiles (File::isDirectory);
		if (folders == null)
			throw new IOException ("No res folder: " + resDir);
		Arrays.sort (folders);
		for (File folder : folders) {
			File[] files = folder.listFiles (File::isFile);
			Arrays.sort (files);
			ResourceFolderType folderType = ResourceFolderType.getFolderType (folder.getName ());
			for (File file : files) {
				if (folderType == ResourceFolderType.VALUES)
					serializer.addValues (file);
				else if (folderType != null)
					serializer.addFile (ResourceType.getEnum (folderType.getName ()), file);
			}
		}
		outFile.getParentFile ().mkdirs ();
		Files.write (outFile.toPath (), serializer.toByteArray ());
	}

	byte[] toByteArray () throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		out.write (0xAA);
		out.write (7);
		writeInt (out, count);
		records.writeTo (out);
		return out.toByteArray ();
	}

	void addFile (ResourceType type, File file) throws IOException {
		String name = file.getName ();
		int dot = name.indexOf ('.');
		beginRecord (READER_FILE);
		writeType (type);
		writeString (dot == -1 ? name : name.substring (0, dot));
		writeString (file.getAbsolutePath ());
	}

	void addValues (File file) throws IOException, XmlPullParserException {
		try (Reader reader = new FileReader (file, StandardCharsets.UTF_8)) {
			KXmlParser parser = new KXmlParser ();
			parser.setInput (reader);
			parser.nextTag ();
			while (parser.nextTag () == XmlPullParser.START_TAG)
				addValue (parser);
		}
	}

	void addValue (KXmlParser parser) throws IOException, XmlPullParserException {
		String tag = parser.getName ();
		String name = parser.getAttributeValue (null, SdkConstants.ATTR_NAME);
		String typeName = "item".equals (tag) ? parser.getAttributeValue (null, SdkConstants.ATTR_TYPE) : tag;
		switch (tag) {
			case "style": {
				String parent = parser.getAttributeValue (null, SdkConstants.ATTR_PARENT);
				List<String> items = new ArrayList<> ();
				while (parser.nextTag () == XmlPullParser.START_TAG) {
					items.add (parser.getAttributeValue (null, SdkConstants.ATTR_NAME));
					items.add (parser.nextText ().trim ());
				}
				beginRecord (READER_STYLE);
				writeType (ResourceType.STYLE);
				writeString (name);
				records.write (KIND_NULL);
				writeString (parent);
				writeInt (records, items.size ());
				for (String item : items) {
					records.write (KIND_STRING_UTF8);
					writeRawString (item);
				}
				return;
			}
			case "attr":
				beginRecord (READER_TOP_LEVEL_ATTR);
				writeType (ResourceType.ATTR);
				writeString (name);
				records.write (KIND_NULL);
				writeAttrValues (parser);
				return;
			case "declare-styleable": {
				ByteArrayOutputStream saved = records;
				ByteArrayOutputStream attrs = records = new ByteArrayOutputStream ();
				int attrCount = 0;
				while (parser.nextTag () == XmlPullParser.START_TAG) {
					writeString (parser.getAttributeValue (null, SdkConstants.ATTR_NAME));
					writeAttrValues (parser);
					attrCount++;
				}
				records = saved;
				beginRecord (READER_DECLARE_STYLEABLE);
				writeType (ResourceType.DECLARE_STYLEABLE);
				writeString (name);
				records.write (KIND_NULL);
				writeInt (records, attrCount);
				attrs.writeTo (records);
				return;
			}
			case "string-array":
			case "integer-array":
			case "array": {
				List<String> elements = new ArrayList<> ();
				while (parser.nextTag () == XmlPullParser.START_TAG)
					elements.add (parser.nextText ().trim ());
				beginRecord (READER_ARRAY);
				writeType (ResourceType.ARRAY);
				writeString (name);
				records.write (KIND_NULL);
				writeInt (records, elements.size ());
				for (String element : elements)
					writeString (element);
				return;
			}
		}
		ResourceType type = ResourceType.getEnum (typeName);
		if (type == ResourceType.ID) {
			beginRecord (READER_GENERATED_ID);
			writeString (name);
			skip (parser);
		} else if (type != null) {
			beginRecord (READER_SIMPLE);
			writeType (type);
			writeString (name);
			records.write (KIND_NULL);
			writeString (parser.nextText ().trim ());
		} else {
			skip (parser);
		}
	}

	/**
	 * The <enum> and <flag> children of an attr as name and value pairs; none in framework mode.
	 */
	void writeAttrValues (KXmlParser parser) throws IOException, XmlPullParserException {
		List<String> values = new ArrayList<> ();
		while (parser.nextTag () == XmlPullParser.START_TAG) {
			values.add (parser.getAttributeValue (null, SdkConstants.ATTR_NAME));
			values.add (parser.getAttributeValue (null, SdkConstants.ATTR_VALUE));
			skip (parser);
		}
		if (framework)
			values.clear ();
		writeShort (records, values.size () / 2);
		for (String value : values)
			writeString (value);
	}

	void skip (KXmlParser parser) throws IOException, XmlPullParserException {
		int depth = parser.getDepth ();
		while (parser.next () != XmlPullParser.END_TAG || parser.getDepth () > depth) {
		}
	}

	void beginRecord (int reader) throws IOException {
		count++;
		records.write (KIND_OBJECT);
		records.write (0);
		writeInt (records, reader);
	}

	void writeType (ResourceType type) throws IOException {
		records.write (KIND_OBJECT);
		records.write (0);
		writeInt (records, READER_RESOURCE_TYPE);
		records.write (type.ordinal ());
	}

	void writeString (String value) throws IOException {
		if (value == null) {
			records.write (KIND_NULL);
			return;
		}
		records.write (KIND_STRING_UTF8);
		writeRawString (value);
	}

	void writeRawString (String value) throws IOException {
		byte[] data = value.getBytes (StandardCharsets.UTF_8);
		int length = data.length;
		while ((length & ~0x7F) != 0) {
			records.write ((length & 0x7F) | 0x80);
			length >>>= 7;
		}
		records.write (length);
		records.write (data);
	}

	static void writeInt (ByteArrayOutputStream out, int value) {
		for (int i = 0; i < 4; i++)
			out.write (value >> (8 * i));
	}

	static void writeShort (ByteArrayOutputStream out, int value) {
		out.write (value);
		out.write (value >> 8);
	}
}
