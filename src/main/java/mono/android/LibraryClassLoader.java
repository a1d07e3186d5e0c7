/*
 * Builds a class loader over temporary copies of a project's class paths and defines each class
 * from bytes rewritten by ClassConverter. create makes one fresh temporary directory, copies the
 * project's extra jars, its generated classes path and, when onlyLocalPaths is true, the path from
 * getMonoAndroidJarPath into it, and uses the copies' URLs with the session's layout library class
 * loader as parent. findClass reads, checks and rewrites class bytes before defining them, and
 * supplies two adapter classes from RecyclerViewHelper when loading fails. close releases the URLs
 * and then deletes each copied tree.
 */
package mono.android;

import com.android.tools.idea.rendering.ClassConverter;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.List;

public class LibraryClassLoader extends URLClassLoader {

     /**
      * Starts at -1 and changes only through setContextID.
      */
     int contextID = -1;
     /**
      * Set once in the constructor from session.getTarget().
      */
     String sessionId;

    /**
     * The directory is created first because shadowCopy places every copy inside it; a failure to
     * create it surfaces as UncheckedIOException.
     */
    public static LibraryClassLoader create(Project project, DesignerSession session, boolean onlyLocalPaths) {
        // the class paths are shadow-copied into a temporary directory
        var shadowCopyDir = createShadowCopyDirectory();
        // Paths that fail to copy or to become a URL are absent here, so urls can hold fewer
        // entries than the project has paths.
        Collection<URL> classPaths = getClassesUrls(project, onlyLocalPaths, shadowCopyDir);

        URL[] urls = classPaths.toArray(new URL[0]);

        // deleteOnExit only removes the directory at JVM exit if it is empty by then, which
        // depends on close having deleted the copies.
        shadowCopyDir.toFile().deleteOnExit();

        HostProcessConnection.logInfo(String.format("Creating LibraryClassLoader in shadow copy path %s", shadowCopyDir.toString()));

        return new LibraryClassLoader(urls, session);
    }

    @Override
    public void close() throws IOException {
        // The URL list is read before super.close() releases the open jars, and the copies are
        // deleted only after that release.
        var urls = getURLs();

        super.close();

        DirDeleter deleter = new DirDeleter();

        // Each URL is one shadow copy, either a directory tree or a single jar, which walkFileTree
        // visits as one file.
        for (var url : urls) {
            try {
                Files.walkFileTree(Paths.get(url.toURI()), deleter);
            } catch (Throwable e) {
                // A failure for one copy, including a URL that cannot become a path, is ignored so
                // the remaining copies are still deleted.
                continue;
            }
        }

    }

    private LibraryClassLoader(URL[] urls, DesignerSession session) {
        // With the layout library's loader as parent, standard delegation asks it first, so
        // findClass runs only for names it cannot resolve.
        super(urls, session.layoutLibrary.getClassLoader());
        this.sessionId = session.getTarget();
    }

    public int getContextID(){
        return this.contextID;
    }

    public void setContextID(int contextID) {
        this.contextID = contextID;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return loadAndConvertClass(name);
        } catch (ClassNotFoundException ex) {
            byte[] bytes = null;
            // Some special casing for RecyclerView classes 
            if ("com.android.layoutlib.bridge.android.support.Adapter".equals(name)) {
                bytes = RecyclerViewHelper.getAdapterClass();
            } else if ("com.android.layoutlib.bridge.android.support.Adapter$ViewHolder".equals(name)) {
                bytes = RecyclerViewHelper.getViewHolder();
            }

            // If we have bytes then define the class
            if (bytes != null) {
                return defineClassAndPackage(name, bytes, 0, bytes.length);
            }
            throw ex;
        }
    }

    /**
     * Maps a dotted name such as a.b.C to the resource a/b/C.class; unsupported class versions end
     * in the ClassNotFoundException at the bottom, which lets findClass try its fallback.
     */
    protected Class<?> loadAndConvertClass(String name) throws ClassNotFoundException {

        try {
            String classAsPath = name.replace('.', '/') + ".class";
            InputStream classInputStream = this.getResourceAsStream(classAsPath);

            if (classInputStream == null)
                throw new ClassNotFoundException();

            byte[] classData;
            try {
                classData = ByteStreams.toByteArray(classInputStream);
            } finally {
                // Closed in finally so the stream is released even when reading fails.
                classInputStream.close();
            }

            if (!ClassConverter.isValidClassFile(classData)) {
                // ClassFormatError is an Error, so it passes through findClass's catch and the
                // adapter fallback does not apply.
                throw new ClassFormatError(name);
            }

            // The rewritten bytes, not the ones read from the copy, are what gets defined.
            classData = ClassConverter.rewriteClass(classData);

            try {
                return defineClassAndPackage(name, classData, 0, classData.length);
            } catch (UnsupportedClassVersionError e) {
                HostProcessConnection.logError("Unsupported class version");
                HostProcessConnection.logError(e);
            }
        } catch (IOException ex) {
            HostProcessConnection.logError("Error loading class");
            HostProcessConnection.logError(ex);
            // Read failures become an Error, which also bypasses findClass's
            // ClassNotFoundException handler.
            throw new Error("Failed to load class " + name, ex);
        }

        throw new ClassNotFoundException();
    }

    /**
     * Calls the defineClass method for the super class, and then calls definePackage if necessary
     */
    Class<?> defineClassAndPackage(String name, byte[] b, int off, int len) {
        int lastDot = name.lastIndexOf('.');
        // For a.b.C the package a.b is defined once with no manifest details; a name with no dot,
        // or whose only dot is first, skips this.
        if (lastDot > 0) {
            String packageName = name.substring(0, lastDot);

            Package pkg = getPackage(packageName);
            if (pkg == null) {
                definePackage(packageName, null, null, null, null, null, null, null);
            }
        }

        return defineClass(name, b, off, len);
    }

    /**
     * Throws UncheckedIOException, with the cause, when the temporary directory cannot be created.
     */
    static Path createShadowCopyDirectory() {
        try {
            return Files.createTempDirectory("AndroidDesignerJars");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns null for a null path or a malformed URL, and getClassesUrls filters those nulls out.
     */
    static URL pathToUrl(Path path) {
        try {
            if (path == null)
                return null;

            return path.toUri().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Names start with shadow-copied- plus the source file name, so a source named classes gives
     * shadow-copied-classes followed by a random part; any IOException yields null.
     */
    static Path shadowCopy(Path shadowCopyDir, Path path) {
        try {
            String prefix = "shadow-copied-" + path.getFileName().toString();
            String suffix = null;

            Path ret = null;

            if (Files.isDirectory(path)) {
                ret = Files.createTempDirectory(shadowCopyDir, prefix);
                Files.walkFileTree(path, new DirCopier(path, ret));
            } else {
                ret = Files.createTempFile(shadowCopyDir, prefix, ".jar");
                // REPLACE_EXISTING is needed because createTempFile has already created the
                // target, and a plain copy would throw FileAlreadyExistsException.
                Files.copy(path, ret, StandardCopyOption.REPLACE_EXISTING);
            }

            return ret;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Order is extra jars, the generated classes path, then the optional jar, which is the URL
     * search order; the result is a lazy Guava view, so every iteration copies again, and create
     * iterates it once through toArray.
     */
    static Collection<URL> getClassesUrls(Project project, boolean onlyKeepLocal, Path shadowCopyDir) {
        var extraJars = project.getExtraJars();

        List<Path> tmp = Lists.newArrayListWithCapacity(extraJars.size());

        // The transform is a lazy view; addAll copies its converted paths into tmp immediately.
        tmp.addAll(Collections2.transform(extraJars, x -> Paths.get(x)));

        tmp.add(project.getGeneratedClassesPath());

        if (onlyKeepLocal)
            tmp.add(project.getMonoAndroidJarPath());

        // paths that could not be shadow-copied are dropped
        return Collections2.filter(
                Collections2.transform(tmp, x -> pathToUrl(shadowCopy(shadowCopyDir, x))),
                x -> x != null
        );
    }

    /**
     * Deletes all files from the directory and directory tree. Used in conjunction with Files.walkFileTree
     */
    static class DirDeleter extends SimpleFileVisitor<Path> {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            Files.delete(file);

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
            if (e == null) {
                Files.delete(dir);
            } else {
                throw e;
            }

            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * Copies an entire file tree. Used in conjunction with Files.walkFileTree.
     */
    static class DirCopier extends SimpleFileVisitor<Path> {
        private final Path source;

        private final Path target;

        /**
         * Constructs a new DirCopier
         *
         * @param source  The root of the directory tree to be copied
         * @param target  The directory the tree is copied to
         */
        DirCopier(Path source, Path target) {
            this.source = source;
            this.target = target;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            // The path relative to source is rebuilt under target, so /src/x becomes target/x; for
            // the root itself the relative path is empty and newDir is target.
            final Path newDir = target.resolve(source.relativize(dir));

            try {
                Files.copy(dir, newDir);
            } catch (FileAlreadyExistsException ignore) {
            } catch (IOException ignore) {
                // Any other failure skips the directory and everything beneath it.
                return FileVisitResult.SKIP_SUBTREE;
            }

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            final Path target = this.target.resolve(source.relativize(file));

            try {
                Files.copy(file, target);
            } catch (IOException ignore) {
            }

            return FileVisitResult.CONTINUE;
        }

    }

}
