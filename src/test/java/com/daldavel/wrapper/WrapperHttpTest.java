/*
 * Drives WrapperHttp against a local HttpServer. The server echoes each request as "METHOD:body",
 * copies the X-Key request header into X-Echo, holds /slow for 300 ms and answers /missing with
 * 404. Each test opens, configures and connects a WrapperHttp, then polls until it leaves
 * STATUS_CONNECT before reading the response back. The native engine is loaded and a fresh server
 * bound before every test, and the server is stopped after each.
 */
package com.daldavel.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrapperHttpTest {
	private HttpServer server;
	private String base;

	static void loadEngine() {
		// System.load needs an absolute path, and this one is resolved against the working
		// directory, so the tests must run from the directory that holds target/libengine.so.
		System.load(new File("target/libengine.so").getAbsolutePath());
	}

	static void await(WrapperHttp http) throws InterruptedException {
		// Polls at most 500 times at 10 ms, about 5 seconds, and returns silently on timeout, so a
		// hung request only shows up as failing assertions afterwards.
		for (int i = 0; i < 500 && http.getHttpStatus() == WrapperHttp.STATUS_CONNECT; i++) {
			Thread.sleep(10);
		}
	}

	@Before
	public void startServer() throws Exception {
		loadEngine();
		// Port 0 lets the system pick a free port; the real port is read back below to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// For a GET with no body this is "GET:", 4 bytes, which is the length the first test
			// expects.
			byte[] body = (exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			// A park of 0 ns returns at once; the 300 ms on /slow keeps the request in flight
			// while the test tries a second connect and a late header.
			LockSupport.parkNanos(path.equals("/slow") ? 300_000_000L : 0);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.getResponseHeaders().set("Content-Encoding", "identity");
			// String.valueOf turns a missing X-Key header into the text "null" instead of failing
			// the handler.
			exchange.getResponseHeaders().set("X-Echo", String.valueOf(exchange.getRequestHeaders().getFirst("X-Key")));
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void requestCallsBackAndResponseReadsBack() throws Exception {
		WrapperHttp http = new WrapperHttp();
		assertTrue(http.netHttpOpenEx(base + "/hello"));
		assertEquals(0, http.netHttpSetRequestMethodEx("GET", null));
		assertEquals(0, http.netHttpSetRequestPropertyEx("X-Key", "v1"));
		// No response exists before connect, so the body reads as null.
		assertNull(http.netHttpGetResponseBody());
		assertEquals(0, http.netHttpConnectEx(7));
		await(http);

		assertEquals(WrapperHttp.STATUS_CALLBACK, http.getHttpStatus());
		assertEquals(0, http.getReadStatus());
		assertEquals("GET:", http.netHttpGetResponseBody());
		assertEquals(200, http.netHttpGetResponseCodeEx());
		assertEquals("OK", http.netHttpGetResponseMessageEx());
		assertEquals("v1", http.netHttpGetHeaderFieldEx("X-Echo"));
		assertEquals("identity", http.netHttpGetEncodingEx());
		assertEquals("text/plain", http.netHttpGetTypeEx());
		// 4 is the length of the echoed "GET:".
		assertEquals(4, http.netHttpGetLengthEx());

		http.netHttpCloseEx();
		// Closing drops the response: the body goes back to null and the code to -1.
		assertNull(http.netHttpGetResponseBody());
		assertEquals(-1, http.netHttpGetResponseCodeEx());
	}

	@Test
	public void postSendsItsBodyAndHeadReadsNone() throws Exception {
		WrapperHttp post = new WrapperHttp();
		post.netHttpOpenEx(base + "/form");
		// Newlines and CRLF in the body must come back byte for byte in the echo.
		assertEquals(0, post.netHttpSetRequestMethodEx("POST", "a=1\nb=2\r\n"));
		assertEquals("POST", post.netHttpGetRequestMethodEx());
		post.netHttpConnectEx(1);
		await(post);
		assertEquals("POST:a=1\nb=2\r\n", post.netHttpGetResponseBody());

		WrapperHttp head = new WrapperHttp();
		head.netHttpOpenEx(base + "/form");
		head.netHttpSetRequestMethodEx("HEAD", null);
		head.netHttpConnectEx(2);
		await(head);
		assertEquals(200, head.netHttpGetResponseCodeEx());
		// HEAD carries no body, and it reads back as an empty string, not null.
		assertEquals("", head.netHttpGetResponseBody());
	}

	@Test
	public void unknownMethodSecondConnectAndNotFound() throws Exception {
		WrapperHttp http = new WrapperHttp();
		http.netHttpOpenEx(base + "/slow");
		// PUT is refused with -9 and the method stays GET, so its body "x" is never sent and the
		// echo is just "GET:".
		assertEquals(-9, http.netHttpSetRequestMethodEx("PUT", "x"));
		assertEquals("GET", http.netHttpGetRequestMethodEx());
		assertEquals(0, http.netHttpConnectEx(3));
		// While the first connect is still in flight, a second one returns -7 and adding a header
		// returns -1.
		assertEquals(-7, http.netHttpConnectEx(3));
		assertEquals(-1, http.netHttpSetRequestPropertyEx("X-Key", "late"));
		await(http);
		assertEquals("GET:", http.netHttpGetResponseBody());

		WrapperHttp missing = new WrapperHttp();
		missing.netHttpOpenEx(base + "/missing");
		missing.netHttpConnectEx(4);
		await(missing);
		assertEquals(WrapperHttp.STATUS_CALLBACK, missing.getHttpStatus());
		// A 404 still ends in STATUS_CALLBACK, but the read status is -1 and the body is null
		// while the code reads 404.
		assertEquals(-1, missing.getReadStatus());
		assertEquals(404, missing.netHttpGetResponseCodeEx());
		assertNull(missing.netHttpGetResponseBody());
	}

	@Test
	public void malformedUrlAndRefusedConnectionGiveError() throws Exception {
		WrapperHttp http = new WrapperHttp();
		assertFalse(http.netHttpOpenEx("not a url"));
		assertEquals(WrapperHttp.STATUS_ERROR, http.getHttpStatus());
		// After a failed open, setting the method returns -1.
		assertEquals(-1, http.netHttpSetRequestMethodEx("GET", null));

		WrapperHttp refused = new WrapperHttp();
		refused.netHttpOpenEx(base + "/");
		// The server is stopped before connecting, so the connection is refused and the request
		// ends in STATUS_ERROR.
		server.stop(0);
		refused.netHttpConnectEx(5);
		await(refused);
		assertEquals(WrapperHttp.STATUS_ERROR, refused.getHttpStatus());
		assertNull(refused.netHttpGetResponseBody());
	}
}
