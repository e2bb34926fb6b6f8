package com.cocos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PackagedGameAssetsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private WebResourceResponse get(String path) {
        return PackagedGameAssets.intercept(context, Uri.parse("https://app.example/more/" + path));
    }

    private static String body(WebResourceResponse response) throws Exception {
        // Reads the whole response stream as UTF-8 text. The stream is consumed by this read, so
        // every check that needs a body asks get for a fresh response.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void miniGameIsDownloadedThenServedWithItsTypes() throws Exception {
        // The server works on its own temporary copy and is stopped in the finally block, so its
        // port is released even when an assertion fails.
        HttpsServer server = Host.serve(folder.newFolder());
        try {
            // On the first request the game is not downloaded yet: index.html is answered with the
            // download page, and game.js is not found.
            assertTrue(body(get("puzzle/index.html")).contains("下载游戏资源"));
            assertEquals(404, get("puzzle/game.js").getStatusCode());
            String status = "";
            // Polls the status path up to 200 times at 20 ms, about 4 seconds in all. Because
            // status starts empty, the status is always fetched at least once.
            for (int i = 0; i < 200 && !status.contains("\"ready\":true"); i++) {
                Thread.sleep(20);
                status = body(get("puzzle/__download_status"));
            }
            assertEquals("{\"ready\":true,\"status\":\"完成\"}", status);
            // A directory path with a trailing slash is answered with the game's HTML page.
            WebResourceResponse page = get("puzzle/");
            assertEquals("text/html", page.getMimeType());
            assertTrue(body(page).contains("<title>Puzzle</title>"));
            WebResourceResponse script = get("puzzle/game.js");
            assertEquals("application/javascript", script.getMimeType());
            assertEquals("UTF-8", script.getEncoding());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unsafeOrMissingPathsGive404AndOtherHostsPass() throws Exception {
        HttpsServer server = Host.serve(folder.newFolder());
        try {
            // A path with ".." or "." segments is refused with 404 rather than resolved, so no
            // request can reach another game's files.
            assertEquals(404, get("puzzle/../main/main.js").getStatusCode());
            assertEquals(404, get("puzzle/./index.html").getStatusCode());
            // The game name without a trailing slash also gives 404 and is not redirected.
            assertEquals(404, get("puzzle").getStatusCode());
            assertEquals(404, get("nothere/game.js").getStatusCode());
            // Null means intercept leaves the request alone, because the host is not app.example.
            assertNull(PackagedGameAssets.intercept(context, Uri.parse("https://cdn.example/more/puzzle/index.html")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void releaseThatCannotBeCheckedGivesTheRetryPage() throws Exception {
        // No server is started here, so the release cannot be checked. The page still comes back
        // as 200, carrying the retry text.
        WebResourceResponse page = get("puzzle/index.html");
        assertEquals(200, page.getStatusCode());
        assertTrue(body(page).contains("检查游戏更新失败"));
    }
}
