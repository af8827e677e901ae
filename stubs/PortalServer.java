/*
 * Stand-in for the tender portal at HOME_URL, which can't be had here: a small working server on
 * plain JDK classes that answers the two calls the app makes. Not the portal itself.
 *
 *   java stubs/PortalServer.java PORT FOLDER
 *
 * POST /app/message (msg_post_url) with type=getMsgNum&handSet=H answers the number of notices
 * waiting for H: the non-blank lines of FOLDER/H.txt, 0 when there is no such file.
 * GET /app/download (download_post_url) sends the .apk file kept in FOLDER.
 * The app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class PortalServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("portal stand-in on port " + server.getAddress().getPort() + ", folder " + args[1]);
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/app/message", exchange -> {
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!"getMsgNum".equals(form.get("type")) || form.get("handSet") == null) {
				send(exchange, 400, "unknown request".getBytes(StandardCharsets.UTF_8));
				return;
			}
			File notices = new File(folder, form.get("handSet") + ".txt");
			long count = notices.isFile()
					? Files.readAllLines(notices.toPath()).stream().filter(line -> !line.isBlank()).count() : 0;
			send(exchange, 200, String.valueOf(count).getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/app/download", exchange -> {
			File[] apks = folder.listFiles((dir, name) -> name.endsWith(".apk"));
			if (apks == null || apks.length == 0) {
				send(exchange, 404, "no apk".getBytes(StandardCharsets.UTF_8));
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			exchange.sendResponseHeaders(200, apks[0].length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(apks[0].toPath(), out);
			}
		});
		server.start();
		return server;
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
