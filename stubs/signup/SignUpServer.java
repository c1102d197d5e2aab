// Stand-in for the app's sign-up web service (the server behind the strings baseurl +
// service_name_api + user_subscribe_url, which cannot be had here): a small HTTP server.
package signup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves GET /api/subscribe?email=ADDRESS: records the address, decoded as a form value (%XX
 * escapes, '+' a space), and answers a short HTML message, another one for an address already
 * subscribed (compared without case).
 * <p>
 * It binds 127.0.0.1 on the port of system property "signup.port" (a free port when unset or 0)
 * and publishes the port it took back in "signup.port". The app's baseurl names a host, not an
 * address, so start() also points this JVM's HTTP proxy settings (http.proxyHost, http.proxyPort)
 * at the server: requests for that host reach it, while loopback requests stay direct (the JDK's
 * default http.nonProxyHosts). stop() clears them.
 */
public class SignUpServer {

	public static final String PORT_PROPERTY = "signup.port";
	public static final String PATH = "/api/subscribe";

	private final HttpServer mServer;
	/** Lower-cased address to the address as first given, in the order of sign-up. */
	private final Map<String, String> mSubscribers = new LinkedHashMap<String, String>();

	private SignUpServer(HttpServer server) {
		mServer = server;
	}

	public static SignUpServer start() throws IOException {
		int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "0"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final SignUpServer signUp = new SignUpServer(server);
		server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				signUp.handle(exchange);
			}
		});
		server.start();
		String published = String.valueOf(server.getAddress().getPort());
		System.setProperty(PORT_PROPERTY, published);
		System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
		System.setProperty("http.proxyPort", published);
		return signUp;
	}

	public void stop() {
		mServer.stop(0);
		if (String.valueOf(mServer.getAddress().getPort()).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/**
	 * The addresses signed up so far, in order.
	 */
	public synchronized List<String> getSubscribers() {
		return new ArrayList<String>(mSubscribers.values());
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!"GET".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, "<p>Only GET is served.</p>");
			return;
		}
		if (!PATH.equals(exchange.getRequestURI().getPath())) {
			answer(exchange, 404, "<p>Not found.</p>");
			return;
		}
		String email = null;
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("email=")) {
					email = URLDecoder.decode(pair.substring("email=".length()), "UTF-8").trim();
				}
			}
		}
		if (email == null || email.length() == 0) {
			answer(exchange, 400, "<p>An e-mail address is needed.</p>");
			return;
		}
		boolean isNew;
		synchronized (this) {
			String key = email.toLowerCase(Locale.US);
			isNew = !mSubscribers.containsKey(key);
			if (isNew) {
				mSubscribers.put(key, email);
			}
		}
		String shown = "<b>" + escape(email) + "</b>";
		answer(exchange, 200, isNew ? "<p>Thank you! " + shown + " is now signed up.</p>"
				: "<p>" + shown + " is already signed up.</p>");
	}

	private static void answer(HttpExchange exchange, int status, String html) throws IOException {
		byte[] body = html.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
