// A stand-in of the Veltaria content service for development and tests:
// its in-memory state (users, syncpoints, contents) and the operations the service performs on it.
package jp.veltaria.stub;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Store {

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class User {
        String name, password, displayName;
    }

    static final class Syncpoint {
        String id, name, type;
        boolean writable;
        long order, limit, created, updated;
        Set<String> members = new TreeSet<>();
        Node root;
    }

    static final class Node {
        String id, type, title, description = "", resource, mime;
        List<String> tags = new ArrayList<>();
        Syncpoint sp;
        Node parent;
        final List<Node> children = new ArrayList<>();
        byte[] body, template;
        long version = 1, order, created, updated, templateUpdated;

        String path() {
            return parent == null ? "/" + sp.name : parent.path() + "/" + title;
        }

        boolean isFolder() {
            return "FOLDER".equals(type);
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Syncpoint> syncpoints = new LinkedHashMap<>();
    final Map<String, Node> nodes = new HashMap<>();
    final Map<String, byte[]> repository = new HashMap<>();
    final List<Map<String, Object>> adhocs = new ArrayList<>();
    long uploadLimit, repositoryLimit;
    private long nextId = 1001;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String sha1(byte[] b) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(b));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds the seed state from stubs/data.json. */
    Store(JsonNode data) throws IOException {
        uploadLimit = data.path("service_parameters").path("upload_filesize_limit").asLong();
        repositoryLimit = data.path("service_parameters").path("file_repository_filesize_limit").asLong();
        for (JsonNode u : data.path("users")) {
            User user = new User();
            user.name = u.path("name").asText();
            user.password = u.path("password").asText();
            user.displayName = u.path("display_name").asText();
            users.put(user.name, user);
        }
        long order = 1;
        for (JsonNode s : data.path("syncpoints")) {
            Syncpoint sp = new Syncpoint();
            sp.id = String.valueOf(syncpoints.size() + 1);
            sp.name = s.path("name").asText();
            sp.type = s.path("type").asText();
            sp.writable = s.path("is_writable").asBoolean(true);
            sp.limit = s.path("storage_limit_size").asLong();
            sp.order = order++;
            sp.created = sp.updated = now();
            s.path("members").forEach(m -> sp.members.add(m.asText()));
            sp.root = newNode(sp, null, "FOLDER", sp.name);
            seed(sp.root, s.path("contents"));
            syncpoints.put(sp.id, sp);
        }
    }

    private void seed(Node parent, JsonNode list) throws IOException {
        for (JsonNode c : list) {
            Node n = newNode(parent.sp, parent, c.path("type").asText(), c.path("title").asText());
            n.description = c.path("description").asText("");
            c.path("tags").forEach(t -> n.tags.add(t.asText()));
            if (n.isFolder()) {
                if (c.has("design_template")) {
                    n.template = zip(c.path("design_template"));
                    n.templateUpdated = n.created;
                }
                seed(n, c.path("children"));
            } else if ("URL".equals(n.type)) {
                n.resource = c.path("resource").asText();
                n.mime = "text/uri-list";
            } else {
                setBody(n, c.path("text").asText().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** A design template zip from its listed entries (name: text), with fixed entry times so its hash is stable. */
    private static byte[] zip(JsonNode entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, JsonNode> e : entries.properties()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(946684800000L);
                zip.putNextEntry(entry);
                zip.write(e.getValue().asText().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private Node newNode(Syncpoint sp, Node parent, String type, String title) {
        Node n = new Node();
        n.id = String.valueOf(nextId++);
        n.sp = sp;
        n.type = type;
        n.title = title;
        n.created = n.updated = now();
        if (parent != null) {
            n.parent = parent;
            n.order = parent.children.stream().mapToLong(c -> c.order).max().orElse(0) + 1;
            parent.children.add(n);
        }
        nodes.put(n.id, n);
        return n;
    }

    private static void setBody(Node n, byte[] body) {
        n.body = body;
        String mime = java.net.URLConnection.guessContentTypeFromName(n.title);
        n.mime = mime != null ? mime : "application/octet-stream";
    }

    // ---- reading

    Syncpoint syncpoint(User user, String sid) {
        Syncpoint sp = syncpoints.get(sid);
        if (sp == null || !sp.members.contains(user.name)) {
            throw new Fail(404, "syncpoint not found");
        }
        return sp;
    }

    List<Syncpoint> syncpointsOf(User user) {
        return syncpoints.values().stream().filter(s -> s.members.contains(user.name)).toList();
    }

    Node node(Syncpoint sp, String cid) {
        Node n = nodes.get(cid);
        if (n == null || n.sp != sp) {
            throw new Fail(404, "content not found");
        }
        return n;
    }

    Node folder(Syncpoint sp, String cid) {
        Node n = node(sp, cid);
        if (!n.isFolder()) {
            throw new Fail(400, "not a folder");
        }
        return n;
    }

    static void all(Node n, List<Node> out) {
        out.add(n);
        n.children.forEach(c -> all(c, out));
    }

    /** Contents in ascending id order after since_id, at most limit, optionally filtered by title, description and tags. */
    static List<Node> page(List<Node> list, long since, long limit, String query) {
        String q = query == null ? null : query.toLowerCase(Locale.ROOT);
        return list.stream()
                .filter(n -> Long.parseLong(n.id) > since)
                .filter(n -> q == null || contains(n.title, q) || contains(n.description, q)
                        || n.tags.stream().anyMatch(t -> contains(t, q)))
                .sorted(Comparator.comparingLong(n -> Long.parseLong(n.id)))
                .limit(limit)
                .toList();
    }

    private static boolean contains(String s, String q) {
        return s != null && s.toLowerCase(Locale.ROOT).contains(q);
    }

    static long used(Syncpoint sp) {
        List<Node> list = new ArrayList<>();
        all(sp.root, list);
        return list.stream().filter(n -> n.body != null).mapToLong(n -> n.body.length).sum();
    }

    // ---- writing

    private static void writable(Syncpoint sp) {
        if (!sp.writable) {
            throw new Fail(403, "syncpoint is read-only");
        }
    }

    private static void touch(Syncpoint sp) {
        sp.updated = Math.max(now(), sp.updated + 1);
    }

    private static void checkName(String name) {
        if (name == null || name.isBlank() || name.contains("/")) {
            throw new Fail(400, "invalid name");
        }
    }

    private static Node sibling(Node parent, String title, Node except) {
        return parent.children.stream().filter(c -> c != except && c.title.equals(title)).findFirst().orElse(null);
    }

    private static void room(Syncpoint sp, long more) {
        if (used(sp) + more > sp.limit) {
            throw new Fail(413, "storage limit exceeded");
        }
    }

    Node createFolder(Node parent, String name) {
        writable(parent.sp);
        checkName(name);
        if (sibling(parent, name, null) != null) {
            throw new Fail(409, "same name exists");
        }
        Node n = newNode(parent.sp, parent, "FOLDER", name);
        touch(parent.sp);
        return n;
    }

    /** Stores a file: a new content, or a new body of the same-named file unless rejectIfExists. */
    Node putFile(Node parent, String name, byte[] body, boolean rejectIfExists) {
        writable(parent.sp);
        checkName(name);
        Node same = sibling(parent, name, null);
        if (same != null && (rejectIfExists || !"FILE".equals(same.type))) {
            throw new Fail(409, "same name exists");
        }
        room(parent.sp, body.length - (same != null ? same.body.length : 0));
        Node n = same != null ? same : newNode(parent.sp, parent, "FILE", name);
        if (same != null) {
            n.version++;
            n.updated = now();
        }
        setBody(n, body);
        touch(parent.sp);
        return n;
    }

    Node addUrl(Node parent, String title, String resource) {
        writable(parent.sp);
        checkName(title);
        if (resource == null || resource.isBlank()) {
            throw new Fail(400, "no resource");
        }
        if (sibling(parent, title, null) != null) {
            throw new Fail(409, "same name exists");
        }
        Node n = newNode(parent.sp, parent, "URL", title);
        n.resource = resource;
        n.mime = "text/uri-list";
        touch(parent.sp);
        return n;
    }

    /** Copies or moves the contents (ids in any syncpoint the user sees) into dest. */
    List<Node> copyOrMove(User user, Node dest, List<String> ids, boolean move) {
        writable(dest.sp);
        List<Node> src = new ArrayList<>();
        Set<String> titles = new TreeSet<>();
        long bytes = 0;
        for (String id : ids) {
            Node n = nodes.get(id.trim());
            if (n == null || !n.sp.members.contains(user.name)) {
                throw new Fail(404, "content not found: " + id);
            }
            if (n.parent == null) {
                throw new Fail(400, "a syncpoint root can't be copied or moved");
            }
            if (move) {
                writable(n.sp);
                for (Node d = dest; d != null; d = d.parent) {
                    if (d == n) {
                        throw new Fail(400, "can't move a folder into itself");
                    }
                }
            }
            if (sibling(dest, n.title, move ? n : null) != null || !titles.add(n.title)) {
                throw new Fail(409, "same name exists: " + n.title);
            }
            if (!move || n.sp != dest.sp) {
                List<Node> list = new ArrayList<>();
                all(n, list);
                bytes += list.stream().filter(x -> x.body != null).mapToLong(x -> x.body.length).sum();
            }
            src.add(n);
        }
        room(dest.sp, bytes);
        List<Node> result = new ArrayList<>();
        for (Node n : src) {
            if (move) {
                touch(n.sp);
                n.parent.children.remove(n);
                n.parent = dest;
                n.order = dest.children.stream().mapToLong(c -> c.order).max().orElse(0) + 1;
                dest.children.add(n);
                List<Node> list = new ArrayList<>();
                all(n, list);
                list.forEach(x -> x.sp = dest.sp);
                n.updated = now();
                result.add(n);
            } else {
                result.add(copy(n, dest));
            }
        }
        touch(dest.sp);
        return result;
    }

    private Node copy(Node n, Node parent) {
        Node c = newNode(parent.sp, parent, n.type, n.title);
        c.description = n.description;
        c.tags = new ArrayList<>(n.tags);
        c.resource = n.resource;
        c.mime = n.mime;
        c.body = n.body;
        c.template = n.template;
        c.templateUpdated = n.templateUpdated;
        n.children.forEach(x -> copy(x, c));
        return c;
    }

    Node rename(Node n, String title, String description) {
        writable(n.sp);
        if (n.parent == null) {
            throw new Fail(403, "a syncpoint root can't be renamed");
        }
        checkName(title);
        if (sibling(n.parent, title, n) != null) {
            throw new Fail(409, "same name exists");
        }
        n.title = title;
        if (description != null && !description.isEmpty()) {
            n.description = description;
        }
        n.updated = now();
        touch(n.sp);
        return n;
    }

    void delete(Node n) {
        writable(n.sp);
        if (n.parent == null) {
            throw new Fail(403, "a syncpoint root can't be deleted");
        }
        n.parent.children.remove(n);
        List<Node> list = new ArrayList<>();
        all(n, list);
        list.forEach(x -> nodes.remove(x.id));
        touch(n.sp);
    }

    void orders(Syncpoint sp, JsonNode list) {
        writable(sp);
        Map<Node, Long> orders = new LinkedHashMap<>();
        for (JsonNode o : list) {
            long number;
            try {
                number = Long.parseLong(o.path("order_number").asText());
            } catch (NumberFormatException e) {
                throw new Fail(400, "invalid order_number");
            }
            orders.put(node(sp, o.path("id").asText()), number);
        }
        orders.forEach((n, number) -> n.order = number);
        touch(sp);
    }

    String adhoc(Node n, int browse, Long time, String password, String token) {
        if (browse < 1) {
            throw new Fail(400, "browse must be 1 or more");
        }
        if (time != null && time <= now()) {
            throw new Fail(400, "time has passed");
        }
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("token", token);
        a.put("content_id", n.id);
        a.put("browse", browse);
        a.put("time", time);
        a.put("password", password);
        adhocs.add(a);
        return "https://32b.veltaria.biz/adhoc/" + token;
    }

    // ---- the JSON forms

    static Map<String, Object> json(Syncpoint sp) {
        List<Node> list = new ArrayList<>();
        all(sp.root, list);
        long used = used(sp);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", sp.id);
        m.put("name", sp.name);
        m.put("type", sp.type);
        m.put("order_number", sp.order);
        m.put("created", sp.created);
        m.put("updated", sp.updated);
        m.put("contents_root_id", sp.root.id);
        m.put("always_send_browse_event", false);
        m.put("is_writable", sp.writable);
        m.put("is_required_online", false);
        m.put("public_meetings", false);
        m.put("refresh_time", 0);
        m.put("storage_used_size", used);
        m.put("storage_limit_size", sp.limit);
        m.put("storage_available_size", Math.max(0, sp.limit - used));
        m.put("content_folder_count", list.stream().filter(n -> n.isFolder() && n.parent != null).count());
        m.put("content_file_count", list.stream().filter(n -> "FILE".equals(n.type)).count());
        m.put("content_url_count", list.stream().filter(n -> "URL".equals(n.type)).count());
        m.put("contents_modified", sp.updated);
        return m;
    }

    /** A content; with its children nested (only folders when folderOnly) when recursive. */
    static Map<String, Object> json(Node n, boolean recursive, boolean folderOnly) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", n.id);
        m.put("syncpoint_id", n.sp.id);
        m.put("version", n.version);
        m.put("content_type", n.type);
        if (n.parent != null) {
            m.put("parent_id", n.parent.id);
        }
        m.put("title", n.title);
        m.put("description", n.description);
        m.put("content_path", n.path());
        if (n.mime != null) {
            m.put("mime_type", n.mime);
        }
        if (n.body != null) {
            m.put("content_length", n.body.length);
            m.put("body_sha1", sha1(n.body));
            m.put("body_updated", n.updated);
        }
        if (n.resource != null) {
            m.put("resource", n.resource);
        }
        m.put("order_number", n.order);
        if (n.template != null) {
            m.put("design_template", Map.of("hash", sha1(n.template), "size", n.template.length, "updated", n.templateUpdated));
        }
        m.put("tags", n.tags);
        m.put("created", n.created);
        m.put("updated", n.updated);
        if (recursive && n.isFolder()) {
            m.put("children", n.children.stream()
                    .filter(c -> !folderOnly || c.isFolder())
                    .map(c -> json(c, true, folderOnly))
                    .toList());
        }
        return m;
    }
}
