// Stand-in for the update server (app.example) and the CDN (cdn.example): one HTTPS server on this
// machine's port 443, serving a release computed from a folder of package folders. Each folder
// becomes a zip at https://cdn.example/more/<name>.zip, and the release JSON at
// /android-updates/native-v2.json lists each zip's sha256, bytes, unpacked bytes and file count.
// Both names reach 127.0.0.1 through the hosts file (stubs/hosts), and its certificate comes from
// the trust store that the build makes (target/server.p12); see pom.xml.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class UpdateServer {
    private UpdateServer() {}

    /** Starts serving the package folders under folder; the caller stops the server. */
    public static HttpsServer start(File folder) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/android-updates/native-v2.json", exchange -> {
            JSONObject packages = new JSONObject();
            try {
                for (File dir : packageDirs(folder)) {
                    byte[] zip = zip(dir);
                    List<File> files = files(dir);
                    long unpacked = 0;
                    for (File file : files) unpacked += file.length();
                    packages.put(dir.getName(), new JSONObject()
                        .put("url", "https://cdn.example/more/" + dir.getName() + ".zip")
                        .put("sha256", sha256(zip)).put("bytes", zip.length)
                        .put("unpackedBytes", unpacked).put("files", files.size()));
                }
                send(exchange, 200, "application/json", new JSONObject().put("schema", 1)
                    .put("channel", "native-v2").put("packages", packages).toString()
                    .getBytes(StandardCharsets.UTF_8));
            } catch (Exception exception) {
                send(exchange, 500, "text/plain", new byte[0]);
            }
        });
        server.createContext("/more/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/more/".length());
            File dir = new File(folder, name.replaceFirst("\\.zip$", ""));
            if (!name.matches("[a-z0-9]+\\.zip") || !dir.isDirectory()) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/zip", zip(dir));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static List<File> packageDirs(File folder) {
        List<File> dirs = new ArrayList<>();
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null) dirs.addAll(List.of(children));
        return dirs;
    }

    /** The regular files under dir, sorted by path. */
    private static List<File> files(File dir) throws IOException {
        List<File> files = new ArrayList<>();
        try (var paths = Files.walk(dir.toPath())) {
            paths.filter(Files::isRegularFile).sorted().forEach(path -> files.add(path.toFile()));
        }
        return files;
    }

    /** The same folder always gives the same bytes: sorted entries with a fixed time. */
    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files(dir)) {
                ZipEntry entry = new ZipEntry(dir.toPath().relativize(file.toPath()).toString().replace('\\', '/'));
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // A zip is paced like a slow mobile network: eight parts, 100 ms apart, so a download's
            // progress can be seen.
            int parts = type.equals("application/zip") ? 8 : 1;
            for (int part = 0, step = (body.length + parts - 1) / parts; part * step < body.length; part++) {
                if (part > 0) Thread.sleep(100);
                out.write(body, part * step, Math.min(step, body.length - part * step));
                out.flush();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
