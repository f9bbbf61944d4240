/*
 * Stand-in for the game's own push server, which is not here: a small HTTP server on a loopback port
 * that keeps the registered GCM ids by player and game. POST /register and /unregister take the form
 * fields regId, playerId and gameId; the answer is 200 when done, 400 when regId is missing.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GameServer implements AutoCloseable {

	private final HttpServer server;
	/** Registered ids by "playerId/gameId". */
	private final Map<String, Set<String>> ids = new HashMap<String, Set<String>>();

	/** Starts on the given loopback port; 0 takes a free one. */
	public GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/register", exchange -> answer(exchange, true));
		server.createContext("/unregister", exchange -> answer(exchange, false));
		server.start();
	}

	public String url() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public synchronized Set<String> registered(String playerId, String gameId) {
		Set<String> found = ids.get(playerId + "/" + gameId);
		return found == null ? new HashSet<String>() : new HashSet<String>(found);
	}

	private void answer(HttpExchange exchange, boolean register) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		try (InputStream body = exchange.getRequestBody()) {
			for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] field = pair.split("=", 2);
				if (field.length == 2) {
					form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
				}
			}
		}
		String regId = form.get("regId");
		int status = 400;
		if (regId != null && !regId.isEmpty()) {
			synchronized (this) {
				String key = form.get("playerId") + "/" + form.get("gameId");
				if (register) {
					ids.computeIfAbsent(key, k -> new HashSet<String>()).add(regId);
				} else if (ids.containsKey(key)) {
					ids.get(key).remove(regId);
				}
			}
			status = 200;
		}
		System.out.println("game server: " + exchange.getRequestURI() + " " + form + " -> " + status);
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
