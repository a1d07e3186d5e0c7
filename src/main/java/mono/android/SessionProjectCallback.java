/*
 * Acts as the layout renderer's callback for one designer session. It hands the renderer view
 * instances, classes, adapter bindings and action-bar settings, and passes resource lookups and
 * layout parsers through to the Project. Views and classes come from a LibraryClassLoader kept per
 * API level. When custom components are enabled and the Xamarin.Android native library loads and
 * initializes, each loader also gets its own Mono runtime context, and work runs after switching
 * to the context for the session's current rendering SDK. One static lock, shared by all
 * instances, guards runtime setup and class-loader use, and the layout parser reports root tool
 * attributes and adapter descriptions back through the listener methods.
 */
package mono.android;

import com.android.SdkConstants;
import com.android.ide.common.fonts.FontFamily;
import com.android.ide.common.rendering.api.ActionBarCallback;
import com.android.ide.common.rendering.api.AdapterBinding;
import com.android.ide.common.rendering.api.DataBindingItem;
import com.android.ide.common.rendering.api.ILayoutPullParser;
import com.android.ide.common.rendering.api.IProjectCallback;
import com.android.ide.common.rendering.api.LayoutlibCallback;
import com.android.ide.common.rendering.api.ParserFactory;
import com.android.ide.common.rendering.api.ResourceReference;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.SessionParams;
import com.android.ide.common.resources.ResourceResolver;
import com.android.resources.ResourceType;
import com.android.resources.ResourceUrl;
import com.android.tools.idea.fonts.DownloadableFontCacheService;
import com.android.tools.idea.fonts.ProjectFonts;
import com.android.tools.idea.layoutlib.AdaptiveIconShape;
import com.android.util.Pair;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static mono.android.AndroidDesignerHost.getXamarinAndroidSdkPath;
import static mono.android.HostProcessConnection.logError;
import static mono.android.HostProcessConnection.logInfo;
import static mono.android.HostProcessConnection.logWarning;
import static mono.android.HostProcessConnection.reportDisableCustomControls;
import static mono.android.HostProcessConnection.shouldCrashForReason;
import static mono.android.HostProcessConnection.shouldFailCustomControlsForReason;

/**
 * Implements the tools-attribute listener so that setParser can register this instance with a
 * LayoutParser.
 */
public class SessionProjectCallback extends LayoutlibCallback implements LayoutParser.IToolsAttributeListener
{
    /**
     * Length that the namespace part of a generated custom-view class name must have;
     * isCustomClassName checks it together with the "md" prefix.
     */
    private static final int MonoAndroidCustomClassNameLength = 35;

    /**
     * Static, so a single lock serializes runtime setup, context switches and class-loader use
     * across every session instance in the process.
     */
    private static final Object monodroidLock = new Object ();

    /**
     * Process-wide runtime flags: monodroidLoaded means the native library was loaded and is never
     * reset, monodroidInitialized means an initialization attempt was made, and monodroidReady
     * means that attempt succeeded.
     */
    private static boolean monodroidLoaded;
    private static boolean monodroidInitialized;
    private static boolean monodroidReady;

    private final Project project;
    private final DesignerSession session;
    private final DownloadableFontCacheService fontCacheService;
    private LayoutParser parser;
    private ResourceResolver resolver;
    private ParserFactory parserFactory;
    private ActionBarHandler actionBarHandler;
    private ProjectFonts projectFonts;
    /**
     * Adapter bindings keyed by the parser's adapter cookie; they are filled while parsing and
     * emptied at each parse start.
     */
    private HashMap<Object, AdapterBinding> bindings;
    /**
     * One loader per rendering API level, so changing the session's SDK version creates or reuses
     * a separate loader and runtime context.
     */
    private HashMap<Integer, LibraryClassLoader> classLoaders;
    private boolean enableMonoDroid;
    private AdaptiveIconShape adaptiveIconShape;

    public SessionProjectCallback (Project project, DesignerSession session)
    {
        this.project = project;
        this.session = session;
        this.fontCacheService = DownloadableFontCacheService.getInstance();
        actionBarHandler = new ActionBarHandler ();
        bindings = new HashMap<> ();
        classLoaders = new HashMap<> ();
        adaptiveIconShape = AdaptiveIconShape.getDefaultShape();
    }

    /**
     * Registering this object as the tools-attribute listener is what makes the parser call
     * onParseStart, onRootAttributeRead and onAdapterBindingDescriptionRead. A null parser is
     * stored without registration.
     */
    public void setParser (LayoutParser parser)
    {
        this.parser = parser;
        if (parser != null)
            parser.setToolsAttributeListener (this);
    }

    public void setResourceResolver (ResourceResolver resolver)
    {
        this.resolver = resolver;
    }

    /**
     * Runtime contexts are destroyed before the loaders are closed, and only while the runtime is
     * ready; context ids equal to -1 are skipped. If one loader fails to close, the failure is
     * logged and the rest are still closed. The map is then emptied so the next lookup builds
     * fresh loaders.
     */
    public void clearClassLoaders()
    {
        synchronized (monodroidLock) {
            int loaderCount = classLoaders.size ();

            if (loaderCount == 0)
                return;

            logInfo (String.format ("Clearing out %d existing ClassLoaders\n", loaderCount));
            if (monodroidReady) {
                int[] contextsToDestroy = Ints.toArray (Collections2.transform (Collections2.filter (classLoaders.values (),
                                              (LibraryClassLoader loader) -> loader.getContextID () != -1),
                                          (LibraryClassLoader loader) -> loader.getContextID ()));

                if (contextsToDestroy.length > 0)
                    Runtime.destroyContexts (contextsToDestroy);
            }

            for (LibraryClassLoader loader : classLoaders.values ()) {
                try {
                    loader.close ();
                } catch (Throwable e) {
                    logWarning (String.format ("Couldn't close ClassLoader with id %d on session %s",
                        loader.getContextID (), loader.getSessionId ()));                
                }
            }
            classLoaders.clear ();
            // Requests a collection so the closed loaders and their classes can be released.
            System.gc ();
        }
    }

    /**
     * Runs the task under the shared lock. When the runtime is ready it first switches to the
     * context of the loader for the session's current rendering SDK; otherwise the task runs as
     * is.
     */
    public void executeInMonoDroidContext (Runnable toRun)
    {
        synchronized (monodroidLock) {
            if (!monodroidReady) {
                toRun.run ();
                return;
            }

            switchContextToCurrentApiLevel ();
            toRun.run ();
        }
    }

    /**
     * Same pattern as executeInMonoDroidContext, but returns the supplier's result.
     */
    public <T> T computeInMonoDroidContext (Supplier<T> toCompute)
    {
        synchronized (monodroidLock) {
            if (!monodroidReady)
                return toCompute.get ();

            switchContextToCurrentApiLevel ();
            return toCompute.get ();
        }
    }

    /**
     * Variant for work that throws checked exceptions; they propagate to the caller once the lock
     * is released.
     */
    public <T> T computeInMonoDroidContextUnsafe (UnsafeSupplier<T> toCompute)
            throws Exception {
        synchronized (monodroidLock) {
            if (!monodroidReady)
                return toCompute.get ();

            switchContextToCurrentApiLevel ();
            return toCompute.get ();
        }
    }


    /**
     * Callers hold monodroidLock. If no loader exists yet for the current rendering SDK, the
     * context is left unchanged, so this call never creates one.
     */
    void switchContextToCurrentApiLevel ()
    {
        int currentSdk = session.renderingSdkVersion;
        LibraryClassLoader loader = classLoaders.get (currentSdk);

        if (loader == null)
            return;

        Runtime.switchToContext (loader.getContextID ());
    }

    /**
     * Clearing monodroidInitialized after a failed attempt makes the next initializeMonoDroid call
     * try again. monodroidLoaded stays set, so the native library is not loaded a second time.
     * Once the runtime is ready, nothing changes.
     */
    public void enableCustomComponents ()
    {
        synchronized (monodroidLock) {
            if (!monodroidReady && monodroidInitialized)
                monodroidInitialized = false;
        }
    }
    
    /**
     * Logs the queried feature and reports every feature as unsupported.
     */
    @Override
    public boolean supports (int feature)
    {
        logInfo (String.format("Asking for feature %d\n", feature));
        return false;
    }

    @Override
    @SuppressWarnings ("unchecked")
    public <T> T getFlag (SessionParams.Key<T> key)
    {
        if (BridgeRenderFlags.FLAG_KEY_APPLICATION_PACKAGE.equals (key))
            return (T) project.getProjectPackageName ();
        else if (BridgeRenderFlags.FLAG_KEY_RECYCLER_VIEW_SUPPORT.equals(key))
            return (T) Boolean.TRUE;
        else if (BridgeRenderFlags.FLAG_KEY_ADAPTIVE_ICON_MASK_PATH.equals(key)) {
            return (T) adaptiveIconShape.getPathDescription();
        } else if (BridgeRenderFlags.FLAG_KEY_XML_FILE_PARSER_SUPPORT.equals(key)) {
            return (T) Boolean.TRUE;
        }
        return null;
    }

    private static final String MockViewClassName = "com.android.layoutlib.bridge.MockView";

    /**
     * Looks up and instantiates the view through the loader for the session's rendering SDK, and
     * custom view classes are loaded only while the runtime is ready. Otherwise, or when loading
     * fails, an AppCompat name falls back to its framework widget, and anything else becomes a
     * placeholder (MockView, or TextView if MockView is missing). The placeholder shows the short
     * class name, or gets error styling plus the stored root-cause exception if a throwable other
     * than ClassNotFoundException was caught.
     */
    @Override
    public Object loadView (String name, Class[] constructorSignature, Object[] constructorArguments)
            throws ClassNotFoundException, Exception 
    {

        Throwable error = null;
        ClassLoader classLoader = null;

        synchronized (monodroidLock) {
            classLoader = getRenderClassLoaderForVersion (session.renderingSdkVersion);

            try {
                logInfo (String.format ("Trying to load class %s\n", name));

                if (monodroidReady || !isCustomClassName (name)) {
                    Class cls = classLoader.loadClass (name);
                    return instantiateClass (cls, constructorSignature, constructorArguments);
                }

                // The MockView lookup only checks that the class is reachable. Its result is
                // dropped and control falls through to the placeholder path with no error
                // recorded, so the placeholder shows the class name.
                System.out.println ("Not loading custom component, monodroid is not ready");
                classLoader.loadClass (MockViewClassName);
            } catch (ClassNotFoundException e) {
                // If we are missing an appcompat widget, that's likely a real error.
                if (AppCompatHelper.isAppCompatWidgetName (name)) {
                    logError (String.format ("Couldn't find appcompat widget %s, using framework version instead", name));
                }
            } catch (Throwable t) {
                error = t;
                logError (String.format ("An exception occured while loading control %s", name));
                logError (t);
            }
        }

        // Reached when the class was skipped, missing or failed. An AppCompat widget name is
        // mapped to its framework counterpart and instantiated with the same arguments; if that
        // framework class is also missing, control falls through to the placeholder.
        if (AppCompatHelper.isAppCompatWidgetName (name)) {
            try {
                name = AppCompatHelper.getFrameworkWidgetForAppCompatWidget (name);
                Class frameworkWidgetClass = classLoader.loadClass (name);
                return instantiateClass (frameworkWidgetClass, constructorSignature, constructorArguments);
            } catch (ClassNotFoundException appcompatNotFoundException) {
            }
        }

        Class cls;
        try {
            cls = classLoader.loadClass (MockViewClassName);
        } catch (ClassNotFoundException exception) {
            cls = classLoader.loadClass ("android.widget.TextView");
        }

        // Only a recorded throwable switches the placeholder to error styling. A
        // ClassNotFoundException leaves error null, so a missing class is shown by its name.
        boolean failedLoading = error != null;
        Object o = null;

        try {
            o = instantiateClass (cls, constructorSignature, constructorArguments);

            String previewText = null;
            
            if (!failedLoading) {
                previewText = prepareShortName (name);
                session.renderSessionHelper.trySetText (o, previewText);
            } else {
                // The error placeholder uses fixed background and text colors, centered text and
                // padding.
                session.renderSessionHelper.trySetBackgroundColor (o, 0xfff56d4f);
                // 17 = Gravity.CENTER
                session.renderSessionHelper.trySetGravity (o, 17);
                session.renderSessionHelper.trySetTextColor (o, 0xffffffff);
                session.renderSessionHelper.trySetPadding (o, 6);
            
                // Don't log a rethrown exception we already logged above
                Throwable cause = Throwables.getRootCause (error);
                // The root cause, not the outer wrapper, is converted and attached to the
                // placeholder view.
                DesignerException originalException = DesignerException.fromThrowable (cause, null);
                session.renderSessionHelper.storeException (o, originalException);
            }
        } catch (Throwable e) {
            // If even the placeholder cannot be built or styled, null is returned instead of
            // throwing.
            return null;
        }

        return o;
    }

    /**
     * Returns the cached loader for the API level, switching to its runtime context when the
     * runtime is ready. For a new level it reads from the session whether custom components are
     * enabled, and turns them off with a report if the native library file is absent. It then
     * creates the loader and, when enabled, tries to initialize the runtime and give the loader a
     * new context. Callers hold monodroidLock.
     */
    ClassLoader getRenderClassLoaderForVersion (int apiLevel)
    {
        LibraryClassLoader loader = classLoaders.get (apiLevel);

        if (loader != null) {
            if (monodroidReady)
                Runtime.switchToContext (loader.getContextID ());
            return loader;
        }

        enableMonoDroid = session.enableCustomComponents;

        if (enableMonoDroid && !getHasMonoDroid ()) {
            logWarning ("No Xamarin.Android support for custom controls detected. Disabling.");
            reportDisableCustomControls (DisableCustomControlsReason.LIBRARY_NOT_FOUND);
            enableMonoDroid = false;
        }
        else if (!enableMonoDroid) {
            logWarning ("Xamarin.Android support for custom controls has been disabled by IDE request.");
        }

        // Test hooks: the process exits with a fixed status when shouldCrashForReason answers true
        // for "init", or for "initcustomcontrols" while custom components are on.
        if (shouldCrashForReason ("init") || (enableMonoDroid && shouldCrashForReason ("initcustomcontrols"))){
            System.exit (0x32B7);
        }

        loader = createRenderClassLoader (project, session, enableMonoDroid);

        // Every new loader goes through initializeMonoDroid, which tries once (again only after
        // enableCustomComponents) and otherwise returns the cached ready state. If the runtime is
        // not ready, the loader is cached without a context id.
        if (enableMonoDroid) {
            if (!initializeMonoDroid (loader, System.getProperty ("java.io.tmpdir"),
                    project.getManagedAssembliesPath ().toString (), project.getProjectPackageName ())) {
                classLoaders.put (apiLevel, loader);
                return loader;
            }
            // createMonoDroidContext yields 0 if creation fails, and that value is stored as the
            // loader's id.
            int contextID = createMonoDroidContext (loader);
            logInfo (String.format ("Setting id %d on newly created ClassLoader\n", contextID));
            loader.setContextID (contextID);
        }

        classLoaders.put (apiLevel, loader);
        return loader;
    }

    /**
     * Package-visible factory around LibraryClassLoader.create; the third argument receives
     * whether custom components are enabled.
     */
    LibraryClassLoader createRenderClassLoader (Project project, DesignerSession session, boolean inDefaultDomain)
    {
        return LibraryClassLoader.create (project, session, inDefaultDomain);
    }

    /**
     * Tries the exact signature first. If nothing matches and the signature is not empty, it tries
     * 3-, 2- and 1-parameter constructors in that order, skipping the original count, keeping the
     * leading arguments, and filling slot two with AttributeSet (null) and slot three with int
     * (0). Example: a call with just a Context that finds no match tries (ctx, null, 0), then
     * (ctx, null). If all of these fail, the original NoSuchMethodException is thrown.
     */
    @SuppressWarnings ("unchecked")
    private Object instantiateClass (Class<?> clazz, Class[] constructorSignature, Object[] constructorArguments)
            throws Exception 
    {
		Constructor constructor = null;
		Class[] parameterTypes = constructorSignature;
		Object[] arguments = constructorArguments;
		
		try {
		    constructor = clazz.getConstructor (parameterTypes);
		    
		} catch (NoSuchMethodException e) {
		    // An empty signature has no leading argument to keep, so the failed no-argument lookup
		    // is rethrown directly.
		    int numOriginalParams = parameterTypes.length;
		    if (numOriginalParams == 0)
		        throw e;
		    
		    // Try the 3-, 2- and 1-argument constructors, filling missing arguments with defaults
		    for (int paramCount = 3; paramCount >= 1; paramCount--) {
		        if (paramCount == numOriginalParams)
		            continue;
		        
		        Class[] truncatedParams = new Class [paramCount];
		        Object[] truncatedArgs = new Object [paramCount];
		        
		        // count never exceeds the original length, so although parameterTypes is replaced
		        // on each pass, its first count entries still come from the original signature.
		        int count = paramCount < numOriginalParams ? paramCount : numOriginalParams;
		        System.arraycopy (parameterTypes, 0, truncatedParams, 0, count);
		        System.arraycopy (arguments, 0, truncatedArgs, 0, count);

		        // Only the missing trailing slots are filled; slot one never is, because count is
		        // at least 1.
		        for (int i = count + 1; i <= paramCount; i++) {
		            if (i == 2) {
		                // AttributeSet is loaded through the view class's own loader, so the Class
		                // object matches the one that class's constructors refer to.
		                truncatedParams[i - 1] = clazz.getClassLoader ().loadClass ("android.util.AttributeSet");
		                truncatedArgs[i - 1] = null;
		            } else if (i == 3) {
		                truncatedParams[i - 1] = Integer.TYPE;
		                truncatedArgs[i - 1] = 0;
		            }                
		        }
		        
		        parameterTypes = truncatedParams;
		        arguments = truncatedArgs;
		        try {
		            constructor = clazz.getConstructor (parameterTypes);
		            if (constructor != null)
		                break;
		        } catch (NoSuchMethodException exception) {
		        }
		    }
		    
		    if (constructor == null) {
		        throw e;
		    }
		}

		constructor.setAccessible (true);
		return constructor.newInstance (arguments);
    }

    /**
     * Resolves through the same per-API-level loader as loadView, under the shared lock, so first
     * use may create the loader and initialize the runtime.
     */
    @Override
    public Class<?> findClass (String name)
            throws ClassNotFoundException 
    {
        synchronized (monodroidLock) {
            ClassLoader classLoader = getRenderClassLoaderForVersion (session.renderingSdkVersion);
            return classLoader.loadClass (name);
        }
    }

    /**
     * The support-library RecyclerView adapter is replaced by layoutlib's bridge adapter, built
     * with a no-argument constructor. All other names go straight to the base implementation.
     */
    @Override
    public Object loadClass (String name, Class[] constructorSignature, Object[] constructorArguments)
            throws ClassNotFoundException 
    {
        if ("android.support.v7.widget.RecyclerView$Adapter".equals (name)) {
            constructorSignature = new Class[0];
            constructorArguments = new Object[0];
            name = "com.android.layoutlib.bridge.android.support.Adapter";
        }

        return super.loadClass (name, constructorSignature, constructorArguments);
    }

    /**
     * A name counts as custom if it is the Forms previewer renderer, or if the part before its
     * first dot is exactly 35 characters long and starts with "md". Example:
     * "android.widget.Button" has the 7-character namespace "android" and is not custom, and a
     * name without a dot never is.
     */
    boolean isCustomClassName (String name)
    {
        if (name.equals ("xamarindesigner.AndroidFormsPreviewerRenderer"))
            return true;

        int firstDot = name.indexOf ('.');
        if (firstDot == -1)
            return false;

        String ns = name.substring (0, firstDot);

        return ns.length () == MonoAndroidCustomClassNameLength && ns.startsWith ("md");
    }

    /**
     * Returns the segment after the last dot, or the full name when there is no dot or fewer than
     * two characters follow it. Example: "com.example.MyView" gives "MyView", while "a.b" stays
     * "a.b" because its dot is at index 1 and 1 >= 3 - 2.
     */
    String prepareShortName (String name)
    {
        int lastDot = name.lastIndexOf ('.');
        if (lastDot == -1 || lastDot >= name.length () - 2)
            return name;

        String shortName = name.substring (lastDot + 1);
        if (shortName.isEmpty ())
            shortName = name;
        return shortName;
    }

    /**
     * Builds the path of the debug native library in the Xamarin.Android SDK directory. The
     * extension is .dll on Windows and .so elsewhere, except on Mac, where .so is used if that
     * file exists and .dylib otherwise.
     */
    static String getLibMonoAndroidPath ()
    {
        String sdkPath = getXamarinAndroidSdkPath ();
        String libraryName = "libmono-android.debug.";

        JniHelper.OS currentOS = JniHelper.getCurrentOS ();
        if (currentOS == JniHelper.OS.Mac) {
            if (Files.exists (Paths.get (sdkPath, libraryName + "so")))
                libraryName += "so";
            else
                libraryName += "dylib";
        } else if (currentOS == JniHelper.OS.Windows)
            libraryName += "dll";
        else
            libraryName += "so";

        return Paths.get (sdkPath, libraryName).toString ();
    }

    /**
     * Only checks that the path is an existing regular file; it does not try to load it.
     */
    static boolean getHasMonoDroid ()
    {
        return new File (getLibMonoAndroidPath ()).isFile ();
    }

    /**
     * Any failure, including the test hook, is logged, reported as a disable reason and turned
     * into false.
     */
    boolean tryLoadMonoDroid (ClassLoader classLoader)
    {
        try {
            if (shouldFailCustomControlsForReason ("loadlib"))
                throw new MonoRuntimeException ("TEST: failed to launch lib");
            String path = getLibMonoAndroidPath ();
            System.load (path);
            logInfo ("Successfully loaded libmono-android");
            return true;            
        } catch (Throwable e) {
            logWarning ("Not loading Xamarin.Android support.");
            logError (e);
            reportDisableCustomControls (DisableCustomControlsReason.COULDNT_LOAD_LIBRARY);
            return false;
        }
    }

    /**
     * Runs at most once per process until enableCustomComponents clears monodroidInitialized;
     * later calls return the cached ready flag. The flag is set before any step, so a failed
     * attempt is not repeated. It loads the native library once, creates cache and data
     * directories under rootDirectory, reads the assembly list, calls Runtime.init, then installs
     * the exception handler and marks the runtime ready. Each failure reports a distinct disable
     * reason and returns false.
     */
    boolean initializeMonoDroid (ClassLoader classLoader, String rootDirectory, String overridesDirectory,
                                 String applicationName)
    {
        if (monodroidInitialized)
            return monodroidReady;

        monodroidInitialized = true;

        if (!monodroidLoaded) {
            if (!tryLoadMonoDroid (classLoader))
                return false;
            monodroidLoaded = true;
        }

        Locale currentLocale = Locale.getDefault ();
        // Built as language-country, e.g. "en-US" for an English, United States default locale.
        String locale = currentLocale.getLanguage () + "-" + currentLocale.getCountry ();

        File cacheDir = new File (rootDirectory, "cache");
        File dataDir = new File (rootDirectory, "data");
        // mkdir creates only the final directory level.
        if (!(cacheDir.exists ()))
            cacheDir.mkdir ();
        if (!(dataDir.exists ()))
            dataDir.mkdir ();

        String monodroidDir = new File (overridesDirectory).getAbsolutePath ();
        // The overrides directory is passed twice in API_DIR and also heads the directory list,
        // ahead of cache and data.
        String[] API_DIR = { monodroidDir, monodroidDir };

        String[] dirs = {
                monodroidDir,
                cacheDir.getAbsolutePath (),
                dataDir.getAbsolutePath (),
        };

        String[] assemblies;
        try {
            // Loaded reflectively through the given loader, so the static getAssemblies of that
            // loader's copy of the class is called.
            Class<?> mpmClass = classLoader.loadClass ("mono.MonoPackageManager");
            Method mpm_GetAssemblies = mpmClass.getMethod ("getAssemblies");
            assemblies = (String[]) mpm_GetAssemblies.invoke (null);
        } catch (Throwable e) {
            logWarning ("Couldn't get assembly list for Xamarin.Android support. Disabling.");
            logError (e);
            reportDisableCustomControls (DisableCustomControlsReason.NO_ASSEMBLY_LIST);
            return false;            
        }

        try {
            // Test hooks that simulate the two failure kinds: a MonoRuntimeException is reported
            // as an out-of-sync core library, and any other throwable as a generic initialization
            // failure.
            if (shouldFailCustomControlsForReason ("initwrongcorlib"))
                throw new MonoRuntimeException ("TEST: corlib is out of sync");
            if (shouldFailCustomControlsForReason ("initgenericerror"))
                throw new Exception("TEST: unknown initialization error");
            Runtime.init (locale, new String[0], rootDirectory, dirs, classLoader, API_DIR, assemblies, applicationName);
        } catch (MonoRuntimeException err) {
            logWarning ("Mono runtime in host initialization failed. Disabling.");
            logError (err);
            reportDisableCustomControls (DisableCustomControlsReason.CORLIB_OUT_OF_SYNC);
            return false;
        } catch (Throwable e) {
            logWarning ("Xamarin.Android host initialization failed. Disabling.");
            logError (e);
            reportDisableCustomControls (DisableCustomControlsReason.COULDNT_INITIALIZE_LIBRARY);
            return false;
        }

        // Installed only on the thread that completed initialization, forwarding its uncaught
        // exceptions to the runtime.
        Thread.currentThread ().setUncaughtExceptionHandler ((t, e) -> Runtime.propagateUncaughtException (t, e));

        monodroidReady = true;
        return true;
    }

    /**
     * Reads the assembly list the same way as initializeMonoDroid and creates a separate runtime
     * context bound to the given loader. On any failure it logs and returns 0.
     */
    int createMonoDroidContext (ClassLoader classLoader)
    {
        try {
            Class<?> mpmClass = classLoader.loadClass ("mono.MonoPackageManager");
            Method mpm_GetAssemblies = mpmClass.getMethod ("getAssemblies");
            String[] assemblies = (String[]) mpm_GetAssemblies.invoke (null);
            return Runtime.createNewContext (new String[0], assemblies, classLoader);
        } catch (Throwable e) {
            logWarning ("Xamarin.Android alternate context creation failed.");
            logError (e);
            return 0;
        }
    }

    /**
     * Namespace, resource id lookups and layout parsers are passed to the project unchanged.
     */
    @Override
    public String getNamespace ()
    {
        return project.getNamespace ();
    }

    @Override
    public Pair<ResourceType, String> resolveResourceId (int id)
    {
        return project.resolveResourceId (id);
    }

    @Override
    public String resolveResourceId (int[] id)
    {
        return project.resolveResourceId (id);
    }

    @Override
    public Integer getResourceId (ResourceType type, String name)
    {
        return project.getResourceId (type, name);
    }

    @Override
    public ILayoutPullParser getParser (String layoutName)
    {
        return project.getParser (layoutName);
    }

    @Override
    public ILayoutPullParser getParser (ResourceValue value)
    {
        return project.getParser (value);
    }

    /**
     * Supplies preview data. TEXT keeps a non-empty default and otherwise returns "Example text N"
     * for full position N, so position 3 gives "Example text 3". IS_CHECKED is true at even
     * positions (0, 2, ...) and false at odd ones, and other attributes give null.
     */
    @Override
    public Object getAdapterItemValue (ResourceReference adapterView, Object adapterCookie, ResourceReference itemRef,
                                       int fullPosition, int positionPerType, int fullRowIndex,
                                       int positionPerTypeRowIndex, ResourceReference viewRef, ViewAttribute attribute,
                                       Object defaultValue)
    {

        if (ViewAttribute.TEXT.equals (attribute)) {
            return (defaultValue == null || ((String) defaultValue).isEmpty ())
                    ? "Example text " + fullPosition
                    : defaultValue;
        } else if (ViewAttribute.IS_CHECKED.equals (attribute))
            return (fullPosition % 2) == 0;

        return null;
    }

    /**
     * Returns the binding stored under the same cookie by onAdapterBindingDescriptionRead during
     * the current parse, or null when none was stored.
     */
    @Override
    public AdapterBinding getAdapterBinding (ResourceReference adapterViewRef, Object adapterCookie,
                                             Object viewObject)
    {
        return bindings.get (adapterCookie);
    }

    @Override
    public ActionBarCallback getActionBarCallback ()
    {
        return actionBarHandler;
    }

    /**
     * Clears state from the previous layout so that menus, navigation mode and bindings do not
     * carry over between parses.
     */
    @Override
    public void onParseStart ()
    {
        actionBarHandler.resetValues ();
        bindings.clear ();
    }

    /**
     * "menu" holds a comma-separated list: "main, extra,," yields [main, extra], since entries are
     * trimmed and empty ones dropped.
     */
    @Override
    public void onRootAttributeRead (String name, String value)
    {
        if ("menu".equals (name)) {
            ArrayList<String> menuNames = new ArrayList<> ();
            Splitter menuSplitter = Splitter.on (',').trimResults ().omitEmptyStrings ();
            Iterables.addAll (menuNames, menuSplitter.split (value));
            actionBarHandler.setMenuIdNames (menuNames);
        } else if ("actionBarNavMode".equals (name) && value != null && !value.isEmpty ()) {
            int type = ActionBarCallback.NAVIGATION_MODE_STANDARD;
            // Matching is case-insensitive, and any unrecognised value keeps the standard mode.
            if (value.equalsIgnoreCase ("tabs"))
                type = ActionBarCallback.NAVIGATION_MODE_TABS;
            else if (value.equalsIgnoreCase ("list"))
                type = ActionBarCallback.NAVIGATION_MODE_LIST;

            actionBarHandler.setNavigationMode (type);
        }
    }

    /**
     * Does nothing without a cookie or when all three layout values are null. Header, footer and
     * item references are added only for the values present, and the new binding replaces any
     * already stored under the cookie.
     */
    @Override
    public void onAdapterBindingDescriptionRead (Object cookie, String itemLayoutValue, String headerLayoutValue,
                                                 String footerLayoutValue)
    {
        if (cookie == null || (itemLayoutValue == null && headerLayoutValue == null && footerLayoutValue == null))
            return;

        AdapterBinding binding = new AdapterBinding (1);
        if (headerLayoutValue != null)
            binding.addHeader (getLayoutReference (headerLayoutValue));
        if (footerLayoutValue != null)
            binding.addFooter (getLayoutReference (footerLayoutValue));

        if (itemLayoutValue != null) {
            ResourceReference itemRef = getLayoutReference (itemLayoutValue);
            DataBindingItem item = new DataBindingItem (itemRef, 4);

            binding.addItem (item);
        }

        bindings.put (cookie, binding);
    }

    private ResourceReference getLayoutReference (String value)
    {
        boolean isFrameworkReference = value.startsWith ("@android:");
        int nameStart = value.indexOf ('/');
        if (nameStart == -1) {
            return null;
        }

        return new ResourceReference (value.substring (nameStart + 1), isFrameworkReference);
    }

    /**
     * Created lazily and then reused, so every parser from this factory is a NamedParser.
     */
    @Override
    public ParserFactory getParserFactory ()
    {
        if (parserFactory == null) {
            parserFactory = new ParserFactoryImpl();
        }
        return parserFactory;
    }

    /**
     * Files whose parent directory name starts with "font" are treated as font resources:
     * ".../font/roboto.xml" looks up the font "roboto" in the project fonts, which are built once
     * a resolver is available. If the cache service has no XML for that family yet, a download
     * starts and this request gets null; otherwise the cached XML is parsed. Other files, and
     * fonts requested before a resolver is set, use the base implementation.
     */
    @Override
    public XmlPullParser getXmlFileParser(String fileName)
    {
        if (Paths.get(fileName).getParent().getFileName().toString().startsWith("font")) {
            if (projectFonts == null && resolver != null) {
                projectFonts = new ProjectFonts(resolver); // Construct this once.
            }
            if (projectFonts != null) {
                String fontName = com.google.common.io.Files.getNameWithoutExtension(fileName);
                ResourceUrl fontResourceUrl = ResourceUrl.create(null, ResourceType.FONT, fontName);
                FontFamily fontFamily = projectFonts.getFont(fontResourceUrl.toString());
    
                String fontXml = fontCacheService.toXml(fontFamily);
                if(fontXml == null) {
                    fontCacheService.download(fontFamily);
                    return null;
                }
                return getParserFromText(this.getParserFactory(), fileName, fontXml);
            }
        }
        return super.getXmlFileParser(fileName);
    }

    /**
     * Namespace processing is turned on so that namespaced attribute lookups, including the tools
     * substitution in NamedParser, work on the parsed text. A failure to set up the parser is
     * logged and gives null.
     */
    @Nullable
    private static XmlPullParser getParserFromText(@NotNull ParserFactory factory, String name, @NotNull String text) {
        try {
            XmlPullParser parser = factory.createParser(name);
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
            parser.setInput(new StringReader(text));
            return parser;
        }
        catch (XmlPullParserException e) {
            logWarning("Could not create parser for " + name);
            return null;
        }
    }

    /**
     * KXml parser that carries a display name for toString and, while a "tools" prefix is bound,
     * lets tools attributes override android attributes of the same name.
     */
    private static class NamedParser extends KXmlParser {
        private final @Nullable String myName;
        private boolean hasToolsNamespace;

        public NamedParser(@Nullable String name) {
            myName = name;
        }

        /**
         * The flag is recomputed on start tags while it is clear and on end tags while it is set,
         * each time from whether the "tools" prefix currently resolves to a namespace.
         */
        @Override
        public int next() throws XmlPullParserException, IOException {
            int tag = super.next();
            if (!hasToolsNamespace && tag == XmlPullParser.START_TAG ||
                hasToolsNamespace && tag == XmlPullParser.END_TAG) {
                hasToolsNamespace = getNamespace("tools") != null;
            }
            return tag;
        }

        /**
         * For an android-namespace lookup, a tools attribute of the same name wins when present,
         * so tools:text is returned in place of android:text. Every other lookup is unchanged.
         */
        @Override
        public String getAttributeValue(String ns, String name) {
            if (hasToolsNamespace && SdkConstants.NS_RESOURCES.equals(ns)) {
                String value = super.getAttributeValue(SdkConstants.TOOLS_URI, name);
                if (value != null) {
                    return value;
                }
            }
            return super.getAttributeValue(ns, name);
        }

        @Override
        public String toString() {
            return myName != null ? myName : super.toString();
        }
    }

    private static class ParserFactoryImpl extends ParserFactory {
        @NotNull
        @Override
        public XmlPullParser createParser(@Nullable String name) throws XmlPullParserException {
            return new NamedParser(name);
        }
    }

    /**
     * Like Supplier, but get may throw checked exceptions; computeInMonoDroidContextUnsafe takes
     * it.
     */
    public interface UnsafeSupplier<T> {

        T get () throws Exception;
    }
}
