/*
 * Serves the text in bodies by request path on a loopback port, adds every entry of headers to
 * each response and records each request's X-Token header in seen. An unknown path gets a 404 with
 * no body. In TLS mode it uses a key pair that the JDK's keytool makes once at target/feed.p12 and
 * that later runs reuse. rootPem and trustIn export that certificate so the client under test can
 * trust the server.
 */
package com.vallevia.droid;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** A subscription provider on loopback, over HTTP or HTTPS with its own certificate. */
final class Feed implements AutoCloseable {
    /**
     * Shared by keys, context and rootPem, which all open it with the same store password.
     */
    private static final File STORE = new File("target/feed.p12");
    private final HttpServer server;
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    final Map<String, String> headers = new ConcurrentHashMap<>();
    /** The request header each path was last fetched with. */
    final Map<String, String> seen = new ConcurrentHashMap<>();

    Feed(boolean tls) throws Exception {
        // Port 0 picks a free port, which url() reads back from the server.
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (tls) {
            HttpsServer https = HttpsServer.create(loopback, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context()));
            server = https;
        } else {
            server = HttpServer.create(loopback, 0);
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // String.valueOf turns a missing header into "null", so a request without X-Token
            // records "null".
            seen.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
            String body = bodies.get(path);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            for (Map.Entry<String, String> h : headers.entrySet()) exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            // Length -1 sends no body, which suits the 404. A found path gets 200 with its exact
            // byte length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
    }

    String url(String path) {
        // HTTPS uses the host name "localhost", which the certificate names, while plain HTTP uses
        // the IP.
        return (server instanceof HttpsServer ? "https://localhost:" : "http://127.0.0.1:") + server.getAddress().getPort() + path;
    }

    /** The certificate, as PEM trust roots. */
    static String rootPem() throws Exception {
        keys();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(STORE)) { store.load(in, "feedpass".toCharArray()); }
        // The MIME encoder breaks the base64 into lines, as PEM expects.
        return "-----BEGIN CERTIFICATE-----\n"
                + java.util.Base64.getMimeEncoder().encodeToString(store.getCertificate("feed").getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    private static SSLContext context() throws Exception {
        keys();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(STORE)) { store.load(in, "feedpass".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "feedpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and null randomness leave the JDK defaults in place.
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /**
     * Synchronized, so concurrent callers cannot start keytool twice. An existing store is reused
     * as it is, with its 30-day validity counted from when it was made.
     */
    private static synchronized void keys() throws Exception {
        if (STORE.isFile()) return;
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "feed", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", STORE.getPath(), "-storetype", "PKCS12", "-storepass", "feedpass").inheritIO().start();
        // A non-zero exit from keytool fails the caller instead of leaving it without a store.
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    static void trustIn(File caBundle) throws Exception {
        // Overwrites the file, so it then holds this certificate alone.
        Files.write(caBundle.toPath(), rootPem().getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * A delay of 0 stops the server at once, without waiting for open exchanges.
     */
    @Override public void close() { server.stop(0); }
}
