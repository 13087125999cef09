// Stand-in for the broadcast site and its access API, which are gone. It plays them on loopback:
// an HTTPS server answers the pages of the four hosts that the manifest names and the access API of
// api.periscope.tv, reached through a CONNECT proxy that the JVM is pointed at; a plain HTTP server
// gives the HLS streams and profile images that the API's answers name. Every answer is computed
// from the request and the broadcasts in stubs/broadcasts.txt. The stream and the images are made
// at start with Debian's ffmpeg, the certificate with the JDK's keytool.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves broadcast pages, a video-access JSON API, HLS playlists and profile images on loopback,
 * all derived from the request and from the user, id and state lines read from the data file. The
 * constructor's order matters: keytool makes the PKCS12 certificate that the HTTPS server loads,
 * ffmpeg makes the segments and images that the plain HTTP server sends, and the CONNECT proxy
 * needs the HTTPS server's port. Each access call hands out a random token, and for a live
 * broadcast the token's start time makes its playlist grow by one segment per second until the end
 * tag appears. The proxy tunnels only CONNECT requests for the listed hosts into the HTTPS server.
 */
public class BroadcastService {
    static final List<String> HOSTS = Arrays.asList("www.periscope.tv", "periscope.tv", "www.pscp.tv", "pscp.tv", "api.periscope.tv");
    static final String FFMPEG = "/usr/bin/ffmpeg";
    public static final String PASSWORD = "standin";

    /** Broadcast id to {user, "live", "ended" or "removed"}. */
    private final Map<String, String[]> broadcasts = new HashMap<>();
    /** Each live token's start: a live playlist shows one more one-second segment each second. */
    private final Map<String, Long> liveStarts = new ConcurrentHashMap<>();
    private final File dir;
    private final List<String> segments = new ArrayList<>();
    private String playlistHead;
    private String mediaBase;
    private int siteServerPort;
    public final File keyStore;
    public final int proxyPort;

    public BroadcastService(File dataFile) throws Exception {
        for (String line : Files.readAllLines(dataFile.toPath())) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && !fields[0].startsWith("#")) {
                broadcasts.put(fields[1], new String[]{fields[0], fields[2]});
            }
        }
        dir = Files.createTempDirectory("standin").toFile();
        keyStore = new File(dir, "standin.p12");
        run("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-validity", "30",
                "-dname", "CN=periscope.tv", "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        makeMedia();
        startMediaServer();
        startSiteServer();
        proxyPort = startProxy();
    }

    private void makeMedia() throws Exception {
        File hls = new File(dir, "hls");
        hls.mkdir();
        run(FFMPEG, "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=4:size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=duration=4", "-c:v", "libx264", "-g", "10", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", new File(hls, "playlist.m3u8").getPath());
        StringBuilder head = new StringBuilder();
        List<String> lines = Files.readAllLines(new File(hls, "playlist.m3u8").toPath());
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("#EXTINF")) {
                segments.add(lines.get(i) + "\n" + lines.get(++i) + "\n");
            } else if (segments.isEmpty()) {
                head.append(lines.get(i)).append("\n");
            }
        }
        playlistHead = head.toString();
        for (String[] broadcast : broadcasts.values()) {
            int color = broadcast[0].hashCode() & 0xffffff;
            run(FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i", String.format("color=c=0x%06x:s=64x64", color),
                    "-frames:v", "1", new File(dir, broadcast[0] + ".png").getPath());
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException(command[0] + " failed: " + new String(output, StandardCharsets.UTF_8));
        }
    }

    /** Streams at /live/id/... and /replay/id/..., images at /img/user.png, over plain http. */
    private void startMediaServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::media);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        mediaBase = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void media(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length == 3 && path[1].equals("img") && new File(dir, path[2]).isFile()
                && isUser(path[2].replace(".png", ""))) {
            sendFile(exchange, new File(dir, path[2]), "image/png");
            return;
        }
        String[] broadcast = path.length == 4 ? broadcasts.get(path[2]) : null;
        boolean live = broadcast != null && path[1].equals("live") && broadcast[1].equals("live");
        boolean ended = broadcast != null && path[1].equals("replay") && broadcast[1].equals("ended");
        if (!live && !ended || path[3].contains("..")) {
            send(exchange, 404, "not found", "text/plain");
        } else if (!path[3].equals("playlist.m3u8")) {
            sendFile(exchange, new File(dir, "hls/" + path[3]), "video/mp2t");
        } else if (ended) {
            send(exchange, 200, playlist(segments.size()), "application/vnd.apple.mpegurl");
        } else {
            Long start = liveStarts.get(String.valueOf(query(exchange).get("t")));
            if (start == null) {
                send(exchange, 403, "no such token", "text/plain");
                return;
            }
            long shown = 1 + (Instant.now().toEpochMilli() - start) / 1000;
            send(exchange, 200, playlist((int) Math.min(shown, segments.size())), "application/vnd.apple.mpegurl");
        }
    }

    private boolean isUser(String user) {
        for (String[] broadcast : broadcasts.values()) {
            if (broadcast[0].equals(user)) {
                return true;
            }
        }
        return false;
    }

    /** The first count segments; the end tag only once all of them are there. */
    private String playlist(int count) {
        StringBuilder playlist = new StringBuilder(playlistHead);
        for (String segment : segments.subList(0, count)) {
            playlist.append(segment);
        }
        return count == segments.size() ? playlist + "#EXT-X-ENDLIST\n" : playlist.toString();
    }

    private void startSiteServer() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::site);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        siteServerPort = server.getAddress().getPort();
    }

    private void site(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
        String path = exchange.getRequestURI().getPath();
        if (host.equals("api.periscope.tv")) {
            if (path.equals("/api/v2/accessVideoPublic")) {
                accessVideo(exchange);
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}", "application/json");
            }
            return;
        }
        // A broadcast page is /user/id; a held broadcast's page links to it.
        String[] parts = path.split("/");
        if (parts.length != 3) {
            send(exchange, 404, "<html><body>Not found</body></html>", "text/html");
            return;
        }
        String[] broadcast = broadcasts.get(parts[2]);
        String body = broadcast != null && broadcast[0].equals(parts[1])
                ? "<a href=\"https://" + host + "/w/broadcast/" + parts[2] + "\">" + parts[1] + "</a>"
                : "This broadcast is not available.";
        send(exchange, 200, "<html><head><title>" + parts[1] + "</title></head><body>" + body + "</body></html>", "text/html");
    }

    private void accessVideo(HttpExchange exchange) throws IOException {
        String id = query(exchange).get("broadcast_id");
        String[] broadcast = broadcasts.get(String.valueOf(id));
        if (broadcast == null || broadcast[1].equals("removed")) {
            send(exchange, 404, "{\"error\":\"broadcast not found\"}", "application/json");
            return;
        }
        String token = UUID.randomUUID().toString();
        JSONObject answer = new JSONObject();
        try {
            if (broadcast[1].equals("live")) {
                liveStarts.put(token, Instant.now().toEpochMilli());
                answer.put("hls_url", mediaBase + "/live/" + id + "/playlist.m3u8?t=" + token);
            } else {
                answer.put("replay_url", mediaBase + "/replay/" + id + "/playlist.m3u8?t=" + token);
            }
            answer.put("broadcast", new JSONObject().put("username", broadcast[0])
                    .put("image_url", mediaBase + "/img/" + broadcast[0] + ".png"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, answer.toString(), "application/json");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "not found", "text/plain");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** Tunnels CONNECT requests for the site's hosts to the HTTPS server; refuses any other host. */
    private int startProxy() throws IOException {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> tunnel(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-proxy");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c == -1) {
                    client.close();
                    return;
                }
                head.append((char) c);
            }
            String[] request = head.toString().split("\\s+");
            OutputStream out = client.getOutputStream();
            if (!request[0].equals("CONNECT") || !HOSTS.contains(request[1].split(":")[0])) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            Socket site = new Socket(InetAddress.getLoopbackAddress(), siteServerPort);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            new Thread(() -> copy(site, client)).start();
            copy(client, site);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
