package de.synevia.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the licence server (stubs/, test side): a small HTTP server on this machine that
 * always refuses, answering "X" ("not a valid key") to every request. The app's fixed licensing
 * URL reaches it through the JVM's proxy settings, which start() sets.
 */
public class LicenseServerStandIn {

	private static HttpServer mServer;
	/** The form fields of the last request. */
	public static volatile Map<String, String> lastRequest;

	public static synchronized void start() throws IOException {
		lastRequest = null;
		if (mServer == null) {
			mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			mServer.createContext("/", exchange -> {
				byte[] body;
				try (InputStream in = exchange.getRequestBody()) {
					body = in.readAllBytes();
				}
				Map<String, String> fields = new HashMap<>();
				for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
					String[] nameValue = pair.split("=", 2);
					if (nameValue.length == 2) {
						fields.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
					}
				}
				lastRequest = fields;
				byte[] answer = "X".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, answer.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer);
				}
			});
			mServer.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
	}

	public static synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}
}
