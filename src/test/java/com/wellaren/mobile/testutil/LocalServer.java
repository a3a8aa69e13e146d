package com.wellaren.mobile.testutil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP server on 127.0.0.1 that serves what a test puts in it, so the app's real network
 * code runs without any outside host. Paths that were not put answer 404.
 */
public class LocalServer implements AutoCloseable {
	private final HttpServer mServer;
	private final Map<String, byte[]> mBodies = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, String> mTypes = new ConcurrentHashMap<String, String>();
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

	public LocalServer() throws IOException {
		// Port 0 has the system pick a free port, which url() reads back; backlog 0 takes the
		// system default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One context on "/" takes every path; handle looks up the exact path itself.
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The absolute URL of a path on this server, e.g. url("/feed.xml"). */
	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	public LocalServer put(String path, String contentType, byte[] body) {
		mBodies.put(path, body);
		mTypes.put(path, contentType);
		return this;
	}

	public LocalServer put(String path, String contentType, String body) {
		return put(path, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Only the body goes; a path without a body answers 404, and a later put sets both again.
	 */
	public void remove(String path) {
		mBodies.remove(path);
	}

	/** Each request as "METHOD path?query", in arrival order. */
	public List<String> requests() {
		synchronized (mRequests) {
			return new ArrayList<String>(mRequests);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		// Recorded before the lookup, so requests that answer 404 are listed too; the query stays
		// percent-encoded.
		mRequests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
		byte[] body = mBodies.get(path);
		if (body == null) {
			// Length -1 sends no body.
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", mTypes.get(path));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	@Override
	public void close() {
		mServer.stop(0);
	}
}
