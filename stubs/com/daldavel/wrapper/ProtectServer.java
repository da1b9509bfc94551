/* Stand-in for the protect server: answers the list refresh on 127.0.0.1:80
 * (stubs/hosts points protect-server.example there) with the period and the
 * package names it was started with. Compiled with the tests. */
package com.daldavel.wrapper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtectServer {
	public static HttpServer start(int period, String... packageNames) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/common/protect/check.c2s", exchange -> {
			try {
				byte[] body = new JSONObject().put("period", period)
						.put("packagename", new JSONArray(Arrays.asList(packageNames))).toString().getBytes();
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
		server.start();
		return server;
	}
}
