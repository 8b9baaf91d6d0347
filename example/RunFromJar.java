/*
 * Starts a jar's program: loads the named class through CustomClassLoader, then reflectively
 * invokes its static main.
 */
import fr.m2m.capture.testing.review.CustomClassLoader;

import java.util.Arrays;

// Usage: RunFromJar APP.jar CLASS [ARGS...]
public class RunFromJar {

    public static void main(String[] args) throws Exception {
        final Class<?> main = new CustomClassLoader(args[0]).loadClass(args[1]);
        // The Object cast passes the array as one argument rather than spreading it as varargs.
        main.getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
    }
}
