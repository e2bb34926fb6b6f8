/*
 * Tests the hot update end to end against an HTTPS server that Host.serve starts over a fresh
 * packages folder for each test, with HotUpdate's statics reset. prepare is checked for keeping a
 * matching built-in main, fetching again a main changed mid-download, and refusing a release whose
 * package URL points elsewhere. PackageDownloader is checked for refusing wrong sizes, wrong
 * hashes and zip entries that climb out of the package folder.
 */
package com.cocos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private File packages;
    private HttpsServer server;

    @Before
    public void setUp() throws Exception {
        Host.resetStatics(HotUpdate.class);
        packages = folder.newFolder();
        server = Host.serve(packages);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static JSONObject releaseMain() throws Exception {
        // Each call fetches the release anew rather than reusing an earlier answer.
        return HotUpdate.fetch().getJSONObject("packages").getJSONObject("main");
    }

    /** Downloads the package as described and returns its final status. */
    private String download(String name, JSONObject info) throws Exception {
        // Polls every 20 ms, at most 500 times (about 10 seconds), until the status is 完成 or
        // begins with 失败, then returns that status.
        File dir = PackageDownloader.packageDir(context, name, info);
        PackageDownloader.startDownload(context, name, info, dir);
        for (int i = 0; i < 500; i++) {
            String status = PackageDownloader.status(name);
            if (status.equals("完成") || status.startsWith("失败")) return status;
            Thread.sleep(20);
        }
        throw new AssertionError("download did not end");
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder text = new StringBuilder();
        // Lowercase hex with two digits per byte, so a 32-byte digest gives 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) text.append(String.format("%02x", b));
        return text.toString();
    }

    @Test
    public void builtInMainIsKeptWhenItsHashMatches() throws Exception {
        JSONObject builtin = HotUpdate.readBuiltin(context);
        // Giving the built-in copy the release's own main hash makes the update do nothing:
        // prepare returns false, shows only the checking text and creates no more-games folder.
        builtin.put("baselineSha256", releaseMain().getString("sha256"));
        List<String> shown = new ArrayList<>();
        assertFalse(HotUpdate.prepare(context, shown::add, builtin));
        assertEquals(List.of("正在检查游戏更新"), shown);
        assertEquals("", HotUpdate.getMainPath());
        assertFalse(new File(context.getFilesDir(), "more-games").exists());
    }

    @Test
    public void mainChangedDuringTheDownloadIsFetchedAgain() throws Exception {
        File mainJs = new File(packages, "main/main.js");
        List<String> shown = new ArrayList<>();
        HotUpdate.prepare(context, text -> {
            shown.add(text);
            // On download texts the served main.js is rewritten, so the release checked before the
            // download no longer matches when the download ends.
            if (text.startsWith("主游戏：下载中")) {
                try {
                    Files.writeString(mainJs.toPath(), "console.log('newer main');\n");
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            }
        });
        // The first download, made for the older release, was installed too, but not used.
        assertEquals(shown.toString(), 2, new File(context.getFilesDir(), "more-games").list().length);
        assertEquals("console.log('newer main');\n",
            Files.readString(new File(HotUpdate.getMainPath(), "main.js").toPath()));
        // The path in use carries the hash the release reports after the change, not the hash of
        // the first download.
        assertTrue(HotUpdate.getMainPath().contains(releaseMain().getString("sha256")));
    }

    @Test
    public void wrongSizeOrHashIsRefusedAndNothingInstalled() throws Exception {
        JSONObject longer = releaseMain();
        // One byte more than is served is enough to fail, and the package folder is not left
        // behind.
        longer.put("bytes", longer.getLong("bytes") + 1);
        assertTrue(download("main", longer).startsWith("失败"));
        assertFalse(PackageDownloader.packageDir(context, "main", longer).exists());

        JSONObject otherHash = releaseMain();
        // The hash of empty input cannot match the served zip; afterwards more-games exists but
        // holds nothing.
        otherHash.put("sha256", sha256(new byte[0]));
        assertTrue(download("main", otherHash).startsWith("失败"));
        assertEquals(0, new File(context.getFilesDir(), "more-games").list().length);
    }

    @Test
    public void zipEntryOutsideThePackageIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // This entry name climbs one level above the package folder once joined to it.
            zip.putNextEntry(new ZipEntry("../escaped.html"));
            zip.write("x".getBytes(StandardCharsets.UTF_8));
        }
        byte[] evil = bytes.toByteArray();
        server.createContext("/more/evil.zip", exchange -> {
            exchange.sendResponseHeaders(200, evil.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(evil);
            }
        });
        // Size, hash, unpacked size and file count all match the zip, so only the entry's path can
        // cause the refusal.
        JSONObject info = new JSONObject().put("url", "https://cdn.example/more/evil.zip")
            .put("sha256", sha256(evil)).put("bytes", evil.length).put("unpackedBytes", 1).put("files", 1);
        assertTrue(download("evil", info).startsWith("失败"));
        assertEquals(0, new File(context.getFilesDir(), "more-games").list().length);
    }

    @Test
    public void releaseWithABadPackageEntryIsRefused() throws Exception {
        JSONObject release = HotUpdate.fetch();
        // Only the puzzle entry's host changes, yet the whole release is refused.
        release.getJSONObject("packages").getJSONObject("puzzle").put("url", "https://elsewhere.example/more/puzzle.zip");
        byte[] body = release.toString().getBytes(StandardCharsets.UTF_8);
        // Removed first because HttpServer.createContext throws on a path that already has a
        // context.
        server.removeContext("/android-updates/native-v2.json");
        server.createContext("/android-updates/native-v2.json", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        try {
            HotUpdate.prepare(context, text -> { });
            fail("prepare passed a bad release");
        } catch (java.io.IOException expected) {
            assertEquals("Invalid release package", expected.getMessage());
        }
        assertEquals("", HotUpdate.getMainPath());
    }
}
