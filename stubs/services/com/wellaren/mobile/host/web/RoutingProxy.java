/*
 * Host piece, not app code. The proxy that the run's http(s).proxyHost/Port settings name (see
 * WebServices). A plain request (absolute URI) or a CONNECT tunnel for one of the hosts the services
 * stand in for is passed on to the local HTTP or HTTPS server; any other host gets 502.
 */
package com.wellaren.mobile.host.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

class RoutingProxy {
	private final ServerSocket mServer;
	private final List<String> mHosts;
	private final int mHttpPort;
	private final int mHttpsPort;

	RoutingProxy(List<String> hosts, int httpPort, int httpsPort) throws IOException {
		mHosts = hosts;
		mHttpPort = httpPort;
		mHttpsPort = httpsPort;
		mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				try {
					Socket client = mServer.accept();
					daemon(() -> serve(client));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	int getPort() {
		return mServer.getLocalPort();
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			// The request head, read byte by byte so that no body byte is taken from the stream.
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				head.write(b);
				String text = head.toString(StandardCharsets.ISO_8859_1);
				if (text.endsWith("\r\n\r\n")) {
					break;
				}
			}
			String text = head.toString(StandardCharsets.ISO_8859_1);
			String[] line = text.substring(0, Math.max(0, text.indexOf("\r\n"))).split(" ");
			boolean connect = line[0].equalsIgnoreCase("CONNECT");
			String host = null;
			if (line.length > 1) {
				host = connect ? line[1].replaceAll(":\\d+$", "") : URI.create(line[1]).getHost();
			}
			if (host == null || !mHosts.contains(host.toLowerCase())) {
				out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				client.close();
				return;
			}
			Socket server = new Socket(InetAddress.getLoopbackAddress(), connect ? mHttpsPort : mHttpPort);
			if (connect) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			} else {
				server.getOutputStream().write(head.toByteArray());
			}
			daemon(() -> pipe(server, client));
			pipe(client, server);
		} catch (Exception e) {
			close(client);
		}
	}

	/** Copies from one socket to the other until either ends, then closes both. */
	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// the other side has closed
		} finally {
			close(from);
			close(to);
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work, "web-services-proxy");
		thread.setDaemon(true);
		thread.start();
	}
}
