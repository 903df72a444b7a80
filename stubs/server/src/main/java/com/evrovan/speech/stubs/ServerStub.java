package com.evrovan.speech.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers that the SDK names, on 127.0.0.1 at a free port. It is not a speech
 * recognizer: it answers each audio packet with a result computed from what it received. Requests
 * reach it because start() points the JVM's http.proxyHost / http.proxyPort at it, so the hosts in
 * the code stay as they are.
 *
 * - speech-api.example/index.cgi (001): fields in the query, body "voice_content=" + Speex bytes;
 * - speech.example/index.cgi (003): body of Speex bytes, fields in the S-COOKIE header, which the
 *   encrypt stand-in wrote as URL-safe Base64;
 * - sequence number 0 opens a stream, N > 0 is packet N, -N is the last packet N (it may come
 *   twice); streams are told apart by device id and start time. The last packet is answered once
 *   all packets before it are in, after a decoding pass of FINAL_PASS_MS;
 * - index.cgi?cmd=na_err (both error-log uploaders): counts the bytes, answers 200;
 * - index.cgi?cmd=ov (the licence server): always refuses, with 403.
 */
public class ServerStub {
	static final long FINAL_PASS_MS = 1500;

	private final HttpServer server;
	private final List<String> received = new ArrayList<>();
	private final Map<String, Map<Integer, Integer>> streams = new HashMap<>();
	private final Map<Integer, Integer> audioPackets = new TreeMap<>();

	private ServerStub(HttpServer server) {
		this.server = server;
	}

	/** Starts the stand-in and points the JVM's HTTP proxy setting at it. */
	public static ServerStub start() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ServerStub stub = new ServerStub(http);
		http.createContext("/", stub::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		return stub;
	}

	/** Stops answering; the proxy setting still points here, so connections are refused. */
	public void stop() {
		server.stop(0);
	}

	/** One line a request: what came in and what was answered. */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** Audio bytes of each packet number received, last packets negative; not the openings. */
	public Map<Integer, Integer> audioPackets() {
		synchronized (received) {
			return new TreeMap<>(audioPackets);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		Map<String, String> query = fields(uri.getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		int status = 200;
		String answer = "";
		String what;
		if ("na_err".equals(query.get("cmd"))) {
			what = "error log: " + body.length + " bytes";
		} else if ("ov".equals(query.get("cmd"))) {
			what = "licence check";
			status = 403;
		} else if ("speech-api.example".equals(host)) {
			int prefix = "voice_content=".length();
			int bytes = Math.max(0, body.length - prefix);
			int sn = Integer.parseInt(query.get("sequence_no"));
			what = "sequence_no=" + sn + " audio=" + bytes + " bytes";
			answer = answer(query.get("imei_no") + "/" + query.get("start_time"), sn, bytes);
		} else if ("speech.example".equals(host) && exchange.getRequestHeaders().containsKey("S-COOKIE")) {
			String cookie = new String(Base64.getUrlDecoder().decode(exchange.getRequestHeaders().getFirst("S-COOKIE")),
					StandardCharsets.UTF_8);
			Map<String, String> cookieFields = fields(cookie);
			int sn = Integer.parseInt(cookieFields.get("sn"));
			what = "sn=" + sn + " audio=" + body.length + " bytes";
			answer = answer(cookieFields.get("in") + "/" + cookieFields.get("st"), sn, body.length);
		} else {
			what = "unknown request";
			status = 404;
		}
		synchronized (received) {
			received.add(host + uri.getRawPath() + " " + what + (answer.isEmpty() ? "" : " -> " + answer) + " [" + status + "]");
		}
		byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private static Map<String, String> fields(String text) {
		Map<String, String> map = new HashMap<>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return map;
	}

	/** The JSON that the SDK's result parsers read, computed from the stream's packets. */
	private String answer(String streamKey, int sn, int bytes) {
		Map<Integer, Integer> packets;
		synchronized (streams) {
			packets = streams.computeIfAbsent(streamKey, key -> new TreeMap<>());
		}
		if (sn == 0) {
			return "{\"status\":1,\"message\":\"stream open\",\"amount\":0}";
		}
		synchronized (received) {
			audioPackets.put(sn, bytes);
		}
		int number = Math.abs(sn);
		synchronized (packets) {
			packets.put(number, bytes);
			packets.notifyAll();
		}
		if (sn > 0) {
			return "{\"status\":2,\"message\":\"partial\",\"amount\":1,\"content\":[\"packet " + number + ": "
					+ bytes + " bytes\"],\"confidence\":[1.0]}";
		}
		long total = 0;
		try {
			synchronized (packets) {
				for (int waits = 0; packets.size() < number && waits < 100; waits++) {
					packets.wait(100);
				}
				for (int size : packets.values()) {
					total += size;
				}
			}
			Thread.sleep(FINAL_PASS_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return "{\"status\":3,\"message\":\"final\",\"amount\":1,\"content\":[{\"num\":1,\"res\":[\"" + number
				+ " packets, " + total + " bytes\"],\"con\":[1.0]}]}";
	}
}
