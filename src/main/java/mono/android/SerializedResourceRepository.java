/*
 * Holds deserialized resources in one ResourceValueMap per resource type and fills them from
 * serialized streams and from sample-data sources. Serialized input is decoded by ObjectReader
 * into ResourceValue objects, and each is stored under its name in the map for its type, so a
 * later value with the same name replaces an earlier one. Sample data from classpath resources,
 * files or directories is turned into bytes and stored as SAMPLE_DATA entries named
 * namespace:name. The constructor creates a map for each type, and getResourceMap exposes them
 * behind a read-only outer map.
 */
package mono.android;

import com.android.ide.common.rendering.api.AttrResourceValue;
import com.android.ide.common.rendering.api.DeclareStyleableResourceValue;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.SampleDataResourceValue;
import com.android.ide.common.resources.ResourceValueMap;
import com.android.ide.common.resources.sampledata.SampleDataCsvParser;
import com.android.ide.common.resources.sampledata.SampleDataJsonParser;
import com.android.resources.ResourceType;
import com.android.resources.ResourceUrl;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

public class SerializedResourceRepository {

    /**
     * Filled in the constructor with one map for each ResourceType.
     */
    HashMap<ResourceType, ResourceValueMap> mDeserializedResources = Maps.newHashMap();
    final static byte TypeHeaderId = 2;
    final static byte ObjectHeaderId = 2;

    /**
     * With isCaseInsensitive, names are ordered by String.CASE_INSENSITIVE_ORDER, so "Title" and
     * "title" share one entry; otherwise each map is presized from getExpectedSizeForResType.
     */
    public SerializedResourceRepository(boolean isCaseInsensitive) {
        for (ResourceType resType : ResourceType.values()) {
            ResourceValueMap rvMap = null;
            if (isCaseInsensitive) {
                rvMap = createCaseInsensitiveMap();
            } else {
                rvMap = ResourceValueMap.createWithExpectedSize(getExpectedSizeForResType(resType));
            }

            mDeserializedResources.put(resType, rvMap);
        }
    }

    /**
     * The stream is closed only after addResources returns, and by then forEach has consumed every
     * decoded value.
     */
    public boolean addResources(String dataPath) throws IOException {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(dataPath))) {
            return addResources(bis);
        }
    }

    /**
     * Returns true once all decoded values are stored; an IOException is logged and gives false.
     */
    public boolean addResources(InputStream stream) {
        try {
            Stream<ResourceValue> resources = readResourceValuesFromStream(stream);
            addResourcesFromStream(resources);
            return true;
        } catch (IOException e) {
            HostProcessConnection.logError(e);
        }

        return false;
    }

    /**
     * Each value goes into the map for its own type, keyed by name.
     */
    private void addResourcesFromStream(Stream<ResourceValue> resources) {
        resources.forEach(res -> {
            ResourceType resType = res.getResourceType();
            ResourceValueMap rvMap = mDeserializedResources.get(resType);
            rvMap.put(res.getName(), res);

            // if this is a declare styleable, we need to put the attr on the attr list as well.
            if (!res.isFramework() && resType == ResourceType.DECLARE_STYLEABLE) {
                DeclareStyleableResourceValue dstRes = (DeclareStyleableResourceValue)res;
                rvMap = mDeserializedResources.get(ResourceType.ATTR);
                for (AttrResourceValue attr : dstRes.getAllAttributes()) {
                    rvMap.put(attr.getName(), attr);
                }
            }
        });
    }

    /**
     * True only when an entry with that name existed and was removed; a type with no map gives
     * false.
     */
    public boolean removeResource(ResourceType type, String name) {
        ResourceValueMap rvMap = mDeserializedResources.get(type);
        if (rvMap == null) {
            return false;
        }

        return rvMap.remove(name) != null;
    }

    /**
     * Sums the entry counts of all type maps. A declare-styleable with three attributes counts as
     * one DECLARE_STYLEABLE entry plus up to three ATTR entries.
     */
    public int size() {
        return mDeserializedResources.values().stream().mapToInt(resMap -> resMap.size()).sum();
    }

    /**
     * The resource is opened through this class's loader. "sampledata/users.json" keeps the name
     * users.json and is parsed as JSON, while "sampledata/names.txt" is stored as names.
     */
    public void addSampleDataFromResourceName(String namespace, String resName) throws IOException {
        ClassLoader loader = SerializedResourceRepository.class.getClassLoader();

        try (InputStream stream = loader.getResourceAsStream(resName)) {
            // JSON and CSV keep their extension, which selects their parser; other names lose it.
            String name = new File(resName).getName();
            boolean parsed = name.endsWith(".json") || name.endsWith(".csv");
            addSampleDataFromInputStream(namespace, parsed ? name : Files.getNameWithoutExtension(name), stream);
        }
    }

    /**
     * A missing path or a directory is skipped. The full file name, extension included, becomes
     * the resource name and selects the parser.
     */
    public void addSampleDataFromFile(String namespace, String resPath) throws IOException {
        File resFile = new File(resPath);
        if (!resFile.isFile()) {
            return;
        }

        try (InputStream stream = new FileInputStream(resFile)) {
            addSampleDataFromInputStream(namespace, resFile.getName(), stream);
        }
    }

    /**
     * The stored value is not file content but the absolute paths of the directory's regular
     * files, sorted by name and joined with newlines, stored under the directory name. A folder
     * holding b.png and a.png gives the path of a.png, a newline, then the path of b.png.
     */
    public void addSampleDataFromDirectory(String namespace, String resPath) throws IOException {
        File dir = new File(resPath);
        if (!dir.isDirectory()) {
            return;
        }

        String sdValue = Joiner.on('\n').join(Arrays.stream(dir.listFiles())
                .filter(file -> file.isFile())
                .sorted(Comparator.comparing(File::getName))
                .map(File::getAbsolutePath).iterator());

        byte[] bytes = sdValue.getBytes(Charsets.UTF_8);

        addSampleData(namespace, dir.getName(), bytes);
    }

    /**
     * JSON and CSV each yield one entry for every possible path, named file name plus path; CSV
     * content is the lines for that path joined with newlines.
     */
    private void addSampleDataFromInputStream(String namespace, String name, InputStream stream)
            throws IOException {
        String extension = Files.getFileExtension(name);
        if ("json".equals(extension)) {
            // the content is buffered so it can be parsed again for every path
            String json = CharStreams.toString(new InputStreamReader(stream, Charsets.UTF_8));
            Set<String> paths = SampleDataJsonParser.parse(new StringReader(json)).getPossiblePaths();
            for (String path : paths) {
                byte[] bytes = SampleDataJsonParser.parse(new StringReader(json)).getContentFromPath(path);
                addSampleData(namespace, name + path, bytes);
            }
        } else if ("csv".equals(extension)) {
            Reader reader = new InputStreamReader(stream, Charsets.UTF_8);
            SampleDataCsvParser csvData = SampleDataCsvParser.parse(reader);
            Set<String> paths = csvData.getPossiblePaths();
            for (String path : paths) {
                String sdValue = Joiner.on('\n').join(csvData.getPath(path));
                byte[] bytes = sdValue.getBytes(Charsets.UTF_8);
                addSampleData(namespace, name + path, bytes);
            }
        } else {
            // any other file is stored as raw bytes
            addSampleData(namespace, name, ByteStreams.toByteArray(stream));
        }
    }

    /**
     * Creates a plain map when no SAMPLE_DATA map is stored. The URL has a null namespace and the
     * name namespace:resName, and an entry with the same name is replaced.
     */
    public void addSampleData(String namespace, String resName, byte[] bytes) {
        ResourceValueMap rvMap = mDeserializedResources.computeIfAbsent(
                ResourceType.SAMPLE_DATA,
                k -> ResourceValueMap.create());

        ResourceUrl url = ResourceUrl.create(null, ResourceType.SAMPLE_DATA,
                namespace + ":" + resName);
        ResourceValue resValue = new SampleDataResourceValue(url, bytes);

        rvMap.put(resValue.getName(), resValue);
    }

    /**
     * Only the outer map is read-only: the ResourceValueMaps it returns are the live maps, so
     * changes made through them affect this repository.
     */
    public Map<ResourceType, ResourceValueMap> getResourceMap() {
        return Collections.unmodifiableMap(mDeserializedResources);
    }

    /**
     * Any exception is rethrown as an IOException, so a stream that fails to open adds nothing and
     * addResources returns false.
     */
    private static Stream<ResourceValue> readResourceValuesFromStream(InputStream is) throws IOException {
        try
        {
            ObjectReader reader = ObjectReader.fromInputStream(is);
            return reader.streamObjectCollection();
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Wraps a TreeMap ordered by String.CASE_INSENSITIVE_ORDER in a ResourceValueMap by calling
     * its declared (Map, Set) constructor reflectively after making it accessible. Any reflection
     * failure returns null.
     */
    @SuppressWarnings("unchecked")
    ResourceValueMap createCaseInsensitiveMap() {

        try {
            Constructor constructor = ResourceValueMap.class.getDeclaredConstructor(Map.class, Set.class);
            constructor.setAccessible(true);
            Map<String, ResourceValue> map = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            return (ResourceValueMap)constructor.newInstance(map, Sets.newHashSet());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Initial capacities for the case-sensitive maps. They only presize the maps and do not cap
     * them, and any type not listed starts at 2.
     */
    private int getExpectedSizeForResType(ResourceType resType) {
        switch(resType) {
            case LAYOUT :
                return 187;
            case ID:
                return 347;
            case DRAWABLE:
                return 1508;
            case STRING:
                return 1255;
            case STYLE:
                return 783;
            case ATTR:
                return 1064;
            case COLOR:
                return 120;
            case DECLARE_STYLEABLE:
                return 210;
            case ARRAY:
                return 51;
            case DIMEN:
                return 81;
            case ANIM:
                return 95;
            case INTEGER:
                return 52;
            case BOOL:
                return 54;
            case PLURALS:
                return 20;
            case PUBLIC:
                return 1734;
            case XML:
                return 14;
            case INTERPOLATOR:
                return 13;
            case ANIMATOR:
                return 8;
            case RAW:
                return 4;
            case MENU:
            case MIPMAP:
                return 2;
            case FRACTION:
                return 1;
            default:
                return 2;
        }
    }
}
