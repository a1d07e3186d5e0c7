// Stand-in for the managed runtime's Java side (mono.android.Runtime). Its native methods are in
// stubs/runtime/mono-android.c, which the build compiles into libmono-android.debug.so.
package mono.android;

public class Runtime {
	public static native void init (String lang, String[] runtimeApks, String runtimeDataDir, String[] appDirs,
			ClassLoader loader, String[] externalStorageDirs, String[] assemblies, String packageName);

	public static native int createNewContext (String[] runtimeApks, String[] assemblies, ClassLoader loader);

	public static native void switchToContext (int contextID);

	public static native void destroyContexts (int[] contextIDs);

	public static native void propagateUncaughtException (Thread javaThread, Throwable javaException);
}
