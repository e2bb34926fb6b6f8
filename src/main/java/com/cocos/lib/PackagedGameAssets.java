package com.cocos.lib;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

public final class PackagedGameAssets {
    private PackagedGameAssets() {}

    public static WebResourceResponse intercept(Context context, Uri uri) {
        if (!"https".equals(uri.getScheme()) || !"app.example".equals(uri.getHost()) ||
            (uri.getPort() != -1 && uri.getPort() != 443) || uri.getPath() == null ||
            !uri.getPath().startsWith("/more/"))
            return null;
        // Rejects "." and ".." segments, backslashes and NUL characters before any path is built.
        String[] segments = uri.getPath().split("/");
        for (String part : segments)
            if (part.equals("..") || part.equals(".") || part.contains("\\") || part.indexOf(0) >= 0) return missing();
        String path = uri.getPath().endsWith("/") ? uri.getPath() + "index.html" : uri.getPath();
        try {
            // The limit of 4 keeps nested paths whole: "/more/main/js/a.js" gives ["", "more",
            // "main", "js/a.js"]. "/more/main" gives only 3 parts and returns 404.
            String[] parts = path.split("/", 4);
            if (parts.length != 4) return missing();
            String packageName = parts[2];
            String relative = parts[3];
            // index.html is resolved against release metadata, while every other file is resolved
            // against installed metadata.
            JSONObject item = relative.equals("index.html") ? PackageDownloader.releaseItem(packageName) :
                    PackageDownloader.installedItem(context, packageName);
            File base = PackageDownloader.packageDir(context, packageName, item);
            if (relative.equals("__download_status")) return response("application/json",
                    new JSONObject().put("ready", PackageDownloader.isReady(base)).put("status", PackageDownloader.status(packageName)).toString());
            if (!PackageDownloader.isReady(base)) {
                // Only index.html starts a download; other files stay 404 until the package is
                // ready.
                if (!relative.equals("index.html")) return missing();
                PackageDownloader.startDownload(context.getApplicationContext(), packageName, item, base);
                return response("text/html", "<!doctype html><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>游戏资源</title>" +
                    "<style>body{font:18px sans-serif;background:#f5f7fa;color:#263238;margin:0;display:grid;place-content:center;min-height:100vh;text-align:center}" +
                    "button{font:inherit;padding:12px;margin:12px;border:1px solid #aaa;background:white;border-radius:6px}</style>" +
                    "<h2>下载游戏资源</h2><p id='s'>准备下载</p><button id='retry' hidden onclick='location.reload()'>重试</button><button onclick='home()'>返回</button>" +
                    "<script>function home(){const p=new URLSearchParams(location.hash.slice(1));location.href='lcddgame://ad/'+encodeURIComponent(JSON.stringify({type:'lcdd-ad-request',token:p.get('lcdd'),requestId:'download-home',action:'home'}))}" +
                    "async function poll(){try{const r=await fetch('__download_status',{cache:'no-store'});const d=await r.json();" +
                    "if(d.ready){location.reload();return}document.getElementById('s').textContent=d.status;" +
                    "if(d.status.startsWith('失败')){document.getElementById('retry').hidden=false;return}}" +
                    "catch(e){document.getElementById('s').textContent='连接失败';document.getElementById('retry').hidden=false;return}setTimeout(poll,500)}poll()</script>");
            }
            File file = new File(base, relative);
            // Comparing canonical paths also catches symlinks that point outside the directory.
            // The base directory itself fails because of the appended separator.
            if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) return missing();
            // The WebView reads the stream through the response; it is not closed here.
            FileInputStream input = new FileInputStream(file);
            // The extension is taken from the whole path. With no dot, `lastIndexOf` returns -1
            // and the whole path is used, which usually has no mapping and so becomes
            // octet-stream.
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String mime = ext.equals("wasm") ? "application/wasm" :
                    ext.equals("js") || ext.equals("mjs") ? "application/javascript" :
                    ext.equals("json") ? "application/json" :
                    ext.equals("svg") ? "image/svg+xml" :
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime == null) mime = "application/octet-stream";
            // A UTF-8 charset is declared only for text-like types; binary types get null.
            boolean text = mime.startsWith("text/") || mime.equals("application/javascript") ||
                mime.equals("application/json") || mime.equals("image/svg+xml");
            return new WebResourceResponse(mime, text ? "UTF-8" : null, 200, "OK",
                Collections.singletonMap("Cache-Control", "no-store"), input);
        } catch (Exception error) {
            // Any failure, such as missing metadata or an unreadable file, gives a retry page for
            // index.html and a 404 for everything else.
            if (path.endsWith("/index.html"))
                return response("text/html", "<!doctype html><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><p>检查游戏更新失败，请检查网络后重试</p><button onclick='location.reload()'>重试</button><button onclick=\"location.href='lcddgame://home'\">返回</button>");
            return missing();
        }
    }

    /**
     * Empty body with no-store, so a later request is made again instead of served from cache.
     */
    private static WebResourceResponse missing() { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
        Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0])); }

    private static WebResourceResponse response(String type, String html) {
        return new WebResourceResponse(type, "UTF-8", 200, "OK",
            Collections.singletonMap("Cache-Control", "no-store"),
            new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
    }
}
