/*
 * Fetches release metadata from a fixed HTTPS address and decides whether the bundled main game
 * can be used or a downloaded main package is needed. The decision compares the release's main
 * package hash with the bundled asset's current and baseline hashes. If a download is needed, the
 * package is fetched through PackageDownloader, polled until ready, and the release is fetched
 * again to confirm it did not change meanwhile. The results are stored in the volatile fields
 * `active` and `mainPath`, which `prepare` writes under the class lock. `item` reads them, so it
 * only works after a `prepare` call has finished.
 */
package com.cocos.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

public final class HotUpdate {
    /**
     * `fetch` adds a random query value to this address on every request.
     */
    private static final String RELEASE_URL = "https://app.example/android-updates/native-v2.json";
    public static final String CHANNEL = "native-v2";
    /**
     * Once set, no path in `prepare` replaces it; both success branches check for null first.
     */
    private static volatile JSONObject active;
    /**
     * An empty value means the bundled main is in use; otherwise it is an absolute directory path
     * ending in "/".
     */
    private static volatile String mainPath = "";

    private HotUpdate() {}

    public static String getMainPath() {
        return mainPath;
    }

    /**
     * Throws IOException until `prepare` has stored a release; an unknown package name fails in
     * `getJSONObject`.
     */
    static JSONObject item(String name) throws Exception {
        JSONObject root = active;
        if (root == null) throw new IOException("Release has not been checked");
        return root.getJSONObject("packages").getJSONObject(name);
    }

    public static synchronized boolean prepare(Context context, Progress progress) throws Exception {
        return prepare(context, progress, readBuiltin(context));
    }

    /**
     * The size check runs after each write, so a file of exactly 16384 bytes is accepted and any
     * larger one is rejected. Schema 1, the expected channel and two 64-character lowercase hex
     * hashes are required.
     */
    static JSONObject readBuiltin(Context context) throws Exception {
        try (InputStream in = context.getAssets().open("builtin-main.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024]; int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read); if (out.size() > 16384) throw new IOException("Invalid built-in metadata");
            }
            JSONObject root = new JSONObject(out.toString("UTF-8"));
            if (root.getInt("schema") != 1 || !CHANNEL.equals(root.getString("channel")) ||
                !root.getString("sha256").matches("[a-f0-9]{64}") ||
                !root.getString("baselineSha256").matches("[a-f0-9]{64}")) throw new IOException("Invalid built-in main version");
            return root;
        }
    }

    static boolean sameMain(JSONObject expected, JSONObject actual) throws Exception {
        String sha = expected.getJSONObject("packages").getJSONObject("main").getString("sha256");
        return sha.equals(actual.getJSONObject("packages").getJSONObject("main").getString("sha256"));
    }

    /**
     * The bundled main is used when the release's main hash matches either its own hash or its
     * baseline hash.
     */
    static boolean useBuiltin(JSONObject builtin, JSONObject release) throws Exception {
        String sha = release.getString("sha256");
        return sha.equals(builtin.getString("sha256")) || sha.equals(builtin.getString("baselineSha256"));
    }

    static synchronized boolean prepare(Context context, Progress progress, JSONObject builtin) throws Exception {
        progress.update("正在检查游戏更新");
        JSONObject release = fetch();
        // Each pass that sees the release change uses up one of three attempts; after three
        // changes in a row it throws.
        for (int attempt = 0; attempt < 3; attempt++) {
            JSONObject packages = release.getJSONObject("packages");
            if (useBuiltin(builtin, packages.getJSONObject("main"))) {
                // A concurrent or earlier call that already activated a release keeps it, and
                // mainPath is left unchanged.
                if (active == null) { // Keep a release that is already active.
                    mainPath = "";
                    active = release;
                }
                return false;
            }
            JSONObject main = packages.getJSONObject("main");
            File dir = PackageDownloader.packageDir(context, "main", main);
            if (!PackageDownloader.isReady(dir)) {
                PackageDownloader.startDownload(context, "main", main, dir);
                // The 180-second limit starts after the download is requested and does not reset
                // while polling.
                long deadline = System.currentTimeMillis() + 180_000;
                while (!PackageDownloader.isReady(dir)) {
                    String text = PackageDownloader.status("main");
                    if (text.startsWith("失败")) throw new IOException(text);
                    if (System.currentTimeMillis() >= deadline) throw new IOException("下载超时，请检查网络或存储空间后重试");
                    progress.update("主游戏：" + text);
                    // If the status already reads complete but the directory is not ready, the
                    // download is requested again and polling continues.
                    if (text.equals("完成")) PackageDownloader.startDownload(context, "main", main, dir);
                    Thread.sleep(200);
                }
            }
            // A second fetch confirms the main hash did not change during the download; if it did,
            // the loop retries with the newer document.
            JSONObject after = fetch();
            if (!sameMain(release, after)) { release = after; continue; }
            if (active != null) return false; // Preserve one consistent main-package baseline.
            // The trailing slash lets callers append relative file paths directly.
            mainPath = PackageDownloader.packageDir(context, "main", packages.getJSONObject("main")).getAbsolutePath() + "/";
            active = release;
            return false;
        }
        throw new IOException("Release changed during update; retry");
    }

    static JSONObject fetch() throws Exception {
        // Disabling redirects means any 3xx response counts as non-200 and fails.
        HttpURLConnection connection = (HttpURLConnection) new URL(RELEASE_URL + "?t=" + UUID.randomUUID()).openConnection();
        connection.setConnectTimeout(15_000); connection.setReadTimeout(15_000);
        connection.setUseCaches(false); connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache, no-store");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Release unavailable");
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = in.read(buffer)) != -1) {
                    // The limit is 1 MiB, checked after each 8 KiB chunk.
                    out.write(buffer, 0, read); if (out.size() > 1_048_576) throw new IOException("Release too large");
                }
                JSONObject root = new JSONObject(out.toString("UTF-8"));
                if (root.getInt("schema") != 1 || !CHANNEL.equals(root.getString("channel"))) throw new IOException("Incompatible release");
                JSONObject packages = root.getJSONObject("packages");
                if (!packages.has("main")) throw new IOException("Missing main package");
                // Each package must pass every check; one bad entry rejects the whole release, not
                // just that package.
                for (Iterator<String> i = packages.keys(); i.hasNext();) {
                    String name = i.next(); JSONObject pkg = packages.getJSONObject(name); URL url = new URL(pkg.getString("url"));
                    if (!name.matches("[a-z0-9]+") || !pkg.getString("sha256").matches("[a-f0-9]{64}") ||
                        !"https".equals(url.getProtocol()) || !"cdn.example".equals(url.getHost()) ||
                        (url.getPort() != -1 && url.getPort() != 443) || !url.getPath().startsWith("/more/") ||
                        pkg.getLong("bytes") <= 0 || pkg.getLong("unpackedBytes") <= 0 || pkg.getInt("files") <= 0)
                        throw new IOException("Invalid release package");
                }
                return root;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Receives status text from the thread that runs `prepare`.
     */
    public interface Progress { void update(String text); }
}
