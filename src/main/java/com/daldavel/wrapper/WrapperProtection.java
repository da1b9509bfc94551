/*
 * Checks whether any running process, recent task or running service has a name that contains an
 * entry of a package list, and if one does, shows a non-cancelable dialog and ends the process
 * after five seconds. Native code supplies the list and a bit mask of enabled checks when the
 * object is built. getDataFromWeb can replace the list with one fetched from a server as JSON,
 * pass it to native code with an expiry time, and rerun the check. Each check is skipped unless
 * its bit is set in mType[0].
 */
package com.daldavel.wrapper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.Context;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WrapperProtection {
	/**
	 * Bit flags tested against mType[0]; a mask of 5, for example, enables the process and service
	 * checks but not the task check.
	 */
	private static final int MemoryHackCheckType_Process = 1;
	private static final int MemoryHackCheckType_Task = 2;
	private static final int MemoryHackCheckType_Service = 4;
	
	private Activity mActivity = null;
	private AlertDialog mResultDialog = null;
	private String[] mHackAppList = null;
	/**
	 * A one-element array, so native code can write the check mask back through the parameter.
	 */
	private int[] mType = new int[1];
	
	public WrapperProtection(Activity activity) {
		
		mActivity = activity;
		// Passes the current time; the returned array is cast to String[] and used as the list of
		// name fragments.
		mHackAppList = (String[])nativeHackAppDataInitialize(System.currentTimeMillis(), mType);
		
	}
	
	/**
	 * Returns true when a match was found and the exit dialog was scheduled, false otherwise; the
	 * checks run in order, and || stops at the first match.
	 */
	public boolean excute() {
		
		boolean res = true;
		
		ActivityManager am = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);

		if (checkRunningProcess(am) ||
			checkTask(am, 50) ||
			checkRunningService(am, 50)) {
			showDialogAndExit();
		} else {
			res = false;
		}
		
		return res;

	}
	
	public void getDataFromWeb() {
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost("http://protect-server.example/common/protect/check.c2s");
					
					HttpParams params = httpPost.getParams();
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);
					
					HttpResponse response = httpClient.execute(httpPost);
					HttpEntity entity = response.getEntity();
					String result = EntityUtils.toString(entity);
					
					JSONObject jsonObject = new JSONObject(result);
					// The expiry time is now plus the server's period, which is given in seconds
					// and converted to milliseconds.
					long timestamp = System.currentTimeMillis() + jsonObject.getInt("period") * 1000L;
					
					JSONArray jsonArray = jsonObject.getJSONArray("packagename");
					String hackAppList[] = new String[jsonArray.length()];
					
					for (int i = 0; i < jsonArray.length(); i++) {
						hackAppList[i] = jsonArray.getString(i);
					}
					
					// The list is assigned from the background thread and then checked at once by
					// rerunning excute.
					WrapperProtection.this.mHackAppList = hackAppList;
					nativeSetHackAppData(WrapperProtection.this.mHackAppList, timestamp);
					excute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		t.start();
		
	}
	
	private boolean checkRunningProcess(ActivityManager am) {
		
		if ((mType[0] & MemoryHackCheckType_Process) != 0) {
			List<RunningAppProcessInfo> runningProcess = am.getRunningAppProcesses();
			for (int i = 0; i < runningProcess.size(); i++) {
				for (int j = 0; j < mHackAppList.length; j++) {
					// Matching is by substring, so an entry matches any process name that contains
					// it.
					if (runningProcess.get(i).processName.contains(mHackAppList[j])) {
						return true;
					}
				}
			}
		}
		
		return false;
		
	}
	
	private boolean checkRunningService(ActivityManager am, int getServiceCount) {
		
		if ((mType[0] & MemoryHackCheckType_Service) != 0) {
			// Only the first getServiceCount services reported are examined.
			List<RunningServiceInfo> rs = am.getRunningServices(getServiceCount);
			for (int i = 0; i < rs.size(); i++) {
				for (int j = 0; j < mHackAppList.length; j++) {
					if (rs.get(i).service.getPackageName().contains(mHackAppList[j])) {
						return true;
					}
				}
			}
		}
		
		return false;
		
	}
	
	private boolean checkTask(ActivityManager am, int getTaskCount) {
		
		if ((mType[0] & MemoryHackCheckType_Task) != 0) {
			List<RunningTaskInfo> runningTask = am.getRunningTasks(getTaskCount);
			for (int i = 0; i < runningTask.size(); i++) {
				for (int j = 0; j < mHackAppList.length; j++) {
					if (runningTask.get(i).topActivity.getPackageName().contains(mHackAppList[j])) {
						return true;
					}
				}
			}
		}
		
		return false;
		
	}
	
	public void showDialogAndExit() {
		
		// A dialog is built only while none has been assigned, and it is created on the UI thread.
		if (mResultDialog == null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// The icon and the message are looked up by resource name at runtime, while
					// the title is fixed.
					int iconResourceId =  mActivity.getResources().getIdentifier("alert_dialog_icon", "drawable", mActivity.getPackageName());
					int stringResourceId =  mActivity.getResources().getIdentifier("util_context", "string", mActivity.getPackageName());
					
					AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
					ad.setTitle("Memory Hack Application Detected");
					ad.setIcon(iconResourceId);
					ad.setMessage(stringResourceId);
					ad.setCancelable(false);
					mResultDialog = ad.create();
					mResultDialog.show();
		
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								// The five-second wait runs on a separate thread so the UI thread
								// stays free to show the dialog; the exit follows even if the
								// sleep is interrupted.
								Thread.sleep(5000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							mResultDialog.dismiss();
							System.exit(0);
						}
					});
					t.start();
				}
			});
		}
	}
	
	/**
	 * Both methods are implemented in native code.
	 */
	private native Object[] nativeHackAppDataInitialize(long curTime, int[] type);
	private native void nativeSetHackAppData(String[] packagename, long timestamp);
	

}
