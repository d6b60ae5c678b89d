/*
 * Runs a real HTTP server on a loopback port and points appbuild.server at it, so APIHttp calls in
 * the tests land there. The handler records each request's method, URI and Cookie header in order,
 * so a test's n-th call is read at index n. POSTs and the login path get 200 with a JSON body; any
 * other request gets 400 with a plain text message. setUp must set the property before any call,
 * and tearDown clears it and stops the server.
 */
package com.melvalor.appbuild.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * APIHttp's requests reach the server named by appbuild.server through Http, with the channel id, and
 * come back as ResultData; the session cookie goes with the next request.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

	private HttpServer server;
	/**
	 * One "METHOD uri" entry per request in arrival order, with the query string included.
	 */
	private final List<String> requests = new ArrayList<String>();
	/**
	 * Cookie header per request, matched by index to requests; null when the request sent none,
	 * since getFirst returns null for a missing header.
	 */
	private final List<String> cookies = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		// Port 0 lets the OS choose a free port; the chosen port is read back through getAddress
		// once the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
				cookies.add(ex.getRequestHeaders().getFirst("Cookie"));
				// getPath leaves out the query, so "/iapi/user/login/?x=1" still counts as the
				// login path.
				boolean login = ex.getRequestURI().getPath().equals("/iapi/user/login/");
				if (login && ex.getRequestMethod().equals("POST")) {
					ex.getResponseHeaders().add("Set-Cookie", "sessionid=abc; Path=/");
				}
				// For example, GET /iapi/other/ is neither the login path nor a POST, so it gets
				// 400 and the bytes of 密码错误.
				byte[] body = (login || ex.getRequestMethod().equals("POST") ? "{\"username\":\"amy\"}" : "密码错误").getBytes("UTF-8");
				// The length is the UTF-8 byte count, not the character count, and these headers
				// must be sent before the body is written.
				ex.sendResponseHeaders(login || ex.getRequestMethod().equals("POST") ? 200 : 400, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		// The tests call URLs on other hosts, and the asserted request lines show that only their
		// path and query arrive here.
		System.setProperty("appbuild.server", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		// Cleared so later test classes never see this stopped server's address.
		System.clearProperty("appbuild.server");
		server.stop(0);
	}

	@Test
	public void requestGoesToTheServerWithChannelIdAndKeepsTheSession() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", "amy");
		ResultData login = APIHttp.post("http://iapi.appbuild.example/iapi/user/login/", params);
		assertTrue(ResultManager.isOk(login));
		assertEquals("{\"username\":\"amy\"}", login.getData());
		assertEquals("POST /iapi/user/login/?channel_id=1", requests.get(0));
		assertNull(cookies.get(0));

		ResultData user = APIHttp.get("http://app-service.example/iapi/user/login/?x=1");
		assertTrue(ResultManager.isOk(user));
		// Because the URL already has a query, channel_id=1 is joined to it with & instead of ?.
		assertEquals("GET /iapi/user/login/?x=1&channel_id=1", requests.get(1));
		// The session cookie set by the login reply is sent even though this URL names a different
		// host.
		assertTrue(cookies.get(1).contains("sessionid=abc"));
	}

	@Test
	public void failureKeepsHttpCodeAndServerMessage() {
		ResultData data = APIHttp.get("http://iapi.appbuild.example/iapi/other/");
		assertFalse(ResultManager.isOk(data));
		assertEquals(400, data.getHttpCode());
		assertEquals("密码错误", data.getMessage());
	}
}
