package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the studio's game server (its RPGServlet at /rttk2_s40/RPGServlet), which can't be had. The RPG
 * (001_com) downloads an episode's maps from it with ?E=episode&amp;G=parts. The answer packs the first G map records
 * of /episodes/E/ (files 1.bin, 2.bin, ... on the class path) as GameLoader.downloadGame reads them: int32 total
 * length, then {int32 size, bytes} a part. Run it with 001_com's suite jar on the class path:
 * java -cp stubs.jar:rpg.jar stubs.RPGServlet PORT
 */
public final class RPGServlet {

	private RPGServlet() {
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/rttk2_s40/RPGServlet", RPGServlet::answer);
		server.start();
		return server;
	}

	static void answer(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String episode = value(query, "E");
		String parts = value(query, "G");
		byte[] body = episode != null && parts != null ? pack(episode, Integer.parseInt(parts)) : null;
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static String value(String query, String name) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	/** The packed answer, or null when the episode has fewer than count parts. */
	static byte[] pack(String episode, int count) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		for (int k = 1; k <= count; k++) {
			InputStream in = RPGServlet.class.getResourceAsStream("/episodes/" + episode + "/" + k + ".bin");
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				part.write(buffer, 0, n);
			}
			in.close();
			out.writeInt(part.size());
			part.writeTo(out);
		}
		byte[] body = bytes.toByteArray();
		int total = body.length;
		body[0] = (byte) (total >> 24);
		body[1] = (byte) (total >> 16);
		body[2] = (byte) (total >> 8);
		body[3] = (byte) total;
		return body;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}
}
