// Stand-in for the Mac's IOSurface, a block of graphics memory that processes share by its handle:
// here a memory-mapped file under <java.io.tmpdir>/iosurfaces named by the handle, holding the
// width, the height and the ARGB pixels.
package iosurface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicLong;

public class IOSurface {
	static final File DIRECTORY = new File (System.getProperty ("java.io.tmpdir"), "iosurfaces");
	static final AtomicLong counter = new AtomicLong ();
	static final int HEADER_SIZE = 8;

	final long handle;
	final File file;
	final MappedByteBuffer buffer;

	IOSurface (long handle, File file, MappedByteBuffer buffer) {
		this.handle = handle;
		this.file = file;
		this.buffer = buffer;
	}

	public static boolean isSupported () {
		return DIRECTORY.isDirectory () || DIRECTORY.mkdirs ();
	}

	static File fileOf (long handle) {
		return new File (DIRECTORY, Long.toHexString (handle) + ".surface");
	}

	static MappedByteBuffer map (File file, long size) throws IOException {
		try (RandomAccessFile data = new RandomAccessFile (file, "rw")) {
			return data.getChannel ().map (FileChannel.MapMode.READ_WRITE, 0, size);
		}
	}

	public static IOSurface create (int width, int height) throws IOException {
		long handle = (ProcessHandle.current ().pid () << 24) | counter.incrementAndGet ();
		File file = fileOf (handle);
		file.deleteOnExit ();
		MappedByteBuffer buffer = map (file, HEADER_SIZE + 4L * width * height);
		buffer.putInt (0, width).putInt (4, height);
		return new IOSurface (handle, file, buffer);
	}

	/**
	 * The surface of a handle that another process created.
	 */
	public static IOSurface lookup (long handle) throws IOException {
		File file = fileOf (handle);
		if (!file.isFile ())
			throw new IOException ("No surface " + Long.toHexString (handle));
		return new IOSurface (handle, file, map (file, file.length ()));
	}

	public long getHandle () {
		return handle;
	}

	public int getWidth () {
		return buffer.getInt (0);
	}

	public int getHeight () {
		return buffer.getInt (4);
	}

	IntBuffer pixels () {
		return buffer.duplicate ().position (HEADER_SIZE).slice ().asIntBuffer ();
	}

	public void write (int[] argb) {
		pixels ().put (argb);
	}

	public int[] read () {
		int[] argb = new int [getWidth () * getHeight ()];
		pixels ().get (argb);
		return argb;
	}

	public void release () {
		file.delete ();
	}
}
