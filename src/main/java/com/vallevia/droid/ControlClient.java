/*
 * Talks to a local engine over a line-based UTF-8 text protocol through a pluggable Transport.
 * Each request opens a fresh connection, reads the token from tokenFile, sends AUTH and requires
 * an OK reply. It then sends one command, collects reply lines until a Terminator accepts one, and
 * closes the connection. The command methods differ only in the command text, terminator and
 * timeout they give exchange, and they hand the collected lines to Protocol parsers. Error replies
 * and early stream ends become ControlException; nothing but the transport and token file persists
 * between calls.
 */
package com.vallevia.droid;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

final class ControlClient {
	/**
	 * open() is called once per request, so every command gets its own Connection.
	 */
	interface Transport {
		Connection open() throws IOException;
	}

	interface Connection {
		InputStream input() throws IOException;

		OutputStream output() throws IOException;

		void setReadTimeout(int ms) throws IOException;

		void shutdownInput() throws IOException;

		void close() throws IOException;
	}

	/**
	 * Decides which reply line ends a read; that line is still included in the returned list.
	 */
	interface Terminator {
		boolean isLast(String line);
	}

	/**
	 * Longest reply line, in characters, that Session.next accepts.
	 */
	private static final int LINE_MAX = 4096;
	/**
	 * Used as the read timeout for the quick queries: status, settings, rules, routing, routing
	 * entries and geo.
	 */
	private static final int CONNECT_TIMEOUT_MS = 3000;

	private final Transport transport;
	private final File tokenFile;

	ControlClient(Transport transport, File tokenFile) {
		this.transport = transport;
		this.tokenFile = tokenFile;
	}

	/** One authenticated line connection. */
	static final class Session {
		final Connection connection;
		final BufferedReader in;
		final OutputStream out;

		Session(Connection connection, BufferedReader in, OutputStream out) {
			this.connection = connection;
			this.in = in;
			this.out = out;
		}

		/**
		 * Appends the newline frame and flushes at once, so the engine sees each command without
		 * waiting for more output.
		 */
		void send(String line) throws IOException {
			out.write((line + "\n").getBytes("UTF-8"));
			out.flush();
		}

		String next() throws IOException {
			String line = in.readLine();
			// A reply longer than LINE_MAX characters fails the exchange; null marks the end of
			// the stream and passes through.
			if(line != null && line.length() > LINE_MAX) {
				throw new ControlException("reply line too long");
			}
			return line;
		}

		/**
		 * Closing errors are swallowed so close can run in finally blocks without masking the
		 * exception already in flight.
		 */
		void close() {
			try {
				connection.close();
			} catch(IOException ignored) {
			}
		}
	}

	/** Connect and authenticate, leaving the connection open for the caller. */
	Session open(int readMs) throws IOException {
		// The token is read before connecting, so a missing token file fails without opening a
		// connection.
		String token = readToken();
		Connection connection = transport.open();
		try {
			// The timeout is set before the first read, which is the AUTH answer.
			connection.setReadTimeout(readMs);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(connection.input(), "UTF-8"), 8192);
			Session session = new Session(connection, in, connection.output());
			session.send("AUTH " + token);
			String answer = session.next();
			if(!Protocol.isOk(answer)) {
				session.close();
				throw new ControlException("the engine refused the token: " + answer);
			}
			return session;
		} catch(IOException e) {
			// Any failure, including the refusal above, closes the connection before rethrowing,
			// so a failed open leaves nothing for the caller to close.
			try {
				connection.close();
			} catch(IOException ignored) {
			}
			throw e;
		}
	}

	private String readToken() throws IOException {
		if(!tokenFile.isFile()) {
			throw new ControlException("the engine is not running");
		}
		FileInputStream in = new FileInputStream(tokenFile);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String token = reader.readLine();
			// The length test runs on the untrimmed first line, before trim removes the
			// surrounding spaces.
			if(token == null || token.length() < 8) {
				throw new ControlException("the engine token is empty");
			}
			return token.trim();
		} finally {
			in.close();
		}
	}

	/** Send one command and read until the terminator, over one connection. */
	List<String> exchange(String command, Terminator done, int timeoutMs)
			throws IOException {
		Session session = open(timeoutMs);
		try {
			session.send(command);
			// Returns every line read, ending with the one the terminator accepted, so the list is
			// never empty and callers take its last element.
			List<String> lines = new ArrayList<String>();
			while(true) {
				String line = session.next();
				// An end of stream before the terminator matches is an error here, unlike in raw.
				if(line == null) {
					throw new ControlException("the engine closed the connection");
				}
				lines.add(line);
				if(done.isLast(line)) {
					return lines;
				}
			}
		} finally {
			// The connection is closed on every path, so each call uses exactly one connection.
			session.close();
		}
	}

	/** End the read at an error line OR a line starting with the expected prefix. */
	static Terminator prefix(final String wanted) {
		return new Terminator() {
			@Override
			public boolean isLast(String line) {
				// Error lines also end the read, so the last line may be an error rather than one
				// with the wanted prefix.
				return line.startsWith(wanted) || Protocol.isError(line);
			}
		};
	}

	/**
	 * Send a command and read until an OK, error or END line arrives, the
	 * engine closes the connection or the read times out. A timeout after
	 * some lines ends the read quietly.
	 */
	List<String> raw(String command, int idleMs) throws IOException {
		Session session = open(idleMs);
		try {
			session.send(command);
			List<String> lines = new ArrayList<String>();
			while(true) {
				String line;
				try {
					line = session.next();
				} catch(IOException quiet) {
					// Any IOException on a read, including a timeout or an overlong line, becomes
					// a quiet end once one line has arrived; with no lines it propagates.
					if(lines.isEmpty()) {
						throw quiet;
					}
					return lines;
				}
				if(line == null) {
					return lines;
				}
				lines.add(line);
				// The END test is a substring match, so LISTEND, FDEND or any other line
				// containing END stops the read.
				if(Protocol.isOk(line) || Protocol.isError(line)
						|| line.contains("END")) {
					return lines;
				}
			}
		} finally {
			session.close();
		}
	}

	/** Ends the read at the first OK or error line. */
	static final Terminator OK_OR_ERR = new Terminator() {
		@Override
		public boolean isLast(String line) {
			return Protocol.isOk(line) || Protocol.isError(line);
		}
	};

	String command(String command, int timeoutMs) throws IOException {
		List<String> lines = exchange(command, OK_OR_ERR, timeoutMs);
		// Because exchange never returns an empty list, the last element always exists; the reply
		// text comes from Protocol.message on that line.
		String last = lines.get(lines.size() - 1);
		if(Protocol.isError(last)) {
			throw new ControlException(Protocol.message(last));
		}
		return Protocol.message(last);
	}

	/** Run a command that answers with repeated lines up to an end marker. */
	private List<String> block(String command, String end, int timeoutMs) throws IOException {
		// The end marker is a prefix test, so "RULEEND " needs its trailing space while "LISTEND"
		// matches any continuation.
		List<String> lines = exchange(command, prefix(end), timeoutMs);
		String last = lines.get(lines.size() - 1);
		if(Protocol.isError(last)) {
			throw new ControlException(Protocol.message(last));
		}
		return lines;
	}

	/** The wire is line-framed; a pasted newline would smuggle a second command. */
	static String clean(String text) {
		// Only CR and LF are replaced, one space each: "a\r\nb" becomes "a  b".
		return text.replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * Percent-escape every UTF-8 byte outside the URL-safe set, and "+", so
	 * the field carries no spaces and stays one argument on the line.
	 */
	static String escape(String text) {
		StringBuilder out = new StringBuilder();
		byte[] bytes;
		try {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			bytes = text.getBytes("UTF-8");
		} catch(UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		for(byte b : bytes) {
			int c = b & 0xff;
			// The percent sign is outside the set, so an existing escape is escaped again: "%20"
			// becomes "%2520".
			boolean unreserved = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || "-._~:/?#[]@!$&'()*,;=".indexOf(c) >= 0;
			if(unreserved && c != '+') {
				out.append((char) c);
			} else {
				// Each byte becomes two uppercase hex digits: "a b+é" gives "a%20%2B%C3%A9".
				out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xf));
			}
		}
		return out.toString();
	}

	/**
	 * Indexed by each nibble, 0 to 15, of a byte value in 0..255.
	 */
	private static final String HEX = "0123456789ABCDEF";

	Protocol.State status() throws IOException {
		List<String> lines = exchange("STATUS", prefix("STATE "), CONNECT_TIMEOUT_MS);
		// The last line is parsed as a STATE line; a null result from parseState is reported along
		// with that raw line.
		Protocol.State state = Protocol.parseState(lines.get(lines.size() - 1));
		if(state == null) {
			throw new ControlException("unreadable status: " + lines.get(lines.size() - 1));
		}
		return state;
	}

	/**
	 * Bring the tunnel up and wait up to 90 s for the engine to report
	 * connected, error or idle.
	 */
	Protocol.State connect(int server) throws IOException {
		// STATE lines other than connected, error or idle are collected but do not end the wait.
		List<String> lines = exchange("CONNECT " + server, new Terminator() {
			@Override
			public boolean isLast(String line) {
				return Protocol.isError(line) || line.startsWith("STATE connected")
						|| line.startsWith("STATE error") || line.startsWith("STATE idle");
			}
		}, 90000);
		String last = lines.get(lines.size() - 1);
		if(Protocol.isError(last)) {
			throw new ControlException(Protocol.message(last));
		}
		return Protocol.parseState(last);
	}

	void disconnect() throws IOException {
		List<String> lines = exchange("DISCONNECT", new Terminator() {
			@Override
			public boolean isLast(String line) {
				// Waits up to 10 s for STATE idle; any other lines are collected and ignored.
				return Protocol.isError(line) || line.startsWith("STATE idle");
			}
		}, 10000);
		String last = lines.get(lines.size() - 1);
		if(Protocol.isError(last)) {
			throw new ControlException(Protocol.message(last));
		}
	}

	Model.Catalog list() throws IOException {
		return Protocol.parseCatalog(block("LIST", "LISTEND", 8000));
	}

	String link(int server) throws IOException {
		List<String> lines = exchange("GETSRV " + server, new Terminator() {
			@Override
			public boolean isLast(String line) {
				return line.startsWith("LINK ") || Protocol.isError(line);
			}
		}, 5000);
		String last = lines.get(lines.size() - 1);
		if(Protocol.isError(last)) {
			throw new ControlException(Protocol.message(last));
		}
		// The limit of 3 keeps spaces inside the link: "LINK 4 x y" gives "x y".
		String[] parts = last.split(" ", 3);
		if(parts.length < 3) {
			throw new ControlException("unreadable link reply");
		}
		return parts[2];
	}

	String addServer(String link) throws IOException {
		// Unlike a subscription link, a server link is only cleaned, not percent-escaped.
		return command("ADDSRV " + clean(link), 10000);
	}

	String replaceServer(int server, String link) throws IOException {
		return command("REPLACESRV " + server + " " + clean(link), 10000);
	}

	String addSubscription(String link, String name) throws IOException {
		// The link is escaped so it stays one space-free argument; the name goes last and is only
		// cleaned, so its spaces remain.
		return command("ADDSUB " + escape(clean(link)) + " " + clean(name), 40000);
	}

	String replaceSubscription(int sub, String name, String link, String header)
			throws IOException {
		// "-" stands for an empty header so the argument is never missing
		String real = header == null ? "" : header;
		String hdr = escape(clean(real));
		if(hdr.isEmpty()) {
			hdr = "-";
		}
		return command("REPLACESUB " + sub + " " + escape(clean(link)) + " " + hdr
				+ " " + clean(name), 40000);
	}

	String setSubscriptionHeader(int sub, String header) throws IOException {
		String real = header == null ? "" : header;
		// Same null and "-" handling as in replaceSubscription.
		String hdr = escape(clean(real));
		if(hdr.isEmpty()) {
			hdr = "-";
		}
		return command("SETSUBHDR " + sub + " " + hdr, 5000);
	}

	String deleteServer(int server) throws IOException {
		return command("DELSRV " + server, 5000);
	}

	String deleteSubscription(int sub) throws IOException {
		return command("DELSUB " + sub, 5000);
	}

	String refreshSubscription(int sub) throws IOException {
		return command("REFRESH " + sub, 40000);
	}

	String moveSection(int sectionCode, int serverId) throws IOException {
		return command("MOVESECTION " + sectionCode + " " + serverId, 5000);
	}

	String moveManual(int serverId, int otherId) throws IOException {
		return command("MOVEMANUAL " + serverId + " " + otherId, 5000);
	}

	String clearManual() throws IOException {
		return command("CLEARMANUAL", 5000);
	}

	Model.CheckResult check(int server, String kind) throws IOException {
		// Every reply line up to the PONG or error line goes to parseCheck, including that final
		// line.
		List<String> lines = exchange("CHECK " + kind + " " + server + " stages",
				new Terminator() {
			@Override
			public boolean isLast(String line) {
				return line.startsWith("PONG ") || Protocol.isError(line);
			}
		}, 15000);
		return Protocol.parseCheck(lines);
	}

	int ping(int server) throws IOException {
		List<String> lines = exchange("PING " + server, prefix("PONG "), 15000);
		// Returns the second number from parsePong, or -1 when parsePong returns null.
		int[] pong = Protocol.parsePong(lines.get(lines.size() - 1));
		return pong == null ? -1 : pong[1];
	}

	String importContent(File files, byte[] content) throws IOException {
		// Empty or null content is rejected before any file is written.
		if(content == null || content.length == 0) {
			throw new ControlException("nothing to import");
		}
		// The content is staged as import.dat under files, replacing any earlier file of that
		// name, and synced to storage before IMPORT is sent.
		File staged = new File(files, "import.dat");
		FileOutputStream out = new FileOutputStream(staged);
		try {
			out.write(content);
			out.getFD().sync();
		} finally {
			out.close();
		}
		try {
			return command("IMPORT", 15000);
		} finally {
			// the staged file goes whatever the engine answered
			staged.delete();
		}
	}

	List<String[]> settings() throws IOException {
		return Protocol.parseSettings(block("SETTINGS", "SETEND", CONNECT_TIMEOUT_MS));
	}

	String set(String key, String value) throws IOException {
		return command("SET " + key + " " + clean(value), 5000);
	}

	List<Model.Rule> rules() throws IOException {
		List<Model.Rule> list = new ArrayList<Model.Rule>();
		// Lines for which parseRule returns null are skipped.
		for(String line : block("RULES", "RULEEND ", CONNECT_TIMEOUT_MS)) {
			Model.Rule rule = Protocol.parseRule(line);
			if(rule != null) {
				list.add(rule);
			}
		}
		return list;
	}

	String addRule(String action, String type, String pattern) throws IOException {
		if(action.isEmpty() || type.isEmpty() || pattern.isEmpty()) {
			throw new ControlException("bad rule");
		}
		return command("SET rule " + action + " " + type + " " + clean(pattern), 5000);
	}

	String deleteRule(int index) throws IOException {
		return command("DELRULE " + index, 5000);
	}

	static final class RoutingList {
		final List<Model.RoutingProfile> profiles = new ArrayList<Model.RoutingProfile>();
		int active = -1;
	}

	RoutingList routing() throws IOException {
		RoutingList out = new RoutingList();
		for(String line : block("ROUTING", "ROUTINGEND", CONNECT_TIMEOUT_MS)) {
			Model.RoutingProfile profile = Protocol.parseRouting(line);
			if(profile != null) {
				out.profiles.add(profile);
			}
			// The active index follows "ROUTINGEND ", which is 11 characters long: "ROUTINGEND 2"
			// sets 2, and an unreadable number leaves -1.
			if(line.startsWith("ROUTINGEND ")) {
				out.active = (int) parseLong(line.substring(11));
			}
		}
		return out;
	}

	private static long parseLong(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch(NumberFormatException e) {
			// Non-numeric text maps to -1, the same value that means no active profile.
			return -1;
		}
	}

	/** A negative index turns routing off. */
	String setRouting(int index) throws IOException {
		// -5 sends "ROUTINGSET off"; 3 sends "ROUTINGSET 3".
		return command("ROUTINGSET " + (index < 0 ? "off" : String.valueOf(index)),
				5000);
	}

	static final class RoutingEntries {
		int total;
		final List<Model.RoutingEntry> entries = new ArrayList<Model.RoutingEntry>();
	}

	RoutingEntries routingEntries(int profile) throws IOException {
		RoutingEntries out = new RoutingEntries();
		for(String line : block("ROUTINGENTRIES " + profile, "RENTRYEND ",
				CONNECT_TIMEOUT_MS)) {
			Model.RoutingEntry entry = Protocol.parseRoutingEntry(line);
			if(entry != null) {
				out.entries.add(entry);
			}
			if(line.startsWith("RENTRYEND ")) {
				// "RENTRYEND " is 10 characters long; the number after it is the total, or -1 if
				// unreadable.
				out.total = (int) parseLong(line.substring(10));
			}
		}
		return out;
	}

	Model.GeoState geo() throws IOException {
		List<String> lines = exchange("GEO", new Terminator() {
			@Override
			public boolean isLast(String line) {
				return line.startsWith("GEO ") || Protocol.isError(line);
			}
		}, CONNECT_TIMEOUT_MS);
		// Error lines are checked first; a GEO line that parseGeo cannot read is reported as
		// unreadable.
		String last = lines.get(lines.size() - 1);
		if(Protocol.isError(last)) {
			throw new ControlException(Protocol.message(last));
		}
		Model.GeoState state = Protocol.parseGeo(last);
		if(state == null) {
			throw new ControlException("unreadable geo reply");
		}
		return state;
	}

	String updateGeo() throws IOException {
		return command("GEOUPDATE", 5000);
	}

	List<Model.DiagFact> diagnostics() throws IOException {
		List<Model.DiagFact> facts = new ArrayList<Model.DiagFact>();
		for(String line : block("DIAG", "DIAGEND", 6000)) {
			Model.DiagFact fact = Protocol.parseDiag(line);
			if(fact != null) {
				facts.add(fact);
			}
		}
		return facts;
	}

	String flush(String target) throws IOException {
		return command("FLUSH " + target, 8000);
	}

	String hwid() throws IOException {
		return command("HWID", 5000);
	}

	String resetHwid() throws IOException {
		return command("HWIDRESET", 8000);
	}

	String exportBackup() throws IOException {
		return command("EXPORT", 8000);
	}

	String restoreBackup() throws IOException {
		return command("RESTORE", 8000);
	}

	/** Collects the base64 FDATA chunks up to FDEND and decodes them as UTF-8. */
	String logs() throws IOException {
		List<String> lines = exchange("LOGS", new Terminator() {
			@Override
			public boolean isLast(String line) {
				return line.startsWith("FDEND") || Protocol.isError(line);
			}
		}, 8000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An error line anywhere aborts the read. All FDATA chunks are joined as bytes before the
		// UTF-8 decode, so a character split across two chunks still decodes whole.
		for(String line : lines) {
			if(Protocol.isError(line)) {
				throw new ControlException(Protocol.message(line));
			}
			if(!line.startsWith("FDATA ")) {
				continue;
			}
			byte[] chunk = Base64Decoder.decode(line.substring("FDATA ".length()));
			out.write(chunk, 0, chunk.length);
		}
		return new String(out.toByteArray(), "UTF-8");
	}

	static final class AwgStatus {
		/**
		 * Starts as "idle"; awgStatusWithUptime replaces it with a status line.
		 */
		String state = "idle";
		/** Uptime from the AWGUP line, or -1 when the engine did not send one. */
		long uptime = -1L;
	}

	/**
	 * Returns the text after "AWG " for status lines and whole "AWGUP " lines
	 * as they are.
	 */
	List<String> awg(String args, int timeoutMs) throws IOException {
		List<String> lines = exchange("AWG " + args, new Terminator() {
			@Override
			public boolean isLast(String line) {
				return line.startsWith("AWGEND ") || Protocol.isError(line);
			}
		}, timeoutMs);
		List<String> out = new ArrayList<String>();
		// The AWGEND line itself is dropped. "AWGUP " does not start with "AWG ", so the two
		// branches never overlap.
		for(String line : lines) {
			if(Protocol.isError(line)) {
				throw new ControlException(Protocol.message(line));
			}
			if(line.startsWith("AWG ")) {
				out.add(line.substring(4));
			} else if(line.startsWith("AWGUP ")) {
				out.add(line);
			}
		}
		return out;
	}

	String awgStart(String profile) throws IOException {
		return first(awg("START " + profile, 30000));
	}

	String awgStop() throws IOException {
		return first(awg("STOP", 10000));
	}

	String awgStatus() throws IOException {
		return first(awg("STATUS", 5000));
	}

	/** Like {@link #awgStatus()} but also reads the uptime telemetry line. */
	AwgStatus awgStatusWithUptime() throws IOException {
		AwgStatus result = new AwgStatus();
		for(String line : awg("STATUS", 5000)) {
			if(line.startsWith("AWGUP ")) {
				try {
					// An unreadable number leaves uptime at -1.
					result.uptime = Long.parseLong(line.substring(6).trim());
				} catch(NumberFormatException ignored) {
				}
			} else if((result.state.equals("idle") || !line.isEmpty())
					&& !line.startsWith("AWGUP")) {
				// Each later non-empty status line overwrites the state, so the last one wins, and
				// an empty line only turns the initial "idle" into "". For ["up", "AWGUP 42"] the
				// result is state up with uptime 42.
				result.state = line.trim();
			}
		}
		return result;
	}

	String awgProbe(String profile) throws IOException {
		return first(awg("PROBE " + profile, 20000));
	}

	String awgValidate(String profile) throws IOException {
		return first(awg("VALIDATE " + profile, 5000));
	}

	/**
	 * Only the first returned line counts; no lines gives "".
	 */
	private static String first(List<String> lines) {
		return lines.isEmpty() ? "" : lines.get(0);
	}

	/** Tells the engine that the device network changed. */
	String networkChanged() throws IOException {
		return command("NETWORK", 5000);
	}
}
