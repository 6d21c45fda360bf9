package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Stand-in for the app's data server (the real one cannot be had): a small HTTP server on ports 80 and 443 of the
 * address in the system property stub.addr, which the hosts file stubs/hosts points the app's host names at.
 * It checks accounts against its own data (stubs/data/accounts.txt: uid|password|catalogue file), serves each
 * account's item catalogue and its version, and keeps every uploaded record as a file under stub.records.
 * It also stands in for the vendor's antivirus and statistics server (paths /antivirus/ and /statistic/): the
 * current virus database (stubs/data/virusdb-server.txt, the engine stand-in's format) and its version, the cloud
 * scan over that database and its own risk list (stubs/data/cloudlist.txt), and the RC4/Base64 uploads it decrypts
 * and keeps (dex files and statistics). A request it cannot answer gets status 500; the paths asked over plain HTTP
 * (not TLS) are listed in plainPaths.
 */
public class StubServer {
	public static File dataDir = new File(System.getProperty("stub.data", "stubs/data"));
	public static File recordsDir = new File(System.getProperty("stub.records", "target/records"));
	private static final AtomicInteger counter = new AtomicInteger();
	private static HttpServer http;
	private static HttpsServer https;
	public static final List<String> plainPaths = new CopyOnWriteArrayList<>();

	/** Starts both listeners once; call it after Robolectric has set up (its security provider serves the TLS side). */
	public static synchronized void start() throws Exception {
		if (http != null)
			return;
		File[] old = recordsDir.listFiles();
		if (old != null)
			for (File f : old)
				f.delete(); // the numbering starts again with each run
		InetAddress addr = InetAddress.getByName(System.getProperty("stub.addr", "127.0.0.1"));
		http = HttpServer.create(new InetSocketAddress(addr, 80), 0);
		http.createContext("/", StubServer::handle);
		http.start();
		String store = System.getProperty("javax.net.ssl.trustStore");
		if (store != null) {
			char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(store)) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress(addr, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", StubServer::handle);
			https.start();
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String answer;
		int status = 200;
		if (!(ex instanceof HttpsExchange))
			plainPaths.add(ex.getRequestURI().getPath());
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			answer = answer(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), body);
		} catch (Exception e) {
			answer = "error:" + e;
			status = 500;
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static String answer(String path, String query, byte[] body) throws Exception {
		if (path.startsWith("/antivirus/") || path.startsWith("/statistic/"))
			return vendor(path, query, body);
		Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
		String[] account = account(form.get("uid"));
		boolean passwordOk = account != null && account[1].equals(form.get("upwd"));
		switch (path) {
		case "/check/username/servlet":
			return passwordOk ? "true" : "false";
		case "/download/xml/servlet":
			return passwordOk ? read(new File(dataDir, account[2])) : "false";
		case "/result/xml/version":
			return catalogueVersion(form.get("pro_id"));
		case "/result/xml/addreceipts":
		case "/result/xml/expenddetail":
		case "/result/xml/consumptiontoday":
		case "/result/xml/microdiary":
			if (account != null && !passwordOk)
				return "password error";
			if (account == null || !parses(form.get("xml")))
				return "false";
			recordsDir.mkdirs();
			String name = path.substring(path.lastIndexOf('/') + 1) + "-" + counter.incrementAndGet() + ".xml";
			Files.write(new File(recordsDir, name).toPath(), form.get("xml").getBytes(StandardCharsets.UTF_8));
			return "true";
		default:
			return "error:unknown path " + path;
		}
	}

	static Map<String, String> parseForm(String text) throws Exception {
		Map<String, String> form = new HashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static String[] account(String uid) throws IOException {
		for (String line : Files.readAllLines(new File(dataDir, "accounts.txt").toPath())) {
			String[] fields = line.trim().split("\\|");
			if (fields.length == 3 && fields[0].equals(uid))
				return fields;
		}
		return null;
	}

	private static String catalogueVersion(String proId) throws Exception {
		for (String line : Files.readAllLines(new File(dataDir, "accounts.txt").toPath())) {
			String[] fields = line.trim().split("\\|");
			if (fields.length == 3) {
				String xml = read(new File(dataDir, fields[2]));
				if (proId != null && proId.equals(element(xml, "ProId")))
					return element(xml, "Version");
			}
		}
		return "false";
	}

	private static String element(String xml, String tag) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)))
				.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	private static boolean parses(String xml) {
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** The records kept for one upload path (e.g. "addreceipts"), oldest first. */
	public static List<String> records(String kind) throws IOException {
		List<String> list = new java.util.ArrayList<>();
		File[] files = recordsDir.listFiles((dir, name) -> name.startsWith(kind + "-"));
		if (files != null) {
			java.util.Arrays.sort(files, java.util.Comparator.comparingInt(
					f -> Integer.parseInt(f.getName().replaceAll("\\D", ""))));
			for (File f : files)
				list.add(read(f));
		}
		return list;
	}

	// ---- the vendor's antivirus and statistics server ----

	/** The key string the app's code encrypts its uploads with (RC4 keyed by its MD5, then Base64). */
	private static final String RC4_KEY = "RC4_KEY_PLACEHOLDER";

	private static String vendor(String path, String query, byte[] body) throws Exception {
		switch (path) {
		case "/antivirus/getver.php":
		case "/antivirus/getavdb.php":
			if (!"android".equals(parseForm(query == null ? "" : query).get("sys")))
				return "error:Unknown system!";
			String db = read(new File(dataDir, "virusdb-server.txt"));
			return path.endsWith("getver.php") ? db.split("\n", 2)[0].split("\\|")[2].trim() : db;
		case "/antivirus/vir_cloud.php":
			return cloudScan(new String(decrypt(body), StandardCharsets.UTF_8));
		case "/antivirus/vir_dex.php": {
			byte[] data = decrypt(body);
			String head = new String(data, StandardCharsets.ISO_8859_1);
			int dex = head.indexOf(";dex=");
			if (!head.startsWith("os=android;") || dex < 0 || fields(head.substring(0, dex), ";").get("id") == null)
				return "error:bad upload";
			keep("vir_dex", data);
			return "ok";
		}
		case "/statistic/statistic.php": {
			String text = new String(decrypt(body), StandardCharsets.UTF_8);
			Map<String, String> f = fields(text, ";");
			for (String key : new String[] { "os", "os_ver", "app_name", "app_ver", "imei", "region", "avrg_times" })
				if (f.get(key) == null)
					return "error:no " + key;
			Integer.parseInt(f.get("avrg_times"));
			keep("statistic", text.getBytes(StandardCharsets.UTF_8));
			return "ok";
		}
		default:
			return "error:unknown path " + path;
		}
	}

	/** Answers each `|`-separated entry after the os/imei header with id;name;result[;A<n>]. */
	private static String cloudScan(String text) throws IOException {
		if (!text.startsWith("os=android;"))
			return "error:Unknown system!";
		int start = text.indexOf(";id=");
		if (start < 0)
			return "";
		List<String[]> db = new java.util.ArrayList<>();
		for (String line : Files.readAllLines(new File(dataDir, "virusdb-server.txt").toPath()))
			if (line.split("\\|").length == 4)
				db.add(line.split("\\|"));
		List<String> risks = Files.readAllLines(new File(dataDir, "cloudlist.txt").toPath());
		StringBuilder out = new StringBuilder();
		for (String entry : text.substring(start + 1).split("\\|")) {
			Map<String, String> e = fields(entry, "&");
			String id = e.get("id"), md5 = e.get("md5"), result = "w";
			for (int n = 0; n < db.size() && result.equals("w"); n++)
				if (db.get(n)[2].equalsIgnoreCase(md5) || db.get(n)[3].equals(id))
					result = "v;A" + (n + 1);
			for (String risk : risks) {
				String[] r = risk.trim().split("\\|");
				if (result.equals("w") && r.length == 2 && (r[0].equals(id) || r[0].equalsIgnoreCase(md5)))
					result = r[1];
			}
			out.append(out.length() > 0 ? "&" : "").append(id).append(';').append(e.get("name")).append(';').append(result);
		}
		return out.toString();
	}

	/** key=value pairs separated by sep (values taken as they are). */
	private static Map<String, String> fields(String text, String sep) {
		Map<String, String> map = new HashMap<>();
		for (String pair : text.split(sep)) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return map;
	}

	/** Base64, then RC4 with the MD5 of the key string: the app's upload encoding undone. */
	static byte[] decrypt(byte[] body) throws Exception {
		byte[] data = java.util.Base64.getMimeDecoder().decode(body);
		byte[] key = java.security.MessageDigest.getInstance("MD5").digest(RC4_KEY.getBytes(StandardCharsets.UTF_8));
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		for (int k = 0, i = 0, j = 0; k < data.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			data[k] ^= s[(s[i] + s[j]) & 0xff];
		}
		return data;
	}

	private static void keep(String kind, byte[] data) throws IOException {
		recordsDir.mkdirs();
		Files.write(new File(recordsDir, kind + "-" + counter.incrementAndGet() + ".txt").toPath(), data);
	}
}
