/*
 * Stand-in for the BFD server: a small working replacement on this machine, started with
 *     java stubs/bfdserver/BfdServer.java PORT AADHAAR_NUMBER...
 * It answers POST /bfd. The numbers it is started with are its test database: another 12-digit
 * number gets err "998", and one that is not 12 digits gets err "999". Else each finger is ranked,
 * 1 the best, by the minutiae count of its ISO/IEC 19794-2:2005 template (byte 27 of the record).
 */
package bfdserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BfdServer {
	private static final Pattern FINGER = Pattern.compile("\\{[^{}]*\\}");

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
	}

	/** Starts the server on the loopback address; port 0 takes a free port. */
	public static HttpServer start(int port, final Collection<String> numbers) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/bfd", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				byte[] answer = answer(request, numbers).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static String answer(String request, Collection<String> numbers) {
		String uid = field(request, "uid");
		if (uid == null || !uid.matches("\\d{12}"))
			return "{\"err\":\"999\"}";
		if (!numbers.contains(uid))
			return "{\"err\":\"998\"}";
		final List<String> positions = new ArrayList<String>();
		final List<Integer> minutiae = new ArrayList<Integer>();
		Matcher finger = FINGER.matcher(request);
		while (finger.find()) {
			byte[] template = Base64.getDecoder().decode(field(finger.group(), "value").replace("\\/", "/"));
			positions.add(field(finger.group(), "pos"));
			minutiae.add(template.length > 27 ? template[27] & 0xFF : 0);
		}
		Integer[] order = new Integer[positions.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		Arrays.sort(order, (a, b) -> minutiae.get(b) - minutiae.get(a));
		StringBuilder ranks = new StringBuilder();
		for (int rank = 1; rank <= order.length; rank++) {
			ranks.append(rank > 1 ? "," : "").append("{\"pos\":\"").append(positions.get(order[rank - 1]))
					.append("\",\"val\":").append(rank).append('}');
		}
		return "{\"err\":\"\",\"ranks\":[" + ranks + "]}";
	}

	private static String field(String json, String name) {
		Matcher value = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		return value.find() ? value.group(1) : null;
	}
}
