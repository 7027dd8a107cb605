/*
 * Stand-in for the native VPN engine (not part of the sources): it serves the app's line protocol
 * on the unix control socket, keeps its state in memory and in one file under the files dir, and
 * computes every answer from what it was given. Servers are probed with real TCP connects, a
 * connection holds a real TCP session with the server, subscriptions are fetched over HTTP, and
 * the tun is opened through the app's EngineHost. It routes no traffic.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

final class StandInEngine {
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();
    static {
        String[] pairs = {"auto_connect", "0", "auto_reconnect", "1", "failover", "0",
                "reconnect_max_attempts", "3", "sub_refresh_hours", "24", "dns_upstream", "1.1.1.1",
                "sub_ignore_gating", "0", "trace", "0", "core", "auto", "block_response", "zero"};
        for (int i = 0; i < pairs.length; i += 2) DEFAULTS.put(pairs[i], pairs[i + 1]);
    }
    /** The routing profiles, read from this data file. */
    static final File ROUTING = new File("stubs/routing.tsv");

    private final File files, stateFile;
    private final String sockPath;
    private final Object host;
    private final String token;
    private ServerSocketChannel listener;
    private final List<Conn> connections = new CopyOnWriteArrayList<>();
    private final List<Conn> watchers = new CopyOnWriteArrayList<>();
    private final StringBuilder log = new StringBuilder();

    // --- state, guarded by this ---
    private final Map<String, String> settings = new LinkedHashMap<>(DEFAULTS);
    private final List<Sub> subs = new ArrayList<>();
    private final List<Srv> servers = new ArrayList<>();
    private final List<Integer> order = new ArrayList<>();
    private final List<String[]> rules = new ArrayList<>();
    private int selected = -1;
    private String hwid;
    private int routing = -1;
    private List<Profile> profiles = new ArrayList<>();
    private long geoStamp;
    private volatile boolean geoBusy;

    // --- the tunnel ---
    private String state = "idle";
    private long connectedAt;
    private int attempt;
    private Socket session;
    private Srv sessionServer;
    private int tun = -1;
    private long up, down;
    private Thread keepalive;
    private String awg = "idle";
    private long awgSince;

    static final class Sub { String url, name, header = ""; long up, down, total, expire, hours; String desc = "", support = "", page = "", announce = ""; }
    static final class Srv { int group; String link, proto, net = "tcp", sec = "none", host, remark; int port; }
    static final class Profile { String name; List<String[]> entries = new ArrayList<>(); }

    StandInEngine(File files, String sockPath, Object host) {
        this.files = files;
        this.sockPath = sockPath;
        this.host = host;
        this.stateFile = new File(files, "standin.state");
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        this.token = hex(random);
        hwid = newId();
        if (stateFile.isFile()) {
            try { read(Files.readAllLines(stateFile.toPath()), true); } catch (IOException ignored) { }
        }
        readProfiles();
    }

    // ---------------------------------------------------------------- serving

    void serve() throws IOException {
        File sock = new File(sockPath);
        sock.delete();
        listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        listener.bind(address(sockPath));
        Files.write(new File(files, "ctl.token").toPath(), (token + "\n").getBytes(StandardCharsets.UTF_8));
        if ("1".equals(settings.get("auto_connect")) && selected >= 0) {
            final int index = selected;
            new Thread(() -> connect(null, index), "standin-autoconnect").start();
        }
        try {
            while (true) {
                final SocketChannel channel = listener.accept();
                new Thread(() -> handle(new Conn(channel)), "standin-conn").start();
            }
        } catch (IOException closed) {
            // stop() closed the listener.
        } finally {
            disconnect();
            stopAwg();
            for (Conn c : connections) c.close();
            sock.delete();
            new File(files, "ctl.token").delete();
        }
    }

    /**
     * A unix socket path holds at most 107 bytes, and Robolectric's files dirs are longer: a long
     * path is reached through a short link to its folder. ShadowLocalSocket connects the same way.
     */
    static UnixDomainSocketAddress address(String path) throws IOException {
        File socket = new File(path);
        if (path.length() < 100) return UnixDomainSocketAddress.of(path);
        java.nio.file.Path link = new File(System.getProperty("java.io.tmpdir"),
                "vallevia-" + Integer.toHexString(socket.getParent().hashCode())).toPath();
        if (!Files.isSymbolicLink(link)) Files.createSymbolicLink(link, socket.getParentFile().toPath());
        return UnixDomainSocketAddress.of(link.resolve(socket.getName()));
    }

    void stop() {
        try { if (listener != null) listener.close(); } catch (IOException ignored) { }
    }

    /** One client connection; reads straight from the channel so a blocked read never holds up a push. */
    final class Conn {
        final SocketChannel channel;
        final ByteBuffer in = ByteBuffer.allocate(8192);
        final ByteArrayOutputStream line = new ByteArrayOutputStream();

        Conn(SocketChannel channel) { this.channel = channel; in.flip(); }

        String readLine() throws IOException {
            line.reset();
            while (true) {
                if (!in.hasRemaining()) {
                    in.clear();
                    int n = channel.read(in);
                    in.flip();
                    if (n < 0) return null;
                    continue;
                }
                byte b = in.get();
                if (b == '\n') return line.toString(StandardCharsets.UTF_8);
                line.write(b);
            }
        }

        synchronized void send(String text) {
            try {
                ByteBuffer out = ByteBuffer.wrap((text + "\n").getBytes(StandardCharsets.UTF_8));
                while (out.hasRemaining()) channel.write(out);
            } catch (IOException gone) {
                close();
            }
        }

        void close() {
            watchers.remove(this);
            connections.remove(this);
            try { channel.close(); } catch (IOException ignored) { }
        }
    }

    private void handle(Conn c) {
        connections.add(c);
        try {
            String auth = c.readLine();
            if (auth == null || !auth.equals("AUTH " + token)) { c.send("ERR bad token"); return; }
            c.send("OK");
            for (String line; (line = c.readLine()) != null; ) {
                logLine("> " + line);
                try {
                    command(c, line);
                } catch (RuntimeException | IOException failure) {
                    c.send("ERR " + (failure.getMessage() == null ? failure.toString() : failure.getMessage()));
                }
            }
        } catch (IOException ignored) {
            // The client went away.
        } finally {
            c.close();
        }
    }

    private void push(String line) {
        for (Conn w : watchers) w.send(line);
    }

    private synchronized void logLine(String line) {
        log.append(System.currentTimeMillis() / 1000).append(' ').append(line).append('\n');
    }

    // ---------------------------------------------------------------- commands

    private void command(Conn c, String line) throws IOException {
        String[] f = line.split(" ", 2);
        String arg = f.length > 1 ? f[1] : "";
        String[] a = arg.split(" ");
        switch (f[0]) {
            case "STATUS":
                c.send(stateLine());
                watchers.add(c);
                return;
            case "LIST": for (String l : list()) c.send(l); return;
            case "ADDSRV": c.send("OK " + addServer(-1, arg, true).remark); return;
            case "REPLACESRV": c.send("OK " + replaceServer(num(a[0]), arg.substring(a[0].length()).trim())); return;
            case "GETSRV": c.send("LINK " + a[0] + " " + server(num(a[0])).link); return;
            case "DELSRV": synchronized (this) { servers.remove(server(num(a[0]))); fixSelection(); save(); } c.send("OK"); return;
            case "CLEARMANUAL": synchronized (this) { servers.removeIf(s -> s.group < 0); fixSelection(); save(); } c.send("OK"); return;
            case "MOVEMANUAL": moveManual(num(a[0]), num(a[1])); c.send("OK"); return;
            case "ADDSUB": c.send("OK " + addSub(URLDecoder.decode(a[0], StandardCharsets.UTF_8), rest(arg, 1))); return;
            case "REFRESH": c.send("OK refreshed " + refresh(num(a[0])) + " server(s)"); return;
            case "REPLACESUB": replaceSub(num(a[0]), pct(a[1]), pct(a[2]), rest(arg, 3)); c.send("OK"); return;
            case "SETSUBHDR": synchronized (this) { sub(num(a[0])).header = pct(a[1]); save(); } c.send("OK"); return;
            case "DELSUB": deleteSub(num(a[0])); c.send("OK"); return;
            case "MOVESECTION": moveSection(num(a[0]), num(a[1])); c.send("OK"); return;
            case "CHECK": check(c, a[0], num(a[1])); return;
            case "PING": c.send("PONG " + a[0] + " " + probe(server(num(a[0])), null)); return;
            case "CONNECT": connect(c, num(a[0])); return;
            case "DISCONNECT": disconnect(); c.send("STATE idle"); return;
            case "NETWORK": network(); c.send("OK"); return;
            case "IMPORT": {
                int n = importLinks(new File(files, "import.dat"));
                c.send(n == 0 ? "ERR no server vallevia can run in this file" : "OK imported " + n + " server(s)");
                return;
            }
            case "SETTINGS": synchronized (this) { for (Map.Entry<String, String> e : settings.entrySet()) c.send("SET " + e.getKey() + " " + e.getValue()); } c.send("SETEND"); return;
            case "SET": set(arg); c.send("OK"); return;
            case "RULES": rules(c); return;
            case "DELRULE": synchronized (this) { rules.remove(num(a[0])); save(); } c.send("OK"); return;
            case "ROUTING": routing(c); return;
            case "ROUTINGSET": c.send("OK " + setRouting(a[0])); return;
            case "ROUTINGENTRIES": entries(c, num(a[0])); return;
            case "GEO": c.send("GEO " + (geoBusy ? 1 : 0) + " " + geoStamp + " 0 " + (geoStamp > 0 ? 1 : 0)); return;
            case "GEOUPDATE": updateGeo(); c.send("OK"); return;
            case "DIAG": for (String l : diag()) c.send(l); c.send("DIAGEND"); return;
            case "FLUSH": flush(a[0]); c.send("OK"); return;
            case "HWID": c.send("OK " + hwid); return;
            case "HWIDRESET": synchronized (this) { hwid = newId(); save(); } c.send("OK"); return;
            case "EXPORT": Files.write(new File(files, "backup.vallevia").toPath(), backup(false)); c.send("OK"); return;
            case "RESTORE": restore(); c.send("OK"); return;
            case "LOGS": logs(c); return;
            case "AWG": awg(c, a); return;
            default: c.send("ERR unknown command " + f[0]);
        }
    }

    private static int num(String text) {
        try { return Integer.parseInt(text.trim()); } catch (NumberFormatException e) { throw new IllegalArgumentException("bad number: " + text); }
    }

    /** The words from the n-th on, spaces kept. */
    private static String rest(String arg, int n) {
        String[] f = arg.split(" ", n + 1);
        return f.length > n ? f[n] : "";
    }

    private static String pct(String text) {
        return text.equals("-") ? "" : URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String enc(String text) {
        if (text.isEmpty()) return "-";
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            int v = b & 0xff;
            if (v > 0x20 && v < 0x7f && v != '%') out.append((char) v);
            else out.append('%').append(String.format("%02X", v));
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- servers

    private synchronized Srv server(int index) {
        if (index < 0 || index >= servers.size()) throw new IllegalArgumentException("no server at index " + index);
        return servers.get(index);
    }

    private synchronized Sub sub(int index) {
        if (index < 0 || index >= subs.size()) throw new IllegalArgumentException("no subscription at index " + index);
        return subs.get(index);
    }

    /** Parses scheme://[user@]host:port[?type=..&security=..][#remark], and vmess's base64 JSON. */
    static Srv parse(String link) {
        Srv s = new Srv();
        s.link = link.trim();
        int colon = s.link.indexOf("://");
        if (colon <= 0) throw new IllegalArgumentException("not a server link");
        s.proto = s.link.substring(0, colon).toLowerCase();
        String body = s.link.substring(colon + 3);
        if (s.proto.equals("vmess") && !body.contains("@")) {
            String json = new String(Base64.getMimeDecoder().decode(body.replaceAll("[#?].*", "")), StandardCharsets.UTF_8);
            s.host = field(json, "add");
            s.port = num(field(json, "port"));
            s.remark = field(json, "ps");
            if (!field(json, "net").isEmpty()) s.net = field(json, "net");
            if (!field(json, "tls").isEmpty()) s.sec = field(json, "tls");
        } else {
            if (!s.proto.matches("vless|vmess|trojan|ss|socks5?")) throw new IllegalArgumentException("unsupported scheme " + s.proto);
            int hash = body.indexOf('#');
            s.remark = hash < 0 ? "" : URLDecoder.decode(body.substring(hash + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
            if (hash >= 0) body = body.substring(0, hash);
            int q = body.indexOf('?');
            if (q >= 0) {
                for (String pair : body.substring(q + 1).split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length < 2 || kv[1].isEmpty()) continue;
                    if (kv[0].equals("type")) s.net = kv[1];
                    if (kv[0].equals("security")) s.sec = kv[1];
                }
                body = body.substring(0, q);
            }
            body = body.replaceAll("/.*", "");
            body = body.substring(body.lastIndexOf('@') + 1);
            int port = body.lastIndexOf(':');
            if (port <= 0) throw new IllegalArgumentException("the link has no port");
            s.host = body.substring(0, port).replace("[", "").replace("]", "");
            s.port = num(body.substring(port + 1));
        }
        if (s.host.isEmpty() || s.port <= 0 || s.port > 65535) throw new IllegalArgumentException("the link has no address");
        if (s.remark.isEmpty()) s.remark = s.host + ":" + s.port;
        s.remark = s.remark.replace('\n', ' ');
        return s;
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1).trim() : "";
    }

    private synchronized Srv addServer(int group, String link, boolean persist) {
        Srv s = parse(link);
        s.group = group;
        servers.add(s);
        if (persist) save();
        return s;
    }

    private synchronized String replaceServer(int index, String link) {
        Srv old = server(index), s = parse(link);
        s.group = old.group;
        servers.set(index, s);
        save();
        return s.remark;
    }

    private synchronized void moveManual(int from, int to) {
        Srv s = server(from);
        server(to);
        servers.remove(from);
        servers.add(to, s);
        save();
    }

    private void fixSelection() {
        if (selected >= servers.size()) selected = -1;
    }

    private synchronized int importLinks(File file) throws IOException {
        int n = 0;
        for (String line : Files.readAllLines(file.toPath())) {
            if (!line.contains("://")) continue;
            try { addServer(-1, line, false); n++; } catch (IllegalArgumentException skipped) { }
        }
        save();
        return n;
    }

    private synchronized List<String> list() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < subs.size(); i++) {
            Sub s = subs.get(i);
            out.add("SUB " + i + " " + s.name.replace(' ', '_') + " " + s.url);
            out.add("SUBINFO " + i + " " + s.up + " " + s.down + " " + s.total + " " + enc(s.desc) + " " + enc(s.support));
            out.add("SUBMETA " + i + " " + s.expire);
            if (!s.header.isEmpty()) out.add("SUBHDR " + i + " " + enc(s.header));
            if (s.hours > 0 || !s.page.isEmpty() || !s.announce.isEmpty()) out.add("SUBPANEL " + i + " " + s.hours + " 0 " + enc(s.page) + " " + enc(s.announce));
        }
        StringBuilder section = new StringBuilder("SECTION");
        for (int code : sections()) section.append(' ').append(code);
        out.add(section.toString());
        for (int i = 0; i < servers.size(); i++) {
            Srv s = servers.get(i);
            out.add("SRV " + i + " " + (i == selected ? 1 : 0) + " " + s.group + " " + s.proto + " " + s.net + " "
                    + s.sec + " 1 " + s.host + " " + s.port + " -1 " + s.remark);
            out.add("SRVID " + i + " " + identity(s.link));
        }
        out.add("LISTEND");
        return out;
    }

    /** The section order: Manual is -1, a subscription its index; each appears once. */
    private List<Integer> sections() {
        List<Integer> out = new ArrayList<>();
        for (int code : order) if ((code == -1 || code < subs.size()) && !out.contains(code)) out.add(code);
        if (!out.contains(-1)) out.add(0, -1);
        for (int i = 0; i < subs.size(); i++) if (!out.contains(i)) out.add(i);
        return out;
    }

    private synchronized void moveSection(int code, int position) {
        List<Integer> now = sections();
        if (!now.remove((Integer) code)) throw new IllegalArgumentException("no section with code " + code);
        now.add(Math.max(0, Math.min(position, now.size())), code);
        order.clear();
        order.addAll(now);
        save();
    }

    static String identity(String link) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(link.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    // ---------------------------------------------------------------- subscriptions

    private synchronized int addSub(String url, String name) {
        Sub s = new Sub();
        s.url = url;
        s.name = name.isEmpty() ? url : name;
        subs.add(s);
        save();
        return subs.size() - 1;
    }

    private synchronized void replaceSub(int index, String url, String header, String name) {
        Sub s = sub(index);
        s.url = url;
        s.header = header;
        if (!name.isEmpty()) s.name = name;
        save();
    }

    private synchronized void deleteSub(int index) {
        sub(index);
        subs.remove(index);
        servers.removeIf(s -> s.group == index);
        for (Srv s : servers) if (s.group > index) s.group--;
        List<Integer> kept = new ArrayList<>();
        for (int code : order) if (code != index) kept.add(code > index ? code - 1 : code);
        order.clear();
        order.addAll(kept);
        fixSelection();
        save();
    }

    /** Fetches the subscription and replaces its servers with the links in the body. */
    private int refresh(int index) throws IOException {
        Sub s;
        synchronized (this) { s = sub(index); }
        byte[] body;
        String info;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(s.url).openConnection();
            if (http instanceof HttpsURLConnection) ((HttpsURLConnection) http).setSSLSocketFactory(trust());
            http.setConnectTimeout(10000);
            http.setReadTimeout(20000);
            int colon = s.header.indexOf(':');
            if (colon > 0) http.setRequestProperty(s.header.substring(0, colon).trim(), s.header.substring(colon + 1).trim());
            if (http.getResponseCode() != 200) throw new IOException("HTTP " + http.getResponseCode());
            try (InputStream in = http.getInputStream()) { body = in.readAllBytes(); }
            info = http.getHeaderField("subscription-userinfo");
            s.support = java.util.Objects.toString(http.getHeaderField("support-url"), "");
            s.page = java.util.Objects.toString(http.getHeaderField("profile-web-page-url"), "");
            s.announce = java.util.Objects.toString(http.getHeaderField("announce"), "");
            String hours = http.getHeaderField("profile-update-interval");
            s.hours = hours == null || !hours.trim().matches("\\d+") ? 0 : Long.parseLong(hours.trim());
        } catch (IOException | IllegalArgumentException failed) {
            throw new IOException("fetch failed: " + failed.getMessage());
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (!text.contains("://")) {
            try { text = new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8); } catch (IllegalArgumentException plain) { }
        }
        synchronized (this) {
            servers.removeIf(x -> x.group == index);
            int n = 0;
            for (String line : text.split("\r?\n")) {
                if (!line.contains("://")) continue;
                try { addServer(index, line, false); n++; } catch (IllegalArgumentException skipped) { }
            }
            if (info != null) {
                for (String part : info.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length < 2) continue;
                    long v;
                    try { v = Long.parseLong(kv[1].trim()); } catch (NumberFormatException e) { continue; }
                    if (kv[0].equals("upload")) s.up = v;
                    if (kv[0].equals("download")) s.down = v;
                    if (kv[0].equals("total")) s.total = v;
                    if (kv[0].equals("expire")) s.expire = v;
                }
            }
            fixSelection();
            save();
            return n;
        }
    }

    /** TLS that trusts the roots the app installed for the engine (files/cacert.pem). */
    private SSLSocketFactory trust() throws IOException {
        try (InputStream in = Files.newInputStream(new File(files, "cacert.pem").toPath())) {
            KeyStore roots = KeyStore.getInstance(KeyStore.getDefaultType());
            roots.load(null, null);
            int n = 0;
            for (Certificate root : CertificateFactory.getInstance("X.509").generateCertificates(in)) roots.setCertificateEntry("root" + n++, root);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(roots);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            return tls.getSocketFactory();
        } catch (GeneralSecurityException unreadable) {
            throw new IOException("the trust roots cannot be read: " + unreadable.getMessage());
        }
    }

    // ---------------------------------------------------------------- probes and the tunnel

    /** A timed TCP connect to the server; -1 when it does not answer. */
    private int probe(Srv s, List<String> stages) {
        long start = System.nanoTime();
        InetSocketAddress address = new InetSocketAddress(s.host, s.port);
        int resolve = (int) ((System.nanoTime() - start) / 1000000);
        if (stages != null) stages.add("STAGE " + (address.isUnresolved() ? 0 : 1) + " " + resolve + " resolve");
        if (address.isUnresolved()) return -1;
        long connectStart = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(address, 5000);
            int ms = (int) Math.max(1, (System.nanoTime() - connectStart) / 1000000);
            if (stages != null) stages.add("STAGE 1 " + ms + " connect");
            return ms;
        } catch (IOException refused) {
            if (stages != null) stages.add("STAGE 0 " + (System.nanoTime() - connectStart) / 1000000 + " connect");
            return -1;
        }
    }

    private void check(Conn c, String mode, int index) {
        List<String> stages = new ArrayList<>();
        int ms = probe(server(index), stages);
        for (String stage : stages) c.send(stage);
        c.send("PONG " + index + " " + ms);
    }

    private synchronized String stateLine() {
        return state.equals("connected") ? "STATE connected " + (System.currentTimeMillis() - connectedAt) / 1000 : "STATE " + state;
    }

    private void setState(String next) {
        synchronized (this) { state = next; if (next.equals("connected")) connectedAt = System.currentTimeMillis(); }
        push(stateLine());
    }

    private void connect(Conn c, int index) {
        Srv s = server(index);
        int mine;
        synchronized (this) {
            closeTunnel();
            selected = index;
            save();
            mine = ++attempt;
        }
        setState("connecting");
        if (c != null) c.send("STATE connecting");
        String error = null;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(s.host, s.port), 10000);
        } catch (IOException failed) {
            error = "could not reach " + s.host + ":" + s.port + ": " + failed.getMessage();
        }
        int fd = -1;
        if (error == null) {
            fd = openTun("10.7.0.2", 32, "0.0.0.0/0", 1500, settings.get("dns_upstream"));
            if (fd < 0) error = tunError();
        }
        synchronized (this) {
            if (mine != attempt) {
                close(socket);
                if (fd >= 0) ShadowTun.close(fd);
                if (c != null) c.send("STATE idle");
                return;
            }
            if (error != null) {
                close(socket);
                state = "idle";
            } else {
                session = socket;
                sessionServer = s;
                tun = fd;
                up = down = 0;
                startKeepalive(mine);
            }
        }
        if (error != null) {
            push("ERR " + error);
            push("STATE idle");
            if (c != null) c.send("ERR " + error);
            return;
        }
        setState("connected");
        if (c != null) c.send(stateLine());
    }

    private void startKeepalive(final int mine) {
        keepalive = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (true) {
                try { Thread.sleep(1000); } catch (InterruptedException stop) { return; }
                String line;
                synchronized (this) {
                    if (mine != attempt || session == null) return;
                    try {
                        session.getOutputStream().write(new byte[64]);
                        up += 64;
                        session.setSoTimeout(1);
                        try {
                            int n = session.getInputStream().read(buffer);
                            if (n > 0) down += n;
                        } catch (java.net.SocketTimeoutException quiet) { }
                    } catch (IOException lost) {
                        // The session stays counted as it was; the next NETWORK reopens it.
                    }
                    line = "STAT " + up + " " + down;
                }
                push(line);
            }
        }, "standin-keepalive");
        keepalive.start();
    }

    private synchronized void closeTunnel() {
        attempt++;
        if (keepalive != null) keepalive.interrupt();
        keepalive = null;
        close(session);
        session = null;
        sessionServer = null;
        if (tun >= 0) ShadowTun.close(tun);
        tun = -1;
    }

    private void disconnect() {
        synchronized (this) { closeTunnel(); }
        setState("idle");
    }

    /** Reopens the session with the server after the device network changed. */
    private synchronized void network() throws IOException {
        if (session == null) return;
        close(session);
        session = new Socket();
        session.connect(new InetSocketAddress(sessionServer.host, sessionServer.port), 10000);
        logLine("session reopened after a network change");
    }

    private static void close(Socket socket) {
        try { if (socket != null) socket.close(); } catch (IOException ignored) { }
    }

    private int openTun(String address, int mask, String routes, int mtu, String dns) {
        try {
            Method open = host.getClass().getMethod("openTun", String.class, int.class, String.class, int.class, String.class, int.class);
            open.setAccessible(true);
            return (Integer) open.invoke(host, address, mask, routes, mtu, dns, 0);
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException("the host cannot open a tun", failed);
        }
    }

    private String tunError() {
        try {
            Method why = host.getClass().getMethod("tunError");
            why.setAccessible(true);
            return (String) why.invoke(host);
        } catch (ReflectiveOperationException failed) {
            return "the tun could not be opened";
        }
    }

    // ---------------------------------------------------------------- settings and rules

    private synchronized void set(String arg) {
        String[] f = arg.split(" ", 2);
        if (f.length < 2 || f[1].isEmpty()) throw new IllegalArgumentException("SET needs a key and a value");
        if (f[0].equals("rule")) {
            String[] r = f[1].split(" ", 3);
            if (r.length < 3 || !r[0].matches("proxy|direct|block")) throw new IllegalArgumentException("bad rule");
            rules.add(new String[]{r[0], r[1], r[2], "0"});
        } else {
            if (!settings.containsKey(f[0])) throw new IllegalArgumentException("unknown setting " + f[0]);
            if (DEFAULTS.get(f[0]).matches("\\d+") && !f[1].matches("\\d+")) throw new IllegalArgumentException("bad value for " + f[0]);
            settings.put(f[0], f[1]);
        }
        save();
    }

    private synchronized void rules(Conn c) {
        for (int i = 0; i < rules.size(); i++) {
            String[] r = rules.get(i);
            c.send("RULE " + i + " " + r[0] + " " + r[1] + " " + r[3] + " " + r[2]);
        }
        c.send("RULEEND " + rules.size());
    }

    private synchronized void flush(String what) {
        switch (what) {
            case "config": settings.clear(); settings.putAll(DEFAULTS); break;
            case "rules": rules.clear(); break;
            case "dns": case "bypass": logLine("flushed " + what); break;
            default: throw new IllegalArgumentException("nothing to flush called " + what);
        }
        save();
    }

    // ---------------------------------------------------------------- routing

    /** Reads the profiles: one a line, a name, then entries "action kind value" split by ";". */
    private synchronized void readProfiles() {
        List<Profile> read = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(ROUTING.toPath())) {
                String[] f = line.split("\t");
                if (f.length < 2 || line.startsWith("#")) continue;
                Profile p = new Profile();
                p.name = f[0];
                for (String e : f[1].split(";")) {
                    String[] x = e.trim().split(" ", 3);
                    if (x.length == 3) p.entries.add(x);
                }
                read.add(p);
            }
            geoStamp = System.currentTimeMillis() / 1000;
        } catch (IOException missing) {
            logLine("routing profiles unavailable: " + missing.getMessage());
        }
        profiles = read;
    }

    private static boolean supported(String kind) { return kind.matches("domain|full|ip|geosite|geoip"); }

    private synchronized void routing(Conn c) {
        for (int i = 0; i < profiles.size(); i++) {
            Profile p = profiles.get(i);
            int unsupported = 0, geo = 0;
            boolean global = false;
            for (String[] e : p.entries) {
                if (!supported(e[1])) unsupported++;
                if (e[1].startsWith("geo")) geo++;
                if (e[2].equals("*")) global = true;
            }
            c.send("ROUTING " + i + " " + (i == routing ? 1 : 0) + " " + (global ? 1 : 0) + " " + p.entries.size() + " "
                    + unsupported + " " + geo + " " + geoStamp + " " + p.name);
        }
        c.send("ROUTINGEND " + routing);
    }

    private synchronized String setRouting(String which) {
        if (which.equals("off")) { routing = -1; save(); return "routing is off"; }
        int index = num(which);
        if (index < 0 || index >= profiles.size()) throw new IllegalArgumentException("no routing profile at index " + index);
        routing = index;
        save();
        return "routing by " + profiles.get(index).name;
    }

    private synchronized void entries(Conn c, int index) {
        if (index < 0 || index >= profiles.size()) throw new IllegalArgumentException("no routing profile at index " + index);
        List<String[]> entries = profiles.get(index).entries;
        for (String[] e : entries) c.send("RENTRY " + e[0] + " " + e[1] + " " + (supported(e[1]) ? 1 : 0) + " " + e[2]);
        c.send("RENTRYEND " + entries.size());
    }

    private void updateGeo() {
        if (geoBusy) return;
        geoBusy = true;
        new Thread(() -> {
            try { Thread.sleep(500); } catch (InterruptedException ignored) { }
            readProfiles();
            geoBusy = false;
        }, "standin-geo").start();
    }

    // ---------------------------------------------------------------- diagnostics and logs

    private synchronized List<String> diag() {
        List<String> out = new ArrayList<>();
        out.add("DIAG backend " + (awg.equals("idle") ? "server" : "amneziawg"));
        out.add("DIAG tunnel " + state);
        out.add("DIAG server " + (sessionServer == null ? "-" : sessionServer.host + ":" + sessionServer.port));
        out.add("DIAG tun_fd " + tun);
        out.add("DIAG servers " + servers.size());
        out.add("DIAG subscriptions " + subs.size());
        out.add("DIAG rules " + rules.size());
        out.add("DIAG dns " + settings.get("dns_upstream"));
        out.add("DIAG routing " + (routing < 0 ? "off" : profiles.get(routing).name));
        out.add("DIAG traffic " + up + " " + down);
        return out;
    }

    private void logs(Conn c) {
        byte[] all;
        synchronized (this) { all = log.toString().getBytes(StandardCharsets.UTF_8); }
        for (int i = 0; i < all.length; i += 2048) {
            c.send("FDATA " + Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(all, i, Math.min(all.length, i + 2048))));
        }
        c.send("FDEND");
    }

    // ---------------------------------------------------------------- AmneziaWG

    private void awg(Conn c, String[] a) throws IOException {
        String sub = a[0];
        String path = a.length > 1 ? String.join(" ", java.util.Arrays.copyOfRange(a, 1, a.length)) : "";
        switch (sub) {
            case "VALIDATE": {
                String missing = validate(conf(path));
                c.send(missing == null ? "AWG VALID" : "AWG " + missing);
                break;
            }
            case "START": {
                Map<String, Map<String, String>> conf = conf(path);
                String missing = validate(conf);
                if (missing != null) { c.send("AWG error " + missing); break; }
                Map<String, String> iface = conf.get("Interface");
                String[] address = iface.get("Address").split(",")[0].trim().split("/");
                String mtu = iface.getOrDefault("MTU", "1420");
                int fd = openTun(address[0], address.length > 1 ? num(address[1]) : 32,
                        conf.get("Peer").getOrDefault("AllowedIPs", "0.0.0.0/0"), num(mtu), iface.getOrDefault("DNS", ""));
                if (fd < 0) { c.send("AWG error " + tunError()); break; }
                final long since = System.currentTimeMillis();
                synchronized (this) { stopAwg(); tun = fd; awg = "connecting"; awgSince = since; }
                // The handshake is one UDP exchange with the Endpoint, answered or timed out.
                new Thread(() -> {
                    int ms = probeUdp(conf);
                    synchronized (this) {
                        if (!awg.equals("connecting") || awgSince != since) return;
                        if (ms < 0) { stopAwg(); awg = "error handshake timed out without udp response"; }
                        else { awg = "connected"; awgSince = System.currentTimeMillis(); }
                    }
                }, "standin-awg-handshake").start();
                c.send("AWG connecting");
                break;
            }
            case "STOP": stopAwg(); c.send("AWG idle"); break;
            case "STATUS":
                synchronized (this) {
                    c.send("AWG " + awg);
                    if (awg.equals("connected")) c.send("AWGUP " + (System.currentTimeMillis() - awgSince) / 1000);
                }
                break;
            case "PROBE": c.send("AWG PING " + probeUdp(conf(path))); break;
            default: c.send("ERR unknown AWG command " + sub); return;
        }
        c.send("AWGEND 0");
    }

    private synchronized void stopAwg() {
        if (!awg.equals("idle") && tun >= 0) { ShadowTun.close(tun); tun = -1; }
        awg = "idle";
    }

    private static Map<String, Map<String, String>> conf(String path) throws IOException {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        Map<String, String> section = null;
        for (String raw : Files.readAllLines(new File(path).toPath())) {
            String line = raw.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                section = new LinkedHashMap<>();
                out.put(line.substring(1, line.length() - 1), section);
            } else if (section != null && line.contains("=") && !line.startsWith("#")) {
                int eq = line.indexOf('=');
                section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return out;
    }

    /** Null when the config has what a tunnel needs, else what is missing. */
    private static String validate(Map<String, Map<String, String>> conf) {
        String[][] needed = {{"Interface", "PrivateKey"}, {"Interface", "Address"}, {"Peer", "PublicKey"}, {"Peer", "Endpoint"}};
        for (String[] n : needed) {
            if (!conf.containsKey(n[0])) return "missing [" + n[0] + "]";
            if (conf.get(n[0]).getOrDefault(n[1], "").isEmpty()) return "missing " + n[1] + " in [" + n[0] + "]";
        }
        return null;
    }

    /** Times one UDP exchange with the peer's endpoint; -1 when nothing comes back. */
    private static int probeUdp(Map<String, Map<String, String>> conf) {
        String endpoint = conf.containsKey("Peer") ? conf.get("Peer").getOrDefault("Endpoint", "") : "";
        int colon = endpoint.lastIndexOf(':');
        if (colon <= 0) return -1;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            // This fixed plain-text datagram is not an AmneziaWG handshake initiation, so any UDP
            // reply from the Endpoint counts as a completed handshake here, whereas a
            // WireGuard-family peer silently drops a packet that is not a valid handshake and
            // never answers it.
            byte[] hello = "vallevia-probe".getBytes(StandardCharsets.UTF_8);
            long start = System.nanoTime();
            socket.send(new DatagramPacket(hello, hello.length, new InetSocketAddress(endpoint.substring(0, colon), num(endpoint.substring(colon + 1)))));
            socket.receive(new DatagramPacket(new byte[1500], 1500));
            return (int) Math.max(1, (System.nanoTime() - start) / 1000000);
        } catch (IOException | IllegalArgumentException silent) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- state file and backups

    /** SET, SUB, SRV, SEL and ORDER lines; the state file adds HWID, RULE and ROUTE. */
    private synchronized List<String> backup(boolean full) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : settings.entrySet()) out.add("SET " + e.getKey() + " " + e.getValue());
        for (Sub s : subs) out.add("SUB " + enc(s.url) + " " + enc(s.header) + " " + s.up + " " + s.down + " " + s.total + " " + s.expire + " " + s.name);
        for (Srv s : servers) out.add("SRV " + s.group + " " + s.link);
        out.add("SEL " + selected);
        StringBuilder o = new StringBuilder("ORDER");
        for (int code : order) o.append(' ').append(code);
        out.add(o.toString());
        if (full) {
            out.add("HWID " + hwid);
            out.add("ROUTE " + routing);
            for (String[] r : rules) out.add("RULE " + r[0] + " " + r[1] + " " + r[3] + " " + r[2]);
        }
        return out;
    }

    private synchronized void read(List<String> lines, boolean full) {
        settings.clear();
        settings.putAll(DEFAULTS);
        subs.clear();
        servers.clear();
        order.clear();
        selected = -1;
        for (String line : lines) {
            String[] f = line.split(" ", 2);
            String arg = f.length > 1 ? f[1] : "";
            try {
                switch (f[0]) {
                    case "SET": { String[] kv = arg.split(" ", 2); if (kv.length == 2 && settings.containsKey(kv[0])) settings.put(kv[0], kv[1]); break; }
                    case "SUB": {
                        String[] s = arg.split(" ", 7);
                        Sub sub = new Sub();
                        sub.url = pct(s[0]); sub.header = pct(s[1]);
                        sub.up = Long.parseLong(s[2]); sub.down = Long.parseLong(s[3]);
                        sub.total = Long.parseLong(s[4]); sub.expire = Long.parseLong(s[5]); sub.name = s[6];
                        subs.add(sub);
                        break;
                    }
                    case "SRV": { String[] s = arg.split(" ", 2); addServer(num(s[0]), s[1], false); break; }
                    case "SEL": selected = num(arg); break;
                    case "ORDER": for (String code : arg.trim().split(" ")) if (!code.isEmpty()) order.add(num(code)); break;
                    case "HWID": if (full) hwid = arg; break;
                    case "ROUTE": if (full) routing = num(arg); break;
                    case "RULE": { if (full) { String[] r = arg.split(" ", 4); rules.add(new String[]{r[0], r[1], r[3], r[2]}); } break; }
                    default: break;
                }
            } catch (RuntimeException skipped) {
                logLine("skipped a line it could not read: " + f[0]);
            }
        }
        fixSelection();
    }

    private synchronized void restore() throws IOException {
        List<String> lines = Files.readAllLines(new File(files, "import.vallevia").toPath());
        boolean backup = false;
        for (String line : lines) backup |= line.matches("(SET|SRV|SUB|SEL) .*|ORDER.*");
        if (!backup) throw new IOException("not a backup");
        read(lines, false);
        save();
    }

    private synchronized void save() {
        try {
            Files.write(stateFile.toPath(), backup(true), StandardCharsets.UTF_8);
        } catch (IOException failed) {
            logLine("state not saved: " + failed.getMessage());
        }
    }

    private static String newId() {
        byte[] id = new byte[8];
        new SecureRandom().nextBytes(id);
        return hex(id);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
