/*
 * Runs one HTTP GET or POST on an AsyncTask worker thread and returns the outcome on the main
 * thread through Callback. Setters must be called before execute(). doInBackground opens the
 * connection, optionally writes postData, requires a 200 status and reads the whole body into
 * memory, or also into outputFile. It returns the bytes or the caught exception. onPostExecute
 * sends a Throwable to onFailure and a byte array to onSuccess, both tagged with requestcode.
 */
package com.evrovan.shifang.network;

import android.os.AsyncTask;

import com.evrovan.shifang.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncNetWorkTask extends AsyncTask<Object, Object, Object> {

	Callback callback;

	private int method;

	public static final int GET = 0, POST = 1;

	private String url;

	private int requestcode;

	/**
	 * Once true, onPostExecute drops the result and no callback fires. The request itself still
	 * runs to completion.
	 */
	private boolean stopped = false;

	private boolean doOutPut = false;

	private byte[] postData;

	private HttpURLConnection conn;

	private int connectTimeOut;

	private int readTimeOut;

	private File outputFile;

	/**
	 * When true, the response is never read, the result stays null and no callback fires.
	 */
	private boolean noReply = false;

	public void setDoOutPut(boolean doOutPut) {
		this.doOutPut = doOutPut;
	}

	public void setPostData(byte[] postData) {
		this.postData = postData;
	}

	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public void setNoReply(boolean noReply) {
		this.noReply = noReply;
	}

	public AsyncNetWorkTask(Callback callback) {
		this(callback, null, GET);
	}

	public AsyncNetWorkTask(Callback callback, String url) {
		this(callback, url, GET);
	}

	public AsyncNetWorkTask(Callback callback, String url, int method) {
		this(callback, url, method, 0);
	}

	public AsyncNetWorkTask(Callback callback, String url, int method,
			int requestcode) {
		super();
		this.callback = callback;
		this.url = url;
		this.method = method;
		this.requestcode = requestcode;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (!stopped && result!=null && this.callback != null) {
			if (result instanceof Throwable) {
				this.callback.onFailure((Throwable) result, requestcode);
			} else if (result instanceof byte[]) {
				this.callback.onSuccess((byte[]) result, requestcode);
			}
		}
	}

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		Object result = null;
		try {
			URL u = new URL(this.url);
			conn = (HttpURLConnection) u.openConnection();
			// HttpURLConnection throws from getOutputStream unless doOutput is true. So a POST
			// that carries postData also needs setDoOutPut(true).
			conn.setDoOutput(doOutPut);

			conn.setUseCaches(false);
			conn.setRequestMethod(method == GET ? "GET" : "POST");
			// Timeouts below 1000 ms, including the unset default of 0, are raised to 1000 ms: 300
			// becomes 1000, while 5000 stays 5000.
			conn.setConnectTimeout(connectTimeOut > 1000 ? connectTimeOut
					: 1000);
			conn.setReadTimeout(readTimeOut > 1000 ? readTimeOut : 1000);
			conn.connect();
			if (method == POST && postData != null) {
				OutputStream output = conn.getOutputStream();
				output.write(postData);
				output.flush();
				output.close();
			}
			if (!noReply) {
				int rcode = conn.getResponseCode();
				if (rcode != HttpURLConnection.HTTP_OK) {
					// A non-200 status becomes an Exception whose message is the status, such as
					// "404". The generic catch below turns it into the failure result.
					throw new Exception(rcode + "");
				}
				if (outputFile == null) {
					result = IOUtil.readFromConn(conn);
				} else {
					result = IOUtil.readFromConnAndWrite(conn, outputFile);
				}
				if (result == null) {
					throw new Exception("io exception");
				}

			}

		} catch (MalformedURLException e) {
			result = e;
			e.printStackTrace();
		} catch (IOException e) {
			result = e;
			e.printStackTrace();
		} catch (Exception e) {
			result = e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	public void execute() {
		// A null url, or a method other than GET or POST, is ignored silently: no task runs and
		// the callback is never called.
		if (this.url == null || (method != GET && method != POST)) {
			return;
		}
		super.execute();
	}

	public static interface Callback {

		public void onFailure(Throwable ex, int requestcode);

		public void onSuccess(byte[] responseBody, int requestcode);

	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
}
