/*
 * Runs the protection path once by hand and prints what happens. It loads the native engine and
 * starts ProtectServer with period 60 and the comma-separated names from the hackapps property. It
 * then fetches that list through WrapperHttp and prints the response. Last, it plants the process
 * given by the process property and prints the warning dialog, if one appears.
 */
package com.daldavel.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Does the engine's part: mvn test -Dtest=Example -Dhackapps=speedhack,cheat -Dprocess=com.evil.speedhack */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		WrapperHttpTest.loadEngine();
		HttpServer server = ProtectServer.start(60, System.getProperty("hackapps", "speedhack").split(","));
		try {
			WrapperHttp http = new WrapperHttp();
			http.netHttpOpenEx("http://protect-server.example/common/protect/check.c2s");
			http.netHttpSetRequestMethodEx("POST", "");
			http.netHttpConnectEx(1);
			// Returns once the request has left STATUS_CONNECT or about 5 seconds have passed, so
			// a slow reply still prints whatever was read by then.
			WrapperHttpTest.await(http);
			System.out.println("response " + http.netHttpGetResponseCodeEx() + " " + http.netHttpGetTypeEx() + ": " + http.netHttpGetResponseBody());
			http.netHttpCloseEx();

			Activity activity = WrapperProtectionTest.activity();
			WrapperProtectionTest.runningProcess(activity, System.getProperty("process", "com.evil.speedhack"));
			new WrapperProtection(activity).getDataFromWeb();
			// The wait gives up after 500 rounds of 10 ms, so null means no dialog appeared in
			// about 5 seconds.
			AlertDialog dialog = WrapperProtectionTest.awaitDialog();
			System.out.println(dialog == null ? "no dialog: no hack app is running"
					: "dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		} finally {
			// ProtectServer binds the fixed port 80, so it is stopped even when a step above
			// throws, or the next run could not bind it.
			server.stop(0);
		}
	}
}
