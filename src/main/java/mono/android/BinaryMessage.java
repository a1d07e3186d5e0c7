/*
 * Builds named messages that carry an id, a target string and an ordered list of named arguments,
 * and converts them to a compact binary form or parses them back. Write emits the id, name, target
 * and argument count, then each argument as a name followed by a type code and payload chosen in
 * writeValue. read consumes the fields in that same order through a BinaryReader. Integers are
 * little-endian, and strings carry a 7-bit variable-length byte count ahead of their UTF-8 bytes.
 * Responses reuse the request id so the two can be matched.
 */
package mono.android;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BinaryMessage {	
	/**
	 * Each value written by writeValue starts with one of these codes; TYPECODE_ARRAY covers both
	 * Java arrays and Lists.
	 */
	static final byte TYPECODE_ARRAY = 1;
	static final byte TYPECODE_INT32 = 2;
	static final byte TYPECODE_SINGLE = 3;
	static final byte TYPECODE_DOUBLE = 4;
	static final byte TYPECODE_STRING = 5;
	static final byte TYPECODE_BYTEARRAY = 6;
	static final byte TYPECODE_MAP = 7;
	static final byte TYPECODE_NULL = 8;
	static final byte TYPECODE_BOOLEAN = 9;
	static final byte TYPECODE_EXCEPTION = 10;
	static final byte TYPECODE_INT64 = 11;
	private ArrayList<BinaryMessageArgument> args = new ArrayList<BinaryMessageArgument>();
	private String name = "";
	private String target = "";
	private int id;
	/**
	 * Kept only in memory: neither Write nor read touches it.
	 */
	private long processingTime = 0;
	/**
	 * Shared by every message created with a name, so ids run -1, -2, -3 across the process;
	 * getAndDecrement keeps this atomic across threads.
	 */
	private static AtomicInteger nextId = new AtomicInteger(-1);
	static Charset charset = Charset.forName("UTF8");
	
	private BinaryMessage()
	{
	}
	
	public BinaryMessage(String name)
	{
		id = nextId.getAndDecrement ();
		this.name = name;
	}
	
	public boolean isMessage (String name)
	{
		return name.equals (this.name);
	}
	
	/**
	 * Copies only the id, so the response starts with no arguments and an empty target; a "Render"
	 * message yields "RenderResponse" with the same id.
	 */
	public BinaryMessage createResponse ()
	{
		BinaryMessage resp = new BinaryMessage();
		resp.name = name + "Response";
		resp.id = id;
		return resp;
	}

	public BinaryMessage createErrorResponse ()
	{
		BinaryMessage resp = new BinaryMessage();
		resp.name = "Error";
		resp.id = id;
		return resp;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getTarget()
	{
		return target;
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	/**
	 * Returns this so calls can be chained; duplicate names are kept, and getArgument then sees
	 * only the first.
	 */
	public BinaryMessage addArgument(String name, Object value)
	{
		BinaryMessageArgument arg = new BinaryMessageArgument();
		arg.setName(name);
		arg.setValue(value);
		args.add(arg);
		return this;
	}
	
	/**
	 * A null result means either no such argument or one stored with a null value.
	 */
	public Object getArgument(String name)
	{
		for (BinaryMessageArgument arg: args)
			if (arg.getName().equals(name))
				return arg.getValue();
		return null;
	}
	
	public void Write(OutputStream stream) throws IOException
	{
		// The whole message is assembled in memory first, so it reaches the stream in a single
		// write call.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		// Serialize the message
		writeInt(byteStream, id);
		writeString(byteStream, name);
		writeString(byteStream, target);
		writeInt(byteStream, args.size());
		for (BinaryMessageArgument arg: args)
		{
			writeString(byteStream, arg.getName());
			writeValue(byteStream, arg.getValue());
		}

		// Send the data
		byteStream.flush();
		stream.write(byteStream.toByteArray());
		stream.flush();
	}
	
	/**
	 * byte[] must be tested before the generic array branch: as an array, each element would come
	 * back from Array.get as a Byte, which no branch accepts. Arrays, Lists and Maps recurse into
	 * their elements.
	 */
	void writeValue(OutputStream stream, Object ob) throws IOException
	{
		if (ob == null)
			stream.write(TYPECODE_NULL);
		else if (ob instanceof byte[])
		{
			stream.write(TYPECODE_BYTEARRAY);
			byte[] data = (byte[])ob;
			writeInt(stream, data.length);
			stream.write(data);
		}
		else if (ob.getClass().isArray())
		{
			stream.write(TYPECODE_ARRAY);
			int len = Array.getLength(ob);
			writeInt(stream, len);
			for (int n = 0; n < len; n++)
				writeValue(stream, Array.get(ob, n));
		}
		else if (ob instanceof List)
		{
			stream.write(TYPECODE_ARRAY);
			List list = (List)ob;
			writeInt(stream, list.size());
			for (Object val: list)
				writeValue(stream, val);
		}
		else if (ob instanceof Integer)
		{
			stream.write(TYPECODE_INT32);
			// Four bytes, low byte first; 5 becomes 05 00 00 00.
			writeInt(stream, (int)ob);
		}
		else if (ob instanceof Long)
		{
			stream.write(TYPECODE_INT64);
			writeLong(stream, (long)ob);
		}
		else if (ob instanceof Float)
		{
			stream.write(TYPECODE_SINGLE);
			writeInt(stream, Float.floatToRawIntBits((float)ob));
		}
		else if (ob instanceof Double)
		{
			stream.write(TYPECODE_DOUBLE);
			writeLong(stream, Double.doubleToLongBits((double)ob));
		}
		else if (ob instanceof String)
		{
			stream.write(TYPECODE_STRING);
			writeString(stream, (String)ob);
		}
		else if (ob instanceof Boolean)
		{
			stream.write(TYPECODE_BOOLEAN);
			stream.write((boolean)ob? 1: 0);
		}
		else if (ob instanceof Map)
		{
			stream.write(TYPECODE_MAP);
			Map map = (Map)ob;
			writeInt(stream, map.size());
			for (Object key: map.keySet())
			{
				// Keys go out as bare strings via toString, with no type code.
				writeString(stream, key.toString());
				writeValue(stream, map.get(key));
			}
		}
		else if (ob instanceof DesignerException)
		{
			final DesignerException designerException = (DesignerException) ob;
			stream.write(TYPECODE_EXCEPTION);
			String message = designerException.getMessage();
			// An exception with no message is sent with its class name instead.
			if (Strings.isNullOrEmpty(message))
				message = designerException.getClass().getName();
			writeString(stream, message);
			writeString(stream, designerException.getCauseMessage());
			writeString(stream, designerException.getStackTraceAsString());
			writeInt(stream, designerException.getIsManagedException() ? 1 : 0);
		}
		else
			throw new IOException("Type not supported: " + ob);
	}
	
	void writeString(OutputStream st, String s) throws IOException
	{
		byte[] data = null;
		try
		{
			// null is sent like an empty string, as a single zero length byte, so the receiver
			// cannot tell them apart.
			if (s == null)
				s = "";
			data = s.getBytes("utf8");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			throw new IOException();
		}
		// The prefix counts UTF-8 bytes, not characters, so "é" is sent with length 2.
		write7BitEncodedInt (st, data.length);
		st.write(data);
	}
	
	/**
	 * Scratch space shared by writeInt and writeLong; each fills and writes only its first 4 or 8
	 * bytes.
	 */
	byte[] buffer = new byte[10];
	void writeInt(OutputStream st, int value) throws IOException
	{
		buffer[0] = (byte) ((value >>  0) & 0xFF);
		buffer[1] = (byte) ((value >>  8) & 0xFF);
		buffer[2] = (byte) ((value >> 16) & 0xFF);
		buffer[3] = (byte) ((value >> 24) & 0xFF);
		st.write(buffer, 0, 4);
	}
	 
	void writeLong(OutputStream st, long value) throws IOException
	{
		buffer[0] = (byte) ((value >>  0) & 0xFF);
		buffer[1] = (byte) ((value >>  8) & 0xFF);
		buffer[2] = (byte) ((value >> 16) & 0xFF);
		buffer[3] = (byte) ((value >> 24) & 0xFF);
		buffer[4] = (byte) ((value >> 32) & 0xFF);
		buffer[5] = (byte) ((value >> 40) & 0xFF);
		buffer[6] = (byte) ((value >> 48) & 0xFF);
		buffer[7] = (byte) ((value >> 56) & 0xFF);
		st.write(buffer, 0, 8);
	}
	
	/**
	 * The argument count is a plain four-byte int, unlike string lengths.
	 */
	public static BinaryMessage read(BinaryReader reader) throws IOException
	{
		BinaryMessage msg = new BinaryMessage();
		msg.id = reader.readInt();
		msg.name = reader.readString();
		msg.setTarget(reader.readString());

		int len = reader.readInt();
		for (int n = 0; n < len; n++)
		{
			BinaryMessageArgument arg = new BinaryMessageArgument();
			arg.setName(reader.readString());
			arg.setValue(reader.readValue());
			msg.args.add(arg);
		}
		return msg;
	}

	void write7BitEncodedInt (OutputStream st, int value) throws IOException
	{
		// Write out an int 7 bits at a time (treated as unsigned). The high bit of the byte,
		// when on, tells reader to continue reading more bytes.
		int v = value;
		// 300 is sent as AC 02: the low seven bits 0x2C with the continue bit set, then 2. -1
		// becomes FF FF FF FF 0F because >>> shifts in zeros.
		while ((v & ~0x7F) != 0) {
			st.write((byte)(v | 0x80));
			v = v >>> 7;
		}
		st.write ((byte)v);
	}

	@Override
	public String toString ()
	{
		String targs = "";
		for (int n = 0; n < args.size (); n++ ) {
			if (n > 0)
				targs += ", ";
			targs += args.get (n).getName() + ":" + args.get (n).getValue();
		}
		// A fresh message with no target or arguments prints as "(-1) [Connect Target= Args=]".
		return "(" + id + ") [" + name + " Target=" + target + " Args=" + targs + "]";
	}

	public long getProcessingTime() {
		return this.processingTime;
	}

	public void setProcessingTime(long value) {
		this.processingTime = value;
	}

}
