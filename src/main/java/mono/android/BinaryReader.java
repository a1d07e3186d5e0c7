/*
 * Decodes a little-endian stream by wrapping a DataInputStream, whose reads are big-endian, and
 * reversing the bytes of each number. readValue reads a type byte and then decodes arrays, maps
 * and exceptions from the same primitives, recursing for nested values.
 */
package mono.android;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads what BinaryMessage writes: little-endian numbers, strings as a 7-bit encoded byte count
 * followed by UTF-8 bytes, and values tagged with a BinaryMessage TYPECODE byte. The end of the
 * stream throws EOFException.
 */
public class BinaryReader {
	private final DataInputStream stream;

	public BinaryReader (InputStream stream) {
		this.stream = new DataInputStream (stream);
	}

	public byte readByte () throws IOException {
		return stream.readByte ();
	}

	public boolean readBoolean () throws IOException {
		return stream.readByte () != 0;
	}

	public short readShort () throws IOException {
		// The bytes 01 00 read big-endian as 0x0100, and the swap turns them into 0x0001.
		return Short.reverseBytes (stream.readShort ());
	}

	public int readInt () throws IOException {
		return Integer.reverseBytes (stream.readInt ());
	}

	public long readLong () throws IOException {
		return Long.reverseBytes (stream.readLong ());
	}

	public float readSingle () throws IOException {
		// A float travels as the bits of a little-endian int, so the swap in readInt serves floats
		// too.
		return Float.intBitsToFloat (readInt ());
	}

	public double readDouble () throws IOException {
		return Double.longBitsToDouble (readLong ());
	}

	public String readString () throws IOException {
		// The prefix counts bytes, not characters, so multibyte UTF-8 text uses more bytes than it
		// has characters.
		byte[] data = new byte [read7BitEncodedInt ()];
		stream.readFully (data);
		return new String (data, BinaryMessage.charset);
	}

	int read7BitEncodedInt () throws IOException {
		int value = 0;
		// Seven payload bits per byte, lowest group first, and a set high bit means another byte
		// follows: 0xAC 0x02 gives 0x2C | (0x02 << 7) = 300. Five bytes cover 32 bits, so a sixth
		// continuation byte throws.
		for (int shift = 0; shift < 35; shift += 7) {
			int b = stream.readUnsignedByte ();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0)
				return value;
		}
		throw new IOException ("Bad 7-bit encoded int");
	}

	public Object readValue () throws IOException {
		byte type = readByte ();
		switch (type) {
			case BinaryMessage.TYPECODE_NULL:
				return null;
			case BinaryMessage.TYPECODE_ARRAY: {
				// Array and byte-array lengths are plain four-byte ints, unlike the 7-bit string
				// lengths.
				Object[] array = new Object [readInt ()];
				for (int n = 0; n < array.length; n++)
					array[n] = readValue ();
				return array;
			}
			case BinaryMessage.TYPECODE_INT32:
				return readInt ();
			case BinaryMessage.TYPECODE_INT64:
				return readLong ();
			case BinaryMessage.TYPECODE_SINGLE:
				return readSingle ();
			case BinaryMessage.TYPECODE_DOUBLE:
				return readDouble ();
			case BinaryMessage.TYPECODE_STRING:
				return readString ();
			case BinaryMessage.TYPECODE_BOOLEAN:
				return readBoolean ();
			case BinaryMessage.TYPECODE_BYTEARRAY: {
				byte[] data = new byte [readInt ()];
				stream.readFully (data);
				return data;
			}
			case BinaryMessage.TYPECODE_MAP: {
				int count = readInt ();
				// The keys keep their arrival order; a repeated key keeps its first position but
				// takes the last value.
				Map<String, Object> map = new LinkedHashMap<String, Object> ();
				for (int n = 0; n < count; n++) {
					String key = readString ();
					map.put (key, readValue ());
				}
				return map;
			}
			case BinaryMessage.TYPECODE_EXCEPTION: {
				String message = readString ();
				String causeMessage = readString ();
				String stackTrace = readString ();
				// The managed flag travels as an int, not a boolean byte, and the remote stack
				// trace is only text, so it is appended to the cause's message.
				boolean isManaged = readInt () != 0;
				Exception cause = new Exception (causeMessage + "\n" + stackTrace);
				return new DesignerException (message, cause, isManaged);
			}
			default:
				throw new IOException ("Type not supported: " + type);
		}
	}
}
