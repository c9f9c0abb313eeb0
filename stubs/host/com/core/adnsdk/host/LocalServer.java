// Stand-in for the SDK's servers, on this machine (not shipped in the SDK): records each request's
// method, path with query, and body; answers /cy_btl_uuid.php from stubs/host/cy_btl_uuid.json,
// serves the files it is given, and answers 200 to the rest; while told to, it drops each request
// unanswered. Starting it points the SDK's settings at it.
package com.core.adnsdk.host;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public final class LocalServer {
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : "\n    " + body);
        }
    }

    private static LocalServer instance;

    private final MockWebServer server = new MockWebServer();
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile boolean dropping;

    private LocalServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                received.add(new Request(request.getMethod(), request.getPath(), request.getBody().readUtf8()));
                String path = request.getPath();
                if (dropping) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                try {
                    if (path.startsWith("/cy_btl_uuid.php")) {
                        return new MockResponse().setBody(new String(Files.readAllBytes(Paths.get("stubs/host/cy_btl_uuid.json")), "UTF-8"));
                    }
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
                byte[] file = files.get(path);
                return file == null ? new MockResponse() : new MockResponse().setBody(new Buffer().write(file));
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        String base = "http://127.0.0.1:" + server.getPort();
        System.setProperty("wellavex.server", base);
        System.setProperty("adnsdk.collector", base + "/incoming");
    }

    /**
     * The server of this JVM, started on first use.
     */
    public static synchronized LocalServer start() throws IOException {
        if (instance == null) {
            instance = new LocalServer();
        }
        return instance;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    public void serveFile(String path, byte[] content) {
        files.put(path, content);
    }

    public void dropRequests(boolean drop) {
        dropping = drop;
    }

    public List<Request> received() {
        return new ArrayList<>(received);
    }

    /**
     * Waits, running the main looper, until the count-th request whose path starts with prefix
     * has arrived; returns it, or null after the timeout.
     */
    public Request await(String prefix, int count, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            int seen = 0;
            for (Request request : received) {
                if (request.path.startsWith(prefix) && ++seen == count) {
                    return request;
                }
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }
}
