// A stand-in of the Veltaria content service for development and tests: HTTPS on 127.0.0.1:443, serving
// the paths jp.veltaria.api.ClientAPI calls over the in-memory state of Store, seeded from stubs/data.json,
// and the update info and its offered file from stubs/www/.
// Start: mvn -q test-compile exec:java@stub; tests: StubServer.start().
package jp.veltaria.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class StubServer {
    private static final Log sLog = LogFactory.getLog(StubServer.class);

    private static final Path STUB_DIR = Paths.get("target", "stub");
    private static final Path DATA = Paths.get("stubs", "data.json");
    private static final Path WWW = Paths.get("stubs", "www").toAbsolutePath().normalize();
    private static final String UPDATE_INFO_PATH = "/contentmanager/version.json";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static StubServer sInstance;

    private Store store;
    /** access_token + ":" + secret_token -> user name */
    private final Map<String, String> tokens = new HashMap<>();
    private volatile String updateInfo;

    /** A content as the service holds it, for tests to check. */
    public record Item(String syncpointId, String id, String type, String title, String path, String parentId,
            long orderNumber, String description, List<String> tags, String resource, String bodySha1, byte[] body) {
    }

    private StubServer() throws IOException {
        store = new Store(JSON.readTree(DATA.toFile()));
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** Starts the service once per JVM on 127.0.0.1:443 (making its key pair at first start). */
    public static synchronized StubServer start() {
        if (sInstance == null) {
            try {
                StubServer stub = new StubServer();
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server.setExecutor(Executors.newFixedThreadPool(8, r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                server.createContext("/", stub::handle);
                server.start();
                sLog.info("Veltaria stub service on https://127.0.0.1:443");
                sInstance = stub;
            } catch (Exception e) {
                throw new IllegalStateException("stub service did not start", e);
            }
        }
        return sInstance;
    }

    /** Puts the seed state back (issued tokens stay valid). */
    public synchronized void reset() throws IOException {
        store = new Store(JSON.readTree(DATA.toFile()));
    }

    /** Serves this JSON as the update info instead of stubs/www/contentmanager/version.json; null: the file again. */
    public void setUpdateInfo(String json) {
        updateInfo = json;
    }

    /** The content at this path of the named syncpoint ("" is its root, "a/b.txt" a file in folder a), or null. */
    public synchronized Item find(String syncpointName, String path) {
        Store.Node n = store.syncpoints.values().stream().filter(s -> s.name.equals(syncpointName))
                .map(s -> s.root).findFirst().orElse(null);
        for (String title : path.isEmpty() ? new String[0] : path.split("/")) {
            n = n == null ? null : n.children.stream().filter(c -> c.title.equals(title)).findFirst().orElse(null);
        }
        return n == null ? null : item(n);
    }

    /** The children of the folder at this path, in the service's order (order_number, then id). */
    public synchronized List<Item> children(String syncpointName, String path) {
        Item folder = find(syncpointName, path);
        if (folder == null) {
            return null;
        }
        return store.nodes.get(folder.id()).children.stream().map(StubServer::item)
                .sorted((a, b) -> a.orderNumber() != b.orderNumber() ? Long.compare(a.orderNumber(), b.orderNumber())
                        : Long.compare(Long.parseLong(a.id()), Long.parseLong(b.id())))
                .toList();
    }

    private static Item item(Store.Node n) {
        return new Item(n.sp.id, n.id, n.type, n.title, n.path(), n.parent == null ? null : n.parent.id, n.order,
                n.description, List.copyOf(n.tags), n.resource, n.body == null ? null : Store.sha1(n.body),
                n.body == null ? null : n.body.clone());
    }

    // ---- TLS

    private static SSLContext sslContext() throws Exception {
        Path keystore = STUB_DIR.resolve("keystore.p12");
        Path truststore = STUB_DIR.resolve("truststore.p12");
        if (!Files.exists(keystore)) {
            Files.createDirectories(STUB_DIR);
            Files.deleteIfExists(truststore);
            Path cert = STUB_DIR.resolve("stub.crt");
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit",
                    "-dname", "CN=32b.veltaria.biz", "-validity", "3650",
                    "-ext", "SAN=dns:32b.veltaria.biz,dns:service.example,dns:server.example,dns:localhost,ip:127.0.0.1");
            keytool("-exportcert", "-alias", "stub", "-keystore", keystore.toString(), "-storepass", "changeit",
                    "-rfc", "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(), "-storetype", "PKCS12",
                    "-keystore", truststore.toString(), "-storepass", "changeit");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    // ---- HTTP

    private static final class Answer {
        final int status;
        final String type;
        final byte[] bytes;

        Answer(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            try {
                synchronized (this) {
                    a = route(ex, body);
                }
            } catch (Store.Fail f) {
                a = json(f.status, Map.of("message", f.getMessage()));
            } catch (RuntimeException e) {
                sLog.error("stub: " + ex.getRequestURI(), e);
                a = json(400, Map.of("message", String.valueOf(e.getMessage())));
            }
            sLog.info(String.format("stub: %s %s -> %d", ex.getRequestMethod(), ex.getRequestURI(), a.status));
            ex.getResponseHeaders().set("Content-Type", a.type);
            ex.sendResponseHeaders(a.status, a.bytes.length == 0 ? -1 : a.bytes.length);
            ex.getResponseBody().write(a.bytes);
        } finally {
            ex.close();
        }
    }

    private static Answer json(int status, Object value) {
        try {
            return new Answer(status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Answer ok(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", "OK");
        if (key != null) {
            m.put("body", key.isEmpty() ? value : Map.of(key, value));
        }
        return json(200, m);
    }

    private static Answer html(String title) {
        return new Answer(200, "text/html; charset=UTF-8",
                ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
            }
        }
        return m;
    }

    private Store.User user(HttpExchange ex) {
        String name = tokens.get(ex.getRequestHeaders().getFirst("X-ACCESS-TOKEN") + ":"
                + ex.getRequestHeaders().getFirst("X-SECRET-TOKEN"));
        Store.User u = name == null ? null : store.users.get(name);
        if (u == null) {
            throw new Store.Fail(401, "unauthorized");
        }
        return u;
    }

    private static String token() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new Store.Fail(400, "invalid number: " + s);
        }
    }

    private Answer route(HttpExchange ex, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        String raw = ex.getRequestURI().getRawPath();
        String[] p = Arrays.stream(raw.split("/")).skip(1).map(StubServer::decode).toArray(String[]::new);
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        Store s = store;

        if (!raw.startsWith("/api/")) {
            if (raw.equals("/users/login") && method.equals("POST")) {
                Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
                Store.User u = s.users.get(f.get("data[User][username]"));
                if (u == null || !u.password.equals(f.get("data[User][password]"))) {
                    return new Answer(401, "text/html; charset=UTF-8", "<html><body>login failed</body></html>".getBytes(StandardCharsets.UTF_8));
                }
                return html("VELTARIA - " + u.displayName);
            }
            if (method.equals("GET")) {
                return file(raw.equals("/") ? null : decode(raw));
            }
            throw new Store.Fail(404, "not found");
        }

        // /api/users/{user}/session, /api/users/{user}/syncpoints
        if (p.length == 4 && p[1].equals("users")) {
            Store.User named = s.users.get(p[2]);
            if (p[3].equals("session") && method.equals("POST")) {
                if (named == null) {
                    throw new Store.Fail(404, "user not found");
                }
                if (!named.password.equals(JSON.readTree(body).path("password").asText(null))) {
                    throw new Store.Fail(401, "wrong password");
                }
                String access = token(), secret = token();
                tokens.put(access + ":" + secret, named.name);
                return ok("tokens", Map.of("access_token", access, "secret_token", secret));
            }
            Store.User u = user(ex);
            if (named != u) {
                throw new Store.Fail(401, "tokens of another user");
            }
            if (p[3].equals("session") && method.equals("GET")) {
                return ok(null, null);
            }
            if (p[3].equals("syncpoints") && method.equals("GET")) {
                return ok("syncpoints", s.syncpointsOf(u).stream().map(Store::json).toList());
            }
            throw new Store.Fail(404, "not found");
        }
        Store.User u = user(ex);
        if (raw.equals("/api/service/parameters") && method.equals("GET")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("upload_filesize_limit", s.uploadLimit);
            m.put("file_repository_filesize_limit", s.repositoryLimit);
            return ok("", m);
        }
        if (raw.equals("/api/file_repository") && method.equals("POST")) {
            Object[] part = multipart(ex, body);
            byte[] bytes = (byte[]) part[1];
            if (bytes.length > s.repositoryLimit) {
                throw new Store.Fail(413, "file too large");
            }
            String key = token();
            s.repository.put(key, bytes);
            return ok("file", key);
        }
        if (p.length < 3 || !p[1].equals("syncpoints")) {
            throw new Store.Fail(404, "not found");
        }
        Store.Syncpoint sp = s.syncpoint(u, p[2]);
        if (p.length == 3 && method.equals("GET")) {
            return ok("syncpoint", Store.json(sp));
        }
        if (p.length < 4 || !p[3].equals("contents")) {
            throw new Store.Fail(404, "not found");
        }
        if (p.length == 4 && method.equals("GET")) {
            List<Store.Node> all = new ArrayList<>();
            Store.all(sp.root, all);
            String q = query.get("query");
            return contents(Store.page(all, number(query.getOrDefault("since_id", "0")),
                    number(query.getOrDefault("limit", "1000")), q == null || q.isBlank() ? null : q));
        }
        if (p.length == 5 && p[4].equals("orders") && method.equals("POST")) {
            s.orders(sp, JSON.readTree(body));
            return ok(null, null);
        }
        if (p.length < 5) {
            throw new Store.Fail(404, "not found");
        }
        Store.Node n = s.node(sp, p[4]);
        String op = p.length == 6 ? p[5] : p.length == 5 ? "" : null;
        if (op == null) {
            throw new Store.Fail(404, "not found");
        }
        switch (method + " " + op) {
        case "GET ":
            return ok("contents", List.of(Store.json(n, query.containsKey("recursive"), query.containsKey("folderonly"))));
        case "PUT ": {
            JsonNode j = JSON.readTree(body);
            return contents(List.of(s.rename(n, j.path("title").asText(null), j.path("description").asText(null))));
        }
        case "DELETE ":
            s.delete(n);
            return ok(null, null);
        case "GET children":
            if (!n.isFolder()) {
                throw new Store.Fail(400, "not a folder");
            }
            return contents(Store.page(n.children, number(query.getOrDefault("since_id", "0")),
                    number(query.getOrDefault("limit", "1000")), null));
        case "GET body":
            if (n.body == null) {
                throw new Store.Fail(404, "no body");
            }
            return new Answer(200, n.mime, n.body);
        case "GET design_template":
            if (n.template == null) {
                throw new Store.Fail(404, "no design template");
            }
            return new Answer(200, "application/zip", n.template);
        case "POST body":
            return contents(post(ex, body, s, u, sp, n));
        case "POST adhoc_browsing": {
            JsonNode j = JSON.readTree(body);
            String time = j.path("time").asText("");
            String url = s.adhoc(n, (int) number(j.path("browse").asText("0")), time.isBlank() ? null : number(time),
                    j.path("password").asText(""), token());
            return ok("url", url);
        }
        default:
            throw new Store.Fail(404, "not found");
        }
    }

    /** POST .../contents/{cid}/body: upload, folder, file key, URL, copy or move into the folder n. */
    private List<Store.Node> post(HttpExchange ex, byte[] body, Store s, Store.User u, Store.Syncpoint sp, Store.Node n)
            throws IOException {
        var h = ex.getRequestHeaders();
        boolean reject = h.containsKey("X-REJECT-IF-EXISTS");
        Store.Node folder = s.folder(sp, n.id);
        if (h.containsKey("X-COPY-CONTENT") || h.containsKey("X-MOVING-CONTENT")) {
            boolean move = h.containsKey("X-MOVING-CONTENT");
            String ids = h.getFirst(move ? "X-MOVING-CONTENT" : "X-COPY-CONTENT");
            return s.copyOrMove(u, folder, Arrays.asList(ids.split(",")), move);
        }
        if (h.containsKey("X-Folder-Name")) {
            return List.of(s.createFolder(folder, decode(h.getFirst("X-Folder-Name"))));
        }
        if (h.containsKey("X-FILE-KEY")) {
            byte[] bytes = s.repository.get(h.getFirst("X-FILE-KEY"));
            if (bytes == null) {
                throw new Store.Fail(404, "unknown file key");
            }
            String name = h.getFirst("X-FILE-NAME");
            Store.Node c = s.putFile(folder, name == null ? null : decode(name), bytes, reject);
            s.repository.remove(h.getFirst("X-FILE-KEY"));
            return List.of(c);
        }
        if ("url".equalsIgnoreCase(h.getFirst("X-Add-Content"))) {
            Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
            return List.of(s.addUrl(folder, f.get("title"), f.get("resource")));
        }
        Object[] part = multipart(ex, body);
        byte[] bytes = (byte[]) part[1];
        if (bytes.length > s.uploadLimit) {
            throw new Store.Fail(413, "file too large");
        }
        return List.of(s.putFile(folder, (String) part[0], bytes, reject));
    }

    private static Answer contents(List<Store.Node> list) {
        return ok("contents", list.stream().map(c -> Store.json(c, false, false)).toList());
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** The file part of a multipart/form-data body: {file name, bytes}. */
    private static Object[] multipart(HttpExchange ex, byte[] body) {
        Matcher m = BOUNDARY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!m.find()) {
            throw new Store.Fail(400, "not multipart");
        }
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (at >= 0) {
            int headers = at + delimiter.length;
            int data = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
            if (data < 0) {
                break;
            }
            int end = indexOf(body, delimiter, data + 4);
            if (end < 0) {
                break;
            }
            Matcher f = FILENAME.matcher(new String(body, headers, data - headers, StandardCharsets.UTF_8));
            if (f.find()) {
                return new Object[] { f.group(1), Arrays.copyOfRange(body, data + 4, end) };
            }
            at = end + 2;
        }
        throw new Store.Fail(400, "no file part");
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** GET outside /api: the top page, or a file under stubs/www/ (the update info may be replaced by a test). */
    private Answer file(String path) throws IOException {
        if (path == null) {
            return html("VELTARIA");
        }
        String info = updateInfo;
        if (info != null && path.equals(UPDATE_INFO_PATH)) {
            return new Answer(200, "application/json; charset=UTF-8", info.getBytes(StandardCharsets.UTF_8));
        }
        Path f = WWW.resolve(path.substring(1)).normalize();
        if (!f.startsWith(WWW) || !Files.isRegularFile(f)) {
            throw new Store.Fail(404, "not found");
        }
        String name = f.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json; charset=UTF-8"
                : name.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream";
        return new Answer(200, type, Files.readAllBytes(f));
    }
}
