/*
 * Launches AppActivity under Robolectric and follows the progress view through the hot update,
 * once with an HTTPS server and once with none. The statics of HotUpdate and CocosTakuAdBridge are
 * reset before each test, so state does not carry over from an earlier test.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cocos.lib.HotUpdate;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpsServer server;

    @Before
    public void setUp() throws Exception {
        Host.resetStatics(HotUpdate.class, CocosTakuAdBridge.class);
    }

    @After
    public void tearDown() {
        // Only the first test starts a server, so the field may be null here.
        if (server != null) server.stop(0);
    }

    /** Launches AppActivity and steps the main looper until the update ends; returns the texts. */
    private List<String> launch() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<String> shown = new ArrayList<>();
        // Loops while the update thread lives or tasks are queued, running one task at a time so
        // that no progress text is skipped.
        while (activity.update.isAlive() || !shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                // The progress view is the content's last child; once it is removed, whatever
                // non-TextView child is last is recorded as (gone).
                View last = content.getChildAt(content.getChildCount() - 1);
                String text = last instanceof TextView ? ((TextView) last).getText().toString() : "(gone)";
                // Only changes are kept, so the same text shown twice in a row appears once.
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) shown.add(text);
            }
        }
        return shown;
    }

    @Test
    public void updateShowsProgressThenInstallsMainAndBridgeAnswersScript() throws Exception {
        server = Host.serve(folder.newFolder());
        List<String> shown = launch();
        assertEquals("正在检查游戏更新", shown.get(0));
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith("主游戏：下载中 ")));
        assertEquals("(gone)", shown.get(shown.size() - 1));
        assertTrue(new File(HotUpdate.getMainPath(), "main.js").isFile());

        // After a successful update, the bridge answers an initialize message with
        // native_initialized.
        CocosTakuAdBridge.dispatch("{\"action\":\"initialize\",\"appId\":\"a1\",\"appKey\":\"k1\"}");
        Host.idle();
        assertEquals(List.of("sdk native_initialized"), Host.events());
    }

    @Test
    public void updateFailureShowsTheMessage() throws Exception {
        // No server runs in this test, so the first request fails, its message replaces the
        // checking text, and the main path stays empty.
        List<String> shown = launch();
        assertEquals(List.of("正在检查游戏更新", "Connection refused"), shown);
        assertEquals("", HotUpdate.getMainPath());
    }
}
