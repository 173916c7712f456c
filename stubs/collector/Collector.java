package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the collector: an HTTP server on 127.0.0.1 at a free port. It parses each
 * multipart POST to /<appKey>/blobs, keeps the blobs it read whole and answers their ids in
 * storedBlobIds; to an app key it was not given it answers the disable-agent command.
 */
public final class Collector implements AutoCloseable {
    private static final Pattern CONTENT_LENGTH = Pattern.compile("Content-Length: (\\d+)");
    private final List<String> appKeys;
    private final HttpServer server;
    /** The blobs of each POST that was parsed, in the order they came. */
    public final List<List<Blob>> posts = new CopyOnWriteArrayList<>();

    public static final class Blob {
        public final String blobId;
        public final String source;
        public final long startUnixMs;
        public final long endUnixMs;
        public final byte[] data;

        Blob(JSONObject metadata, byte[] data) throws JSONException {
            this.blobId = metadata.getString("blobId");
            this.source = metadata.getString("source");
            this.startUnixMs = metadata.getLong("startUnixMs");
            this.endUnixMs = metadata.getLong("endUnixMs");
            this.data = data;
        }
    }

    public Collector(String... appKeys) throws IOException {
        this.appKeys = Arrays.asList(appKeys);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public URL url() throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public List<Blob> blobs() {
        List<Blob> blobs = new ArrayList<>();
        posts.forEach(blobs::addAll);
        return blobs;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!"POST".equals(exchange.getRequestMethod()) || path.length != 3 || !"blobs".equals(path[2])) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        JSONObject answer = new JSONObject();
        if (!appKeys.contains(path[1])) {
            answer.put("command", "disable-agent");
        } else {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            List<Blob> blobs = parse(body, contentType.substring(contentType.indexOf("boundary=") + 9));
            JSONArray ids = new JSONArray();
            blobs.forEach(blob -> ids.put(blob.blobId));
            answer.put("storedBlobIds", ids);
            posts.add(blobs);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // Each part's Content-Length says where its content ends; a metadata part and the data part
    // after it make one blob.
    private static List<Blob> parse(byte[] body, String boundary) throws JSONException {
        List<Blob> blobs = new ArrayList<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        JSONObject metadata = null;
        int at = text.indexOf(delimiter);
        while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
            int headersEnd = text.indexOf("\r\n\r\n", at);
            String headers = text.substring(at, Math.max(at, headersEnd));
            Matcher length = CONTENT_LENGTH.matcher(headers);
            int start = headersEnd + 4;
            if (headersEnd < 0 || !length.find() || start + Integer.parseInt(length.group(1)) > text.length()) {
                break;
            }
            int end = start + Integer.parseInt(length.group(1));
            byte[] content = Arrays.copyOfRange(body, start, end);
            if (headers.contains("name=\"sessionReplayMetadata\"")) {
                metadata = new JSONObject(new String(content, StandardCharsets.UTF_8));
            } else if (headers.contains("name=\"sessionReplayData\"") && metadata != null) {
                blobs.add(new Blob(metadata, content));
                metadata = null;
            }
            at = text.indexOf(delimiter, end);
        }
        return blobs;
    }
}
