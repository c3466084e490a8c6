/*
 * Stand-in for the content and product-info server (not part of the app): a small HTTPS server
 * on this machine, plain JDK, that answers what the app asks of the store's server.
 *
 *   GET /cypher/viewer_api.php?cid=<id>  product info (the XML ixtezo.ProductInfoApi parses), from
 *                                        the catalogue data/catalogue.properties; an id it lacks
 *                                        gets the API's error status
 *   GET /thumbnails/<name>               the thumbnail images the catalogue names (data/thumbnails)
 *   GET /files/<name>                    the work files (data/files), honouring Range for resumed
 *                                        downloads; a link with ?product_id=&extension= asks for
 *                                        <product_id>.<extension>
 *
 * Its certificate (for api.store.example and localhost) is made with keytool at first start in
 * the directory given, beside a trust store holding it and a hosts file that maps both names to
 * this machine. The app's JVM reaches it with no code change:
 *   -Djdk.net.hosts.file=<certDir>/hosts
 *   -Djavax.net.ssl.trustStore=<certDir>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *
 * Run:  java stubs/server/contentserver/ContentServer.java <certDir> [port] [dataDir] [delayMs]
 *   port 443 by default (the API's URL names no port); dataDir stubs/server/data by default;
 *   delayMs, 0 by default, is a pause after each 8 KiB of a work file, so that a test can catch a
 *   download while it runs.
 * From tests: ContentServer.start(dataDir, certDir, port, delayMs) ... stop().
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {
    public static final String API_HOST = "api.store.example";
    public static final String PASSWORD = "changeit";
    private static final String ALIAS = "contentserver";

    private final Path dataDir;
    private final int port;
    private final int delayMs;
    private HttpsServer server;
    private ExecutorService executor;

    private ContentServer(Path dataDir, int port, int delayMs) {
        this.dataDir = dataDir;
        this.port = port;
        this.delayMs = delayMs;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ContentServer <certDir> [port] [dataDir] [delayMs]");
            System.exit(2);
        }
        Path certDir = Paths.get(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path dataDir = Paths.get(args.length > 2 ? args[2] : "stubs/server/data");
        int delayMs = args.length > 3 ? Integer.parseInt(args[3]) : 0;
        ContentServer server = start(dataDir, certDir, port, delayMs);
        System.out.println("ContentServer on https://" + API_HOST + ":" + server.port + " (data " + dataDir.toAbsolutePath()
                + ")\n  -Djdk.net.hosts.file=" + hostsFile(certDir).toAbsolutePath()
                + "\n  -Djavax.net.ssl.trustStore=" + trustStore(certDir).toAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    /** Starts the server on the loopback interface, making the certificate first if missing. */
    public static ContentServer start(Path dataDir, Path certDir, int port, int delayMs) throws Exception {
        ContentServer s = new ContentServer(dataDir, port, delayMs);
        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(sslContext(certDir)));
        s.server.createContext("/cypher/viewer_api.php", s::productInfo);
        s.server.createContext("/thumbnails/", ex -> s.sendFile(ex, s.dataDir.resolve("thumbnails"), lastSegment(ex), false));
        s.server.createContext("/files/", ex -> s.sendFile(ex, s.dataDir.resolve("files"), workFileName(ex), true));
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static Path hostsFile(Path certDir) {
        return certDir.resolve("hosts");
    }

    public static Path trustStore(Path certDir) {
        return certDir.resolve("truststore.p12");
    }

    // ---- product info -------------------------------------------------------------------------

    private void productInfo(HttpExchange ex) throws IOException {
        String cid = query(ex.getRequestURI()).getOrDefault("cid", "");
        Properties catalogue = new Properties();
        try (Reader reader = Files.newBufferedReader(dataDir.resolve("catalogue.properties"), StandardCharsets.UTF_8)) {
            catalogue.load(reader);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n");
        String title = catalogue.getProperty(cid + ".title");
        if (cid.isEmpty() || title == null) {
            xml.append("  <status><error>error</error><message>").append(escape("作品が見つかりません (" + cid + ")"))
                    .append("</message></status>\n");
        } else {
            String thumbnail = catalogue.getProperty(cid + ".thumbnail", cid + ".png");
            String base = "https://" + API_HOST + (port == 443 ? "" : ":" + port);
            xml.append("  <status><error>ok</error><message></message></status>\n  <info>\n")
                    .append("    <title>").append(escape(title)).append("</title>\n")
                    .append("    <title_kana>").append(escape(catalogue.getProperty(cid + ".title_kana", ""))).append("</title_kana>\n")
                    .append("    <author>").append(escape(catalogue.getProperty(cid + ".author", ""))).append("</author>\n")
                    .append("    <url>").append(escape(base + "/thumbnails/" + thumbnail)).append("</url>\n")
                    .append("  </info>\n");
        }
        xml.append("</result>\n");
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- files --------------------------------------------------------------------------------

    private static String lastSegment(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String workFileName(HttpExchange ex) {
        Map<String, String> q = query(ex.getRequestURI());
        if (q.containsKey("product_id") && q.containsKey("extension")) {
            return q.get("product_id") + "." + q.get("extension");
        }
        return lastSegment(ex);
    }

    /** The file, whole (200) or the part a "Range: bytes=a-[b]" asks for (206); 404 when absent. */
    private void sendFile(HttpExchange ex, Path dir, String name, boolean throttled) throws IOException {
        Path file = dir.resolve(name).normalize();
        if (name.isEmpty() || !file.getParent().equals(dir.normalize()) || !Files.isRegularFile(file)) {
            sendError(ex, 404);
            return;
        }
        long length = Files.size(file);
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only one "bytes=a-[b]" range is served; a list with commas gets the whole file with 200.
        // A suffix form such as "bytes=-500" fails the number parse below and gets 416, whereas
        // HTTP range rules would serve the last 500 bytes.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] parts = range.substring(6).split("-", -1);
            try {
                start = Long.parseLong(parts[0].trim());
                if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                    end = Math.min(end, Long.parseLong(parts[1].trim()));
                }
            } catch (NumberFormatException e) {
                sendError(ex, 416);
                return;
            }
            if (start >= length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                sendError(ex, 416);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, count);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                out.flush();
                count -= n;
                if (throttled && delayMs > 0) {
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        } catch (IOException e) {
            // the client went away (a paused or deleted download)
        }
    }

    private static void sendError(HttpExchange ex, int status) throws IOException {
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> map = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- certificate --------------------------------------------------------------------------

    /** The server's key (made with keytool when missing), its trust store and the hosts file. */
    private static synchronized SSLContext sslContext(Path certDir) throws Exception {
        Files.createDirectories(certDir);
        Path keyStore = certDir.resolve("server.p12");
        if (!Files.exists(keyStore) || !Files.exists(trustStore(certDir))) {
            Files.deleteIfExists(keyStore);
            Files.deleteIfExists(trustStore(certDir));
            Path cert = certDir.resolve("server.cer");
            keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + API_HOST, "-ext", "SAN=dns:" + API_HOST + ",dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", ALIAS, "-keystore", keyStore.toString(), "-storepass", PASSWORD,
                    "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", cert.toString(), "-storetype", "PKCS12",
                    "-keystore", trustStore(certDir).toString(), "-storepass", PASSWORD);
        }
        if (!Files.exists(hostsFile(certDir))) {
            Files.write(hostsFile(certDir), ("127.0.0.1 localhost\n127.0.0.1 " + API_HOST + "\n").getBytes(StandardCharsets.US_ASCII));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        }
    }
}
