/*
 * Stand-in for the Google Drive API v3 (not app code): a small HTTP server on this machine (loopback, a
 * free port) over a local folder that is the user's "My Drive": folders are folders, files are files.
 * It answers the requests the app's Drive client (DriveServiceHelper and its callers) makes:
 *   GET  /drive/v3/files?q=...&orderBy=...          list: "trashed = false and '<id>' in parents", "sharedWithMe"
 *   GET  [/download]/drive/v3/files/<id>[?alt=media] metadata, or the content (a Range header is honoured)
 *   POST /drive/v3/files                            create (a folder, or a file without content)
 *   POST /upload/drive/v3/files?uploadType=...      create with content: multipart, or resumable (POST, then PUT)
 *   PATCH /drive/v3/files/<id> (or POST + X-HTTP-Method-Override) update: trashed, name, appProperties
 *   POST /drive/v3/files/<id>/copy                  copy into the parents given
 *   GET  /drive/v3/about                            storageQuota (limit: quota, usage: the folder's bytes)
 *   POST /drive/v3/files/<id>/permissions           share (recorded in permissions())
 *   POST /batch/drive/v3                            a multipart/mixed batch of the requests above
 *   GET  /thumbnail/<id>                            an image's thumbnail (the thumbnailLink given out)
 * Each request must carry a token that Play services' stand-in handed out (standin.google). Ids, parents,
 * trash and appProperties are kept in memory for the folder's entries; trashed entries move to .trash/.
 * Files shared with the user by others (sharedWithMe) come from shareWithMe(file, from).
 */
package standin.gdrive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer implements AutoCloseable {
    public static final String FOLDER = "application/vnd.google-apps.folder";

    /** One file or folder of the drive. */
    public static class Entry {
        public String id, name, mimeType, sharingUser;
        public final List<String> parents = new ArrayList<>();
        public final Map<String, String> appProperties = new LinkedHashMap<>();
        public boolean trashed;
        public long sharedWithMeTime;
        public File file;

        public boolean folder() { return FOLDER.equals(mimeType); }
    }

    private final File root;
    private final HttpServer server;
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Map<String, JsonObject> pendingUploads = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String[]> permissions = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(1);
    /** The account's storage limit in bytes. */
    public long quota = 15L << 30;

    public DriveServer(File folder) throws IOException {
        root = folder;
        Entry r = new Entry();
        r.id = "root"; r.name = "My Drive"; r.mimeType = FOLDER; r.file = folder;
        entries.put(r.id, r);
        index(r);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.start();
    }

    /** The root URL the app's Drive setting takes (ends with /). */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() { server.stop(0); }

    /** Requests received, as "METHOD path?query". */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    /** Permissions granted: {file id, type, role, emailAddress}. */
    public synchronized List<String[]> permissions() { return new ArrayList<>(permissions); }

    /** The entry at that path under My Drive ("UDLink/UDLink_Music/x"), not trashed, or null. */
    public synchronized Entry find(String path) {
        Entry e = entries.get("root");
        for (String part : path.split("/")) {
            Entry next = null;
            for (Entry c : entries.values())
                if (!c.trashed && c.parents.contains(e.id) && c.name.equals(part)) next = c;
            if (next == null) return null;
            e = next;
        }
        return e;
    }

    /** Whether that id was trashed. */
    public synchronized boolean trashed(String id) { return entries.get(id).trashed; }

    /** A file another user shared with this account (not in My Drive), with app properties. */
    public synchronized Entry shareWithMe(File file, String from, Map<String, String> appProperties) {
        Entry e = add(null, file);
        e.sharingUser = from;
        e.sharedWithMeTime = System.currentTimeMillis();
        e.appProperties.putAll(appProperties);
        return e;
    }

    private Entry add(Entry parent, File f) {
        Entry e = new Entry();
        e.id = "f" + ids.getAndIncrement() + Long.toHexString(f.getName().hashCode() & 0xffffL);
        e.name = f.getName();
        e.file = f;
        e.mimeType = f.isDirectory() ? FOLDER : mime(f.getName());
        if (parent != null) e.parents.add(parent.id);
        entries.put(e.id, e);
        return e;
    }

    private void index(Entry dir) {
        File[] children = dir.file.listFiles();
        if (children == null) return;
        java.util.Arrays.sort(children);
        for (File c : children) {
            if (c.getName().equals(".trash") && dir.id.equals("root")) continue;
            Entry e = add(dir, c);
            if (c.isDirectory()) index(e);
        }
    }

    static String mime(String name) {
        String n = name.toLowerCase();
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "mp3": return "audio/mpeg";
            case "flac": return "audio/flac";
            case "wav": return "audio/x-wav";
            case "m4a": return "audio/mp4";
            case "mp4": return "video/mp4";
            case "txt": return "text/plain";
            case "pdf": return "application/pdf";
            default: return "application/octet-stream";
        }
    }

    /**
     * Every field is always filled in, because no request's fields parameter is read; Drive v3
     * returns only kind, id, name and mimeType unless fields asks for more.
     */
    private JsonObject json(Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", e.id);
        o.addProperty("name", e.name);
        o.addProperty("mimeType", e.mimeType);
        o.addProperty("trashed", e.trashed);
        JsonArray p = new JsonArray();
        e.parents.forEach(p::add);
        if (!e.parents.isEmpty()) o.add("parents", p);
        o.addProperty("modifiedTime", Instant.ofEpochMilli(e.file.lastModified()).toString());
        if (!e.folder()) {
            o.addProperty("size", String.valueOf(e.file.length()));
            o.addProperty("webContentLink", url() + "drive/v3/files/" + e.id + "?alt=media");
            // thumbnailLink here serves the image's own full bytes at /thumbnail/<id>, not a
            // scaled-down picture as Drive's thumbnails are.
            if (e.mimeType.startsWith("image/")) o.addProperty("thumbnailLink", url() + "thumbnail/" + e.id);
        }
        if (!e.appProperties.isEmpty()) o.add("appProperties", new Gson().toJsonTree(e.appProperties));
        if (e.sharingUser != null) {
            JsonObject u = new JsonObject();
            u.addProperty("kind", "drive#user");
            u.addProperty("displayName", e.sharingUser);
            u.addProperty("emailAddress", e.sharingUser.toLowerCase().replace(' ', '.') + "@example.com");
            o.add("sharingUser", u);
            o.addProperty("sharedWithMeTime", Instant.ofEpochMilli(e.sharedWithMeTime).toString());
        }
        return o;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    /** One HTTP answer: status, content type, body, extra headers. */
    static final class Reply {
        int status; String type = "application/json; charset=UTF-8"; byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int status, Object body) {
            this.status = status;
            if (body instanceof byte[]) { this.body = (byte[]) body; type = "application/octet-stream"; }
            else if (body != null) this.body = body.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    private static Reply error(int status, String message) {
        JsonObject e = new JsonObject(), inner = new JsonObject();
        inner.addProperty("code", status);
        inner.addProperty("message", message);
        e.add("error", inner);
        return new Reply(status, e);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) method = override;
        String path = ex.getRequestURI().getPath().replaceFirst("^/download/", "/"), raw = ex.getRequestURI().getRawQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))     // the client gzips what it sends
            body = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
        Reply r;
        synchronized (this) {
            requests.add(method + " " + path + (raw == null ? "" : "?" + raw));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!path.startsWith("/thumbnail/") && !path.startsWith("/upload/session/") && !path.startsWith("/batch/") && !authorized(auth))
            r = error(401, "Invalid Credentials");
        else {
            try {
                r = path.startsWith("/batch/") ? batch(ex.getRequestHeaders().getFirst("Content-Type"), body)
                        : serve(method, path, query(raw), ex.getRequestHeaders().getFirst("Content-Type"),
                        ex.getRequestHeaders().getFirst("Range"), ex.getRequestHeaders().getFirst("Content-Range"), body);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                r = error(500, String.valueOf(e));
            }
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    /** Batches carry the token in each part; thumbnail links and upload sessions are capability URLs. */
    private static boolean authorized(String auth) {
        return auth != null && standin.google.ShadowGoogleAuthUtil.valid(auth.replaceFirst("^Bearer ", ""));
    }

    private static final Pattern FILE = Pattern.compile("/drive/v3/files/([^/]+)(/copy|/permissions)?");

    synchronized Reply serve(String method, String path, Map<String, String> q, String type, String range,
                             String contentRange, byte[] body) throws IOException {
        if (path.equals("/drive/v3/about")) {
            JsonObject quota = new JsonObject(), o = new JsonObject();
            long used = 0;
            for (Entry e : entries.values()) if (!e.folder() && e.file.isFile()) used += e.file.length();
            quota.addProperty("limit", String.valueOf(this.quota));
            quota.addProperty("usage", String.valueOf(used));
            o.add("storageQuota", quota);
            return new Reply(200, o);
        }
        if (path.equals("/drive/v3/files") && method.equals("GET")) return list(q);
        if (path.equals("/drive/v3/files") && method.equals("POST")) return new Reply(200, json(create(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(), null)));
        if (path.equals("/upload/drive/v3/files")) return upload(q, type, body);
        if (path.startsWith("/upload/session/")) return resume(path.substring(16), contentRange, body);
        if (path.startsWith("/thumbnail/")) {
            Entry e = entries.get(path.substring(11));
            return e == null ? error(404, "File not found") : new Reply(200, Files.readAllBytes(e.file.toPath()));
        }
        Matcher m = FILE.matcher(path);
        if (!m.matches()) return error(404, "Not found: " + path);
        Entry e = entries.get(m.group(1));
        if (e == null) return error(404, "File not found: " + m.group(1));
        if ("/permissions".equals(m.group(2))) {
            JsonObject p = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            permissions.add(new String[]{e.id, str(p, "type"), str(p, "role"), str(p, "emailAddress")});
            JsonObject o = new JsonObject();
            o.addProperty("kind", "drive#permission");
            o.addProperty("id", "p" + permissions.size());
            return new Reply(200, o);
        }
        if ("/copy".equals(m.group(2))) {
            JsonObject meta = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!meta.has("name")) meta.addProperty("name", e.name);
            return new Reply(200, json(create(meta, Files.readAllBytes(e.file.toPath()))));
        }
        if (method.equals("PATCH")) return new Reply(200, json(update(e, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject())));
        // Drive deletes a folder together with everything in it. Here Files.deleteIfExists throws
        // for a folder that still holds files, which the handler turns into a 500 reply, and
        // entries under the folder stay listed.
        if (method.equals("DELETE")) {
            entries.remove(e.id);
            Files.deleteIfExists(e.file.toPath());
            return new Reply(204, null);
        }
        if (!"media".equals(q.get("alt"))) return new Reply(200, json(e));
        if (e.folder()) return error(403, "Only files with binary content can be downloaded");
        byte[] all = Files.readAllBytes(e.file.toPath());
        // Only "bytes=start-" and "bytes=start-end" are understood. A suffix range such as
        // "bytes=-500", which HTTP and Drive accept, makes parseInt fail and the reply a 500.
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            int start = Integer.parseInt(se[0]), end = se[1].isEmpty() ? all.length - 1 : Math.min(all.length - 1, Integer.parseInt(se[1]));
            Reply r = new Reply(206, java.util.Arrays.copyOfRange(all, start, end + 1));
            r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
            return r;
        }
        return new Reply(200, all);
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private Reply list(Map<String, String> q) {
        String query = q.getOrDefault("q", "");
        // Only these three parts of q are looked at: trashed = false, one 'id' in parents, and
        // sharedWithMe. Other Drive query terms such as name = or mimeType = filter nothing here,
        // while Drive applies them.
        boolean notTrashed = query.contains("trashed = false") || query.contains("trashed=false");
        Matcher in = Pattern.compile("'([^']+)'\\s+(?i:in)\\s+parents").matcher(query);
        String parent = in.find() ? in.group(1) : null;
        boolean shared = query.contains("sharedWithMe");
        List<Entry> found = new ArrayList<>();
        for (Entry e : entries.values()) {
            if (e.id.equals("root")) continue;
            if (notTrashed && e.trashed) continue;
            if (parent != null && !e.parents.contains(parent)) continue;
            if (shared && e.sharingUser == null) continue;
            found.add(e);
        }
        String order = q.getOrDefault("orderBy", "");
        Comparator<Entry> c = null;
        for (String key : order.split(",")) {
            key = key.trim();
            Comparator<Entry> k = key.startsWith("folder") ? Comparator.comparing(e -> !e.folder())
                    : key.startsWith("name") ? Comparator.comparing(e -> e.name)
                    : key.startsWith("sharedWithMeTime") ? Comparator.comparingLong(e -> e.sharedWithMeTime)
                    : key.startsWith("modifiedTime") ? Comparator.comparingLong(e -> e.file.lastModified()) : null;
            if (k == null) continue;
            if (key.endsWith(" desc")) k = k.reversed();
            c = c == null ? k : c.thenComparing(k);
        }
        if (c != null) found.sort(c);
        int pageSize = Integer.parseInt(q.getOrDefault("pageSize", "100"));
        // The page token is a plain offset, for example "100" for the second page of 100, where
        // Drive hands out opaque tokens. pageSize is not capped here, while Drive caps it at 1000.
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#fileList");
        JsonArray files = new JsonArray();
        for (int i = from; i < Math.min(found.size(), from + pageSize); i++) files.add(json(found.get(i)));
        if (from + pageSize < found.size()) o.addProperty("nextPageToken", String.valueOf(from + pageSize));
        o.add("files", files);
        return new Reply(200, o);
    }

    /** A new entry from the request's metadata (name, mimeType, parents, appProperties), with content or none. */
    private Entry create(JsonObject meta, byte[] content) throws IOException {
        String parentId = meta.has("parents") && meta.getAsJsonArray("parents").size() > 0
                ? meta.getAsJsonArray("parents").get(0).getAsString() : "root";
        Entry parent = entries.get(parentId);
        if (parent == null || !parent.folder()) throw new IOException("no parent folder " + parentId);
        String name = str(meta, "name") == null ? "Untitled" : str(meta, "name");
        boolean folder = FOLDER.equals(str(meta, "mimeType"));
        File f = new File(parent.file, name);
        for (int n = 1; f.exists(); n++) f = new File(parent.file, name + " (" + n + ")");   // Drive keeps duplicates
        if (folder) Files.createDirectories(f.toPath());
        else Files.write(f.toPath(), content == null ? new byte[0] : content);
        Entry e = add(parent, f);
        e.name = name;
        if (str(meta, "mimeType") != null) e.mimeType = str(meta, "mimeType");
        if (meta.has("appProperties"))
            for (Map.Entry<String, JsonElement> p : meta.getAsJsonObject("appProperties").entrySet())
                e.appProperties.put(p.getKey(), p.getValue().getAsString());
        return e;
    }

    /**
     * The addParents and removeParents query parameters, which Drive uses to move a file, are not
     * read here. A PATCH can rename, trash and set appProperties but not move.
     */
    private Entry update(Entry e, JsonObject meta) throws IOException {
        if (meta.has("appProperties"))
            for (Map.Entry<String, JsonElement> p : meta.getAsJsonObject("appProperties").entrySet())
                if (p.getValue().isJsonNull()) e.appProperties.remove(p.getKey());
                else e.appProperties.put(p.getKey(), p.getValue().getAsString());
        if (meta.has("name")) {
            File to = new File(e.file.getParentFile(), str(meta, "name"));
            Files.move(e.file.toPath(), to.toPath());
            e.file = to; e.name = str(meta, "name");
        }
        // Setting trashed to false does nothing here, where Drive restores the file. Only this
        // entry is marked trashed, whereas Drive also reports the contents of a trashed folder as
        // trashed.
        if (meta.has("trashed") && meta.get("trashed").getAsBoolean() && !e.trashed) {
            File trash = new File(root, ".trash/" + e.id);
            Files.createDirectories(trash.toPath());
            File to = new File(trash, e.file.getName());
            Files.move(e.file.toPath(), to.toPath());
            moved(e.file, to);
            e.trashed = true;
        }
        return e;
    }

    /** Entries under a moved folder follow it. */
    private void moved(File from, File to) {
        String f = from.getPath();
        for (Entry x : entries.values())
            if (x.file.getPath().equals(f) || x.file.getPath().startsWith(f + File.separator))
                x.file = new File(to.getPath() + x.file.getPath().substring(f.length()));
    }

    private Reply upload(Map<String, String> q, String type, byte[] body) throws IOException {
        String kind = q.getOrDefault("uploadType", "media");
        if (kind.equals("resumable")) {
            String session = "u" + ids.getAndIncrement();
            pendingUploads.put(session, body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            pendingUploads.get(session).addProperty("__content", "");
            Reply r = new Reply(200, null);
            r.headers.put("Location", url() + "upload/session/" + session);
            return r;
        }
        if (kind.equals("multipart")) {
            List<byte[]> parts = parts(type, body);
            JsonObject meta = JsonParser.parseString(new String(body(parts.get(0)), StandardCharsets.UTF_8)).getAsJsonObject();
            return new Reply(200, json(create(meta, body(parts.get(1)))));
        }
        return new Reply(200, json(create(new JsonObject(), body)));
    }

    private final Map<String, ByteArrayOutputStream> received = new LinkedHashMap<>();

    /** A chunk of a resumable upload (Content-Range: bytes a-b/total, or bytes * / total to ask). */
    private Reply resume(String session, String contentRange, byte[] body) throws IOException {
        JsonObject meta = pendingUploads.get(session);
        if (meta == null) return error(404, "No upload session");
        ByteArrayOutputStream got = received.computeIfAbsent(session, s -> new ByteArrayOutputStream());
        got.write(body);
        String total = contentRange == null ? String.valueOf(got.size()) : contentRange.substring(contentRange.indexOf('/') + 1);
        if (total.equals("*") || Long.parseLong(total) > got.size()) {
            Reply r = new Reply(308, null);
            if (got.size() > 0) r.headers.put("Range", "bytes=0-" + (got.size() - 1));
            return r;
        }
        pendingUploads.remove(session);
        received.remove(session);
        meta.remove("__content");
        return new Reply(200, json(create(meta, got.toByteArray())));
    }

    // --- multipart bodies (uploads and batches) ---

    private static List<byte[]> parts(String type, byte[] body) {
        String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int i = indexOf(body, delim, 0);
        while (i >= 0) {
            int start = i + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;                                        // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next - 2;                                // CRLF before the next boundary
            parts.add(java.util.Arrays.copyOfRange(body, start, Math.max(start, end)));
            i = next;
        }
        return parts;
    }

    /** A part's body, after its headers. */
    private static byte[] body(byte[] part) {
        int i = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        return i < 0 ? part : java.util.Arrays.copyOfRange(part, i + 4, part.length);
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Each part is an HTTP request (application/http); the answer holds one HTTP response per part. */
    private Reply batch(String type, byte[] body) throws IOException {
        String boundary = "batch_" + ids.getAndIncrement();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = 0;
        for (byte[] part : parts(type, body)) {
            String request = new String(body(part), StandardCharsets.UTF_8);
            int headEnd = request.indexOf("\r\n\r\n");
            String head = headEnd < 0 ? request : request.substring(0, headEnd);
            String content = headEnd < 0 ? "" : request.substring(headEnd + 4);
            String[] line = head.split("\r\n")[0].split(" ");
            java.net.URI uri = java.net.URI.create(line[1]);
            String ct = null, auth = null;
            for (String h : head.split("\r\n")) {
                if (h.toLowerCase().startsWith("content-type:")) ct = h.substring(13).trim();
                if (h.toLowerCase().startsWith("authorization:")) auth = h.substring(14).trim();
            }
            synchronized (this) { requests.add(line[0] + " " + uri.getPath() + " (batch)"); }
            Reply r = !authorized(auth) ? error(401, "Invalid Credentials") : serve(line[0], uri.getPath(), query(uri.getRawQuery()), ct, null, null, content.getBytes(StandardCharsets.UTF_8));
            n++;
            // Content-IDs are numbered response-1, response-2 in order, where Drive answers each
            // part with response- followed by that part's own Content-ID. Every status of 300 or
            // more gets the reason text "Error".
            out.write(("--" + boundary + "\r\nContent-Type: application/http\r\nContent-ID: response-" + n + "\r\n\r\n"
                    + "HTTP/1.1 " + r.status + " " + (r.status < 300 ? "OK" : "Error") + "\r\nContent-Type: " + r.type
                    + "\r\nContent-Length: " + r.body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(r.body);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        Reply r = new Reply(200, out.toByteArray());
        r.type = "multipart/mixed; boundary=" + boundary;
        return r;
    }
}
