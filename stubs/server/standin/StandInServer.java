package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the servers the app talks to (its backend, the indoor map's data server): one JDK-only
 * HTTP/1.1 listener with TLS on 127.0.0.1:443 and one without on 127.0.0.1:80, handing each request to the
 * {@link Handler} registered for its Host header. The calling JVM maps the real host names to 127.0.0.1
 * (-Djdk.net.hosts.file=stubs/hosts) and trusts the certificate (-Djavax.net.ssl.trustStore, see
 * stubs/make-cert.sh). One request per connection (every reply says Connection: close).
 *
 * <p>System properties: standin.keystore (PKCS12 from make-cert.sh, required), standin.storepass (changeit),
 * standin.httpsPort (443), standin.httpPort (80; -1 = off), standin.bind (127.0.0.1).
 */
public final class StandInServer implements AutoCloseable {

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private final Map<String, Handler> mHandlers = new ConcurrentHashMap<>();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket mHttps;
    private ServerSocket mHttp;

    /** Starts the listeners and the stand-ins of this project (backend, indoor map data). */
    public static StandInServer startAll() throws Exception {
        StandInServer server = start();
        standin.backend.Backend.install(server);
        standin.maps.MapsStandIn.install(server);
        return server;
    }

    /** Starts the listeners from the standin.* system properties, with no handler yet. */
    public static StandInServer start() throws Exception {
        String keystore = System.getProperty("standin.keystore");
        if (keystore == null) {
            throw new IllegalStateException("system property standin.keystore is not set");
        }
        char[] pass = System.getProperty("standin.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress bind = InetAddress.getByName(System.getProperty("standin.bind", "127.0.0.1"));
        int httpPort = Integer.getInteger("standin.httpPort", 80);
        StandInServer server = new StandInServer();
        try {
            server.mHttps = ssl.getServerSocketFactory().createServerSocket();
            server.listen(server.mHttps, new InetSocketAddress(bind, Integer.getInteger("standin.httpsPort", 443)), true);
            if (httpPort >= 0) {
                server.mHttp = new ServerSocket();
                server.listen(server.mHttp, new InetSocketAddress(bind, httpPort), false);
            }
        } catch (IOException e) {
            server.close();
            throw e;
        }
        return server;
    }

    /** Routes requests whose Host (port stripped, any case) is {@code host} to {@code handler}. */
    public StandInServer register(String host, Handler handler) {
        mHandlers.put(host.toLowerCase(Locale.ROOT), handler);
        return this;
    }

    /** The handler registered for {@code host} (a test reaches a stand-in's own API through it). */
    public Handler handler(String host) {
        return mHandlers.get(host.toLowerCase(Locale.ROOT));
    }

    public int httpsPort() {
        return mHttps.getLocalPort();
    }

    private void listen(ServerSocket socket, InetSocketAddress address, boolean https) throws IOException {
        socket.setReuseAddress(true);
        socket.bind(address);
        mExecutor.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    mExecutor.execute(() -> serve(client, https));
                } catch (IOException e) {
                    // closed by close(), or a failed accept: the loop condition decides
                }
            }
        });
    }

    private void serve(Socket socket, boolean https) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            Request request = Request.read(new BufferedInputStream(s.getInputStream()), https);
            if (request == null) {
                return;
            }
            Reply reply;
            Handler handler = mHandlers.get(request.host);
            try {
                reply = handler != null ? handler.handle(request)
                        : Reply.json(404, "{\"error\":\"no stand-in for host " + request.host + "\"}");
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.text(500, String.valueOf(e));
            }
            reply.write(s.getOutputStream(), "HEAD".equals(request.method));
        } catch (IOException e) {
            // client went away or TLS failed: nothing to answer
        }
    }

    /** Stops both listeners and frees the ports. */
    @Override
    public void close() {
        for (ServerSocket socket : new ServerSocket[] {mHttps, mHttp}) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
        mExecutor.shutdownNow();
    }

    /** One request, body de-chunked and gunzipped. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final boolean https;
        public final byte[] body;
        private final Map<String, String> mHeaders;

        private Request(String method, String target, Map<String, String> headers, byte[] body, boolean https) {
            this.method = method;
            int q = target.indexOf('?');
            this.path = decode(q < 0 ? target : target.substring(0, q));
            this.query = q < 0 ? "" : target.substring(q + 1);
            // A request without a Host header gets host "" and so the no-handler 404, whereas an
            // HTTP/1.1 server must answer such a request with 400.
            String host = headers.getOrDefault("host", "");
            this.host = (host.contains(":") ? host.substring(0, host.indexOf(':')) : host).toLowerCase(Locale.ROOT);
            this.mHeaders = headers;
            this.body = body;
            this.https = https;
        }

        public String header(String name) {
            return mHeaders.get(name.toLowerCase(Locale.ROOT));
        }

        /** First value of a query parameter, %-decoded with '+' kept (as the app sends it), or null. */
        public String param(String name) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (decode(eq < 0 ? pair : pair.substring(0, eq)).equals(name)) {
                    return eq < 0 ? "" : decode(pair.substring(eq + 1));
                }
            }
            return null;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        private static String decode(String s) {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        }

        static Request read(InputStream in, boolean https) throws IOException {
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return null;
            }
            String[] start = line.split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            while (!(line = readLine(in)).isEmpty()) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                int size;
                while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                    body.write(in.readNBytes(size));
                    readLine(in);
                }
                while (!readLine(in).isEmpty()) {
                    // trailers
                }
            } else if (headers.containsKey("content-length")) {
                body.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
            }
            byte[] bytes = body.toByteArray();
            if ("gzip".equalsIgnoreCase(headers.get("content-encoding")) && bytes.length > 0) {
                try (InputStream gz = new GZIPInputStream(new java.io.ByteArrayInputStream(bytes))) {
                    bytes = gz.readAllBytes();
                }
            }
            return new Request(start[0], start[1], headers, bytes, https);
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) != '\n') {
                if (c < 0) {
                    return sb.length() == 0 ? null : sb.toString();
                }
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            return sb.toString();
        }
    }

    /** A reply: status, reason phrase (standard one unless set), content type, extra headers, body. */
    public static final class Reply {
        private final int mStatus;
        private String mReason;
        private final String mContentType;
        private final byte[] mBody;
        private final Map<String, String> mHeaders = new LinkedHashMap<>();

        private Reply(int status, String contentType, byte[] body) {
            mStatus = status;
            mContentType = contentType;
            mBody = body;
            mReason = standardReason(status);
        }

        public static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(int status, String contentType, byte[] body) {
            return new Reply(status, contentType, body);
        }

        public Reply reason(String reason) {
            mReason = reason;
            return this;
        }

        public Reply header(String name, String value) {
            mHeaders.put(name, value);
            return this;
        }

        public int status() {
            return mStatus;
        }

        void write(OutputStream out, boolean head) throws IOException {
            StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(mStatus).append(' ').append(mReason).append("\r\n");
            sb.append("Content-Type: ").append(mContentType).append("\r\n");
            sb.append("Content-Length: ").append(mBody.length).append("\r\n");
            sb.append("Connection: close\r\n");
            mHeaders.forEach((k, v) -> sb.append(k).append(": ").append(v).append("\r\n"));
            out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (!head) {
                out.write(mBody);
            }
            out.flush();
        }

        private static String standardReason(int status) {
            switch (status) {
                case 200: return "OK";
                case 201: return "Created";
                case 204: return "No Content";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 405: return "Method Not Allowed";
                case 409: return "Conflict";
                case 500: return "Internal Server Error";
                default: return "";
            }
        }
    }
}
