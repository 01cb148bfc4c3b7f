/*
 * Stand-in for the app's servers and the link shortener, on localhost port 18765,
 * where the conf URLs of res/values point. Compiled with the tests and the start only.
 * - POST /register: registration. The XML reply is computed from the posted form: msisdn is "+"
 *   and the digits of the posted msisdn; bs (binary SMS) is 1 when isGsm is "1" and a
 *   countryIsoCode is posted; concat is 1 when isGsm is "1"; bitly is 1 when bs is 0, so that
 *   phones without binary SMS get icons through short links.
 * - POST /update: update check. status is 1 when the posted appver is lower than the version the
 *   stand-in was started with, else 0.
 * - GET /bi: usage report; 200 when it carries s and msisdn, else 400.
 * - GET /bitly/shorten?longUrl=..: stores the long URL and answers a short one, as text.
 * - GET /bitly/expand?shortUrl=..: answers the stored long URL as text, 404 for an unknown one.
 * - GET /d, /help, /wallpapers, /facebook, /desktops: a small HTML page each.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerStandIn {
	public static final int PORT = 18765;
	// BitlyUtils.BITLY_EXPAND_URL_PATTERN, the start of the links the app takes for short ones
	private static final String SHORT_URL = "http://short.example/";
	private static final List<String> PAGES = Arrays.asList("/d", "/help", "/wallpapers", "/facebook", "/desktops");

	private final String mVersion;
	private final HttpServer mServer;
	// A short link's key is its index here plus one, in base 36.
	private final List<String> mLongUrls = new CopyOnWriteArrayList<String>();

	public ServerStandIn(String version) throws IOException {
		mVersion = version;
		mServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		mServer.createContext("/", this::handle);
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		int status = 200;
		String type = "text/plain";
		String reply = "";
		if (path.equals("/register")) {
			String digits = params.getOrDefault("msisdn", "").replaceAll("\\D", "");
			boolean gsm = "1".equals(params.get("isGsm"));
			boolean bs = gsm && !params.getOrDefault("countryIsoCode", "").isEmpty();
			type = "text/xml";
			reply = "<reply><msisdn>" + (digits.isEmpty() ? "" : "+" + digits) + "</msisdn><concat>" + (gsm ? 1 : 0)
					+ "</concat><bitly>" + (bs ? 0 : 1) + "</bitly><bs>" + (bs ? 1 : 0) + "</bs></reply>";
		} else if (path.equals("/update")) {
			boolean older = older(params.getOrDefault("appver", ""), mVersion);
			type = "text/xml";
			reply = "<reply><status>" + (older ? 1 : 0) + "</status><msg>"
					+ (older ? "Version " + mVersion + " is available: new icons &amp; skins" : "Up to date") + "</msg></reply>";
		} else if (path.equals("/bi")) {
			status = params.containsKey("s") && params.containsKey("msisdn") ? 200 : 400;
		} else if (path.equals("/bitly/shorten")) {
			mLongUrls.add(params.get("longUrl"));
			reply = SHORT_URL + Integer.toString(mLongUrls.size(), 36);
		} else if (path.equals("/bitly/expand")) {
			String key = params.getOrDefault("shortUrl", "").replace(SHORT_URL, "");
			int index = key.matches("[0-9a-z]+") ? Integer.parseInt(key, 36) - 1 : -1;
			status = index >= 0 && index < mLongUrls.size() ? 200 : 404;
			reply = status == 200 ? mLongUrls.get(index) : "";
		} else if (PAGES.contains(path)) {
			type = "text/html";
			reply = "<html><body><h1>ZMS " + path.substring(1) + "</h1></body></html>";
		} else {
			status = 404;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * True when version is lower than latest, comparing the numbers between the dots in turn.
	 */
	private static boolean older(String version, String latest) {
		String[] a = version.split("\\.");
		String[] b = latest.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? number(a[i]) : 0;
			int y = i < b.length ? number(b[i]) : 0;
			if (x != y) {
				return x < y;
			}
		}
		return false;
	}

	private static int number(String part) {
		String digits = part.replaceAll("\\D", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
