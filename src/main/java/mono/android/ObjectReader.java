package mono.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.stream.Stream;

/**
 * Reads a tagged binary stream. Each value starts with a byte holding an EncodingKind ordinal.
 * Strings and objects get reference IDs in the order they appear, so later values can refer back
 * to them.
 */
public class ObjectReader {
    private static final byte VersionByte1 = (byte) 0xAA;
    private static final byte VersionByte2 = 7;
    private static final long SerializationVersion = 1L;

    private ReferenceMap<String> stringReferenceMap = new ReferenceMap<>();
    private ReferenceMap<Object> objectReferenceMap = new ReferenceMap<>();

    /**
     * The enum order is the wire format, so reordering or inserting constants changes what every
     * tag byte means.
     */
    private static final EncodingKind[] encodings = EncodingKind.values();
    public interface IOFunction<T, R> {
        R apply(T t) throws IOException;
    }

    /**
     * The list position is the type reader index read from the stream, so the order must match the
     * writer.
     */
    private static final ArrayList<IOFunction<ObjectReader, Object>> typeReaders = new ArrayList<>();
    static {
        typeReaders.add(ResourceTypeReaders::readQualifierValue); // QualifierValue
        typeReaders.add(ResourceTypeReaders::readResourceType); // ResourceType
        typeReaders.add(ResourceTypeReaders::readSimpleResourceValue); // SimpleResourceValue
        typeReaders.add(ResourceTypeReaders::readFileResourceValue); // ResourceFileValue
        // indexes 3 and 4 both read a file resource value
        typeReaders.add(ResourceTypeReaders::readFileResourceValue);
        typeReaders.add(ResourceTypeReaders::readDeclareStyleableResourceValue);
        typeReaders.add(ResourceTypeReaders::readStyleResourceValue);
        typeReaders.add(ResourceTypeReaders::readJavaSymbolResourceValue);
        typeReaders.add(ResourceTypeReaders::readTopLevelAttributeResourceValue);
        typeReaders.add(ResourceTypeReaders::readArrayResourceValue);
        typeReaders.add(ResourceTypeReaders::readGeneratedIdResourceValue);
        typeReaders.add(ResourceTypeReaders::readNavigationResourceValue);
        typeReaders.add(ResourceTypeReaders::readFileSystemFile);
        typeReaders.add(ResourceTypeReaders::readNullFile);
        typeReaders.add(ResourceTypeReaders::readInMemoryFile);
    }

    private BinaryReader reader;

    private ObjectReader(BinaryReader reader) {
        this.reader = reader;
    }

    public static ObjectReader fromInputStream(InputStream stream) throws Exception {
        BinaryReader reader = new BinaryReader(stream) ;
        var version1 = reader.readByte();

        // The second byte is read only when the first one matches.
        if (version1 != VersionByte1 || reader.readByte() != VersionByte2)
            throw new Exception("Corrupted data");

        return new ObjectReader(reader);
    }

    public boolean readBoolean() throws IOException {
        return this.reader.readBoolean();
    }

    public byte readByte() throws IOException {
        return this.reader.readByte();
    }

    public char readChar() throws IOException {
        return (char)this.reader.readShort();
    }

    public double readDouble() throws IOException {
        return this.reader.readDouble();
    }

    public float readSingle() throws IOException {
        return this.reader.readSingle();
    }

    public int readInt32() throws IOException {
        return this.reader.readInt();
    }

    public long readInt64() throws IOException {
        return this.reader.readLong();
    }

    public short readInt16() throws IOException {
        return this.reader.readShort();
    }

    public String readString() throws IOException {
        return this.readStringValue();
    }

    public Object[] readObjectCollection() throws IOException {
        int count = this.readCount();
        ArrayList<Object> collection = new ArrayList<>();
        for (var i = 0; i < count; i++) {
            collection.add(this.readValue());
        }
        return collection.toArray();
    }

    /**
     * A negative count is rejected. Zero yields an empty result.
     */
    private int readCount() throws IOException {
        int count = this.reader.readInt();
        if (count < 0)
            throw new IOException("Invalid collection count " + count);
        return count;
    }

    private EncodingKind toEncodingKind(byte b) throws IOException {
        // Java bytes are signed, so tags 0x80 and above arrive as negative numbers and are
        // rejected here.
        if (b < 0 || b >= encodings.length)
            throw new IOException("Invalid encoding kind " + b);
        return encodings[b];
    }

    /**
     * The stream is lazy: values are read from the underlying reader only as it is consumed. It
     * must be fully consumed before any other read on this reader. A value that fails to read
     * becomes a null element, and the stream still yields count items.
     */
    public <TCollection> Stream<TCollection> streamObjectCollection() throws IOException {
        int count = this.readCount();

        HostProcessConnection.logInfo(String.format("Streaming %d", count));

        return (Stream<TCollection>) Stream.generate(() -> safeReadValue()).limit(count);
    }

    private Object safeReadValue() {
        try {
            return this.readValue();
        } catch (IOException e) {
            HostProcessConnection.logError(e);
        }

        return null;
    }

    public Object readValue() throws IOException {
        byte b = this.reader.readByte();
        EncodingKind kind = this.toEncodingKind(b);

        switch (kind) {
            case Null:
                HostProcessConnection.logInfo("Null for Null");
                return null;
            case Boolean_True:
                return true;
            case Boolean_False:
                return false;
            case Int8:
                return this.reader.readByte();
            case UInt8:
                return this.toUnsignedInt(this.reader.readByte());
            case Int16:
                return this.reader.readShort();
            case UInt16:
                return this.toUnsignedInt(this.reader.readShort());
            case UInt32:
            case Int32:
                return this.reader.readInt();
            case Int32_1Byte:
                // The signed byte is widened, so 0xFF yields -1.
                return (int)this.reader.readByte();
            case UInt32_1Byte:
                // The unsigned byte 0xFF yields 255.
                return this.toUnsignedInt(this.reader.readByte());
            case Int32_2Bytes:
                return (int)this.reader.readShort();
            case UInt32_2Bytes:
                return this.toUnsignedInt(this.reader.readShort());
            case Int32_0:
            case Int32_1:
            case Int32_2:
            case Int32_3:
            case Int32_4:
            case Int32_5:
            case Int32_6:
            case Int32_7:
            case Int32_8:
            case Int32_9:
            case Int32_10:
                // The Int32_0..Int32_10 constants are consecutive, so the tag itself carries the
                // value. The Int32_3 tag yields 3.
                return b - EncodingKind.Int32_0.tokenValue();
            case UInt32_0:
            case UInt32_1:
            case UInt32_2:
            case UInt32_3:
            case UInt32_4:
            case UInt32_5:
            case UInt32_6:
            case UInt32_7:
            case UInt32_8:
            case UInt32_9:
            case UInt32_10:
                return b - EncodingKind.UInt32_0.tokenValue();
            case Int64:
            case UInt64:
                return this.reader.readLong();
            case Float4:
                return this.reader.readSingle();
            case Float8:
                return this.reader.readDouble();
            case Decimal:
                return null;
            case Char:
                return (char)this.reader.readShort();
            case StringUtf8:
            case StringUtf16:
            case StringRef_4Bytes:
            case StringRef_1Byte:
            case StringRef_2Bytes:
                return this.readStringValue(kind);
            case ObjectRef_4Bytes:
                return this.objectReferenceMap.getValue(this.reader.readInt());
            case ObjectRef_1Byte:
                // Reference indexes are unsigned, so the byte 0xC8 gives index 200 rather than
                // -56.
                return this.objectReferenceMap.getValue(this.toUnsignedInt(this.reader.readByte()));
            case ObjectRef_2Bytes:
                return this.objectReferenceMap.getValue(this.toUnsignedInt(this.reader.readShort()));
            case Object:
                return this.readObject();
            case DateTime:
                HostProcessConnection.logInfo("TODO datetime");
                return null;
            case Array:
            case Array_0:
            case Array_1:
            case Array_2:
            case Array_3:
                HostProcessConnection.logInfo("TODO array");
                return null;
            default:
                HostProcessConnection.logInfo("TODO tout court");
                return null;
        }
    }

    private String readStringValue() throws IOException {
        EncodingKind kind = this.toEncodingKind(this.reader.readByte());
        // A Null tag yields null. A tag that is not a string kind also yields null, without
        // consuming anything further.
        return kind == EncodingKind.Null ? null : this.readStringValue(kind);
    }

    private String readStringValue(EncodingKind kind) throws IOException {
        switch (kind) {
            case StringUtf8:
            case StringUtf16:
                return this.readStringLiteral(kind);
            case StringRef_1Byte:
                return this.stringReferenceMap.getValue(this.toUnsignedInt(this.reader.readByte()));
            case StringRef_2Bytes:
                return this.stringReferenceMap.getValue(this.toUnsignedInt(this.reader.readShort()));
            case StringRef_4Bytes:
                return this.stringReferenceMap.getValue(this.reader.readInt());
        }

        return null;
    }

    private String readStringLiteral(EncodingKind kind) throws IOException {
        // The ID is reserved before the data is read, so string IDs follow their order of
        // appearance in the stream.
        var id = this.stringReferenceMap.getNextReferenceID();
        String result = null;

        if (kind == EncodingKind.StringUtf8) {
            result = this.reader.readString();
        } else {
            // UTF-16 data is a count of chars, then each char as a 16-bit number.
            char[] chars = new char[this.readCount()];
            for (var i = 0; i < chars.length; i++) {
                chars[i] = this.readChar();
            }
            result = new String(chars);
        }

        this.stringReferenceMap.setValue(id, result);

        return result;
    }

    private Object readObject() throws IOException {
        // The ID is reserved before the type reader runs, so nested values get higher IDs, and
        // this slot holds null until the reader returns.
        var id = this.objectReferenceMap.getNextReferenceID();

        // the byte before the type reader index is skipped
        this.reader.readByte();

        var readerIndex = this.reader.readInt();

        if (readerIndex < 0 || readerIndex >= typeReaders.size())
            throw new IOException("Invalid type reader index " + readerIndex);

        Object obj = typeReaders.get(readerIndex).apply(this);

        this.objectReferenceMap.setValue(id, obj);

        return obj;
    }

    private class ReferenceMap<T> {
        ArrayList<T> references = new ArrayList<>();

        /**
         * An ID is the index of a newly appended null slot. The first ID is 0.
         */
        public int getNextReferenceID() {
            this.references.add(null);
            return this.references.size() - 1;
        }

        public void setValue(int id, T val) {
            this.references.set(id, val);
        }

        public T getValue(int id) {
            // An ID that was never reserved throws IndexOutOfBoundsException.
            return this.references.get(id);
        }
    }

    private int toUnsignedInt(short value) {
        // A short of -1 gives 65535.
        return (value & 0xFFFF);
    }

    private int toUnsignedInt(byte value) {
        return (value & 0xFF);
    }

    enum EncodingKind {
        Null,
        Type,
        Object,
        /// <summary>
        /// The next value is an unsigned 8-bit index into the object reference map
        /// </summary>
        ObjectRef_1Byte,
        /// <summary>
        /// The next value is an unsigned 16-bit index into the object reference map
        /// </summary>
        ObjectRef_2Bytes,
        /// <summary>
        /// The next value is a 32-bit index into the object reference map
        /// </summary>
        ObjectRef_4Bytes,
        /// <summary>
        /// The next value is UTF8 string data.
        /// It is added to the string cache.
        /// </summary>
        StringUtf8,
        StringUtf16,
        /// <summary>
        /// The next value is an unsigned 8-bit index into the string cache
        /// </summary>
        StringRef_1Byte,
        /// <summary>
        /// The next value is an unsigned 16-bit index into the string cache
        /// </summary>
        StringRef_2Bytes,
        /// <summary>
        /// The next value is a 32-bit index into the string cache
        /// </summary>
        StringRef_4Bytes,
        Boolean_True,
        Boolean_False,
        /// <summary>
        /// The next value contains the character encoded as a 16-bit number
        /// </summary>
        Char,

        /// <summary>
        /// The next value contains the signed byte
        /// </summary>
        Int8,
        /// <summary>
        /// The next value contains the signed short
        /// </summary>
        Int16,
        /// <summary>
        /// The next value contains the signed integer
        /// </summary>
        Int32,
        /// <summary>
        /// The next value contains the signed 1 byte integer
        /// </summary>
        Int32_1Byte,
        /// <summary>
        /// The next value contains the signed 2 bytes integer
        /// </summary>
        Int32_2Bytes,
        Int32_0,
        Int32_1,
        Int32_2,
        Int32_3,
        Int32_4,
        Int32_5,
        Int32_6,
        Int32_7,
        Int32_8,
        Int32_9,
        Int32_10,
        /// <summary>
        /// The next value contains the signed long
        /// </summary>
        Int64,

        /// <summary>
        /// The next value contains the unsigned byte
        /// </summary>
        UInt8,
        /// <summary>
        /// The next value contains the unsigned short
        /// </summary>
        UInt16,
        /// <summary>
        /// The next value contains the unsigned integer
        /// </summary>
        UInt32,
        /// <summary>
        /// The next value contains the unsigned 1 byte integer
        /// </summary>
        UInt32_1Byte,
        /// <summary>
        /// The next value contains the unsigned 2 bytes integer
        /// </summary>
        UInt32_2Bytes,
        UInt32_0,
        UInt32_1,
        UInt32_2,
        UInt32_3,
        UInt32_4,
        UInt32_5,
        UInt32_6,
        UInt32_7,
        UInt32_8,
        UInt32_9,
        UInt32_10,
        /// <summary>
        /// The next value contains the unsigned long
        /// </summary>
        UInt64,

        /// <summary>
        /// The next value contains the float
        /// </summary>
        Float4,
        /// <summary>
        /// The next value contains the double
        /// </summary>
        Float8,
        Decimal,

        DateTime,

        Array,
        Array_0,
        Array_1,
        Array_2,
        Array_3,

        BooleanType,
        StringType;

        public byte tokenValue() {
            // Ordinals stay below 128, so every tag fits in a byte.
            return (byte)this.ordinal();
        }
    }
}
