/*
 * Runs the app inside one Robolectric test so that a script can drive it through a calls file. The
 * device gets its update server, identifier provider, Android ID, IMEI and phone permission first.
 * AppActivity is then only created, and the main looper is stepped by hand, printing the screen on
 * each change, until the update thread ends. After that the activity is started. Each call line is
 * resolved by reflection to a public static method and invoked, and the bridge messages it caused
 * are printed.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import com.cocos.lib.HotUpdate;
import com.cocos.lib.JsbBridge;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.IdentifierProvider;
import standin.UpdateServer;

/**
 * The start (README): runs the app under Robolectric with the stand-in update server and identifier
 * service, launches AppActivity, prints what it shows until the update ends, then makes the script's
 * calls from the file in -Dcalls, printing each return value and each message for the script.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The prefixes are tried in this order and the first class found wins; the leading empty
     * prefix lets a full name pass unchanged. For example, HotUpdate resolves only at
     * com.cocos.lib.
     */
    private static final String[] PACKAGES = {"", "com.cocos.game.", "com.cocos.lib.",
        "com.obvero.growth.", "com.obbezo.devicehelper.cnoaid.", "app.factory.", "java.lang."};

    private AppActivity activity;
    /**
     * Count of JsbBridge log lines already printed; printMessages resumes from here, so each
     * message appears once.
     */
    private int messages;

    @Test
    public void run() throws Exception {
        String given = System.getProperty("packages", "");
        File folder = new File(given.isEmpty() ? "stubs/packages" : given);
        // Without the folder no server is started, but the run still goes on to the calls.
        HttpsServer server = folder.isDirectory() ? UpdateServer.start(folder) : null;
        System.out.println(server == null ? "update server: down (no folder " + folder + ")"
            : "update server: serving " + folder);
        // The device: its identifier service, Android ID and IMEI, with the phone permission granted.
        Robolectric.setupContentProvider(IdentifierProvider.class, "com.vivo.vms.IdProvider");
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(application.getSystemService(TelephonyManager.class)).setImei("860000000000001");
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        try {
            // Created only, so the main looper is stepped here while the update runs.
            ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create();
            activity = controller.get();
            String shown = null;
            do {
                Thread.sleep(5);
                // One task at a time, so that each text the update shows is seen.
                while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                    String now = String.join(" | ", texts(activity.getWindow().getDecorView(), new ArrayList<>()));
                    if (!now.equals(shown)) System.out.println("screen: [" + now + "]");
                    shown = now;
                }
            } while (activity.update.isAlive() || !shadowOf(Looper.getMainLooper()).isIdle());
            controller.start().resume().visible();
            System.out.println("main path: \"" + HotUpdate.getMainPath() + "\"");
            printMessages();
            String calls = System.getProperty("calls", "");
            if (!calls.isEmpty()) {
                for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
                    if (!line.isBlank() && !line.startsWith("#")) call(line.trim());
                }
            }
        } finally {
            if (server != null) server.stop(0);
        }
    }

    /**
     * Collects texts depth first; an invisible TextView is left out, but the children of an
     * invisible group are still visited.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /** One line: Class.method, then its arguments split on spaces ("" for an empty one); a method
     * with one argument takes the rest of the line whole. A Context parameter gets the activity. */
    private void call(String line) throws Exception {
        System.out.println("> " + line);
        String target = line.split(" ", 2)[0];
        String rest = line.contains(" ") ? line.split(" ", 2)[1].trim() : "";
        // The class part is everything before the last dot, so it may carry a package; a target
        // without a dot throws StringIndexOutOfBoundsException.
        String className = target.substring(0, target.lastIndexOf('.'));
        String methodName = target.substring(target.lastIndexOf('.') + 1);
        Class<?> type = null;
        for (String prefix : PACKAGES) {
            try {
                type = Class.forName(prefix + className);
                break;
            } catch (ClassNotFoundException next) {
                // try the next package
            }
        }
        if (type == null) throw new ClassNotFoundException(className);
        // getMethods lists public methods, inherited ones included; the first static one whose
        // name and count of non-Context parameters match is invoked.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName) || !Modifier.isStatic(method.getModifiers())) continue;
            Class<?>[] parameters = method.getParameterTypes();
            long given = Arrays.stream(parameters).filter(p -> !Context.class.isAssignableFrom(p)).count();
            // With one such parameter the whole rest is one word with its spaces kept, and an
            // empty rest gives an empty argument. Otherwise the rest splits on runs of spaces, so
            // "X.m a  b" gives a and b. A count that differs skips to the next method.
            List<String> words = given == 1 ? List.of(rest) : rest.isEmpty() ? List.of() : Arrays.asList(rest.split(" +"));
            if (words.size() != given) continue;
            Object[] args = new Object[parameters.length];
            for (int i = 0, w = 0; i < parameters.length; i++) {
                Class<?> p = parameters[i];
                if (Context.class.isAssignableFrom(p)) {
                    // A parameter type that accepts an Activity gets the activity; a narrower one
                    // such as Application gets the application.
                    args[i] = p.isInstance(activity) ? activity : activity.getApplication();
                    continue;
                }
                // The two-character word "" becomes an empty string, which splitting alone cannot
                // produce.
                String word = words.get(w++).equals("\"\"") ? "" : words.get(w - 1);
                // Uri, long and boolean are parsed, where any text except true (in any case) gives
                // false; every other parameter type gets the String unchanged.
                args[i] = p == Uri.class ? Uri.parse(word) : p == long.class ? Long.parseLong(word)
                    : p == boolean.class ? Boolean.parseBoolean(word) : word;
            }
            Object result;
            try {
                result = method.invoke(null, args);
            } catch (java.lang.reflect.InvocationTargetException thrown) {
                // A throw inside the method is printed as the result so the script goes on; a
                // failure of the reflection call itself ends the run.
                result = "threw " + thrown.getCause();
            }
            System.out.println("= " + describe(method, result));
            // Idling, waiting 100 ms and idling again lets threads started by the call post their
            // results, and lets those posts run before the messages are printed.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            printMessages();
            return;
        }
        throw new NoSuchMethodException(line);
    }

    /**
     * A void method prints (void); a WebResourceResponse prints its status, MIME type and body
     * read as UTF-8; anything else goes through String.valueOf, so null prints as null.
     */
    private static String describe(Method method, Object result) throws Exception {
        if (method.getReturnType() == void.class) return "(void)";
        if (!(result instanceof WebResourceResponse)) return String.valueOf(result);
        WebResourceResponse response = (WebResourceResponse) result;
        return response.getStatusCode() + " " + response.getMimeType() + " "
            + new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void printMessages() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(JsbBridge.TAG);
        for (; messages < logs.size(); messages++) System.out.println("script <- " + logs.get(messages).msg);
    }
}
