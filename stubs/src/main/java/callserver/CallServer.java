// Stand-in for the maker's call server and media relay, which can't be had: a small signalling server on this machine.
package callserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinBody;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinHeader;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequestMethod;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponseCode;
import com.taldato.bailingvideo.engine.binstack.json.module.SnifferNotifyModule;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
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
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The call server stand-in: channels and members, notices between them, the relay peer
 * ({@link #RELAY_ID}) in relay channels (id starting with "1"), forwarding in P2P channels
 * (id starting with "0"), whiteboard and invite URLs, roles, the config check, the sniffer list
 * and its UDP probe port. Usage: {@code CallServer <port> [keystore.p12 password]}.
 */
public class CallServer {
	/** User id under which the server is every member's peer in relay mode. */
	public static final String RELAY_ID = "relay";
	static final byte OK = BinResponseCode.OK;
	/** Status for a refused request (not the host, host taken, no host to ask). */
	static final byte REFUSED = BinResponseCode.FORBIDDEN;
	/** Status for a request naming a user or channel the server doesn't know. */
	static final byte NOT_FOUND = BinResponseCode.NOT_FOUND;

	static final int TYPE_NORMAL = 1, TYPE_OBSERVER = 2, TYPE_HOST = 3;

	/** One member of a channel (type 1 normal, 2 observer, 3 host). */
	static final class Member {
		final String id;
		String name;
		int type;
		long talkType, screenSharing;
		String mediaStreamType;
		transient Conn conn;
		/** The a=ssrc lines of the member's last offer, by media kind (relay mode). */
		Map<String, List<String>> streams = new HashMap<>();

		Member(String id) {
			this.id = id;
		}
	}

	/** One channel, its members in join order; relay mode when the id starts with "1". */
	static final class Channel {
		final String id;
		final boolean relay;
		final Map<String, Member> members = new LinkedHashMap<>();
		String hostId, whiteboardUrl;

		Channel(String id) {
			this.id = id;
			this.relay = id.startsWith("1");
		}
	}

	/** One client connection; writes are serialized on it. */
	static final class Conn {
		final Socket socket;
		Member member;
		Channel channel;

		Conn(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(BinMessage message) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(message.toBytes());
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		String who() {
			return member != null ? member.id : String.valueOf(socket.getRemoteSocketAddress());
		}
	}

	private final int requestedPort;
	private final String keyStorePath;
	private final String keyStorePassword;
	private final String host = System.getProperty("callserver.host", "127.0.0.1");
	private final String configVersion = System.getProperty("callserver.configVersion", "3");
	private final String h264Profile = System.getProperty("callserver.h264Profile", "baseline");
	private final Map<String, Channel> channels = new HashMap<>();
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	private final List<String> snifferReports = new CopyOnWriteArrayList<>();
	private final List<String> received = new CopyOnWriteArrayList<>();
	private final AtomicLong sequence = new AtomicLong();
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private ServerSocket serverSocket;
	private DatagramSocket udpSocket;
	private Thread acceptThread;

	/** A plain TCP server on 127.0.0.1:port (0 = any free port). */
	public CallServer(int port) {
		this(port, null, null);
	}

	/** A TLS server when keyStorePath (PKCS12) is given, else plain TCP. */
	public CallServer(int port, String keyStorePath, String keyStorePassword) {
		this.requestedPort = port;
		this.keyStorePath = keyStorePath;
		this.keyStorePassword = keyStorePassword;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1 && args.length != 3) {
			System.err.println("usage: CallServer <port> [keystore.p12 password]");
			System.exit(2);
		}
		CallServer server = new CallServer(Integer.parseInt(args[0]), args.length == 3 ? args[1] : null,
				args.length == 3 ? args[2] : null);
		server.start();
		server.acceptThread.join();
	}

	/** Opens the TCP (or TLS) and UDP ports and starts serving; returns the bound TCP port. */
	public synchronized int start() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		if (keyStorePath != null) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStorePath)) {
				keyStore.load(in, keyStorePassword.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, keyStorePassword.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			serverSocket = context.getServerSocketFactory().createServerSocket(requestedPort, 50, loopback);
		} else {
			serverSocket = new ServerSocket(requestedPort, 50, loopback);
		}
		int port = serverSocket.getLocalPort();
		int udpPort = Integer.getInteger("callserver.udpPort", requestedPort == 0 ? 0 : requestedPort + 1);
		udpSocket = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
		daemon("callserver-udp", this::serveUdp).start();
		acceptThread = daemon("callserver-accept", this::acceptLoop);
		acceptThread.start();
		System.out.println("CallServer listening on 127.0.0.1:" + port + (keyStorePath != null ? " (TLS)" : "")
				+ ", UDP probe port " + udpSocket.getLocalPort() + ", host " + host);
		return port;
	}

	/** Closes the ports and every connection. */
	public synchronized void stop() {
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException ignored) {
		}
		if (udpSocket != null) udpSocket.close();
		for (Conn conn : conns) conn.close();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public int getUdpPort() {
		return udpSocket.getLocalPort();
	}

	/** The sniffer reports (JSON bodies) received so far. */
	public List<String> getSnifferReports() {
		return Collections.unmodifiableList(snifferReports);
	}

	/** One line per message received so far, as printed ("method event from"). */
	public List<String> getReceived() {
		return Collections.unmodifiableList(received);
	}

	/** The ids of a channel's members in join order (empty for an unknown channel). */
	public synchronized List<String> getMemberIds(String channelId) {
		Channel channel = channels.get(channelId);
		return channel == null ? new ArrayList<>() : new ArrayList<>(channel.members.keySet());
	}

	/**
	 * A member's state as JSON (id, name, type 1 normal / 2 observer / 3 host, talkType,
	 * screenSharing, mediaStreamType, streams), or null when not a member.
	 */
	public synchronized String describeMember(String channelId, String userId) {
		Channel channel = channels.get(channelId);
		Member member = channel == null ? null : channel.members.get(userId);
		return member == null ? null : gson.toJson(member);
	}

	/** Closes a member's connection from the server side, as a network drop would. */
	public synchronized void drop(String channelId, String userId) {
		Channel channel = channels.get(channelId);
		Member member = channel == null ? null : channel.members.get(userId);
		if (member != null) member.conn.close();
	}

	private static Thread daemon(String name, Runnable run) {
		Thread thread = new Thread(run, name);
		thread.setDaemon(true);
		return thread;
	}

	private void serveUdp() {
		byte[] buffer = new byte[2048];
		byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
		while (!udpSocket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udpSocket.receive(packet);
				udpSocket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			} catch (IOException e) {
				if (udpSocket.isClosed()) return;
			}
		}
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Conn conn = new Conn(socket);
				conns.add(conn);
				daemon("callserver-conn", () -> readLoop(conn)).start();
			} catch (IOException e) {
				if (serverSocket.isClosed()) return;
			}
		}
	}

	private void readLoop(Conn conn) {
		try (InputStream in = conn.socket.getInputStream()) {
			BinMessage message;
			while ((message = BinMessage.parse(in)) != null) {
				if (message instanceof BinRequest) {
					handle(conn, (BinRequest) message);
				} else {
					log("response status=" + message.getMethod() + " from=" + conn.who());
				}
			}
		} catch (Exception e) {
			// a broken stream or a parse error ends the connection like a close
		} finally {
			conns.remove(conn);
			conn.close();
			closed(conn);
		}
	}

	private void log(String line) {
		received.add(line);
		System.out.println(line);
	}

	// ---- dispatch ----

	private synchronized void handle(Conn conn, BinRequest req) {
		long event = req.Event != null ? req.Event.getInt64() : 0;
		String method = req.isMethod(BinRequestMethod.EWBService) ? "EWBService" : BinRequestMethod.get(req.getMethod());
		boolean joining = conn.member == null && req.isMethod(BinRequestMethod.Channel) && event == 4;
		String from = joining && req.getBody() != null ? req.getBody().getString() : conn.who();
		log((method != null ? method : String.valueOf(req.getMethod())) + " event=" + event
				+ (req.Type != null ? " type=" + req.Type.getInt64() : "") + " from=" + from);
		switch (req.getMethod()) {
			case BinRequestMethod.Channel -> channel(conn, req, event);
			case BinRequestMethod.Exchange -> exchange(conn, req);
			case BinRequestMethod.EWBService -> whiteboard(conn, req, event);
			case BinRequestMethod.ChannelManage -> manage(conn, req, event);
			case BinRequestMethod.Sniffer -> sniffer(conn, req, event);
			case BinRequestMethod.Config -> {
				// the client check: header 21 the config version, the H264 profile as JSON
				BinResponse config = new BinResponse(req, OK);
				config.addHeader(new BinHeader((byte) 21, configVersion));
				config.addBody(new BinBody("{\"h264Profile\": " + gson.toJson(h264Profile) + "}"));
				conn.send(config);
			}
			default -> reply(conn, req, OK, null);
		}
	}

	private void reply(Conn conn, BinRequest req, byte status, String body) {
		BinResponse response = new BinResponse(req, status);
		if (body != null) response.addBody(new BinBody(body));
		conn.send(response);
	}

	/**
	 * A request from the server with its own number in header 4 (header 3 = 1 keeps its key apart
	 * from the client's), the event (0 = none), the channel and then (type, value) header pairs,
	 * each value a String or a number.
	 */
	private BinRequest request(byte method, long event, String channelId, Object... headers) {
		BinRequest req = new BinRequest(method);
		req.addHeader(new BinHeader((byte) 3, 1L));
		req.addHeader(new BinHeader((byte) 4, sequence.incrementAndGet()));
		if (event != 0) req.addHeader(new BinHeader((byte) 13, event));
		if (channelId != null) req.addHeader(new BinHeader((byte) 18, channelId));
		for (int i = 0; i < headers.length; i += 2) {
			byte type = ((Number) headers[i]).byteValue();
			Object value = headers[i + 1];
			req.addHeader(value instanceof Number ? new BinHeader(type, ((Number) value).longValue())
					: new BinHeader(type, String.valueOf(value)));
		}
		return req;
	}

	private static String str(BinMessage m, int type) {
		BinHeader h = m.getHeader((byte) type);
		return h == null ? null : h.getString();
	}

	private static long num(BinMessage m, int type, long dflt) {
		BinHeader h = m.getHeader((byte) type);
		return h == null ? dflt : h.getInt64();
	}

	private static void toOthers(Channel channel, Member except, BinRequest req) {
		for (Member member : channel.members.values()) {
			if (member != except) member.conn.send(req);
		}
	}

	// ---- Channel (3): join 4, leave 2, ping 3, updateTalkType 5, screenSharing 9, turnTalkType 16, media 17 ----

	private void channel(Conn conn, BinRequest req, long event) {
		Member me = conn.member;
		if (event == 4) {
			join(conn, req);
			return;
		}
		if (me == null && event != 2 && event != 3) {
			reply(conn, req, NOT_FOUND, null);
			return;
		}
		reply(conn, req, OK, null);
		if (me == null) return;
		Channel ch = conn.channel;
		if (event == 2) {
			leave(conn);
		} else if (event == 5) {
			me.talkType = num(req, 22, me.talkType);
		} else if (event == 17) {
			me.mediaStreamType = req.getBody() != null ? req.getBody().getString() : null;
		} else if (event == 9) {
			me.screenSharing = num(req, 22, 0);
			toOthers(ch, me, request(BinRequestMethod.ChannelNotify, 6, ch.id, 1, me.id, 22, me.screenSharing));
		} else if (event == 16) {
			me.talkType = talkType(me.talkType, num(req, 22, 0), num(req, 10, 0));
			toOthers(ch, me, request(BinRequestMethod.ChannelNotify, 7, ch.id, 1, me.id, 22, num(req, 22, 0),
					10, num(req, 10, -1)));
		}
	}

	/**
	 * The talk type (0 audio only, 1 video and audio, 2 video only, 3 neither) after action 1
	 * opens, or any other closes, device 1 camera, 2 microphone or 3 both.
	 */
	static long talkType(long talkType, long action, long device) {
		boolean video = talkType == 1 || talkType == 2, audio = talkType == 0 || talkType == 1;
		if ((device & 1) != 0) video = action == 1;
		if ((device & 2) != 0) audio = action == 1;
		return video ? (audio ? 1 : 2) : (audio ? 0 : 3);
	}

	private void join(Conn conn, BinRequest req) {
		String channelId = str(req, 18);
		String userId = req.getBody() != null ? req.getBody().getString() : "";
		if (channelId == null || channelId.isEmpty() || userId.isEmpty()) {
			reply(conn, req, NOT_FOUND, null);
			return;
		}
		if (conn.member != null) leave(conn);
		Channel ch = channels.computeIfAbsent(channelId, Channel::new);
		Member old = ch.members.get(userId);
		if (old != null) {
			// the same user again on a new connection (a rejoin): the old one no longer speaks for it
			old.conn.member = null;
			old.conn.channel = null;
		}
		Member me = new Member(userId);
		me.name = str(req, 29) == null ? "" : str(req, 29);
		me.type = userId.equals(ch.hostId) ? TYPE_HOST : num(req, 10, 1) == TYPE_OBSERVER ? TYPE_OBSERVER : TYPE_NORMAL;
		me.talkType = num(req, 22, 1);
		me.conn = conn;
		if (old != null) me.streams = old.streams;
		ch.members.put(userId, me);
		conn.member = me;
		conn.channel = ch;

		JsonArray list = new JsonArray();
		for (Member m : ch.members.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("userId", m.id);
			o.addProperty("type", m.type);
			o.addProperty("talktype", m.talkType);
			o.addProperty("screenSharingStatus", m.screenSharing);
			o.addProperty("userName", m.name);
			list.add(o);
		}
		reply(conn, req, OK, list.toString());
		toOthers(ch, me, request(BinRequestMethod.ChannelNotify, 1, ch.id, 1, userId, 29, me.name, 10, me.type,
				22, me.talkType, 19, me.screenSharing));
		if (ch.relay) {
			offerRequest(me, RELAY_ID);
		} else {
			for (Member other : ch.members.values()) {
				if (other != me) offerRequest(me, other.id);
			}
		}
	}

	/** Asks {@code member} for an offer to {@code peer} (ChannelNotify event 3, talk type 1). */
	private void offerRequest(Member member, String peer) {
		member.conn.send(request(BinRequestMethod.ChannelNotify, 3, member.conn.channel.id, 1, peer, 22, 1));
	}

	/** Takes the connection's member out of its channel and tells the others. */
	private void leave(Conn conn) {
		Member me = conn.member;
		Channel ch = conn.channel;
		conn.member = null;
		conn.channel = null;
		if (me == null || ch.members.get(me.id) != me) return;
		ch.members.remove(me.id);
		if (me.id.equals(ch.hostId)) ch.hostId = null;
		toOthers(ch, me, request(BinRequestMethod.ChannelNotify, 2, ch.id, 1, me.id, 10, me.type));
		if (ch.relay && me.streams.values().stream().anyMatch(lines -> !lines.isEmpty())) {
			for (Member other : ch.members.values()) offerRequest(other, RELAY_ID);
		}
	}

	private synchronized void closed(Conn conn) {
		if (conn.member != null) {
			log("connection closed: " + conn.who());
			leave(conn);
		}
	}

	// ---- Exchange (2): kind in header 10 (1 offer, 2 answer, 3 candidate) ----

	private void exchange(Conn conn, BinRequest req) {
		Member me = conn.member;
		Channel ch = conn.channel;
		reply(conn, req, me == null ? NOT_FOUND : OK, null);
		if (me == null) return;
		if (!ch.relay) {
			Member target = ch.members.get(str(req, 2));
			if (target == null) return;
			BinRequest forward = request(BinRequestMethod.Exchange, 0, null);
			for (BinHeader h : req.getHeaders()) {
				if (h.getType() != 1 && h.getType() != 3 && h.getType() != 4) forward.addHeader(h.clone());
			}
			forward.addHeader(new BinHeader((byte) 1, me.id));
			for (BinBody body : req.getBodys()) forward.addBody(body);
			target.conn.send(forward);
			return;
		}
		if (num(req, 10, 0) != 1 || req.getBody() == null) return; // relay: only offers matter
		String sdp;
		try {
			sdp = JsonParser.parseString(req.getBody().getString()).getAsJsonObject().get("sdp").getAsString();
		} catch (RuntimeException e) {
			return;
		}
		Map<String, List<String>> streams = ssrcLines(sdp);
		boolean changed = !streams.equals(me.streams);
		me.streams = streams;
		JsonObject answer = new JsonObject();
		answer.addProperty("type", "answer");
		answer.addProperty("sdp", answerSdp(ch, me));
		BinRequest out = request(BinRequestMethod.Exchange, 0, ch.id, 10, 2, 1, RELAY_ID, 2, me.id);
		out.addBody(new BinBody(answer.toString()));
		conn.send(out);
		if (changed) {
			for (Member other : ch.members.values()) {
				if (other != me) offerRequest(other, RELAY_ID);
			}
		}
	}

	/** The a=ssrc lines of an SDP, by the media kind of their m= section. */
	static Map<String, List<String>> ssrcLines(String sdp) {
		Map<String, List<String>> result = new HashMap<>();
		List<String> current = null;
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("m=")) {
				current = result.computeIfAbsent(line.substring(2).split(" ")[0], k -> new ArrayList<>());
			} else if (current != null && line.startsWith("a=ssrc:")) {
				current.add(line.trim());
			}
		}
		return result;
	}

	/** The relay's answer to {@code me}: audio and video sections with every other member's streams. */
	private String answerSdp(Channel ch, Member me) {
		StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(Math.abs(ch.id.hashCode())).append(' ')
				.append(sequence.get()).append(" IN IP4 ").append(host)
				.append("\r\ns=-\r\nt=0 0\r\na=group:BUNDLE audio video\r\n");
		String[][] sections = {{"audio", "111", "a=rtpmap:111 opus/48000/2"},
				{"video", "96 100", "a=rtpmap:96 VP8/90000\r\na=rtpmap:100 H264/90000"}};
		for (String[] s : sections) {
			sdp.append("m=").append(s[0]).append(" 9 UDP/TLS/RTP/SAVPF ").append(s[1]).append("\r\nc=IN IP4 ")
					.append(host).append("\r\na=ice-ufrag:relay\r\na=ice-pwd:relaypasswordrelaypassword\r\na=mid:")
					.append(s[0]).append("\r\na=sendrecv\r\na=rtcp-mux\r\n").append(s[2]).append("\r\n");
			for (Member other : ch.members.values()) {
				if (other == me) continue;
				for (String line : other.streams.getOrDefault(s[0], Collections.emptyList())) {
					sdp.append(line).append("\r\n");
				}
			}
		}
		return sdp.toString();
	}

	// ---- whiteboard (16): GET 1, QUERY 3; tells the others with event 2 ----

	private void whiteboard(Conn conn, BinRequest req, long event) {
		String channelId = str(req, 18) != null ? str(req, 18) : conn.channel != null ? conn.channel.id : "";
		Channel ch = channels.get(channelId);
		if (event == 1 && ch == null) {
			reply(conn, req, NOT_FOUND, null);
		} else if (event == 1) {
			boolean created = ch.whiteboardUrl == null;
			if (created) ch.whiteboardUrl = url("ewb", ch.id);
			reply(conn, req, OK, ch.whiteboardUrl);
			if (created && conn.member != null) {
				toOthers(ch, conn.member, request(BinRequestMethod.EWBService, 2, ch.id, 1, conn.member.id));
			}
		} else if (event == 3) {
			reply(conn, req, OK, ch == null || ch.whiteboardUrl == null ? "" : ch.whiteboardUrl);
		} else {
			reply(conn, req, OK, null);
		}
	}

	private String url(String path, String channelId) {
		return "http://" + host + ":" + serverSocket.getLocalPort() + "/" + path + "?channel="
				+ URLEncoder.encode(channelId, StandardCharsets.UTF_8);
	}

	// ---- ChannelManage (17): role change 1, apply 2, manage action 3, channel answer 4 ----

	private void manage(Conn conn, BinRequest req, long event) {
		Member me = conn.member;
		Channel ch = conn.channel;
		long index = num(req, 22, 0);
		Member target = ch == null ? null : ch.members.get(str(req, 2));
		if (me == null) {
			reply(conn, req, NOT_FOUND, null);
		} else if (event == 1 || event == 3) {
			if (!me.id.equals(ch.hostId)) {
				reply(conn, req, REFUSED, null);
			} else if (target == null) {
				reply(conn, req, NOT_FOUND, null);
			} else {
				BinRequest forward = request(BinRequestMethod.ChannelManage, event, ch.id, 1, me.id, 2, target.id, 22, index);
				if (event == 3) forward.addHeader(new BinHeader((byte) 10, num(req, 10, -1)));
				target.conn.send(forward);
				reply(conn, req, OK, null);
			}
		} else if (event == 2 && index == 3) {
			reply(conn, req, OK, url("invite", ch.id));
		} else if (event == 2 && index == 2 && (ch.hostId == null || ch.hostId.equals(me.id))) {
			ch.hostId = me.id;
			me.type = TYPE_HOST;
			reply(conn, req, OK, null);
		} else if (event == 2 && (index == 1 || index == 2)) {
			// the host hears the request; one for the host authority is refused all the same
			Member host = ch.hostId == null ? null : ch.members.get(ch.hostId);
			if (host != null) host.conn.send(request(BinRequestMethod.ChannelManage, 2, ch.id, 1, me.id, 22, index));
			reply(conn, req, host != null && index == 1 ? OK : REFUSED, null);
		} else if (event == 4) {
			if (target == null) {
				reply(conn, req, NOT_FOUND, null);
				return;
			}
			long status = num(req, 19, -1);
			BinRequest forward = request(BinRequestMethod.ChannelManage, 4, ch.id, 1, me.id, 2, target.id,
					-5, target.id, 22, index);
			if (req.containsHeader((byte) 10)) forward.addHeader(new BinHeader((byte) 10, num(req, 10, -1)));
			forward.addHeader(new BinHeader((byte) 19, status));
			target.conn.send(forward);
			reply(conn, req, OK, null);
			if (status == 1) { // accepted: UpgradeToNormal / RequestUpgradeToNormal / DegradeToObserver
				if (index == 1) setType(ch, me, TYPE_NORMAL);
				else if (index == 2) setType(ch, target, TYPE_NORMAL);
				else if (index == 4) setType(ch, me, TYPE_OBSERVER);
			}
		} else {
			reply(conn, req, OK, null);
		}
	}

	private static void setType(Channel ch, Member member, int type) {
		if (member.id.equals(ch.hostId)) ch.hostId = null;
		member.type = type;
	}

	// ---- Sniffer (6) ----

	/** Event 1 (SnifferBroker.EVENT_GET_LIST): the probe targets; event 2 (EVENT_REPORT): a report, kept. */
	private void sniffer(Conn conn, BinRequest req, long event) {
		if (event == 2) {
			String report = req.getBody() != null ? req.getBody().getString() : "";
			snifferReports.add(report);
			System.out.println("sniffer report (type " + num(req, 10, 0) + ") from " + conn.who() + ": " + report);
			reply(conn, req, OK, null);
		} else if (event == 1) {
			SnifferNotifyModule target = new SnifferNotifyModule();
			target.Protocal = "ICMP";
			target.Count = "1";
			target.Interval = "1";
			target.PayloadSize = "56";
			target.IP = host;
			target.Port = String.valueOf(udpSocket.getLocalPort());
			reply(conn, req, OK, gson.toJson(Collections.singletonList(target)));
		} else {
			reply(conn, req, OK, null);
		}
	}
}
