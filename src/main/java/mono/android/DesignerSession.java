/*
 * Hosts one layout-designer session that renders Android layouts off-device through layoutlib and
 * answers requests from a host process. processMessage dispatches each named message. Initialize
 * has to come before the others: it picks the layoutlib version, loads project and framework
 * resources, and builds the hardware config and resource resolver. Load then parses layout XML
 * into the RenderSession that the render, property, method and scroll messages work on. Scroll
 * offsets are only recorded when set and are applied just before the next render. Images go back
 * as PNG bytes, and framework resource repositories are shared across sessions in a static LRU
 * cache.
 */
package mono.android;

import com.android.ide.common.rendering.api.AssetRepository;
import com.android.ide.common.rendering.api.Capability;
import com.android.ide.common.rendering.api.DrawableParams;
import com.android.ide.common.rendering.api.HardwareConfig;
import com.android.ide.common.rendering.api.IImageFactory;
import com.android.ide.common.rendering.api.RenderSession;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.Result;
import com.android.ide.common.rendering.api.SessionParams;
import com.android.ide.common.rendering.api.ViewInfo;
import com.android.ide.common.resources.ResourceResolver;
import com.android.ide.common.resources.ResourceValueMap;
import com.android.ide.common.resources.configuration.FolderConfiguration;
import com.android.ide.common.resources.configuration.ResourceQualifier;
import com.android.resources.Density;
import com.android.resources.ResourceType;
import com.android.tools.idea.layoutlib.LayoutLibrary;
import com.objectplanet.image.PngEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DesignerSession extends MessageListener {
	
	/**
	 * Returned in place of PNG bytes when nothing is drawn, for example when renderXml finds other
	 * than exactly one root view.
	 */
	static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	/**
	 * Passed as the timeout argument of RenderSession.render in renderInternal.
	 */
	static final long DEFAULT_LOCK_TIMEOUT = 250;
	
	/**
	 * Static, so every session shares it; it serializes layoutlib switching in initialize and all
	 * reads and writes of cachedFrameworkResources.
	 */
	static final Object layoutLibInitLock = new Object ();
    /**
     * Cache of framework resources shared across sessions, keyed by resource file name.
     * Holds up to 5 entries.
     */
    static final Map<String, SerializedResourceRepository> cachedFrameworkResources = new LRUCache<String, SerializedResourceRepository>(5);

	/**
	 * Returned by getTarget, so it is the key this listener answers to.
	 */
	String id;
	Project project;
	/**
	 * Null before the first load, after a load whose XML fails to parse, and after unload.
	 */
	RenderSession session;

	/**
	 * Rebuilt on every initialize from the two resource maps and the theme, then handed to
	 * projectCallback.
	 */
	ResourceResolver renderResources;
	Map<ResourceType, ResourceValueMap> projectResourcesMap;
	Map<ResourceType, ResourceValueMap> frameworkResourcesMap;

	// Cached values for current render session
	// Received from the client in latest initialize call
	String theme;
	/**
	 * Starts at 0, so the first initialize always loads a layoutlib unless version 0 is requested.
	 */
	boolean isProjectTheme;
	boolean isAppCompatTheme;
	boolean forceNoDecor;
	boolean layoutOnly;

	int screenWidth;
	int screenHeight;
	Density density;
	float xdpi;
	float ydpi;
	int minSdkVersion;
	int targetSdkVersion;
	int renderingSdkVersion;
	/**
	 * Built fresh on each initialize, so qualifiers from an earlier call do not carry over.
	 */
	FolderConfiguration defaultConfig;

	/**
	 * Turns a failed layoutlib Result into a DesignerException that carries both its exception and
	 * its error message; a successful result passes silently.
	 */
	void checkRenderResultForError (Result result) throws DesignerException
	{
		if (!result.isSuccess ())
		{
			throw DesignerException.fromThrowable (result.getException (), result.getErrorMessage ());
		}
	}

	/**
	 * Besides rendering, this object is the monitor processMessage locks for every message except
	 * Initialize.
	 */
	LayoutLibrary layoutLibrary;
	SessionProjectCallback projectCallback;

	/**
	 * Scroll offsets keyed by view id; they persist across loads until the view id can no longer
	 * be found.
	 */
	Map<String, Integer> scrollXOffsets;
	Map<String, Integer> scrollYOffsets;
	/**
	 * Set by setScrollX, setScrollY, initialize and load, and cleared by updateScrollOffsets, so
	 * offsets are re-applied only after something changed.
	 */
	boolean offsetsChanged;

	HardwareConfig hardwareConfig;

	RenderSessionHelper renderSessionHelper;

	/**
	 * Chosen on each load from the surface, fixed or per-screen provider; renderInternal releases
	 * its images after every render.
	 */
	IImageFactory currentImageFactory;
	IImageProvider imageProviderFactory;
    IImageFactory fixedImageFactory;

	IImageProvider surfaceImageFactory;

    boolean enableCustomComponents;
	boolean isXamarinFormsDesigner;
	boolean useIndirectRendering;

    /**
     * Registers with the host connection before the rest of setup, and probes for a surface-backed
     * image provider last.
     */
    public DesignerSession (String id, Project project) {

		super (true);

		this.id = id;
		this.project = project;
        this.enableCustomComponents = AndroidDesignerHost.getDefaultEnableCustomComponents();
		HostProcessConnection.addListener (this);

        renderSessionHelper = new RenderSessionHelper ();

        projectCallback = new SessionProjectCallback (project, this);

        scrollXOffsets = new HashMap<> ();
        scrollYOffsets = new HashMap<> ();

        fixedImageFactory = new FixedImageFactory ();

        initializePlatformSpecific ();
	}

	/**
	 * Loads the platform's surface image provider by class name through reflection, so only the
	 * class for the current OS is looked up. Any Throwable is logged and leaves the field null,
	 * and a provider whose canBeUsed returns false is dropped too; a null field keeps indirect
	 * rendering off even when the client asks for it.
	 */
	void initializePlatformSpecific () {

		try {

			String imageFactoryClass;
			if (JniHelper.getCurrentOS () == JniHelper.OS.Windows) {
				imageFactoryClass = "mono.android.D3DImageFactory";
			}
			else {
				imageFactoryClass = "mono.android.IOSurfaceImageFactory";
			}

			surfaceImageFactory = (IImageProvider) Class.forName (imageFactoryClass)
			.getConstructor (DesignerSession.class)
			.newInstance (this);

			if (!surfaceImageFactory.canBeUsed ())
				surfaceImageFactory = null;
		} catch (Throwable t)  {
			HostProcessConnection.logError(t);
		}

		if (surfaceImageFactory == null)
			HostProcessConnection.logInfo("No indirect rendering available");
		else
			HostProcessConnection.logInfo("Indirect rendering available");
	}

	@Override
	public String toString () {
		return String.format ("DesignerSession(%s for %s)", id, project.toString ());
	}

	/**
	 * Reads every setting from the parameters map, and a missing boxed entry fails on unboxing
	 * with a NullPointerException. Steps run in order: qualifiers, layoutlib version, resource
	 * maps, scalar fields, hardware config, resolver, image provider.
	 */
	public void initialize (Map<String, Object> parameters, String[] serializedProjectResourceFiles,
		String serializedFrameworkResourceFile) throws DesignerException
	{
		// -- Load files
		defaultConfig = new FolderConfiguration ();
		defaultConfig.createDefault ();

		@SuppressWarnings ("unchecked")
		Map<String, String> qualifiers = (Map<String, String>)parameters.get ("qualifiers");

		if (qualifiers != null) {
			// Each qualifier is looked up by its class's simple name, so a
			// ScreenOrientationQualifier takes its value from the "ScreenOrientationQualifier"
			// entry; checkAndSet stores the parsed value into defaultConfig.
			for (ResourceQualifier q : defaultConfig.getQualifiers ()) {
				String value = qualifiers.get (q.getClass ().getSimpleName ());

				if (value != null) {
					q.checkAndSet (value, defaultConfig);
				}
			}
		}

		int newRenderingSdkVersion = (Integer)parameters.get ("renderingSdkVersion");
		// The layoutlib is replaced only when the version changes, under the shared lock because
		// the cleared context and the target lookup are common to all sessions.
		if (newRenderingSdkVersion != renderingSdkVersion) {
			synchronized (layoutLibInitLock) {
				renderSessionHelper.clearContext();
				AndroidTarget target = AndroidDesignerHost.getAndroidTarget (newRenderingSdkVersion);
				if (target == null)
					throw new DesignerException("Android version not installed");

				layoutLibrary = target.getLayoutLibrary();
				if (!layoutLibrary.supports(Capability.RENDER)) {
					throw new DesignerException("Android version not supported by the designer");
				}
				HostProcessConnection.logInfo(String.format(
						"Changing layoutlib, from %d to %d\n",
						renderingSdkVersion,
						newRenderingSdkVersion));
				// The field is updated only after both checks pass, so a failure keeps the old
				// library and version and the next call tries the switch again.
				renderingSdkVersion = newRenderingSdkVersion;
			}
		}

		// The target is looked up again even when no switch happened, so a rendering SDK that has
		// since become unavailable is reported before any resources are loaded.
		AndroidTarget renderingTarget = AndroidDesignerHost.getAndroidTarget(renderingSdkVersion);
		if (renderingTarget == null) {
			throw new DesignerException("The Android SDK API " + renderingSdkVersion + " could not be loaded. This may be caused by an incomplete or corrupted installation of the Android SDK. Please try reinstalling the Android SDK. If the problem persists, please contact Xamarin Support.");
		}

		// Project resources come from every listed file and are rebuilt on each call; the
		// framework file goes through the shared cache.
		projectResourcesMap = getSerializedResources(serializedProjectResourceFiles, true, false).getResourceMap();
		frameworkResourcesMap = getSerializedResources(new String[]{serializedFrameworkResourceFile}, false, true).getResourceMap();

		// -- Initialize fields
		theme = ((String)parameters.get ("theme"));
		isProjectTheme = ((Boolean)parameters.get ("isProjectTheme"));
		isAppCompatTheme = ((Boolean)parameters.get ("isAppCompatTheme"));
	    forceNoDecor = ((Boolean)parameters.get ("forceNoDecor"));
		layoutOnly = ((Boolean)parameters.get("layoutOnly"));
		isXamarinFormsDesigner = ((Boolean)parameters.get("isXamarinFormsDesigner"));

		useIndirectRendering = (Boolean)parameters.get ("useIndirectRendering");
		density = Density.valueOf (((String)parameters.get ("density")));
		screenWidth = ((Integer)parameters.get ("screenWidth"));
		screenHeight = ((Integer)parameters.get ("screenHeight"));
		xdpi = ((Float)parameters.get ("xdpi"));
		ydpi = ((Float)parameters.get ("ydpi"));
		minSdkVersion = ((Integer)parameters.get ("minSdkVersion"));
		targetSdkVersion = ((Integer)parameters.get ("targetSdkVersion"));

		// Screen size, orientation and roundness come from defaultConfig after the client's
		// qualifiers were applied.
		hardwareConfig = new HardwareConfig (screenWidth, screenHeight, density, xdpi, ydpi,
				defaultConfig.getScreenSizeQualifier ().getValue (),
				defaultConfig.getScreenOrientationQualifier ().getValue (),
				defaultConfig.getScreenRoundQualifier().getValue(),
				false
		);

		renderResources = ResourceResolver.create (projectResourcesMap, frameworkResourcesMap, theme, isProjectTheme);
		renderResources.setLogger (new MyLayoutLog());
		projectCallback.setResourceResolver (renderResources);

		// Forces the stored scroll offsets to be re-applied on the next render against the newly
		// configured session.
		offsetsChanged = true;

		// The new screen-sized provider is created before the old one is disposed.
		IImageProvider oldFactory = imageProviderFactory;
		imageProviderFactory = AndroidDesignerHost.getImageFactory ().getImageProvider (screenWidth, screenHeight);
		if (oldFactory != null)
			oldFactory.dispose ();

		if (surfaceImageFactory != null) {
			int monitorOfIndirectRendering = (int) parameters.get("indirectRenderingScreen");
			surfaceImageFactory.displayChanged(monitorOfIndirectRendering);
		}
	}

	/**
	 * The cache key is only the file name of the first path, so "/a/b/framework.bin" is cached
	 * under "framework.bin"; an empty array fails at index 0. On a framework cache hit the files
	 * are not read at all; otherwise each file is parsed in turn.
	 */
	private SerializedResourceRepository getSerializedResources(String[] resourceFiles, boolean isProjectResources, boolean isFramework){
		synchronized (layoutLibInitLock) {
			// the filename of the first file in the list
			// indexes the framework cache
			Path firstResourceFile = Paths.get(resourceFiles[0]);
			String frameworkResourceCacheKey = firstResourceFile.getFileName().toString();
			SerializedResourceRepository repository;

			if (isFramework) {
				repository = cachedFrameworkResources.get(frameworkResourceCacheKey);

				if (repository != null)
					return repository;
			}

			// This framework-mode switch is static state, which is another reason the whole method
			// holds layoutLibInitLock.
			ResourceTypeReaders.setFrameworkMode(isFramework);

			repository = new SerializedResourceRepository(isProjectResources);

			// deserialize all the provided resource files
			for (String file : resourceFiles) {
				// on failure, skip file and move to next one
				try {
					// A file that throws is logged and skipped, so the repository can end up
					// partial or even empty.
					repository.addResources(file);
				} catch (Exception e) {
					HostProcessConnection.logError(String.format("Could not parse resource file %s", file));
					HostProcessConnection.logError(e);
				}
			}

			HostProcessConnection.logInfo(String.format("We have retrieved %d resources",repository.size()));

			// Only framework repositories are cached; project repositories get the bundled sample
			// data added on every call instead.
			if (isFramework) {
				cachedFrameworkResources.put(frameworkResourceCacheKey, repository);
			}
			else {
				// append the default sample data resources
				tryAddDefaultSampleData(repository);
			}

			return repository;
		}
	}

	/**
	 * Adds the bundled sample texts and the avatars directory under the "tools" namespace. The
	 * first IOException stops the sequence and returns false, leaving the entries added before it
	 * in place.
	 */
	private boolean tryAddDefaultSampleData(SerializedResourceRepository repository)
	{
		try {
			repository.addSampleDataFromResourceName("tools", "sampleData/cities.txt");
			repository.addSampleDataFromResourceName("tools", "sampleData/names.txt");
			repository.addSampleDataFromResourceName("tools", "sampleData/street_types.txt");
			repository.addSampleDataFromResourceName("tools", "sampleData/surnames.txt");
			repository.addSampleDataFromResourceName("tools", "sampleData/full_names.txt");

			repository.addSampleDataFromDirectory("tools", AndroidDesignerHost.getFullPath("sampleData/avatars"));
		}
		catch (IOException ex)
		{
			HostProcessConnection.logError("Couldn't add sample data");
			HostProcessConnection.logError(ex);
			return false;
		}

		return true;
	}

    /**
     * Disposes any previous session first. If the XML does not parse, the stack trace is printed
     * and the method returns with session left null. Otherwise it builds SessionParams from the
     * state set by initialize and creates a new layoutlib session.
     */
    public void load (String xml) throws Exception {

		if (session != null) {
            renderSessionHelper.tryDisposeSession (session);
            session = null;
        }

		LayoutParser layoutParser;

		try {
			layoutParser = LayoutParser.parseXml (xml);
		} catch (Exception e) {
			e.printStackTrace ();
			return;
		}

		offsetsChanged = true;

        MyLayoutLog logger = new MyLayoutLog();

		// The parser is exposed to the callback only while createSession runs and is cleared right
		// after it.
		projectCallback.setParser (layoutParser);

		layoutParser.setAppCompatMode (isAppCompatTheme);

        SessionParams sessionParams = new SessionParams (layoutParser,
			SessionParams.RenderingMode.NORMAL, "p1",
			hardwareConfig,
			renderResources, projectCallback,
			minSdkVersion, targetSdkVersion, logger, renderingSdkVersion);

		sessionParams.setAppLabel(project.getAppName());
		sessionParams.setAppIcon(project.getAppIcon());

		sessionParams.setExtendedViewInfoMode(true);
		sessionParams.setRtlSupport(true);
		// Both open methods treat the given path as an absolute file path and return null for a
		// missing file or any exception, rather than throwing.
		sessionParams.setAssetRepository(new AssetRepository() {
			@Override
			public boolean isSupported()
			{
				return true;
			}

			@Override
			public InputStream openAsset(String relativePath, int accessMode) throws IOException {
				// relativePath is treated as an absolute path here
				try
				{
					Path path = Paths.get(relativePath);
					if (!path.toFile().exists())
						return null;

					return Files.newInputStream(path);
				}
				catch(Exception ex)
				{
					return null;
				}
			}
			@Override
			public InputStream openNonAsset(int cookie, String relativePath, int accessMode) throws IOException {
				// relativePath is treated as an absolute path here
				try
				{
					Path path = Paths.get(relativePath);
					if (!path.toFile().exists())
						return null;

					return Files.newInputStream(path);
				}
				catch(Exception ex)
				{
					return null;
				}
			}
		});

		// The surface provider wins when indirect rendering is on; otherwise the fixed factory is
		// used for the forms designer, and the screen-sized provider in all other cases.
		if (indirectRenderingEnabled()) {
			currentImageFactory = surfaceImageFactory;
			HostProcessConnection.logInfo("Indirect rendering enabled");
		}
		else if (isXamarinFormsDesigner) {
			currentImageFactory = fixedImageFactory;
		}
		else {
			currentImageFactory = imageProviderFactory;
		}

        sessionParams.setImageFactory (currentImageFactory);

		if (forceNoDecor)
			sessionParams.setForceNoDecor ();

		// The session is stored before its result is checked, so a failed load still leaves a
		// session that unload or the next load disposes.
		session = layoutLibrary.createSession(sessionParams);
		projectCallback.setParser (null);

        Result result = session.getResult ();
        setChoreographerTime (session);

		maybeRefreshEarly ();

        this.checkRenderResultForError (result);		
	}

    /**
     * Rewrites a cast failure into plain wording: "android.widget.TextView cannot be cast to
     * android.view.ViewGroup" becomes "Views of type android.widget.TextView can't contain child
     * views". Other text, and null, pass through unchanged.
     */
    String formatError (String error) {

        if (error == null) { return null; }

        int index1 = error.indexOf (" cannot be cast to android.view.ViewGroup");

        if (index1 != -1) {

            error = "Views of type " + error.substring (0, index1) + " can't contain child views";
        }

        return error;
    }

    /**
     * Disposes the session, class loaders and image provider, and then detaches from the
     * connection and the project; fields are nulled so later calls on this object fail instead of
     * reusing released resources.
     */
    public void unload () {

        if (session != null) {
            renderSessionHelper.tryDisposeSession (session);
            session = null;
        }

        if (projectCallback != null) {
			projectCallback.clearClassLoaders ();
            projectCallback = null;
        }

		layoutLibrary = null;

        if (imageProviderFactory != null) {
            imageProviderFactory.dispose ();
            imageProviderFactory = null;
        }

		HostProcessConnection.removeListener (this);
		project.removeSession (this);
		dispose ();

        // Only a request to the JVM, after the session's large references were dropped.
        System.gc ();
	}

	/**
	 * Renders standalone XML at medium density and 181 dpi into a temporary provider, apart from
	 * the loaded session. If the sole root view is narrower or shorter than requested, the layout
	 * is parsed again and rendered at the root view's bounds. For example, a 500x800 request whose
	 * root ends at right 320 and bottom 480 is re-rendered at 320x480.
	 */
	public byte[] renderXml (String xml, int width, int height) throws Exception
	{
		LayoutParser layoutParser;

		try {
			layoutParser = LayoutParser.parseXml (xml);
		} catch (Exception e) {
			e.printStackTrace ();
			throw new DesignerException ("Could not parse layout xml: " + e.getMessage ());
		}

		Density density = Density.MEDIUM;
		int xdpi = 181;
		int ydpi = 181;

        MyLayoutLog logger = new MyLayoutLog();
		
		IImageProvider previewImageFactory = AndroidDesignerHost.getImageFactory ().getImageProvider (width, height);

		try {

			HardwareConfig config = new HardwareConfig (width, height, density, xdpi, ydpi,
					defaultConfig.getScreenSizeQualifier ().getValue (),
					defaultConfig.getScreenOrientationQualifier ().getValue (),
					defaultConfig.getScreenRoundQualifier().getValue(),
					false
			);

	        SessionParams sessionParams = new SessionParams (layoutParser,
				SessionParams.RenderingMode.NORMAL, "p2", config,
				renderResources, projectCallback,
				minSdkVersion, targetSdkVersion, logger, renderingSdkVersion);

	        sessionParams.setForceNoDecor ();
	        sessionParams.setImageFactory (previewImageFactory);
			sessionParams.setRtlSupport(true);

	        RenderSession currentSession = layoutLibrary.createSession(sessionParams);
			setChoreographerTime (currentSession);

			List<ViewInfo> rootViews = currentSession.getRootViews ();
			
			// Anything other than exactly one root view yields an empty array rather than an
			// image.
			if (rootViews == null || rootViews.size () != 1) {
				renderSessionHelper.tryDisposeSession (currentSession);
				return EMPTY_BYTE_ARRAY;
			}
			
			// Either dimension being smaller replaces both width and height with the root view's
			// right and bottom edges.
			if (rootViews.get (0).getBottom () < height || rootViews.get (0).getRight () < width) {

				height = rootViews.get (0).getBottom ();
				width = rootViews.get (0).getRight ();
				layoutParser = LayoutParser.parseXml (xml);

				config = new HardwareConfig (width, height, density, xdpi, ydpi,
					defaultConfig.getScreenSizeQualifier ().getValue (),
					defaultConfig.getScreenOrientationQualifier ().getValue (),
					defaultConfig.getScreenRoundQualifier().getValue(),
					false
				);

				sessionParams = new SessionParams (layoutParser,
				                            SessionParams.RenderingMode.NORMAL, "p2", config,
				                            renderResources, projectCallback,
				                            minSdkVersion, targetSdkVersion, logger, renderingSdkVersion);

				sessionParams.setForceNoDecor ();
				sessionParams.setRtlSupport(true);

				// The first session is disposed before its replacement is created.
				renderSessionHelper.tryDisposeSession(currentSession);
				currentSession = layoutLibrary.createSession(sessionParams);
				setChoreographerTime (currentSession);
			}

			try {
				Result result = currentSession.render();

				this.checkRenderResultForError(result);

				return getImage((BufferedImage)currentSession.getImage ());
			} finally {
				// The session is disposed on every path, including an error result.
				renderSessionHelper.tryDisposeSession(currentSession);
			}

		} finally {
			// The temporary provider is released on every path, including the early empty return.
			previewImageFactory.dispose ();
		}
	}

	/**
	 * Runs the render through the project callback's compute wrapper, which also wraps view method
	 * calls.
	 */
	public byte[] render () throws Exception
	{	
		return projectCallback.computeInMonoDroidContextUnsafe(() -> renderInternal());
	}

	/**
	 * Applies pending scroll offsets, then renders with the lock timeout, or only lays out when
	 * layoutOnly is set. PNG bytes are returned only when rendering is direct and not layout-only;
	 * otherwise the caller gets an empty array.
	 */
	public byte[] renderInternal () throws Exception {
		try {
			updateScrollOffsets ();

			Result result = session.render(DEFAULT_LOCK_TIMEOUT, layoutOnly);

			checkRenderResultForError (result);

            if (!indirectRenderingEnabled() && !layoutOnly)
                return getImage ((BufferedImage) session.getImage ());
            else
                return EMPTY_BYTE_ARRAY;
		} finally {
			// The field is typed as IImageFactory, so the release happens only when the chosen
			// factory is also a provider.
			if (currentImageFactory instanceof IImageProvider)
				((IImageProvider) currentImageFactory).releaseImages ();
		}
	}

    /**
     * Looks up the drawable in the framework or project map, first under DRAWABLE, then MIPMAP,
     * then through the resolver. It returns null when the drawable is not found, when rendering
     * fails or yields no BufferedImage, or on any exception, which is logged.
     */
    public byte[] renderDrawable (String name, boolean isFwk, int width, int height) throws Exception {

	    ResourceValue drawable = null;
        Map<ResourceType, ResourceValueMap> resourcesMap = isFwk ? frameworkResourcesMap : projectResourcesMap;

		Map<String, ResourceValue> drawables = resourcesMap.get (ResourceType.DRAWABLE);

		if (drawables != null)
			drawable = drawables.get (name);

        if (drawable == null) {

			Map<String, ResourceValue> mipmaps = resourcesMap.get (ResourceType.MIPMAP);

			if (mipmaps != null)
				drawable = mipmaps.get (name);
        }

		if (drawable == null)
			drawable = renderResources.findResValue(name, isFwk);

        if (drawable == null)
            return null;

        IImageProvider previewImageFactory = AndroidDesignerHost.getImageFactory ().getImageProvider (width, height);

        try {
            MyLayoutLog logger = new MyLayoutLog();

            // Unlike renderXml, this uses the session's density and dpi at the requested size.
            HardwareConfig config = new HardwareConfig (width, height, density, xdpi, ydpi,
                    defaultConfig.getScreenSizeQualifier ().getValue (),
                    defaultConfig.getScreenOrientationQualifier ().getValue (),
                    defaultConfig.getScreenRoundQualifier().getValue(),
                    false
            );

			DrawableParams params = new DrawableParams (drawable, this, config, renderResources, projectCallback, minSdkVersion, targetSdkVersion, logger);
			params.setForceNoDecor ();
			params.setImageFactory (previewImageFactory);
			params.setRtlSupport(true);

            Result result = layoutLibrary.renderDrawable(params);

			if (result == null || !result.isSuccess())
				return null;

			Object imageObject = result.getData();
			if (!(imageObject instanceof BufferedImage))
				return null;

			return getImage((BufferedImage) imageObject);
		}
		catch (Exception ex)
		{
			HostProcessConnection.logError(ex);
			return null;
		}
		finally {
		    previewImageFactory.dispose ();
        }
	}

    /**
     * Searches project resources only, returning null when the type or name is absent.
     */
    public String getResourceValue (ResourceType type, String name) {

        Map<String, ResourceValue> typedResources = projectResourcesMap.get (type);
        if (typedResources == null) return null;

        ResourceValue value = typedResources.get (name);
        if (value == null) return null;

        return value.getValue ();
    }

	/**
	 * One encoder instance per session, reused by every getImage call.
	 */
	PngEncoder enc = new PngEncoder (6, 1);

	/**
	 * On an IOException the stack trace is printed and whatever bytes were already written are
	 * returned, possibly none.
	 */
	public byte[] getImage (BufferedImage image) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream ();

		try {
			enc.encode (image, stream);
		} catch (IOException e) {
			e.printStackTrace ();
		}

        return stream.toByteArray ();
	}

	boolean indirectRenderingEnabled ()
	{
		// Both the client's request and a usable surface provider are required.
		return useIndirectRendering && surfaceImageFactory != null;
	}

	/**
	 * After a load with indirect rendering, the surface images are released at once instead of
	 * waiting for the first render.
	 */
	void maybeRefreshEarly () {
	    if (indirectRenderingEnabled()) {
	        surfaceImageFactory.releaseImages ();
        }
	}

	/**
	 * Only successful sessions get a clock. Boot time and current time share one nanoTime reading,
	 * and the elapsed frame time is 500000000 ns, or half a second.
	 */
	void setChoreographerTime (RenderSession currentSession) {

		if (currentSession.getResult ().isSuccess ()) {

            long systemTimeNs = System.nanoTime ();
			currentSession.setSystemBootTimeNanos (systemTimeNs);
			currentSession.setSystemTimeNanos (systemTimeNs);
			currentSession.setElapsedFrameTimeNanos (500000000);
		}
	}

    ViewInfo findView (String id) {
        return findView (session.getRootViews (), id);
    }

	/**
	 * Depth-first, parent before children, matching on the view cookie. A view with a null cookie
	 * is skipped together with its whole subtree, so views beneath it are never found; null comes
	 * back when nothing matches.
	 */
	ViewInfo findView (List<ViewInfo> list, String id) {

		for (ViewInfo view : list) {

			Object data = view.getCookie ();

			if (data == null) { continue; }

			if (data.equals (id))
				return view;

			ViewInfo result = findView (view.getChildren (), id);

			if (result != null)
				return result;
		}

		return null;
	}

	/**
	 * Returns null when there are no root views or when the host connection asks for the
	 * "norenderdata" reason; otherwise only the first root is described.
	 */
	Map<String, Object> getRootViewData () {

        if (session.getRootViews () == null || session.getRootViews ().size () == 0) {
            return null;
        }
        else if (HostProcessConnection.shouldOoopsForReason("norenderdata")) {
            return null;
        }
        else {
            return getViewData (session.getRootViews ().get (0));
        }
    }

	/**
	 * Views without a cookie are left out, and an empty result becomes null so that getViewData
	 * omits the "Children" key.
	 */
	ArrayList<Map<String, Object>> getViews (List<ViewInfo> list) {

        ArrayList<Map<String, Object>> result = new ArrayList<>();

        for (ViewInfo view : list) {
            if (view.getCookie () != null)
                result.add(getViewData (view));
        }

        if (result.size () > 0) { return result; }

        return null;
    }

	/**
	 * Builds a map with class name, id, bounds, any exception the helper recorded for the view
	 * object, and children recursively. "Id" is null whenever the cookie is not a String.
	 */
	Map<String, Object> getViewData (ViewInfo view) {

		Map<String, Object> viewData = new HashMap<> ();
		Object viewObject = view.getViewObject ();
        Object cookie = view.getCookie ();

        String className = getViewClassName (view);

        viewData.put ("Class", className);
		viewData.put ("Id", cookie instanceof String ? (String)cookie : null);

		viewData.put ("Left", view.getLeft ());
		viewData.put ("Top", view.getTop ());
		viewData.put ("Right", view.getRight ());
		viewData.put ("Bottom", view.getBottom ());

        viewData.put ("Exception", renderSessionHelper.retrieveException (viewObject));

		ArrayList<Map<String, Object>> children = getViews (view.getChildren ());
		if (children != null)
            viewData.put ("Children", children);

		return viewData;
	}

	String getViewClassName (ViewInfo view) {
	    String className = view.getClassName ();
	    // Compat widget names are reported as the matching framework widget class.
	    if (AppCompatHelper.isAppCompatWidgetName(className)) {
            className = AppCompatHelper.getFrameworkWidgetForAppCompatWidget(className);
        }
	    return className;
    }

	/**
	 * Finds a public method by name and exact parameter types and calls it inside the project
	 * callback's wrapper. Boxed Integer, Boolean, Double and Float arguments are mapped to
	 * primitive types, so an Integer 40 for setScrollX looks up setScrollX(int). Any other
	 * argument uses its runtime class exactly, so a method declared with a supertype parameter
	 * does not match.
	 */
	Object invokeViewMethod (String id, String methodName, Object[] params) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, Exception {

		ViewInfo viewInfo = findView (id);
		Object view = viewInfo.getViewObject ();
		Class<?> viewClass = view.getClass ();

        Class<?>[] parameterTypes = new Class<?>[params.length];

        for (int i = 0; i < params.length; i++) {

            Class<?> paramClass;

            if (params[i] instanceof Integer)
                paramClass = Integer.TYPE;
			else if (params[i] instanceof Boolean)
				paramClass = Boolean.TYPE;
			else if (params[i] instanceof Double)
				paramClass = Double.TYPE;
			else if (params[i] instanceof Float)
				paramClass = Float.TYPE;
            else {
                paramClass = params[i].getClass ();
            }

            parameterTypes[i] = paramClass;
        }

        Method method = viewClass.getMethod(methodName, parameterTypes);
		return projectCallback.computeInMonoDroidContextUnsafe(() -> method.invoke (view, params));
	}

    void setProperty (String key, String name, String value) {

	    ViewInfo view = findView (key);
        session.setProperty (view, name, value);
    }

	/**
	 * A null value is sent as an empty string, and each result's error message is passed to the
	 * log.
	 */
	private void setProperties (String viewId, Map<String, Object> properties) {

		ViewInfo  viewInfo = findView (viewId);

		for (String key : properties.keySet ()) {
			String value = (String)properties.get (key);
			Result res = session.setProperty (viewInfo, key, value != null ? value : "");
			HostProcessConnection.logError (res.getErrorMessage ());
		}		
	}

	/**
	 * Only properties whose lookup succeeds appear in the result; failed keys are left out.
	 */
	private Map<String, String> getProperties (String viewId, Object[] properties) {

		ViewInfo  viewInfo = findView (viewId);

		Map<String, String> result = new HashMap<> ();

		for (Object property : properties) {
			String key = (String)property;
			Result res = session.getProperty (viewInfo, key);
			if (res.isSuccess ())
			    result.put (key, (String)res.getData ());
		}

		return result;
	}

	/**
	 * Only records the offset; it takes effect at the next render.
	 */
	void setScrollX (String viewId, int offset) throws Exception {
		scrollXOffsets.put (viewId, offset);
		offsetsChanged = true;
	}

	void setScrollY (String viewId, int offset) throws Exception {
		scrollYOffsets.put (viewId, offset);
		offsetsChanged = true;
	}

    /**
     * Applies each stored offset through invokeViewMethod. Ids whose view no longer exists are
     * collected during the loops and removed from both maps afterwards, because removing while
     * iterating a keySet would throw ConcurrentModificationException.
     */
    void updateScrollOffsets () throws Exception {

        if (!offsetsChanged)
            return;

        offsetsChanged = false;
        ArrayList<String> removedIds = null;

        for (String id : scrollXOffsets.keySet ()) {

            ViewInfo view = findView (id);

            if (view == null) {
                if (removedIds == null)
                    removedIds = new ArrayList<> ();
                removedIds.add(id);
                continue;
            }

            invokeViewMethod (id, "setScrollX", new Object[] { scrollXOffsets.get(id) });
		}

        for (String id : scrollYOffsets.keySet ()) {

            ViewInfo view = findView (id);

            if (view == null) {
                if (removedIds == null)
                    removedIds = new ArrayList<> ();
                removedIds.add(id);
                continue;
            }

            invokeViewMethod (id, "setScrollY", new Object[] { scrollYOffsets.get(id) });
        }

        if (removedIds != null) {
            for (String id : removedIds) {
                scrollXOffsets.remove (id);
                scrollYOffsets.remove (id);
            }
        }
	}

	/**
	 * Dispatches on the message name. Every branch except Initialize runs under the layoutLibrary
	 * monitor, and Initialize stays outside it because it may replace that very object. Unknown
	 * messages and branches with no result get an empty response.
	 */
	@Override
	public BinaryMessage processMessage (BinaryMessage message) throws Exception {

		if (message.isMessage ("Unload")) {
			synchronized(layoutLibrary) {
				unload ();
			}
		} else if (message.isMessage ("Load")) {
			synchronized(layoutLibrary) {
				load ((String)message.getArgument ("LayoutXml"));
			}
		} else if (message.isMessage ("Initialize")) {
			@SuppressWarnings ("unchecked")
			Map<String, Object> parameters = (Map<String, Object>)message.getArgument ("Parameters");
			Object[] serializedProjectResourceFiles = (Object[])message.getArgument ("SerializedProjectResourceFiles");
			// Arrays.copyOf with String[].class turns the received Object[] into the String[] that
			// initialize expects.
			initialize (parameters, Arrays.copyOf (serializedProjectResourceFiles, serializedProjectResourceFiles.length, String[].class), (String)message.getArgument ("SerializedFrameworkResourceFile"));
		} else if (message.isMessage ("RenderLayout")) {
			synchronized(layoutLibrary) {
				return message.createResponse ()
				.addArgument ("Image", render ())
				.addArgument ("RootView", getRootViewData ());
			}
		} else if (message.isMessage ("RenderXml")) {
			synchronized(layoutLibrary) {
				String xml = (String)message.getArgument ("Xml");
				int width = (Integer)message.getArgument ("Width");
				int height = (Integer)message.getArgument ("Height");

				return message.createResponse ()
				.addArgument ("Image", renderXml (xml, width, height));
			}
		} else if (message.isMessage ("RenderDrawable")) {
			synchronized(layoutLibrary) {
				String name = (String)message.getArgument ("Name");
				boolean isFwk  =(Boolean)message.getArgument ("FromFramework");
				int width = (Integer)message.getArgument ("Width");
				int height = (Integer)message.getArgument ("Height");

				return message.createResponse ()
						.addArgument ("Image", renderDrawable (name, isFwk, width, height));
			}
		} else if (message.isMessage ("SetProperties")) {
			synchronized(layoutLibrary) {
				String viewId = (String)message.getArgument ("ViewId");
				@SuppressWarnings ("unchecked")
				Map<String, Object> properties = (Map<String, Object>)message.getArgument ("Properties");
				setProperties (viewId, properties);
			}
		} else if (message.isMessage ("GetProperties")) {
			synchronized(layoutLibrary) {
				String viewId = (String)message.getArgument ("ViewId");
				Object[] properties = (Object[])message.getArgument ("Properties");
				Map<String, String> values = getProperties (viewId, properties);
				return message.createResponse ().addArgument ("Values", values);
			}
		} else if (message.isMessage ("InvokeMethod")) {
			synchronized(layoutLibrary) {
				String id = (String)message.getArgument ("ViewId");
				String name = (String)message.getArgument ("Name");

				Object[] args = (Object[])message.getArgument ("Args");
				invokeViewMethod (id, name, args);
			}
		} else if (message.isMessage ("InvokeFunction")) {
			synchronized(layoutLibrary) {
				String id = (String)message.getArgument ("ViewId");
				String name = (String)message.getArgument ("Name");

				Object[] args = (Object[])message.getArgument ("Args");
				Object result = invokeViewMethod (id, name, args);

				return message.createResponse ().addArgument ("Result", result);
			}
		} else if (message.isMessage ("SetScrollX")) {
			synchronized(layoutLibrary) {
				String id = (String)message.getArgument ("ViewId");
				int offset = (Integer)message.getArgument ("Offset");
				setScrollX (id, offset);
			}
		} else if (message.isMessage ("SetScrollY")) {
			synchronized(layoutLibrary) {
				String id = (String)message.getArgument ("ViewId");
				int offset = (Integer)message.getArgument ("Offset");
				setScrollY (id, offset);
			}
		} else if (message.isMessage("FlushBinaries")) {
			synchronized(layoutLibrary) {
				// Dropping the class loaders makes later renders load the project's view classes
				// again.
				projectCallback.clearClassLoaders();
			}
		} else if (message.isMessage("EnableCustomComponents")) {
			synchronized(layoutLibrary) {
				// Also resets the class loaders before switching custom components on, so views
				// already loaded without them are not reused.
				this.enableCustomComponents = true;
				this.projectCallback.clearClassLoaders();
				this.projectCallback.enableCustomComponents();
			}
		}

		return message.createResponse ();
	}

	@Override
	public String getTarget () {
		return id;
	}
}
