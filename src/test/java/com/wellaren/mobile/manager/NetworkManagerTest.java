package com.wellaren.mobile.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.entity.HttpExecuteRequest;
import com.wellaren.mobile.entity.HttpExecuteResponse;
import com.wellaren.mobile.helper.IOHelper;
import com.wellaren.mobile.testutil.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The app's HTTP calls against a server on 127.0.0.1 that answers by what it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
	private HttpServer mServer;
	private NetworkManager mNetworkManager;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port, and url reads the chosen one back from
		// getAddress.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		mNetworkManager = ((ApplicationContext) AppDriver.app()).NetworkManager;
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/**
	 * /feed has the validators "v1" and a fixed date; /private wants the login user:secret; any
	 * answer echoes the method, the body, the X-Test header and the cookies.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		int status = 200;
		if (path.equals("/feed")) {
			exchange.getResponseHeaders().set("ETag", "\"v1\"");
			exchange.getResponseHeaders().set("Last-Modified", "Tue, 03 Jun 2025 10:00:00 GMT");
			// Both validators must match for a 304. A request carrying only one of them still gets
			// the full 200 body.
			if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))
					&& "Tue, 03 Jun 2025 10:00:00 GMT".equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
				status = 304;
			}
		} else if (path.equals("/private") && !("Basic " + Base64.getEncoder().encodeToString(
				"user:secret".getBytes(StandardCharsets.UTF_8))).equals(auth)) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"feeds\"");
			status = 401;
		}
		// An absent header comes back from getFirst as null and is written as "null". So a plain
		// GET echoes "GET  null null", with two spaces around the empty body.
		String body = exchange.getRequestMethod() + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " "
				+ exchange.getRequestHeaders().getFirst("X-Test") + " "
				+ exchange.getRequestHeaders().getFirst("Cookie");
		// The body is encoded in ISO-8859-1 to match the charset named in Content-Type, which the
		// client reports back as Charset.
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
		if (status == 304) {
			// A length of -1 tells HttpServer that the 304 has no body.
			exchange.sendResponseHeaders(304, -1);
		} else {
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	private String read(HttpExecuteResponse response) {
		String text = IOHelper.convertStreamToString(response.InputStream, "ISO-8859-1").toString();
		// The second call makes the test fail if closing an already closed response throws.
		NetworkManager.shutdown(response);
		NetworkManager.shutdown(response);
		return text;
	}

	@Test
	public void theFeedsValidatorsComeBackAsAConditionalGetThatAnswers304() {
		HttpExecuteRequest request = new HttpExecuteRequest();
		request.setLink(url("/feed"));
		HttpExecuteResponse first = mNetworkManager.HttpExecute(request);
		assertTrue(mNetworkManager.IsValidHttpResponse(first));
		assertEquals("ISO-8859-1", first.Charset);
		assertEquals("text/xml; charset=ISO-8859-1", first.ContentType);
		assertEquals("GET  null null", read(first));

		// The ETag and Last-Modified values from the first response are sent back as validators.
		// The server then answers 304, which IsValidHttpResponse treats as not valid.
		request.setETag(first.ETag);
		request.setLastModified(first.LastModified);
		HttpExecuteResponse second = mNetworkManager.HttpExecute(request);
		assertEquals(304, second.StatusCode);
		assertFalse(mNetworkManager.IsValidHttpResponse(second));
		NetworkManager.shutdown(second);
	}

	@Test
	public void aPostCarriesItsFormHeadersCookiesAndLogin() {
		HttpExecuteRequest request = new HttpExecuteRequest();
		request.setLink(url("/private"));
		request.setRequestType(HttpExecuteRequest.RequestTypeEnum.Post);
		request.addPostData("q", "tides & ferries");
		request.addHeader("X-Test", "yes");
		request.addCookie("sid", "42");
		request.addCookie("lang", "en");

		// Without a login the server answers 401 with a Basic challenge. The same request object
		// is then reused with a user and password added.
		HttpExecuteResponse refused = mNetworkManager.HttpExecute(request);
		assertEquals(401, refused.StatusCode);
		assertFalse(mNetworkManager.IsValidHttpResponse(refused));
		NetworkManager.shutdown(refused);

		request.setAuthUserName("user");
		request.setAuthPassword("secret");
		HttpExecuteResponse response = mNetworkManager.HttpExecute(request);
		assertEquals(200, response.StatusCode);
		// The form value is URL-encoded, with a space as + and & as %26. The cookies are joined
		// with "; " in the order they were added.
		assertEquals("POST q=tides+%26+ferries yes sid=42; lang=en", read(response));
	}

	@Test
	public void anUnreachableHostGivesAnInvalidResponseNotAnError() {
		HttpExecuteRequest request = new HttpExecuteRequest();
		// The server is stopped before the call, so the request finds nothing listening.
		// HttpExecute still returns a response object, and that object is not valid.
		mServer.stop(0);
		request.setLink(url("/feed"));
		HttpExecuteResponse response = mNetworkManager.HttpExecute(request);
		assertNotNull(response);
		assertFalse(mNetworkManager.IsValidHttpResponse(response));
		NetworkManager.shutdown(response);

		// getDomainFromHost keeps the port but drops the scheme, the user part, the path and the
		// query.
		assertEquals("127.0.0.1:8080", NetworkManager.getDomainFromHost("http://127.0.0.1:8080/feed.xml?x=1"));
		assertEquals("www.example.com", NetworkManager.getDomainFromHost("https://user@www.example.com/a"));
	}
}
