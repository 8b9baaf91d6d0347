/*
 * Loads classes and resources from one jar file, given by path, with the thread's context class
 * loader as parent. findClass turns a class name into its .class entry through findResource, reads
 * the bytes and defines the class.
 */
package fr.m2m.capture.testing.review;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.stream.Stream;

public class CustomClassLoader
        extends ClassLoader {

    private final String jar;

    public CustomClassLoader(String jar) {
        // The parent is fixed at construction, so normal delegation asks it before findClass here.
        super(Thread.currentThread().getContextClassLoader());
        this.jar = jar;
    }

    @Override
    public URL findResource(String resourceName) {
        try {
            final URL url = new URL("jar:file:" + jar + "!/" + resourceName);
            // Connecting opens the entry now, so a missing entry raises FileNotFoundException and
            // yields null.
            url.openConnection().connect();
            return url;
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Enumeration<URL> findResources(String resourceName)
            throws IOException {
        // Yields one URL, or none when the entry is absent.
        return Collections.enumeration(Stream.ofNullable(findResource(resourceName)).toList());
    }

    @Override
    public Class<?> findClass(String className) throws ClassNotFoundException {
        // For example, "a.b.C" becomes "a/b/C.class".
        final URL url = findResource(className.replace('.', '/') + ".class");
        if (url == null) {
            throw new ClassNotFoundException(className);
        }
        try (final InputStream stream = url.openStream()) {
            final byte[] bytes = toArray(stream);
            return defineClass(className, bytes, 0, bytes.length);
        } catch (FileNotFoundException e) {
            throw new ClassNotFoundException(className);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] toArray(final InputStream stream) throws IOException {
        // The buffer is sized from available() on the entry stream, and the loop fills it from
        // there.
        final byte[] result = new byte[stream.available()];
        int offset = 0;
        int read;
        // keep reading until a single read fills the rest of the buffer
        while ((read = stream.read(result, offset, result.length - offset)) < result.length - offset) {
            offset += read;
        }
        return result;
    }
}
