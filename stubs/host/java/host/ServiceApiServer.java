/*
 * Small working replacement for the 050 service's servers (not the real ones), on 127.0.0.1: the
 * web API (SIM check, entry, authorization, records, free numbers, monthly totals, charges), the
 * notify registration, and the EL notify side that NotifyService keeps a connection to. Its answers
 * are computed from its own state: it starts with no subscribers, and only a test's or a run's own
 * call provisions one. start() points the app's URL constants at it through system properties.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceApiServer {

	/** Yen per second of talk, the one rate of this stand-in. */
	static final double RATE_PER_SECOND = 0.3;
	static final String[] FREE_PREFIXES = {"05000000", "050300"};

	static class Subscriber {
		String sim, account, password, number, sipAccount, sipPassword, boundUa, authcode;
	}

	static class Record {
		String caller, callee, sipCallId;
		long start, end;
		boolean connected;
	}

	private static ServiceApiServer instance;

	private final List<Subscriber> subscribers = new ArrayList<Subscriber>();
	private final List<Record> records = new ArrayList<Record>();
	private final List<Map<String, String>> registrations = new ArrayList<Map<String, String>>();
	private final Map<String, Socket> notifyConnections = new HashMap<String, Socket>();
	private HttpServer http;
	private ServerSocket notifySocket;
	private volatile boolean up = true;

	/** Starts the servers once per JVM and points the app at them. */
	public static synchronized ServiceApiServer start() throws IOException {
		if (instance == null) {
			instance = new ServiceApiServer();
			instance.listen();
		}
		String base = "http://127.0.0.1:" + instance.http.getAddress().getPort();
		System.setProperty("serversman.api", base);
		System.setProperty("serversman.simcheck", base);
		System.setProperty("serversman.notify", base);
		return instance;
	}

	/** Forgets every subscriber, record and registration, as a fresh server. */
	public synchronized void reset() {
		subscribers.clear();
		records.clear();
		registrations.clear();
		up = true;
	}

	/** While down, every request is refused with 503. */
	public void setUp(boolean up) {
		this.up = up;
	}

	public synchronized void provision(String sim, String account, String password, String number,
			String sipAccount, String sipPassword) {
		Subscriber s = new Subscriber();
		s.sim = sim;
		s.account = account;
		s.password = password;
		s.number = number;
		s.sipAccount = sipAccount;
		s.sipPassword = sipPassword;
		subscribers.add(s);
	}

	/** Adds a call record; the SIP engine stand-in adds each call made or taken through it. */
	public synchronized void addRecord(String caller, String callee, long start, long end, boolean connected,
			String sipCallId) {
		Record r = new Record();
		r.caller = caller;
		r.callee = callee;
		r.start = start;
		r.end = end;
		r.connected = connected;
		r.sipCallId = sipCallId;
		records.add(r);
	}

	public synchronized List<Map<String, String>> getRegistrations() {
		return new ArrayList<Map<String, String>>(registrations);
	}

	/** Sends "calling" to the device connected to the EL notify side with that unique id. */
	public boolean sendCalling(String uniqueId) throws IOException {
		Socket socket;
		synchronized (notifyConnections) {
			socket = notifyConnections.get(uniqueId);
		}
		if (socket == null || socket.isClosed()) {
			return false;
		}
		Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		out.write("calling\n");
		out.flush();
		return true;
	}

	public boolean isNotifyConnected(String uniqueId) {
		synchronized (notifyConnections) {
			Socket socket = notifyConnections.get(uniqueId);
			return socket != null && !socket.isClosed();
		}
	}

	private void listen() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		notifySocket = new ServerSocket(0, 50, loopback);
		Thread acceptor = new Thread(this::acceptNotify, "el-notify");
		acceptor.setDaemon(true);
		acceptor.start();

		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	private void acceptNotify() {
		while (true) {
			try {
				Socket socket = notifySocket.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String uniqueId = in.readLine();
				if (uniqueId != null) {
					synchronized (notifyConnections) {
						notifyConnections.put(uniqueId, socket);
					}
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = parse(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		JSONObject reply;
		try {
			synchronized (this) {
				reply = up ? answer(path, params) : status("503", "0");
			}
		} catch (JSONException e) {
			reply = new JSONObject();
		}
		int code = Integer.parseInt(reply.optJSONObject("status").optString("statusCode"));
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(String path, Map<String, String> p) throws JSONException {
		if (path.endsWith("/isServersman050")) {
			return find("sim", p.get("telno")) != null ? status("200", "0") : status("404", "101");
		}
		if (path.endsWith("/register")) {
			registrations.add(p);
			return status("200", "0");
		}
		if (path.endsWith("/ccapp/api/entry/")) {
			Subscriber s = login(p);
			if (s == null) {
				return status("403", "201");
			}
			s.boundUa = p.get("ua");
			return status("200", "0");
		}
		if (path.endsWith("/ccapp/api/sf/authorization/")) {
			Subscriber s = login(p);
			if (s == null || s.boundUa == null || !s.boundUa.equals(p.get("ua"))) {
				return status("403", "202");
			}
			s.authcode = UUID.randomUUID().toString();
			return status("200", "0")
					.put("number", s.number)
					.put("sipserverAddress", "127.0.0.1")
					.put("sipserverPort", 5060)
					.put("elaccount", "el" + s.number)
					.put("elpassword", s.sipPassword)
					.put("broker", "127.0.0.1")
					.put("ppp", "127.0.0.1")
					.put("pppPort", String.valueOf(notifySocket.getLocalPort()))
					.put("authcode", s.authcode)
					.put("sipaccount", s.sipAccount)
					.put("sippassword", s.sipPassword);
		}
		if (path.endsWith("/ccapp/api/sf/getCharge/")) {
			Subscriber s = find("account", p.get("ccacount"));
			for (Record r : records) {
				if (s != null && r.sipCallId != null && r.sipCallId.equals(p.get("callid"))
						&& (s.number.equals(r.caller) || s.number.equals(r.callee))) {
					return status("200", "0").put("charge", String.valueOf(charge(seconds(r))));
				}
			}
			return status("400", "201");
		}
		Subscriber s = find("authcode", p.get("authcode"));
		if (s == null) {
			return status("403", "203");
		}
		if (path.endsWith("/ccapp/api/maintenance/freeNumber/")) {
			JSONArray numbers = new JSONArray();
			for (String prefix : FREE_PREFIXES) {
				numbers.put(new JSONObject().put("number", prefix));
			}
			return status("200", "0").put("numbers", numbers);
		}
		if (path.endsWith("/ccapp/api/sf/getRecords/")) {
			return records(s, p);
		}
		if (path.endsWith("/ccapp/api/sf/getMonthlyTotal/")) {
			JSONArray months = new JSONArray();
			SimpleDateFormat ym = new SimpleDateFormat("yyyyMM");
			for (String month : p.get("month").split(",")) {
				int count = 0;
				long talk = 0;
				for (Record r : records) {
					if ((s.number.equals(r.caller) || s.number.equals(r.callee)) && ym.format(new Date(r.start)).equals(month)) {
						count++;
						talk += seconds(r);
					}
				}
				months.put(new JSONObject().put("number", String.valueOf(count))
						.put("time", String.format("%d:%02d:%02d", talk / 3600, talk / 60 % 60, talk % 60))
						.put("charge", String.valueOf(charge(talk))));
			}
			return status("200", "0").put("records", months);
		}
		return status("404", "100");
	}

	private JSONObject records(Subscriber s, Map<String, String> p) throws JSONException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		boolean absence = "absence".equals(p.get("kind"));
		long after = 0;
		if (absence) {
			try {
				after = sdf.parse(p.get("date")).getTime();
			} catch (ParseException | NullPointerException e) {
				return status("400", "202");
			}
		}
		String number = p.get("number");
		int count = Integer.parseInt(p.get("count"));
		List<Record> found = new ArrayList<Record>();
		for (Record r : records) {
			boolean mine = number != null && number.equals(s.number) && (number.equals(r.caller) || number.equals(r.callee));
			if (mine && (!absence || (!r.connected && number.equals(r.callee) && r.start > after))) {
				found.add(r);
			}
		}
		found.sort((a, b) -> Long.compare(b.start, a.start));
		JSONArray array = new JSONArray();
		for (int i = 0; i < found.size() && i < count; i++) {
			Record r = found.get(i);
			array.put(new JSONObject().put("callerNumber", r.caller).put("calleeNumber", r.callee)
					.put("starttime", sdf.format(new Date(r.start))).put("endtime", sdf.format(new Date(r.end)))
					.put("connected", String.valueOf(r.connected)));
		}
		return status("200", "0").put("records", array);
	}

	private static long seconds(Record r) {
		return r.connected ? (r.end - r.start) / 1000 : 0;
	}

	private static long charge(long seconds) {
		return (long)Math.ceil(seconds * RATE_PER_SECOND);
	}

	private Subscriber login(Map<String, String> p) {
		Subscriber s = find("account", p.get("ccacount"));
		return s != null && s.password.equals(p.get("ccpw")) ? s : null;
	}

	private Subscriber find(String field, String value) {
		if (value == null) {
			return null;
		}
		for (Subscriber s : subscribers) {
			String v = field.equals("sim") ? s.sim : field.equals("account") ? s.account : s.authcode;
			if (value.equals(v)) {
				return s;
			}
		}
		return null;
	}

	private static JSONObject status(String code, String result) throws JSONException {
		return new JSONObject().put("status", new JSONObject().put("statusCode", code)).put("resultCode", result);
	}

	private static Map<String, String> parse(InputStream body) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		body.transferTo(buffer);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : buffer.toString(StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
			}
		}
		return params;
	}
}
