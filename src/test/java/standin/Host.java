/*
 * Test helpers shared by the suites. serve copies stubs/packages into a test's folder and starts
 * UpdateServer on that copy. idle runs the tasks posted to the main looper. events turns the
 * script messages logged under JsbBridge.TAG into short strings. resetStatics copies static fields
 * from a freshly loaded copy of a class, which undoes state left by earlier tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.JsbBridge;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/** The tests' host: the update server on a copy of stubs/packages, the script's messages, and
 * the app's static state put back between tests. */
public final class Host {
    private Host() {}

    /** Serves a fresh copy of stubs/packages, so a test may change it. */
    public static HttpsServer serve(File copy) throws Exception {
        // Files.walk yields each directory before its contents, so a folder is always created
        // before the files copied into it. The path is relative to the working directory.
        try (var paths = Files.walk(Path.of("stubs/packages"))) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // For the root itself, relativize gives an empty path, so the target is the copy
                // folder, and createDirectories accepts that it already exists.
                Path target = copy.toPath().resolve(Path.of("stubs/packages").relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target);
            }
        }
        return UpdateServer.start(copy);
    }

    public static void idle() {
        // Runs every task queued on the main looper, which is how posted SDK callbacks and results
        // reach the tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The taku_ad events that reached the script, as "format eventName" strings. */
    public static List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(JsbBridge.TAG)) {
            // Each message under this tag must be "taku_ad " followed by a JSON object. For
            // example, 'taku_ad {"format":"banner","eventName":"loaded"}' becomes "banner loaded".
            // Any other message fails with a JSONException.
            JSONObject event = new JSONObject(item.msg.substring("taku_ad ".length()));
            events.add(event.getString("format") + " " + event.getString("eventName"));
        }
        return events;
    }

    /** Puts each non-final static field of the classes back to its value in a fresh load. */
    public static void resetStatics(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            ClassLoader parent = type.getClassLoader();
            // This loader defines only the named class itself from its .class bytes and sends
            // every other name to the parent. The copy therefore shares all other classes and runs
            // its own static initializer. findLoadedClass stops the same class from being defined
            // twice.
            ClassLoader fresh = new ClassLoader(parent) {
                @Override
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    if (!name.equals(type.getName())) return super.loadClass(name, resolve);
                    if (findLoadedClass(name) != null) return findLoadedClass(name);
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException exception) {
                        throw new ClassNotFoundException(name, exception);
                    }
                }
            };
            // Passing true initializes the copy, so its static fields hold their initial values.
            Class<?> copy = Class.forName(type.getName(), true, fresh);
            for (Field field : type.getDeclaredFields()) {
                // Final statics are skipped because they cannot be set this way. Each value is
                // taken from the copy and set on the class in use, and types loaded by the parent
                // are shared, so the assignment fits.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    Field initial = copy.getDeclaredField(field.getName());
                    field.setAccessible(true);
                    initial.setAccessible(true);
                    field.set(null, initial.get(null));
                }
            }
        }
    }
}
