/*
 * Stand-in for the managed runtime's native library (libmono-android.debug.so): the native methods of
 * mono.android.Runtime. It keeps the runtime's state: whether it was started, the contexts it
 * created, which of them were destroyed, and the current one (0 is the root context of init).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_CONTEXTS 1024

static int initialized;
static int context_count = 1;
static int destroyed [MAX_CONTEXTS];
static int current_context;

static void
throw_new (JNIEnv *env, const char *class_name, const char *message)
{
	jclass cls = (*env)->FindClass (env, class_name);
	if (cls != NULL)
		(*env)->ThrowNew (env, cls, message);
}

JNIEXPORT void JNICALL
Java_mono_android_Runtime_init (JNIEnv *env, jclass klass, jstring lang, jobjectArray runtimeApks,
		jstring runtimeDataDir, jobjectArray appDirs, jobject loader, jobjectArray externalStorageDirs,
		jobjectArray assemblies, jstring packageName)
{
	if (initialized) {
		throw_new (env, "mono/android/MonoRuntimeException", "The runtime is already initialized");
		return;
	}
	if (loader == NULL || assemblies == NULL || appDirs == NULL) {
		throw_new (env, "mono/android/MonoRuntimeException", "Missing class loader, assemblies or app directories");
		return;
	}
	initialized = 1;
	current_context = 0;
}

JNIEXPORT jint JNICALL
Java_mono_android_Runtime_createNewContext (JNIEnv *env, jclass klass, jobjectArray runtimeApks,
		jobjectArray assemblies, jobject loader)
{
	if (!initialized) {
		throw_new (env, "java/lang/IllegalStateException", "The runtime is not initialized");
		return 0;
	}
	if (context_count >= MAX_CONTEXTS) {
		throw_new (env, "java/lang/IllegalStateException", "Too many contexts");
		return 0;
	}
	return context_count++;
}

JNIEXPORT void JNICALL
Java_mono_android_Runtime_switchToContext (JNIEnv *env, jclass klass, jint context)
{
	if (context == -1) {	/* a loader made without the runtime: no app context is current */
		current_context = 0;
		return;
	}
	if (context < 0 || context >= context_count || destroyed [context]) {
		throw_new (env, "java/lang/IllegalArgumentException", "No such context");
		return;
	}
	current_context = context;
}

JNIEXPORT void JNICALL
Java_mono_android_Runtime_destroyContexts (JNIEnv *env, jclass klass, jintArray contexts)
{
	jsize length = (*env)->GetArrayLength (env, contexts);
	jint *ids = (*env)->GetIntArrayElements (env, contexts, NULL);
	for (jsize i = 0; i < length; i++) {
		if (ids [i] <= 0 || ids [i] >= context_count)
			continue;
		destroyed [ids [i]] = 1;
		if (current_context == ids [i])
			current_context = 0;
	}
	(*env)->ReleaseIntArrayElements (env, contexts, ids, JNI_ABORT);
}

JNIEXPORT void JNICALL
Java_mono_android_Runtime_propagateUncaughtException (JNIEnv *env, jclass klass, jobject javaThread, jthrowable javaException)
{
	fprintf (stderr, "Unhandled exception in context %d\n", current_context);
	(*env)->CallVoidMethod (env, javaException,
		(*env)->GetMethodID (env, (*env)->GetObjectClass (env, javaException), "printStackTrace", "()V"));
}
