// Stand-in for LaunchWrapper's LaunchClassLoader: loads classes from the class path itself,
// passing each class's bytes through the registered transformers in order.
package net.minecraft.launchwrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;

/**
 * Unlike LaunchWrapper's LaunchClassLoader, a URLClassLoader over its own sources, this one reads
 * class bytes through the parent loader's resources.
 */
public class LaunchClassLoader extends ClassLoader {

    // the JDK's own classes (java., javax., jdk., sun.) are the parent's too
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "org.lwjgl.", "org.objectweb.asm.", "net.minecraft.launchwrapper."};

    private final List<IClassTransformer> transformers = new ArrayList<>();

    public LaunchClassLoader(final ClassLoader parent) {
        super(parent);
    }

    public void registerTransformer(final String transformerClassName) throws ReflectiveOperationException {
        transformers.add((IClassTransformer) loadClass(transformerClassName).getDeclaredConstructor().newInstance());
    }

    public List<IClassTransformer> getTransformers() {
        return transformers;
    }

    @Override
    protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        for (final String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            final Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : findClass(name);
        }
    }

    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            byte[] bytes = new ClassReader(in).b;
            for (final IClassTransformer transformer : transformers) {
                bytes = transformer.transform(name, name, bytes);
            }
            return defineClass(name, bytes, 0, bytes.length);
        } catch (final IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
