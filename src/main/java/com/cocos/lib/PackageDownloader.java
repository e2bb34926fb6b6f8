/*
 * Looks up a game package's manifest entry, works out its install directory from the name and
 * SHA-256 digest, and downloads, verifies and unpacks it on a background thread. releaseItem must
 * run before installedItem, because it fills the cache that installedItem reads. startDownload
 * streams the archive into a sibling .zip file and checks its byte count and digest. It then
 * extracts into a sibling .tmp directory, writes a .complete marker and renames the directory into
 * place. Progress and outcome go into a shared status map read through status, and isReady counts
 * a directory as installed only when both the marker and the entry file exist.
 */
package com.cocos.lib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏包下载器。
 */
abstract class PackageDownloader  {
    
    /**
     * Status text per package name, written by download threads and read by status on any
     * thread. A value starting with "失败" or equal to "完成" ends a run; any other value means a run
     * is still in progress.
     */
    private static final ConcurrentHashMap<String, String> statuses = new ConcurrentHashMap<>();
    /**
     * Manifest entries cached by releaseItem, keyed by package name; a later fetch replaces an
     * earlier entry.
     */
    private static final ConcurrentHashMap<String, JSONObject> metadataByPackage =
            new ConcurrentHashMap<>();

    /**
     * Fetches the manifest through HotUpdate and caches this package's entry, so installedItem can
     * return it later without fetching again. Throws if "packages" or the name is absent.
     */
    static JSONObject releaseItem(String packageName) throws Exception {
        JSONObject packageInfo = HotUpdate.fetch()
                .getJSONObject("packages")
                .getJSONObject(packageName);
        metadataByPackage.put(packageName, packageInfo);
        return packageInfo;
    }

    /**
     * Names must be lowercase letters and digits and digests 64 lowercase hex characters, so the
     * joined name has no separator or dot segment. For example, package "abc" with digest d maps
     * to files/more-games/abc-d, and a new digest gets a new directory.
     */
    static File packageDir(Context context, String packageName, JSONObject packageInfo)
            throws IOException, JSONException {
        String digest = packageInfo.getString("sha256");
        if (!packageName.matches("[a-z0-9]+") || !digest.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid package");
        }
        return new File(context.getFilesDir(), "more-games/" + packageName + "-" + digest);
    }

    /**
     * Returns only what a prior releaseItem call cached in this process; nothing is fetched or
     * read from disk here.
     */
    static JSONObject installedItem(Context context, String packageName) throws IOException {
        JSONObject packageInfo = metadataByPackage.get(packageName);
        if (packageInfo == null) throw new IOException("Game has not been checked");
        return packageInfo;
    }

    /**
     * Package "main" gets a directory named main-<digest> and needs main.js; every other package
     * needs index.html, matching the check made after extraction.
     */
    static boolean isReady(File packageDir) {
        String entryFile = packageDir.getName().startsWith("main-") ? "main.js" : "index.html";
        return new File(packageDir, ".complete").isFile()
                && new File(packageDir, entryFile).isFile();
    }

    /**
     * Depth-first, so each directory is emptied before its own delete; listFiles returns null for
     * plain files and missing paths, which ends the recursion.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    /**
     * Being synchronized, together with the status check, allows at most one thread per package. A
     * new run starts only if none has run, or the last one failed or finished. Returns at once;
     * progress is read through status.
     */
    static synchronized void startDownload(Context context, String packageName,
            JSONObject packageInfo, File packageDir) {
        String status = statuses.get(packageName);
        if (isReady(packageDir) || (status != null && !status.startsWith("失败") && !status.equals("完成"))) {
            return;
        }
        // Set inside the synchronized method, so a caller that enters after this one returns sees
        // a run in progress.
        statuses.put(packageName, "准备下载");
        try {
        new Thread(() -> {
            // Both temporary paths sit beside packageDir, so the final rename stays inside the
            // same parent directory.
            File zip = new File(packageDir.getPath() + ".zip");
            File staging = new File(packageDir.getPath() + ".tmp");
            // Stays "完成" unless the catch block replaces it; the finally block publishes whichever
            // value is left.
            String result = "完成";
            try {
                // Removes leftovers from an interrupted earlier run so extraction starts from an
                // empty directory.
                deleteRecursively(staging);
                if (!staging.mkdirs()) {
                    throw new IOException("Cannot create staging directory");
                }
                URL url = new URL(packageInfo.getString("url"));
                // Only HTTPS on one fixed host is accepted, and because redirects are not
                // followed, a redirect response fails the HTTP 200 check.
                if (!"https".equals(url.getProtocol()) || !"cdn.example".equals(url.getHost())) {
                    throw new IOException("Invalid CDN");
                }

                statuses.put(packageName, "连接下载服务器");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "LiangCaiDianDian/1.0");
                // Asking for identity encoding keeps the received bytes equal to the archive whose
                // size and digest are checked.
                connection.setRequestProperty("Accept-Encoding", "identity");
                long expectedBytes = packageInfo.getLong("bytes");
                // A missing or non-positive size fails before any data is read, which also keeps
                // the percent division from dividing by zero.
                if (expectedBytes <= 0) throw new IOException("Invalid package size");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }

                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(zip)) {
                        byte[] buffer = new byte[65536];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            total += count;
                            if (total > expectedBytes) throw new IOException("Invalid size");
                            output.write(buffer, 0, count);
                            digest.update(buffer, 0, count);
                            // Computed in long to avoid overflow; for example, 32768 of 65536
                            // bytes gives 50, and the size check keeps it at or below 100.
                            long percent = 100L * total / expectedBytes;
                            statuses.put(packageName, "下载中 " + percent + "%");
                        }
                    }
                } finally {
                    connection.disconnect();
                }

                StringBuilder digestText = new StringBuilder();
                for (byte b : digest.digest()) {
                    // "& 0xff" keeps negative bytes as two lowercase hex digits, matching the
                    // digest format checked in packageDir.
                    digestText.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                }
                // A short body passes the read loop, so the total is compared exactly here along
                // with the hex digest.
                if (total != expectedBytes
                        || !digestText.toString().equals(packageInfo.getString("sha256"))) {
                    throw new IOException("Package checksum mismatch");
                }

                statuses.put(packageName, "正在安装");
                long expectedUnpackedBytes = packageInfo.getLong("unpackedBytes");
                try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
                    ZipEntry entry;
                    byte[] buffer = new byte[65536];
                    long unpackedBytes = 0;
                    int entryCount = 0;
                    while ((entry = input.getNextEntry()) != null) {
                        File output = new File(staging, entry.getName());
                        // 防止压缩包条目写到暂存目录之外
                        if (!output.getCanonicalPath().startsWith(staging.getCanonicalPath() + File.separator)) {
                            throw new IOException("Invalid path");
                        }
                        if (entry.isDirectory()) {
                            output.mkdirs();
                            continue;
                        }
                        output.getParentFile().mkdirs();
                        entryCount++;
                        try (OutputStream stream = new FileOutputStream(output)) {
                            int count;
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // each file receives only its own bytes.
                            while ((count = input.read(buffer)) != -1) {
                                unpackedBytes += count;
                                // The running total spans all entries, which caps the whole
                                // archive at the declared unpacked size.
                                if (unpackedBytes > expectedUnpackedBytes) {
                                    throw new IOException("Invalid expanded size");
                                }
                                stream.write(buffer, 0, count);
                            }
                        }
                    }
                    // The entry count excludes directory entries, and the exact byte total and the
                    // entry file must also match.
                    if (entryCount != packageInfo.getInt("files")
                            || unpackedBytes != expectedUnpackedBytes
                            || !new File(staging, packageName.equals("main") ? "main.js" : "index.html").isFile()) {
                        throw new IOException("Incomplete package");
                    }
                }
                // Written only after every check passes; isReady depends on this marker.
                if (!new File(staging, ".complete").createNewFile()) {
                    throw new IOException("Cannot mark complete");
                }

                // Clears any earlier directory with the same name so the staging directory can be
                // renamed onto that path.
                deleteRecursively(packageDir);
                if (!staging.renameTo(packageDir)) {
                    throw new IOException("Cannot install package");
                }
            } catch (Exception e) {
                // Any failure, including JSON, URL and I/O errors, becomes the same status
                // message; details go only to the log.
                result = "失败，请检查网络或存储空间后重试";
                Log.w("MoreGames", "Download failed: " + packageName, e);
            } finally {
                // Runs on success and on failure; after a successful rename, staging no longer
                // exists, so that delete finds nothing.
                zip.delete();
                deleteRecursively(staging);
                // Published last, so a reader never sees "完成" before the package directory is in
                // place.
                statuses.put(packageName, result);
            }
        }, "more-download-" + packageName).start();
        } catch (RuntimeException e) {
            // If the thread cannot start, a failure status replaces "准备下载", which would otherwise
            // block every later call for this package.
            statuses.put(packageName, "失败，请检查网络或存储空间后重试");
            Log.w("MoreGames", "Could not start download: " + packageName, e);
        }
    }

    /**
     * statuses lives only in memory, so a package not started in this process reports "等待下载" even
     * if it is already installed.
     */
    static String status(String packageName) {
        return statuses.getOrDefault(packageName, "等待下载");
    }

}
