/*
 * Stand-in for the MusicBrainz web service (WS/2) and the Cover Art Archive: not app code. A small HTTP
 * server on this machine that answers the requests the app's album lookup makes, from a local data file
 * of albums keyed by their disc TOC:
 *   GET /ws/2/discid/-?toc=1+N+leadout+off1+...+offN   the disc id and release of the album with that TOC
 *   GET /ws/2/discid/<disc id>?inc=recordings+artist-credits   the release with its tracks
 *   GET /release/<release id>                            the cover list (JSON), pointing at /image/<id>
 *   GET /image/<release id>                              the cover image file
 * The data file is read by standin.albums.AlbumData (its comment gives the format).
 */
package standin.musicbrainz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.albums.AlbumData;

public class MusicBrainzServer implements AutoCloseable {

    private final AlbumData data;
    private final HttpServer server;

    public MusicBrainzServer(File dataFile) throws IOException {
        data = new AlbumData(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL the app's lookup setting takes, e.g. http://127.0.0.1:41234 (loopback, a free port). */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The app's TOC list (LBA+150 per track, lead-out last) from the query toc=1+N+leadout+offsets. */
    static String tocOf(String query) {
        String[] parts = query.split("\\+");
        if (parts.length < 3) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 3; i < parts.length; i++) sb.append(parts[i]).append(' ');
        return sb.append(parts[2]).toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        AlbumData.Album a;
        if (path.equals("/ws/2/discid/-") && query != null && query.startsWith("toc=")) {
            List<AlbumData.Album> found = data.byToc(tocOf(URLDecoder.decode(query.substring(4).replace("+", "%2B"), "UTF-8")));
            a = found.isEmpty() ? null : found.get(0);
            if (a == null) { send(ex, 404, "text/xml", "<error><text>Not Found</text></error>".getBytes(StandardCharsets.UTF_8)); return; }
            send(ex, 200, "text/xml", ("<metadata><disc id=\"" + a.id + "\"/><release-list count=\"1\"><release id=\""
                    + a.id + "\"/></release-list></metadata>").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/ws/2/discid/") && (a = data.byId(path.substring(13))) != null) {
            StringBuilder x = new StringBuilder("<metadata><disc id=\"" + a.id + "\"><release-list count=\"1\"><release id=\"" + a.id + "\">");
            x.append("<title>").append(esc(a.title)).append("</title>");
            x.append("<artist-credit><name-credit><artist><name>").append(esc(a.artist)).append("</name></artist></name-credit></artist-credit>");
            x.append("<medium-list><medium><track-list count=\"").append(a.tracks.size()).append("\">");
            for (int i = 0; i < a.tracks.size(); i++) {
                AlbumData.Track t = a.tracks.get(i);
                x.append("<track><number>").append(i + 1).append("</number><length>").append(t.lengthMs).append("</length>")
                        .append("<recording><title>").append(esc(t.title)).append("</title>")
                        .append("<artist-credit><name-credit><artist><name>").append(esc(t.artist.isEmpty() ? a.artist : t.artist))
                        .append("</name></artist></name-credit></artist-credit></recording></track>");
            }
            x.append("</track-list></medium></medium-list></release></release-list></disc></metadata>");
            send(ex, 200, "text/xml", x.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/release/") && (a = data.byId(path.substring(9))) != null && a.cover != null) {
            send(ex, 200, "application/json", ("{\"images\":[{\"front\":true,\"image\":\"" + url() + "/image/" + a.id + "\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/image/") && (a = data.byId(path.substring(7))) != null && a.cover != null) {
            send(ex, 200, "image/png", Files.readAllBytes(a.cover.toPath()));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    @Override
    public void close() { server.stop(0); }
}
