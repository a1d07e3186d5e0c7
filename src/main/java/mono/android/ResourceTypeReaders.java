/*
 * Decodes resource values and configuration qualifiers from an ObjectReader stream into
 * layout-library resource objects. Each read method consumes its fields in a fixed order that must
 * match the writer, including fields it reads only to discard, so dropping or reordering a read
 * shifts every later field. A static framework flag, set through setFrameworkMode before reading,
 * picks the namespace for URLs built here and decides whether attribute enum or flag entries are
 * kept. Style items and attribute names that carry the android namespace prefix are treated as
 * framework entries, with the prefix removed.
 */
package mono.android;

import com.android.SdkConstants;
import com.android.ide.common.rendering.api.ArrayResourceValue;
import com.android.ide.common.rendering.api.AttrResourceValue;
import com.android.ide.common.rendering.api.DeclareStyleableResourceValue;
import com.android.ide.common.rendering.api.ItemResourceValue;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.StyleResourceValue;
import com.android.ide.common.resources.configuration.CountryCodeQualifier;
import com.android.ide.common.resources.configuration.DensityQualifier;
import com.android.ide.common.resources.configuration.HighDynamicRangeQualifier;
import com.android.ide.common.resources.configuration.KeyboardStateQualifier;
import com.android.ide.common.resources.configuration.LayoutDirectionQualifier;
import com.android.ide.common.resources.configuration.LocaleQualifier;
import com.android.ide.common.resources.configuration.NavigationMethodQualifier;
import com.android.ide.common.resources.configuration.NavigationStateQualifier;
import com.android.ide.common.resources.configuration.NetworkCodeQualifier;
import com.android.ide.common.resources.configuration.NightModeQualifier;
import com.android.ide.common.resources.configuration.ResourceQualifier;
import com.android.ide.common.resources.configuration.ScreenDimensionQualifier;
import com.android.ide.common.resources.configuration.ScreenHeightQualifier;
import com.android.ide.common.resources.configuration.ScreenOrientationQualifier;
import com.android.ide.common.resources.configuration.ScreenRatioQualifier;
import com.android.ide.common.resources.configuration.ScreenRoundQualifier;
import com.android.ide.common.resources.configuration.ScreenSizeQualifier;
import com.android.ide.common.resources.configuration.ScreenWidthQualifier;
import com.android.ide.common.resources.configuration.SmallestScreenWidthQualifier;
import com.android.ide.common.resources.configuration.TextInputMethodQualifier;
import com.android.ide.common.resources.configuration.UiModeQualifier;
import com.android.ide.common.resources.configuration.VersionQualifier;
import com.android.ide.common.resources.configuration.WideGamutColorQualifier;
import com.android.resources.Density;
import com.android.resources.HighDynamicRange;
import com.android.resources.Keyboard;
import com.android.resources.KeyboardState;
import com.android.resources.LayoutDirection;
import com.android.resources.Navigation;
import com.android.resources.NavigationState;
import com.android.resources.NightMode;
import com.android.resources.ResourceType;
import com.android.resources.ResourceUrl;
import com.android.resources.ScreenOrientation;
import com.android.resources.ScreenRatio;
import com.android.resources.ScreenRound;
import com.android.resources.ScreenSize;
import com.android.resources.UiMode;
import com.android.resources.WideGamutColor;
import com.google.common.base.Splitter;

import java.io.IOException;
import java.util.List;

public class ResourceTypeReaders {
    /**
     * Static, so one setting applies to every read in the process until it is changed again.
     */
    static private boolean isFramework = false;
    public static void setFrameworkMode(boolean isFramework) {
        ResourceTypeReaders.isFramework = isFramework;
    }

    /**
     * Gives "android" in framework mode and null otherwise.
     */
    static String getNamespace() {
        return getNamespace(isFramework);
    }

    static String getNamespace(boolean isFramework) {
        return isFramework ? "android" : null;
    }

    /**
     * Builds the URL in the namespace of the current mode: for type STRING and name app_name the
     * namespace is "android" only while framework mode is on.
     */
    static ResourceUrl createUrl(ResourceType type, String name) {
        return ResourceUrl.create(getNamespace(), type, name);
    }

    /**
     * Wire indexes of the qualifier kinds, matched by readQualifierValue, so each must equal the
     * index the writer sends; INDEX_COUNT is one past the last valid index and bounds the range
     * check.
     */
    private static final int INDEX_COUNTRY_CODE = 0;
    private static final int INDEX_NETWORK_CODE = 1;
    private static final int INDEX_LOCALE = 2;
    private static final int INDEX_LAYOUT_DIR = 3;
    private static final int INDEX_SMALLEST_SCREEN_WIDTH = 4;
    private static final int INDEX_SCREEN_WIDTH = 5;
    private static final int INDEX_SCREEN_HEIGHT = 6;
    private static final int INDEX_SCREEN_LAYOUT_SIZE = 7;
    private static final int INDEX_SCREEN_RATIO = 8;
    private static final int INDEX_SCREEN_ROUND = 9;
    private static final int INDEX_WIDE_COLOR_GAMUT = 10;
    private static final int INDEX_HIGH_DYNAMIC_RANGE = 11;
    private static final int INDEX_SCREEN_ORIENTATION = 12;
    private static final int INDEX_UI_MODE = 13;
    private static final int INDEX_NIGHT_MODE = 14;
    private static final int INDEX_PIXEL_DENSITY = 15;
    private static final int INDEX_TOUCH_TYPE = 16;
    private static final int INDEX_KEYBOARD_STATE = 17;
    private static final int INDEX_TEXT_INPUT_METHOD = 18;
    private static final int INDEX_NAVIGATION_STATE = 19;
    private static final int INDEX_NAVIGATION_METHOD = 20;
    private static final int INDEX_SCREEN_DIMENSION = 21;
    private static final int INDEX_VERSION = 22;
    private static final int INDEX_COUNT = 23;

    /**
     * Reads an int32 index and then the string value, and maps the value either through the
     * qualifier's own parser or by converting it to a resource enum first. Both fields are read
     * before the switch, so the value is consumed even when no qualifier is built. Every index
     * from 0 to 22 has a case, so only indexes outside that range reach the default branch, where
     * they are logged and give null.
     */
    public static ResourceQualifier readQualifierValue(ObjectReader reader) throws IOException {

        int index = reader.readInt32();
        String value = reader.readString();

        switch (index) {
            case INDEX_COUNTRY_CODE:
                return CountryCodeQualifier.getQualifier(value);
            case INDEX_NETWORK_CODE:
                return NetworkCodeQualifier.getQualifier(value);
            case INDEX_LOCALE:
                return LocaleQualifier.getQualifier(value);
            case INDEX_LAYOUT_DIR:
                return new LayoutDirectionQualifier(LayoutDirection.getEnum(value));
            case INDEX_SMALLEST_SCREEN_WIDTH:
                return SmallestScreenWidthQualifier.getQualifier(value);
            case INDEX_SCREEN_WIDTH:
                return ScreenWidthQualifier.getQualifier(value);
            case INDEX_SCREEN_HEIGHT:
                return ScreenHeightQualifier.getQualifier(value);
            case INDEX_SCREEN_LAYOUT_SIZE:
                return new ScreenSizeQualifier(ScreenSize.getEnum(value));
            case INDEX_SCREEN_RATIO:
                return new ScreenRatioQualifier(ScreenRatio.getEnum(value));
            case INDEX_SCREEN_ROUND:
                return new ScreenRoundQualifier(ScreenRound.getEnum(value));
            case INDEX_WIDE_COLOR_GAMUT:
                return new WideGamutColorQualifier(WideGamutColor.getEnum(value));
            case INDEX_HIGH_DYNAMIC_RANGE:
                return new HighDynamicRangeQualifier(HighDynamicRange.getEnum(value));
            case INDEX_SCREEN_ORIENTATION:
                return new ScreenOrientationQualifier(ScreenOrientation.getEnum(value));
            case INDEX_UI_MODE:
                return new UiModeQualifier(UiMode.getEnum(value));
            case INDEX_NIGHT_MODE:
                return new NightModeQualifier(NightMode.getEnum(value));
            case INDEX_PIXEL_DENSITY:
                return new DensityQualifier(Density.getEnum(value));
            case INDEX_TOUCH_TYPE:
                return null; // no qualifier is created for the touch type
            case INDEX_KEYBOARD_STATE:
                return new KeyboardStateQualifier(KeyboardState.getEnum(value));
            case INDEX_TEXT_INPUT_METHOD:
                return new TextInputMethodQualifier(Keyboard.getEnum(value));
            case INDEX_NAVIGATION_STATE:
                return new NavigationStateQualifier(NavigationState.getEnum(value));
            case INDEX_NAVIGATION_METHOD:
                return new NavigationMethodQualifier(Navigation.getEnum(value));
            case INDEX_SCREEN_DIMENSION:
                // The value is a width and a height joined by 'x': "1920x1080" splits into "1920"
                // and "1080", which are passed in that order.
                List<String> dimension = Splitter.on('x').splitToList(value);
                return ScreenDimensionQualifier.getQualifier(dimension.get(0), dimension.get(1));
            case INDEX_VERSION:
                return VersionQualifier.getQualifier(value);
            default:
                if (index < 0 || index >= INDEX_COUNT) {
                    HostProcessConnection.logError(String.format("Qualifier index given (%d) is not in range", index));
                }
                return null;
        }
    }

    /**
     * Cached enum constants: a type arrives as a single byte holding its position in
     * ResourceType.values(), so byte 0 maps to the first constant and the writer must use the same
     * ordering.
     */
    private static final ResourceType[] resTypes = ResourceType.values();
    public static ResourceType readResourceType(ObjectReader reader) throws IOException {
        byte index = reader.readByte();
        return resTypes[index];
    }

    /**
     * A file-system source is sent as its path string, which is returned unchanged.
     */
    public static String readFileSystemFile(ObjectReader reader) throws IOException {
        return reader.readString();
    }

    /**
     * Reads nothing from the stream and yields no file.
     */
    public static String readNullFile(Object reader) throws IOException {
        return null;
    }

    /**
     * Two strings are sent; only the first, the key, is returned, and the second is read only to
     * move the stream past it.
     */
    public static String readInMemoryFile(ObjectReader reader) throws IOException {
        String key = reader.readString();
        reader.readString();

        return key;
    }

    /**
     * Field order: type object, name, one discarded field, then the string value; the URL uses the
     * current namespace.
     */
    public static ResourceValue readSimpleResourceValue(ObjectReader reader) throws IOException {
        ResourceType type = (ResourceType) reader.readValue();
        String name = reader.readString();
        reader.readValue();
        String value = reader.readString();

        return new ResourceValue(createUrl(type, name), value, null);
    }

    /**
     * No field is skipped here: the third field is read as an object, cast to String and used as
     * the value.
     */
    public static ResourceValue readFileResourceValue(ObjectReader reader) throws IOException {
        ResourceType type = (ResourceType) reader.readValue();
        String name = reader.readString();
        String value = (String) reader.readValue();

        return new ResourceValue(createUrl(type, name), value, null);
    }

    /**
     * After the common header (type, name, skipped field, value), an object collection holds
     * property names and values interleaved, such as [name0, value0, name1, value1]. Pairs become
     * style items in order, and the length / 2 bound drops an odd trailing element.
     */
    public static StyleResourceValue readStyleResourceValue(ObjectReader reader) throws IOException {
        ResourceType type = (ResourceType) reader.readValue();
        String name = reader.readString();
        reader.readValue();
        String value = reader.readString();

        Object[] reslist = reader.readObjectCollection();

        StyleResourceValue style = new StyleResourceValue(createUrl(type, name), value, null);

        for (int i = 0; i < reslist.length / 2; i++) {
            String propName = (String) reslist[i * 2];
            String propValue = (String) reslist[i * 2 + 1];

            // Outside framework mode, a property with the android prefix is marked as framework
            // and stored without the prefix. In framework mode every item is already framework and
            // its name is kept as sent.
            boolean isFramework = ResourceTypeReaders.isFramework;
            if (!ResourceTypeReaders.isFramework && propName.startsWith(SdkConstants.ANDROID_NS_NAME_PREFIX)) {
                isFramework = true;
                propName = propName.substring(SdkConstants.ANDROID_NS_NAME_PREFIX_LEN);
            }

            // The second argument is the per-item flag, while the fourth is always the global
            // mode, whatever the prefix.
            ItemResourceValue item = new ItemResourceValue(propName, isFramework, propValue, ResourceTypeReaders.isFramework, null);
            style.addItem(item);
        }

        return style;
    }

    /**
     * After the header comes an int32 attribute count. Each attribute is a name followed by its
     * entries, which fillAttrResourceValueValues consumes, so these two reads must stay in this
     * order for each attribute.
     */
    public static DeclareStyleableResourceValue readDeclareStyleableResourceValue(ObjectReader reader) throws IOException {
        ResourceType type = (ResourceType) reader.readValue();
        String name = reader.readString();
        reader.readValue();
        int attrCount = reader.readInt32();

        DeclareStyleableResourceValue dstRes = new DeclareStyleableResourceValue(createUrl(type, name), null);
        for (int i = 0; i < attrCount; i++) {
            String attrName = reader.readString();
            AttrResourceValue attrRes = createAttrResourceValueFromName(attrName);
            fillAttrResourceValueValues(reader, attrRes);

            dstRes.addValue(attrRes);
        }

        return dstRes;
    }

    /**
     * The first and third fields are read and dropped; the type is not taken from the stream
     * because the attribute always gets ATTR from createAttrResourceValueFromName.
     */
    public static AttrResourceValue readTopLevelAttributeResourceValue(ObjectReader reader) throws IOException {
        reader.readValue();
        String attrName = reader.readString();
        reader.readValue();
        AttrResourceValue attrRes = createAttrResourceValueFromName(attrName);
        fillAttrResourceValueValues(reader, attrRes);

        return attrRes;
    }

    /**
     * A prefixed name forces the framework namespace, and otherwise the current mode decides.
     * Outside framework mode, "android:textColor" gives namespace "android" with name textColor,
     * while "textColor" gives a null namespace.
     */
    static AttrResourceValue createAttrResourceValueFromName(String attrName)
    {
        boolean isFramework = ResourceTypeReaders.isFramework;

        if (attrName.startsWith(SdkConstants.ANDROID_NS_NAME_PREFIX)) {
            attrName = attrName.substring(SdkConstants.ANDROID_NS_NAME_PREFIX_LEN);
            isFramework = true;
        }
        ResourceUrl url = ResourceUrl.create(getNamespace(isFramework), ResourceType.ATTR, attrName);
        return new AttrResourceValue(url, null);
    }

    /**
     * Reads an int16 entry count and then, only outside framework mode, that many name/value
     * string pairs. Values go through Integer.decode, so decimal, "0x" or "#" hex and leading-zero
     * octal forms are accepted: "0x10" adds 16 and "010" adds 8. Entries whose value does not
     * parse are read but not added.
     */
    static void fillAttrResourceValueValues(ObjectReader reader, AttrResourceValue attrRes) throws IOException {
        short allowedEntryCount = reader.readInt16();

        if (!isFramework && allowedEntryCount > 0) {
            String name = null;
            String value = null;

            for (int i = 0; i < allowedEntryCount; i++) {
                name = reader.readString();
                value = reader.readString();
                Integer intValue = null;
                try {
                    intValue = Integer.decode(value);
                } catch (NumberFormatException nfe) {
                    // value is not an int.
                }

                if (name != null && intValue != null) {
                    attrRes.addValue(name, intValue);
                }
            }
        }
    }

    /**
     * Reads type, name and one discarded field; the result carries no value.
     */
    public static ResourceValue readJavaSymbolResourceValue(ObjectReader reader) throws IOException {
        ResourceType type = (ResourceType) reader.readValue();
        String name = reader.readString();
        reader.readValue();

        return new ResourceValue(createUrl(type, name), null);
    }

    /**
     * The type that is read is not used, because the URL is always built with ARRAY. The elements
     * follow an int32 count as strings and are added in stream order.
     */
    public static ArrayResourceValue readArrayResourceValue(ObjectReader reader) throws IOException {
        ResourceType type = (ResourceType) reader.readValue();
        String name = reader.readString();
        reader.readValue();

        ArrayResourceValue arrayRes = new ArrayResourceValue(createUrl(ResourceType.ARRAY, name), null);
        int dataCount = reader.readInt32();
        for (int i = 0; i < dataCount; i++) {
            String data = reader.readString();

            arrayRes.addElement(data);
        }

        return arrayRes;
    }

    /**
     * A generated id is sent as its name alone, with no type or skipped field.
     */
    public static ResourceValue readGeneratedIdResourceValue(ObjectReader reader) throws IOException {
        String name = reader.readString();

        return new ResourceValue(createUrl(ResourceType.ID, name), null);
    }

    /**
     * Same layout as a Java symbol: type, name and a discarded field, with no value kept.
     */
    public static ResourceValue readNavigationResourceValue(ObjectReader reader) throws IOException {
        ResourceType type = (ResourceType) reader.readValue();
        String name = reader.readString();
        reader.readValue();

        return new ResourceValue(createUrl(type, name), null);
    }
}
