/*
 * Stand-in for the YouTube Data API server (youtube.googleapis.com), which can't be had here: an
 * HTTPS server on 127.0.0.1:443 that serves, from memory, exactly the calls YouTubeApi makes, to the
 * unmodified client. The test JVM reaches it by settings alone: a hosts file
 * (-Djdk.net.hosts.file=stubs/servers/hosts) and a trust store for its own certificate
 * (stubs/servers/truststore.p12). A request without a bearer token gets 401. It also listens on
 * 127.0.0.1:1935 as the streams' ingestion point: a stream is "active" while the RTMP stand-in
 * sends to its name there, "inactive" after.
 */
package standin;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamStatus;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.SearchResultSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoFileDetails;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Broadcasts, streams, pending uploads and stored videos live in insertion-ordered maps. Each
 * HTTPS request is handled under one lock through route. A stream's status is worked out on every
 * read from the names that the ingestion threads add to the publishing set and then move to the
 * published set.
 */
public final class YouTubeStandIn {
    public static final String INGESTION_ADDRESS = "rtmp://localhost:1935/live2";
    private static final String HOST = "https://youtube.googleapis.com";
    private static YouTubeStandIn sRunning;

    private final JsonFactory mJson = GsonFactory.getDefaultInstance();
    private final Map<String, LiveBroadcast> mBroadcasts = new LinkedHashMap<>();
    private final Map<String, LiveStream> mStreams = new LinkedHashMap<>();
    private final Map<String, Video> mVideos = new LinkedHashMap<>();
    private final Map<String, Video> mUploads = new HashMap<>();
    private final Set<String> mPublishing = ConcurrentHashMap.newKeySet();
    private final Set<String> mPublished = ConcurrentHashMap.newKeySet();
    /** FLV tag types (8 audio, 9 video) received at the ingestion point, by stream name. */
    public final Map<String, List<Integer>> ingested = new ConcurrentHashMap<>();
    private int mNextId;

    /** Starts the stand-in once per JVM (class loader) and returns it. */
    public static synchronized YouTubeStandIn start() throws Exception {
        if (sRunning == null) {
            YouTubeStandIn standIn = new YouTubeStandIn();
            standIn.listen();
            sRunning = standIn;
        }
        return sRunning;
    }

    private void listen() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream("stubs/servers/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpsServer server = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();

        ServerSocket ingestion = new ServerSocket(1935, 50, local);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = ingestion.accept();
                    new Thread(() -> ingest(socket), "ingest").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "ingestion");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** One publisher: the url's path as a first line, then FLV tags until it closes. */
    private void ingest(Socket socket) {
        String name = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
                line.append((char) c);
            name = line.substring(line.lastIndexOf("/") + 1);
            List<Integer> tags = ingested.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
            mPublishing.add(name);
            byte[] header = new byte[11];
            while (true) {
                in.readFully(header);
                int size = (header[1] & 0xff) << 16 | (header[2] & 0xff) << 8 | (header[3] & 0xff);
                in.skipNBytes(size + 4);
                tags.add((int) header[0]);
            }
        } catch (IOException e) {
            // the publisher went away
        } finally {
            if (name != null) {
                mPublishing.remove(name);
                mPublished.add(name);
            }
        }
    }

    private static final class Status extends Exception {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty bearer token passes here, whereas the real API also rejects invalid or
            // expired tokens with 401.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7)
                throw new Status(401, "Login Required");
            Object result;
            synchronized (this) {
                result = route(exchange);
            }
            body = result == null ? null : mJson.toString(result);
            if (result == null)
                code = 204;
        } catch (Status status) {
            code = status.code;
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", code);
            error.put("message", status.getMessage());
            // Error bodies hold only code and message, whereas the real API also sends an errors
            // list with reasons.
            body = mJson.toString(Collections.singletonMap("error", error));
        } catch (RuntimeException e) {
            code = 400;
            body = mJson.toString(Collections.singletonMap("error",
                    Collections.singletonMap("message", String.valueOf(e))));
        }
        if (code == 204 || code == 308) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> params = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                for (String part : value.split(","))
                    params.computeIfAbsent(key, k -> new ArrayList<>()).add(part);
            }
        return params;
    }

    private static InputStream body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        return "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in;
    }

    private <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        return mJson.fromInputStream(body(exchange), StandardCharsets.UTF_8, type);
    }

    private static String one(Map<String, List<String>> q, String key) throws Status {
        List<String> values = q.get(key);
        if (values == null || values.isEmpty())
            throw new Status(400, "Required parameter: " + key);
        return values.get(0);
    }

    private static <T> T found(T item, String id) throws Status {
        if (item == null)
            throw new Status(404, "Not found: " + id);
        return item;
    }

    private Object route(HttpExchange exchange) throws IOException, Status {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> q = query(exchange.getRequestURI().getRawQuery());
        // The part parameter is never read and every stored field is returned, whereas the real
        // API requires part and returns only the parts it names.
        String call = method + " " + path.replaceFirst("^(/upload)?/youtube/v3/", "");
        switch (call) {
            case "POST liveBroadcasts": {
                LiveBroadcast broadcast = read(exchange, LiveBroadcast.class);
                if (broadcast.getSnippet() == null || broadcast.getSnippet().getTitle() == null
                        || broadcast.getSnippet().getTitle().isEmpty())
                    throw new Status(400, "Title is required");
                broadcast.setId("broadcast" + ++mNextId);
                broadcast.getStatus().setLifeCycleStatus("created");
                // Whatever contentDetails the client sent is replaced with an empty one, unlike
                // the real API, which keeps the settings sent there.
                broadcast.setContentDetails(new LiveBroadcastContentDetails());
                mBroadcasts.put(broadcast.getId(), broadcast);
                return broadcast;
            }
            case "POST liveStreams": {
                LiveStream stream = read(exchange, LiveStream.class);
                stream.setId("stream" + ++mNextId);
                if (stream.getCdn() == null)
                    stream.setCdn(new CdnSettings());
                stream.getCdn().setIngestionInfo(new IngestionInfo()
                        .setIngestionAddress(INGESTION_ADDRESS).setStreamName("key-" + mNextId));
                mStreams.put(stream.getId(), stream);
                return withStatus(stream);
            }
            case "POST liveBroadcasts/bind": {
                LiveBroadcast broadcast = found(mBroadcasts.get(one(q, "id")), one(q, "id"));
                String streamId = one(q, "streamId");
                found(mStreams.get(streamId), streamId);
                broadcast.getContentDetails().setBoundStreamId(streamId);
                broadcast.getStatus().setLifeCycleStatus("ready");
                return broadcast;
            }
            // Every broadcast is listed unless ids are given, and other filters and paging are
            // ignored, whereas the real API needs one filter and pages its results.
            case "GET liveBroadcasts": {
                List<LiveBroadcast> items = new ArrayList<>();
                for (LiveBroadcast broadcast : mBroadcasts.values())
                    if (!q.containsKey("id") || q.get("id").contains(broadcast.getId()))
                        items.add(broadcast);
                return new LiveBroadcastListResponse().setItems(items);
            }
            case "GET liveStreams": {
                List<LiveStream> items = new ArrayList<>();
                for (LiveStream stream : mStreams.values())
                    if (!q.containsKey("id") || q.get("id").contains(stream.getId()))
                        items.add(withStatus(stream));
                return new LiveStreamListResponse().setItems(items);
            }
            case "POST liveBroadcasts/transition": {
                String id = one(q, "id");
                LiveBroadcast broadcast = found(mBroadcasts.get(id), id);
                String now = broadcast.getStatus().getLifeCycleStatus();
                String to = one(q, "broadcastStatus");
                LiveStream stream = mStreams.get(broadcast.getContentDetails().getBoundStreamId());
                // Only ready to live and live to complete are accepted, and the new state is set
                // at once; the real API also has testing states and passes through liveStarting
                // first.
                boolean allowed = "live".equals(to)
                        ? "ready".equals(now) && stream != null
                                && "active".equals(withStatus(stream).getStatus().getStreamStatus())
                        : "complete".equals(to) && "live".equals(now);
                if (!allowed)
                    throw new Status(403, "Invalid transition from " + now + " to " + to);
                broadcast.getStatus().setLifeCycleStatus(to);
                return broadcast;
            }
            case "DELETE liveBroadcasts":
                found(mBroadcasts.remove(one(q, "id")), one(q, "id"));
                return null;
            case "GET search": {
                List<SearchResult> items = new ArrayList<>();
                // Search terms and filters are ignored: every stored video is returned, with the
                // fixed channel id mine.
                for (Video video : mVideos.values())
                    items.add(new SearchResult()
                            .setId(new ResourceId().setKind("youtube#video").setVideoId(video.getId()))
                            .setSnippet(new SearchResultSnippet().setChannelId("mine")
                                    .setTitle(video.getSnippet().getTitle())
                                    .setDescription(video.getSnippet().getDescription())));
                return new SearchListResponse().setItems(items);
            }
            case "POST videos": {
                // The real API also accepts media and multipart uploads.
                if (!"resumable".equals(one(q, "uploadType")))
                    throw new Status(400, "Only resumable uploads are served");
                String uploadId = "upload" + ++mNextId;
                mUploads.put(uploadId, read(exchange, Video.class)
                        .setFileDetails(new VideoFileDetails().setFileSize(BigInteger.ZERO)));
                exchange.getResponseHeaders().set("Location",
                        HOST + "/upload/youtube/v3/videos?uploadType=resumable&upload_id=" + uploadId);
                return Collections.emptyMap();
            }
            case "PUT videos": {
                String uploadId = one(q, "upload_id");
                Video video = found(mUploads.get(uploadId), uploadId);
                long size = video.getFileDetails().getFileSize().longValue()
                        + body(exchange).transferTo(OutputStream.nullOutputStream());
                video.getFileDetails().setFileSize(BigInteger.valueOf(size));
                String range = exchange.getRequestHeaders().getFirst("Content-Range");
                String total = range == null ? "*" : range.substring(range.lastIndexOf('/') + 1);
                if (!total.equals("*") && Long.parseLong(total) > size) {
                    exchange.getResponseHeaders().set("Range", "bytes=0-" + (size - 1));
                    throw new Status(308, "Resume Incomplete");
                }
                mUploads.remove(uploadId);
                video.setId("video" + ++mNextId);
                mVideos.put(video.getId(), video);
                return video;
            }
            case "DELETE videos":
                found(mVideos.remove(one(q, "id")), one(q, "id"));
                return null;
            default:
                throw new Status(404, "Not served: " + call);
        }
    }

    /** The stream with its status now: "active" while its name is published, then "inactive". */
    private LiveStream withStatus(LiveStream stream) {
        String name = stream.getCdn().getIngestionInfo().getStreamName();
        String status = mPublishing.contains(name) ? "active" : mPublished.contains(name) ? "inactive" : "ready";
        return stream.setStatus(new LiveStreamStatus().setStreamStatus(status));
    }

    /** Whether a publisher is sending to that stream name now. */
    public boolean publishing(String name) {
        return mPublishing.contains(name);
    }

    /** A stored video, for checks of what an upload kept. */
    public synchronized Video video(String id) {
        return mVideos.get(id);
    }
}
