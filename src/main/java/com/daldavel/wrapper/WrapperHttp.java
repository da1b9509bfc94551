/*
 * Wraps one HttpURLConnection request in a small status machine driven by integer codes and a
 * native callback. A caller opens a URL, may set the method, body and headers while not connected,
 * and then starts the request. A background thread sends the request, buffers the body for a 200
 * or 301 reply, sets the status to STATUS_CALLBACK and reports the outcome through
 * nativeConnectCB. The response getters return data only while the status is STATUS_CALLBACK, and
 * closing moves it to STATUS_DISCONNECT. The status, connection and body fields are shared between
 * the caller's thread and the request thread.
 */
package com.daldavel.wrapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

public class WrapperHttp {
	/**
	 * These values are held in iHttpStatus; isConnected treats STATUS_CONNECT and STATUS_CALLBACK
	 * as connected, and the request setters refuse changes in those states or in STATUS_ERROR.
	 */
	public static final int STATUS_ERROR = -1;
	public static final int STATUS_INIT = 0;
	public static final int STATUS_CONNECT = 1;
	public static final int STATUS_CALLBACK = 2;
	public static final int STATUS_DISCONNECT = 3;
	
	private URL targetURL;
	private enum RequestMethod { GET, HEAD, POST };
	private RequestMethod eRequestMethod = RequestMethod.GET;
	private HttpURLConnection conn = null;
	private StringBuilder builderReceiveMessage = null;
	private String strPostMessage;
	/**
	 * Headers copied onto the connection when the request starts; the capacity of 7 is only a
	 * sizing hint.
	 */
	private HashMap<String, String> requestPropertyMap = new HashMap<String, String>(7);
	/**
	 * Used for both the connect timeout and the read timeout, in milliseconds.
	 */
	private int iTimeout = 5000;
	/**
	 * Set by the request thread before the callback: 0 after a body was read, -1 for any other
	 * response code.
	 */
	private int iReadStatus;
	private int iHttpStatus;
	
	/**
	 * Returns false and sets STATUS_ERROR when the string is not a well-formed URL, which blocks
	 * the request setters and getters; otherwise resets the status to STATUS_INIT.
	 */
	public boolean netHttpOpenEx(String _url) {
		boolean result = false;
		
		setURL(_url);
		
		if (targetURL == null) {
			iHttpStatus = STATUS_ERROR;
		} else {
			iHttpStatus = STATUS_INIT;
			result = true;
		}
			
		return result;
	}
	
	/**
	 * Returns -7 without starting anything while a request is in STATUS_CONNECT; otherwise returns
	 * 0 at once, and the result arrives later through nativeConnectCB with the given descriptor.
	 */
	public int netHttpConnectEx(final int _fd) {
		int result = 0;
		
		if (iHttpStatus == STATUS_CONNECT) {
			result = -7;
		} else {
			iHttpStatus = STATUS_CONNECT;
			
			Thread connectThread = new Thread() {
				public void run() {
					try {
						conn = (HttpURLConnection) targetURL.openConnection();
						conn.setRequestMethod(eRequestMethod.name());
						
						Iterator<String> iterator = requestPropertyMap.keySet().iterator();
						while (iterator.hasNext()) {
							String key = iterator.next();
							String value = requestPropertyMap.get(key);
							
							conn.setRequestProperty(key, value);
						}
						
						conn.setUseCaches(false);
						conn.setConnectTimeout(iTimeout);
						conn.setReadTimeout(iTimeout);
						
						// GET and HEAD only read; POST also writes strPostMessage as the body, and
						// the finally block closes the stream even when the write throws.
						switch(eRequestMethod) {
							case GET:
							case HEAD:
								conn.setDoInput(true);
								break;
							case POST:
								conn.setDoInput(true);
								conn.setDoOutput(true);
								
								DataOutputStream out = null;
								
								try {
									out = new DataOutputStream(conn.getOutputStream());
									// getBytes without an argument encodes with the platform
									// default charset.
									out.write(strPostMessage.getBytes());
									out.flush();
								} finally { 
									if (out != null) {
										out.close();
									}
								}
								break;
						}
						
						// getResponseCode sends the request and waits for the status line, so both
						// timeouts apply from here on.
						switch (conn.getResponseCode()) {
							case HttpURLConnection.HTTP_OK:
							case HttpURLConnection.HTTP_MOVED_PERM:
								// Only 200 and 301 bodies are read; a 404, for example, leaves
								// builderReceiveMessage unchanged, sets iReadStatus to -1 and is
								// still followed by the callback with -1.
								BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
								builderReceiveMessage = new StringBuilder();
								char[] buffer = new char[1024];
								int iRead;
								
								while ((iRead = in.read(buffer)) != -1) {
									builderReceiveMessage.append(buffer, 0, iRead);
								}
								
								in.close();
								iReadStatus = 0;
								break;
							default:
								iReadStatus = -1;
						}
						
						// The status changes before the callback, so native code that is called
						// back can already use the response getters.
						iHttpStatus = STATUS_CALLBACK;
						nativeConnectCB(_fd, iReadStatus);
					} catch (java.io.IOException e) {
						e.printStackTrace();
						
						iHttpStatus = STATUS_ERROR;
						nativeConnectCB(_fd, -1);
					}
				}
			};
			connectThread.start();
		}
		
		return result;
	}
	
	/**
	 * Returns null unless the request finished in STATUS_CALLBACK and a body was read.
	 */
	public String netHttpGetResponseBody() {
		String result = null;
		
        if (iHttpStatus == STATUS_CALLBACK) {
        	if (builderReceiveMessage != null) {
        		result = builderReceiveMessage.toString();
        	}
		}
		
        return result;
	}
	
	public int getReadStatus() {
		return iReadStatus;
	}
	
	/**
	 * Disconnects at most once; later calls do nothing because the status is already
	 * STATUS_DISCONNECT.
	 */
	public void netHttpCloseEx() {
		if (conn != null && iHttpStatus != STATUS_DISCONNECT) {
			iHttpStatus = STATUS_DISCONNECT;
			conn.disconnect();
		}
	}
	
	private void setURL(String _url) {
		try {
			targetURL = new URL(_url);
		} catch (MalformedURLException e) {
			targetURL = null;
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns -1 while connected or after an error, -9 for any name other than GET, HEAD or POST
	 * (compared case-sensitively), and 0 on success; the message is stored only for POST.
	 */
	public int netHttpSetRequestMethodEx(String _method, String _msg) {
		int result = -1;
		
		if (!(isConnected()) && iHttpStatus != STATUS_ERROR) {
			if (_method.equals(RequestMethod.GET.name())) {
				eRequestMethod = RequestMethod.GET;
			} else if (_method.equals(RequestMethod.HEAD.name())) {
				eRequestMethod = RequestMethod.HEAD;
			} else if (_method.equals(RequestMethod.POST.name())) {
				eRequestMethod = RequestMethod.POST;
				strPostMessage = _msg;
			} else {
				return -9;
			}
			
			result = 0;
		}
		
		return result;
	}
	
	public String netHttpGetRequestMethodEx() {
		String result = null;
		
		if (!isConnected() && iHttpStatus != STATUS_ERROR) {
			result = eRequestMethod.name();
		}
		
		return result;
	}
	
	/**
	 * Replaces any earlier value for the same key; returns -1 while connected or after an error.
	 */
	public int netHttpSetRequestPropertyEx(String _key, String _value) {
		int result = -1;
		
		if (!(isConnected()) && iHttpStatus != STATUS_ERROR) {
			if (requestPropertyMap.containsKey(_key)) {
				requestPropertyMap.remove(_key);
			}
			
			requestPropertyMap.put(_key, _value);
			
			result = 0;
		}
		
		return result;
	}
	
	public String netHttpGetRequestPropertyEx(String _key) {
		String result = null;
		
		if (!isConnected() && iHttpStatus != STATUS_ERROR) {
			result = requestPropertyMap.get(_key);
		}
		
		return result;
	}
	
	/**
	 * Returns -1 outside STATUS_CALLBACK or when reading the code throws.
	 */
	public int netHttpGetResponseCodeEx() {
		int result = -1;
		
		if (iHttpStatus == STATUS_CALLBACK) {
			try {
				result = conn.getResponseCode();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public String netHttpGetResponseMessageEx() {
		String result = null;
		
		if (iHttpStatus == STATUS_CALLBACK) {
			try {
				result = conn.getResponseMessage();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public String netHttpGetHeaderFieldEx(String _key) {
		String result = null;
		
		if (iHttpStatus == STATUS_CALLBACK) {
        	result = conn.getHeaderField(_key);
		}
		
		return result;
	}
	
	public String netHttpGetEncodingEx() {
		String result = null;
		
		if (iHttpStatus == STATUS_CALLBACK) {
        	result = conn.getContentEncoding();
		}
		
		return result;
	}
	
	public String netHttpGetTypeEx() {
		String result = null;
		
		if (iHttpStatus == STATUS_CALLBACK) {
        	result = conn.getContentType();
		}
		
		return result;
	}
	
	/**
	 * Returns -1 both outside STATUS_CALLBACK and when the connection reports no length.
	 */
	public int netHttpGetLengthEx() {
		int result = -1;
		
		if (iHttpStatus == STATUS_CALLBACK) {
        	result = conn.getContentLength();
		}
		
		return result;
	}
	
	public boolean isConnected() {
		return (iHttpStatus == STATUS_CONNECT || iHttpStatus == STATUS_CALLBACK);
	}
	
	public int getHttpStatus() {
		return iHttpStatus;
	}
	
	/**
	 * Implemented in native code; it receives the descriptor given to netHttpConnectEx and a
	 * status of 0 or -1.
	 */
	public static native void nativeConnectCB(int fd, int status);
}
