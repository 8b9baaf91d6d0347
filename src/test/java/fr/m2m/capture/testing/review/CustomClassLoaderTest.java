/*
 * Tests CustomClassLoader against a temporary jar built once before all tests. The jar holds
 * Hello's compiled bytes, copied from the test classpath, and a msg.txt resource containing "hi".
 * Tests then load Hello and its resources through the shared loader. They also check that missing
 * names give null, an empty enumeration or ClassNotFoundException.
 */
package fr.m2m.capture.testing.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

public class CustomClassLoaderTest {

    /**
     * Shared by every test and assigned once in makeJar before any test runs.
     */
    private static CustomClassLoader loader;

    // Put in the jar; reads msg.txt through its own loader.
    public static class Hello implements Callable<String> {
        @Override
        public String call() throws Exception {
            // Hello.class resolves through the loader that defined it, so when Hello comes from
            // the jar, it reads the jar's msg.txt.
            return new String(Hello.class.getResourceAsStream("/msg.txt").readAllBytes());
        }
    }

    @BeforeClass
    public static void makeJar() throws Exception {
        final File jar = File.createTempFile("app", ".jar");
        jar.deleteOnExit();
        // Turns the binary name into a class-file path, so the nested class keeps its $ separator.
        final String name = Hello.class.getName().replace('.', '/') + ".class";
        try (final JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(name));
            out.write(Hello.class.getClassLoader().getResourceAsStream(name).readAllBytes());
            out.putNextEntry(new JarEntry("msg.txt"));
            out.write("hi".getBytes());
        }
        // A parent that lacks Hello.
        final Thread thread = Thread.currentThread();
        final ClassLoader context = thread.getContextClassLoader();
        // The platform loader cannot see test classes, so Hello can only come from the jar.
        thread.setContextClassLoader(ClassLoader.getPlatformClassLoader());
        loader = new CustomClassLoader(jar.getPath());
        // Restores the previous context loader so other code on this thread is unaffected.
        thread.setContextClassLoader(context);
    }

    @Test
    public void loadsClassFromJar() throws Exception {
        final Class<?> hello = loader.loadClass(Hello.class.getName());
        // Same loader here means the jar loader defined Hello itself rather than a parent.
        assertSame(loader, hello.getClassLoader());
        assertEquals("hi", ((Callable<?>) hello.getDeclaredConstructor().newInstance()).call());
    }

    @Test
    public void findsResource() throws Exception {
        assertEquals("hi", new String(loader.getResource("msg.txt").openStream().readAllBytes()));
    }

    @Test
    public void findsAllResources() throws Exception {
        // Exactly one match, equal to getResource's result, means the jar is the only source of
        // msg.txt.
        assertEquals(List.of(loader.getResource("msg.txt")), Collections.list(loader.getResources("msg.txt")));
    }

    @Test
    public void missingNamesAreNotFound() throws Exception {
        assertNull(loader.getResource("nope.txt"));
        assertFalse(loader.getResources("nope.txt").hasMoreElements());
        // The message must be exactly the requested name.
        assertEquals("Nope", assertThrows(ClassNotFoundException.class, () -> loader.loadClass("Nope")).getMessage());
    }
}
