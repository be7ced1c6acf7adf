/*
 * Stand-in for the Dropbox API v2 servers (api, content) and Dropbox's sign-in web page: not app code.
 * An HTTPS server on 127.0.0.1 (a free port, a self-signed certificate made at start with the JDK's
 * keytool, which this machine then trusts, as a device trusts a user-installed certificate) that keeps one
 * local account's Dropbox in a folder on this machine. It answers the routes the app calls:
 *   /oauth2/token (authorization_code with PKCE, refresh_token), /2/auth/token/revoke,
 *   /2/users/get_current_account, /2/users/get_space_usage,
 *   /2/files/list_folder (recursive too), get_metadata, create_folder_v2, delete_v2, copy_v2,
 *   download, upload, get_thumbnail (JPEG, scaled to the size asked),
 *   /2/sharing/share_folder, add_folder_member, list_folders, /2/file_properties/templates/add_for_user.
 * The app is pointed at it by its setting "dropbox_host" (default SharedPreferences) = host().
 * signInPage(intent) is the browser on Dropbox's sign-in page (www.dropbox.com/1/connect) once the user
 * approves: it gives an authorization code for the account and sends the page's redirect
 * (db-<app key>://1/connect?...) back to the app, as the browser does.
 */
package standin.dropbox;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxServer implements AutoCloseable {
    /** The server last started: the one the sign-in page gives codes for. */
    public static volatile DropboxServer running;

    /** The account: its folder, names and space. */
    public final File root;
    public String email = "tester@example.com", givenName = "Local", surname = "Tester";
    public final String accountId = "dbid:AAD" + String.format("%032d", 7);
    public long allocated = 2L << 30;
    /** Each request: "<route> <argument JSON>" (the route without /2/). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Shared folders: id -> path; their members' e-mail addresses; templates added. */
    public final Map<String, String> sharedFolders = new ConcurrentHashMap<>();
    public final Map<String, List<String>> members = new ConcurrentHashMap<>();
    public final List<String> templates = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, String> codes = new ConcurrentHashMap<>();        // code -> PKCE challenge
    private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> accessTokens = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public DropboxServer(File root) throws Exception {
        this.root = root;
        root.mkdirs();
        SSLContext tls = SSLContext.getInstance("TLS");    // the provider the device has first (Conscrypt)
        tls.init(keys(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        running = this;
    }

    /** The value of the app's "dropbox_host" setting: 127.0.0.1:<port>. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** A key pair and self-signed certificate for 127.0.0.1 (keytool), added to the trust store this machine uses. */
    private static javax.net.ssl.KeyManager[] keys() throws Exception {
        File dir = Files.createTempDirectory("dropbox-tls").toFile(), ks = new File(dir, "server.p12"), trust = new File(dir, "trust.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "dropbox",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, "standin".toCharArray()); }
        // The trust store in use (if any) plus this certificate
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        String old = System.getProperty("javax.net.ssl.trustStore");
        if (old != null) try (InputStream in = new FileInputStream(old)) {
            trusted.load(in, System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray());
        } else trusted.load(null, null);
        trusted.setCertificateEntry("dropbox-" + dir.getName(), store.getCertificate("dropbox"));
        try (OutputStream out = new FileOutputStream(trust)) { trusted.store(out, "standin".toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, "standin".toCharArray());
        return kmf.getKeyManagers();
    }

    /** The browser on Dropbox's sign-in page: for a /1/connect page, the page's redirect back to the app. */
    public static void signInPage(android.content.Context app, Intent intent) {
        Uri page = intent.getData();
        DropboxServer s = running;
        if (s == null || page == null || !"/1/connect".equals(page.getPath()) || page.getQueryParameter("k") == null) return;
        Uri extra = Uri.parse("x://page/?" + page.getQueryParameter("extra_query_params"));
        String code = UUID.randomUUID().toString().replace("-", "");
        s.codes.put(code, extra.getQueryParameter("code_challenge"));
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + page.getQueryParameter("k") + "://1/connect?oauth_token="
                + Uri.encode("oauth2code:") + "&oauth_token_secret=" + code + "&uid=" + Uri.encode(s.accountId)
                + "&state=" + Uri.encode(page.getQueryParameter("state"))));
        android.content.pm.ResolveInfo to = app.getPackageManager().resolveActivity(back, 0);
        if (to != null) app.startActivity(back.setClassName(to.activityInfo.packageName, to.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/oauth2/token")) { token(ex, new String(body, StandardCharsets.UTF_8)); return; }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !accessTokens.containsKey(auth.replace("Bearer ", ""))) {
            send(ex, 401, "application/json", "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String route = path.substring(3);
        String argText = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        if (argText == null) argText = new String(body, StandardCharsets.UTF_8);
        requests.add(route + " " + argText);
        JSONObject arg = argText.trim().startsWith("{") ? new JSONObject(argText) : new JSONObject();
        File f = file(arg.optString("path", arg.optString("from_path")));
        Object out;
        switch (route) {
            case "auth/token/revoke": accessTokens.remove(auth.replace("Bearer ", "")); out = null; break;
            case "users/get_current_account": out = account(); break;
            case "users/get_space_usage":
                out = new JSONObject().put("used", used(root)).put("allocation", new JSONObject().put(".tag", "individual").put("allocated", allocated));
                break;
            case "files/list_folder": {
                // A path that names a file also gets path/not_found here, unlike Dropbox, which
                // answers a folder listing of a file with path/not_folder.
                if (!f.isDirectory()) { error(ex, "path/not_found/", "path", "not_found"); return; }
                JSONArray entries = new JSONArray();
                list(f, arg.optBoolean("recursive"), entries);
                // Every entry comes back in one page and has_more is always false; the cursor is
                // new each time but cannot be used, since list_folder/continue is not a handled
                // route and would get 400.
                out = new JSONObject().put("entries", entries).put("cursor", "c" + System.nanoTime()).put("has_more", false);
                break;
            }
            case "files/get_metadata":
                // The root folder ("" or "/") gets folder metadata with an empty name here, unlike
                // Dropbox, where get_metadata does not support the root.
                if (!f.exists()) { error(ex, "path/not_found/", "path", "not_found"); return; }
                out = meta(f);
                break;
            case "files/create_folder_v2":
                if (f.exists() && arg.optBoolean("autorename")) f = free(f);
                if (f.exists() || !f.getParentFile().isDirectory() && !f.getParentFile().mkdirs()) { error(ex, "path/conflict/folder/", "path", "conflict"); return; }
                f.mkdir();
                out = new JSONObject().put("metadata", meta(f));
                break;
            case "files/delete_v2":
                if (!f.exists()) { error(ex, "path_lookup/not_found/", "path_lookup", "not_found"); return; }
                out = new JSONObject().put("metadata", meta(f));
                delete(f);
                break;
            case "files/copy_v2": {
                File to = file(arg.getString("to_path"));
                if (!f.exists()) { error(ex, "from_lookup/not_found/", "from_lookup", "not_found"); return; }
                if (to.exists() && arg.optBoolean("autorename")) to = free(to);
                if (to.exists()) { error(ex, "to/conflict/", "to", "conflict"); return; }
                copy(f, to);
                out = new JSONObject().put("metadata", meta(to));
                break;
            }
            case "files/upload": {
                if (f.exists() && arg.optBoolean("autorename")) f = free(f);
                // Any mode other than overwrite conflicts with an existing file, so "update" is
                // refused even when its rev matches, unlike Dropbox, which overwrites in that
                // case.
                if (f.isDirectory() || f.exists() && !"overwrite".equals(tag(arg.opt("mode")))) { error(ex, "path/conflict/file/", "path", "conflict"); return; }
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), body);
                out = meta(f);
                break;
            }
            case "files/download":
                if (!f.isFile()) { error(ex, "path/not_found/", "path", "not_found"); return; }
                ex.getResponseHeaders().set("Dropbox-API-Result", ascii(meta(f).toString()));
                send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                return;
            case "files/get_thumbnail": {
                BufferedImage img = f.isFile() ? ImageIO.read(f) : null;
                if (img == null) { error(ex, "unsupported_extension/", "unsupported_extension", null); return; }
                // The format argument is ignored: the thumbnail is always JPEG, unlike Dropbox,
                // which can also return PNG.
                String[] wh = tag(arg.opt("size")).substring(1).split("h");
                double k = Math.min(1, Math.min(Double.parseDouble(wh[0]) / img.getWidth(), Double.parseDouble(wh[1]) / img.getHeight()));
                BufferedImage t = new BufferedImage(Math.max(1, (int) (img.getWidth() * k)), Math.max(1, (int) (img.getHeight() * k)), BufferedImage.TYPE_INT_RGB);
                t.createGraphics().drawImage(img, 0, 0, t.getWidth(), t.getHeight(), null);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(t, "jpeg", jpeg);
                ex.getResponseHeaders().set("Dropbox-API-Result", ascii(meta(f).toString()));
                send(ex, 200, "application/octet-stream", jpeg.toByteArray());
                return;
            }
            case "sharing/share_folder": {
                if (!f.isDirectory()) { error(ex, "bad_path/not_found/", "bad_path", "not_found"); return; }
                String id = String.valueOf(Math.abs(rel(f).toLowerCase().hashCode()) + 1);
                sharedFolders.put(id, rel(f));
                // The share always completes at once, unlike Dropbox, whose share_folder can
                // answer with an async job to poll.
                out = shared(new JSONObject().put(".tag", "complete"), id);     // a union: its tag first
                break;
            }
            case "sharing/add_folder_member": {
                String id = arg.getString("shared_folder_id");
                if (!sharedFolders.containsKey(id)) { error(ex, "invalid_shared_folder/", "invalid_shared_folder", null); return; }
                JSONArray m = arg.getJSONArray("members");
                for (int i = 0; i < m.length(); i++)
                    members.computeIfAbsent(id, x -> Collections.synchronizedList(new ArrayList<>())).add(m.getJSONObject(i).getJSONObject("member").getString("email"));
                out = null;
                break;
            }
            case "sharing/list_folders": {
                JSONArray entries = new JSONArray();
                for (String id : sharedFolders.keySet()) entries.put(shared(new JSONObject(), id));
                out = new JSONObject().put("entries", entries);
                break;
            }
            case "file_properties/templates/add_for_user":
                templates.add(arg.getString("name"));
                out = new JSONObject().put("template_id", "ptid:" + templates.size() + "standin");
                break;
            default:
                send(ex, 400, "text/plain", ("Unknown route " + route).getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(ex, 200, "application/json", String.valueOf(out).getBytes(StandardCharsets.UTF_8));
    }

    /** The credential the app stores (DbxCredential JSON) for a sign-in on this device in an earlier run. */
    public String signedInBefore(String appKey) {
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, true);
        return new com.dropbox.core.oauth.DbxCredential("sl.expired", 0L, refresh, appKey).toString();
    }

    /** OAuth 2 token endpoint: a code given by the sign-in page (checked against its PKCE challenge), or a refresh token. */
    private void token(HttpExchange ex, String form) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String kv : form.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        requests.add("oauth2/token " + q.get("grant_type"));
        String access = "sl." + UUID.randomUUID(), refresh = null;
        // client_id is never read here, so a code or refresh token is accepted for any app key,
        // unlike Dropbox, which ties each grant to the app that requested it.
        if ("authorization_code".equals(q.get("grant_type"))) {
            String challenge = codes.remove(String.valueOf(q.get("code")));
            String verified = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(q.get("code_verifier")).getBytes(StandardCharsets.US_ASCII)));
            if (challenge == null || !challenge.equals(verified)) { oauthError(ex); return; }
            refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, true);
        } else if (!"refresh_token".equals(q.get("grant_type")) || !refreshTokens.containsKey(String.valueOf(q.get("refresh_token")))) {
            oauthError(ex);
            return;
        }
        // Access tokens stay valid until auth/token/revoke removes them, whatever expires_in says,
        // unlike Dropbox, where a short-lived access token stops working once it expires.
        accessTokens.put(access, true);
        JSONObject r = new JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", 14400);
        if (refresh != null) r.put("refresh_token", refresh).put("uid", "7").put("account_id", accountId);
        send(ex, 200, "application/json", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void oauthError(HttpExchange ex) throws IOException {
        send(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"invalid code or token\"}".getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject account() throws Exception {
        String display = givenName + " " + surname;
        return new JSONObject().put("account_id", accountId)
                .put("name", new JSONObject().put("given_name", givenName).put("surname", surname).put("familiar_name", givenName)
                        .put("display_name", display).put("abbreviated_name", "" + givenName.charAt(0) + surname.charAt(0)))
                .put("email", email).put("email_verified", true).put("disabled", false).put("locale", "en")
                .put("referral_link", "https://" + host() + "/referrals/standin").put("is_paired", false)
                .put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1"));
    }

    private JSONObject shared(JSONObject into, String id) throws Exception {
        String p = sharedFolders.get(id);
        return into.put("access_type", new JSONObject().put(".tag", "owner")).put("is_inside_team_folder", false)
                .put("is_team_folder", false).put("name", p.substring(p.lastIndexOf('/') + 1)).put("path_lower", p.toLowerCase())
                .put("policy", new JSONObject().put("acl_update_policy", new JSONObject().put(".tag", "owner"))
                        .put("shared_link_policy", new JSONObject().put(".tag", "anyone")))
                .put("preview_url", "https://" + host() + "/preview/" + id).put("shared_folder_id", id)
                .put("time_invited", time(System.currentTimeMillis()));
    }

    /** The file a Dropbox path names; path components match whatever their case. */
    private File file(String path) {
        File f = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File next = new File(f, part);
            String[] names = f.list();
            if (names != null) for (String n : names) if (n.equalsIgnoreCase(part)) next = new File(f, n);
            f = next;
        }
        return f;
    }

    private String rel(File f) {
        return f.equals(root) ? "" : f.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private JSONObject meta(File f) throws Exception {
        String p = rel(f);
        JSONObject m = new JSONObject().put(".tag", f.isDirectory() ? "folder" : "file").put("name", f.getName())
                .put("id", "id:" + Integer.toHexString(p.toLowerCase().hashCode())).put("path_lower", p.toLowerCase()).put("path_display", p);
        // File metadata has no content_hash, unlike Dropbox's, and rev is the modification time in
        // hex, so two writes within one millisecond give the same rev.
        if (f.isFile())
            m.put("client_modified", time(f.lastModified())).put("server_modified", time(f.lastModified()))
                    .put("rev", String.format("%015x", f.lastModified())).put("size", f.length());
        return m;
    }

    private void list(File dir, boolean recursive, JSONArray into) throws Exception {
        File[] children = dir.listFiles();
        if (children == null) return;
        java.util.Arrays.sort(children);
        for (File c : children) {
            into.put(meta(c));
            if (recursive && c.isDirectory()) list(c, true, into);
        }
    }

    private static long used(File f) {
        File[] c = f.listFiles();
        long n = f.isFile() ? f.length() : 0;
        if (c != null) for (File x : c) n += used(x);
        return n;
    }

    /** The name autorename gives: "a (1).txt", "a (2).txt", ... */
    private static File free(File f) {
        String n = f.getName();
        int dot = f.isFile() && n.lastIndexOf('.') > 0 ? n.lastIndexOf('.') : n.length();
        File g = f;
        for (int i = 1; g.exists(); i++) g = new File(f.getParentFile(), n.substring(0, dot) + " (" + i + ")" + n.substring(dot));
        return g;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File c : from.listFiles()) copy(c, new File(to, c.getName()));
        } else {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath());
        }
    }

    private static void delete(File f) {
        File[] c = f.listFiles();
        if (c != null) for (File x : c) delete(x);
        f.delete();
    }

    private static String tag(Object o) {
        return o instanceof JSONObject ? ((JSONObject) o).optString(".tag") : String.valueOf(o);
    }

    private static String time(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(ms);
    }

    /** A JSON header value: non-ASCII characters as \\u escapes, as Dropbox sends them. */
    private static String ascii(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return b.toString();
    }

    /** A route error (409): {"error_summary": summary, "error": {".tag": tag, tag: {".tag": inner}}}. */
    private static void error(HttpExchange ex, String summary, String tag, String inner) throws Exception {
        JSONObject e = new JSONObject().put(".tag", tag);
        if (inner != null) e.put(tag, new JSONObject().put(".tag", inner));
        send(ex, 409, "application/json", new JSONObject().put("error_summary", summary).put("error", e).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    @Override
    public void close() {
        server.stop(0);
        if (running == this) running = null;
    }
}
