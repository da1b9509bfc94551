/*
 * Tests WrapperProtection against Robolectric's fake ActivityManager. A hack package is planted as
 * a running process, task or service, and each test checks the warning dialog, the excute result
 * and the recorded exit calls. Before each test a security manager records every System.exit
 * status and throws instead of ending the JVM, and it is removed after each test. Only the process
 * case fetches the list from ProtectServer; the task and service cases call excute with no new
 * fetch.
 */
package com.daldavel.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.security.Permission;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WrapperProtectionTest {
	private static final String HACK = "com.evil.speedhack";
	/**
	 * A thread-safe list, so exit statuses added from another thread are seen by the polling in
	 * awaitExits.
	 */
	private final List<Integer> exits = new CopyOnWriteArrayList<>();

	static Activity activity() {
		// setup() drives the activity through create, start and resume, so it can show dialogs.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	static ShadowActivityManager device(Activity activity) {
		return shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
	}

	static void runningProcess(Activity activity, String name) {
		RunningAppProcessInfo process = new RunningAppProcessInfo();
		process.processName = name;
		// Replaces the fake device's process list with exactly this one entry.
		device(activity).setProcesses(Collections.singletonList(process));
	}

	static AlertDialog awaitDialog() throws InterruptedException {
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(10);
			// Idling the main looper runs posted work, such as showing the dialog, which would not
			// appear while the test thread only sleeps.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Before
	public void catchExit() {
		WrapperHttpTest.loadEngine();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				// Throwing here is what stops the exit from ending the test JVM; the status is
				// recorded first.
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
	}

	@After
	public void releaseExit() {
		System.setSecurityManager(null);
	}

	private void awaitExits(int count) throws InterruptedException {
		// Waits up to 100 rounds of 100 ms, about 10 seconds, then requires exactly count entries,
		// all 0, so a nonzero status or an extra call fails.
		for (int i = 0; i < 100 && exits.size() < count; i++) {
			Thread.sleep(100);
		}
		assertEquals(Collections.nCopies(count, 0), exits);
	}

	@Test
	public void refreshedListFindsProcessTaskAndService() throws Exception {
		HttpServer server = ProtectServer.start(60, "speedhack");
		try {
			Activity withProcess = activity();
			runningProcess(withProcess, HACK);
			new WrapperProtection(withProcess).getDataFromWeb();
			AlertDialog dialog = awaitDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Memory Hack Application Detected", shadowOf(dialog).getTitle().toString());
			assertEquals(withProcess.getString(withProcess.getResources().getIdentifier("util_context", "string", "com.daldavel.wrapper")),
					shadowOf(dialog).getMessage().toString());
			int icon = withProcess.getResources().getIdentifier("alert_dialog_icon", "drawable", "com.daldavel.wrapper");
			assertTrue(icon != 0);
			// The icon is checked by the resource id its drawable was created from.
			assertEquals(icon, shadowOf(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId());
			assertFalse(shadowOf(dialog).isCancelable());
		} finally {
			server.stop(0);
		}

		Activity withTask = activity();
		RunningTaskInfo task = new RunningTaskInfo();
		task.topActivity = new ComponentName(HACK, HACK + ".Main");
		device(withTask).setTasks(Collections.singletonList(task));
		// A task whose top activity is in the hack package is enough for excute to return true.
		assertTrue(new WrapperProtection(withTask).excute());

		Activity withService = activity();
		RunningServiceInfo service = new RunningServiceInfo();
		service.service = new ComponentName(HACK, HACK + ".Service");
		device(withService).setServices(Collections.singletonList(service));
		assertTrue(new WrapperProtection(withService).excute());

		// Expects exactly three exit calls, all with status 0, across the three cases.
		awaitExits(3);
	}

	@Test
	public void expiredListIsNotHandedBackAndNothingMatches() throws Exception {
		Activity activity = activity();
		runningProcess(activity, HACK);
		// With period 0, the test expects excute to find no match later, even though the planted
		// process is still running, and still one exit with status 0.
		HttpServer server = ProtectServer.start(0, "speedhack");
		try {
			new WrapperProtection(activity).getDataFromWeb();
			awaitDialog();
		} finally {
			server.stop(0);
		}
		assertFalse(new WrapperProtection(activity).excute());
		awaitExits(1);
	}
}
