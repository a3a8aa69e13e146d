/*
 * Host piece, not app code. Stands in for the outside web services that the app calls by fixed URL
 * on www.google.com and www.instapaper.com: the reader feed finder (FeedFinder), the reader
 * subscription list (SubscriptionList) and the two article mobilizers (Mobilizer). They are served on
 * 127.0.0.1 over HTTP and HTTPS behind a small proxy that routes by host name (RoutingProxy), and the
 * run's standard JVM settings point at them: http.proxyHost/Port and https.proxyHost/Port name the
 * proxy, and javax.net.ssl.trustStore holds the certificate for those hosts, which keytool makes on
 * the first start under the build folder. The app's URLs stay as they are; loopback addresses still
 * go direct, and any other host gets 502 from the proxy, so nothing leaves the machine.
 */
package com.wellaren.mobile.host.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class WebServices {
	/** The host names the services answer for. */
	public static final String[] HOSTS = { "www.google.com", "www.instapaper.com" };
	private static final String STORE_PASSWORD = "webservices";
	private static WebServices sInstance;

	public final FeedFinder FeedFinder = new FeedFinder();
	public final SubscriptionList SubscriptionList = new SubscriptionList();
	private final Mobilizer mMobilizer = new Mobilizer();
	private final List<String> mRequests = new CopyOnWriteArrayList<String>();

	/** Starts the services once per run and points the JVM's proxy and trust store settings at them. */
	public static synchronized WebServices start() throws Exception {
		if (sInstance == null) {
			sInstance = new WebServices();
		}
		return sInstance;
	}

	private WebServices() throws Exception {
		File keyStore = keyStore();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		HttpServer http = HttpServer.create(loopback, 0);
		HttpsServer https = HttpsServer.create(loopback, 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::route);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		RoutingProxy proxy = new RoutingProxy(Arrays.asList(HOSTS), http.getAddress().getPort(), https.getAddress().getPort());

		String port = String.valueOf(proxy.getPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		System.setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
		// The JVM makes its default SSL context from those settings only once: one made by an
		// earlier request would not trust the services, so the default is replaced by one that does.
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(client);
	}

	/** The key and self-signed certificate for HOSTS, made with the JDK's keytool when absent. */
	private static File keyStore() throws Exception {
		File file = new File(new File(System.getProperty("buildDir", "target"), "webservices"), "hosts.p12");
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			StringBuilder names = new StringBuilder();
			for (String host : HOSTS) {
				names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
			}
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
					"-alias", "hosts", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=" + HOSTS[0], "-ext", names.toString()).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + file);
			}
		}
		return file;
	}

	/** Hands a request to the service that its host and path name; anything else gets 404. */
	private void route(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestURI().getHost();
			if (host == null) {
				host = exchange.getRequestHeaders().getFirst("Host");
				host = host == null ? "" : host.replaceAll(":\\d+$", "");
			}
			String path = host.toLowerCase() + exchange.getRequestURI().getPath();
			mRequests.add(path);
			HttpHandler service = null;
			if (path.equals("www.google.com/reader/api/0/feed-finder")) {
				service = FeedFinder;
			} else if (path.equals("www.google.com/reader/api/0/subscription/list")) {
				service = SubscriptionList;
			} else if (path.equals("www.google.com/gwt/x") || path.equals("www.instapaper.com/m")) {
				service = mMobilizer;
			}
			if (service == null) {
				send(exchange, 404, "text/plain", "Not found: " + path);
			} else {
				service.handle(exchange);
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	/** Each request served, as host and path, in arrival order. */
	public List<String> requests() {
		return new ArrayList<String>(mRequests);
	}

	static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The request's query parameters, decoded. */
	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> result = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				result.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	/** A page fetched by a service, with the charset its Content-Type names (or null). */
	static final class Page {
		byte[] Body;
		String Charset;
	}

	/** Fetches a page the way the run reaches it: loopback direct, other hosts through the proxy. */
	static Page fetch(String link) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException(link + " answered " + connection.getResponseCode());
			}
			Page page = new Page();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				in.transferTo(body);
			}
			page.Body = body.toByteArray();
			String type = connection.getContentType();
			if (type != null && type.toLowerCase().contains("charset=")) {
				page.Charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).replaceAll("[\"';].*", "").trim();
			}
			return page;
		} finally {
			connection.disconnect();
		}
	}
}
