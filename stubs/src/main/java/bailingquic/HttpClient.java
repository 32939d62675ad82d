// Stand-in for the maker's QUIC HTTP library (bailingquic, native): sends the same HTTP/1.1 request over a plain TCP
// connection (TLS for https URLs) instead of QUIC.
package bailingquic;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP exchange on a background thread. The callback first gets the whole header block (with whatever body bytes
 * came with it), then the rest of the body in chunks as they arrive; a failure gives it no data and the error.
 */
public class HttpClient {

    private static final int TIMEOUT_MS = 10_000;

    private volatile Socket socket;
    private volatile boolean disconnected;

    public void get(String url, IHttpCallback callback) {
        start("GET", url, null, callback);
    }

    public void post(String body, String url, IHttpCallback callback) {
        start("POST", url, body == null ? "" : body, callback);
    }

    /** Closes the connection; nothing more is handed to the callback. */
    public void disconnect() {
        disconnected = true;
        closeQuietly(socket);
    }

    private void start(String method, String url, String body, IHttpCallback callback) {
        Thread thread = new Thread(() -> exchange(method, url, body, callback), "bailingquic-http");
        thread.setDaemon(true);
        thread.start();
    }

    private void exchange(String method, String url, String body, IHttpCallback callback) {
        Socket connection = null;
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if (host == null) {
                throw new IllegalArgumentException("No host in " + url);
            }
            boolean tls = "https".equalsIgnoreCase(uri.getScheme());
            int defaultPort = tls ? 443 : 80;
            int port = uri.getPort() == -1 ? defaultPort : uri.getPort();
            connection = connect(host, port, tls);
            socket = connection;
            if (disconnected) {
                return;
            }
            writeRequest(connection.getOutputStream(), method, uri, port == defaultPort ? host : host + ":" + port, body);
            readResponse(connection.getInputStream(), callback);
        } catch (Exception e) {
            if (!disconnected) {
                callback.onResponseReceived(null, e);
            }
        } finally {
            closeQuietly(connection);
        }
    }

    private static Socket connect(String host, int port, boolean tls) throws IOException {
        Socket plain = new Socket();
        plain.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        plain.setSoTimeout(TIMEOUT_MS);
        if (!tls) {
            return plain;
        }
        SSLSocket secure = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(plain, host, port, true);
        SSLParameters parameters = secure.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        secure.setSSLParameters(parameters);
        return secure;
    }

    private static void writeRequest(OutputStream out, String method, URI uri, String hostHeader, String body)
            throws IOException {
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        byte[] content = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder();
        head.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
        head.append("Host: ").append(hostHeader).append("\r\n");
        if (content != null) {
            head.append("Content-Length: ").append(content.length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (content != null) {
            out.write(content);
        }
        out.flush();
    }

    private void readResponse(InputStream in, IHttpCallback callback) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int read = 0;
        while (!hasBlankLine(head) && (read = in.read(buffer)) != -1) {
            head.write(buffer, 0, read);
        }
        if (head.size() == 0) {
            throw new EOFException("The server closed the connection without a response.");
        }
        deliver(callback, head.toByteArray());
        while (read != -1 && (read = in.read(buffer)) != -1) {
            deliver(callback, Arrays.copyOf(buffer, read));
        }
    }

    private void deliver(IHttpCallback callback, byte[] chunk) {
        if (!disconnected) {
            callback.onResponseReceived(chunk, null);
        }
    }

    /** Whether the bytes hold the blank line that ends the header block. */
    private static boolean hasBlankLine(ByteArrayOutputStream bytes) {
        byte[] data = bytes.toByteArray();
        for (int i = 3; i < data.length; i++) {
            if (data[i - 3] == '\r' && data[i - 2] == '\n' && data[i - 1] == '\r' && data[i] == '\n') {
                return true;
            }
        }
        return false;
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
