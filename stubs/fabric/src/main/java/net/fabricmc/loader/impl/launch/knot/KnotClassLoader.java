// Stand-in for the Fabric loader: loads the game and the mods from the class path, merging the mods'
// mixins into their target classes as those load.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.tree.ClassNode;

public final class KnotClassLoader extends java.net.URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    /** Mixin classes by the binary name of the class they target. */
    private final Map<String, List<ClassNode>> mixins = new ConcurrentHashMap<>();

    public KnotClassLoader(URL[] classPath) {
        super("knot", classPath, ClassLoader.getPlatformClassLoader());
    }

    /**
     * Registers a mixin class (binary name) from a mod's mixins json. Its target must not have loaded yet.
     */
    public void addMixin(String className) throws IOException {
        ClassNode mixin = MixinApplier.read(bytes(className));
        for (String target : MixinApplier.targets(mixin)) {
            String name = target.replace('/', '.');
            if (findLoadedClass(name) != null) throw new IllegalStateException(name + " loaded before its mixin " + className);
            mixins.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(mixin);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The launcher's own classes are shared with whoever started it.
        if (name.startsWith("net.fabricmc.loader.impl.launch.knot.")) return KnotServer.class.getClassLoader().loadClass(name);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = getParent().loadClass(name);
                } catch (ClassNotFoundException e) {
                    c = findClass(name);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        List<ClassNode> applied = mixins.get(name);
        if (applied == null) return super.findClass(name);
        String file = name.replace('.', '/') + ".class";
        URL url = findResource(file);
        if (url == null) throw new ClassNotFoundException(name);
        byte[] b;
        try (InputStream in = url.openStream()) {
            b = MixinApplier.apply(in.readAllBytes(), applied);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        // Packages and classes defined here for mixin targets carry no manifest attributes and no
        // code signers, unlike URLClassLoader's own findClass, which reads both from the jar.
        String pkg = name.substring(0, name.lastIndexOf('.'));
        if (getDefinedPackage(pkg) == null) definePackage(pkg, null, null, null, null, null, null, null);
        return defineClass(name, b, 0, b.length, new CodeSource(rootOf(url, file), (CodeSigner[]) null));
    }

    private byte[] bytes(String className) throws IOException {
        URL url = findResource(className.replace('.', '/') + ".class");
        if (url == null) throw new IOException("No class " + className + " on the class path");
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    /** The jar or folder a class file was found in. */
    private static URL rootOf(URL url, String file) {
        String s = url.toString();
        s = s.substring(0, s.length() - file.length());
        if (s.startsWith("jar:")) s = s.substring(4, s.length() - 2);
        try {
            return new URL(s);
        } catch (java.net.MalformedURLException e) {
            return url;
        }
    }
}
