/*
 * Runs four AsyncNetWorkTasks against the test server, each with its own request code, and checks
 * which of them report to the Callback. An unknown path fails with the message "404", a successful
 * reply reports "ok", and a task that is stopped or has no URL reports nothing.
 */
package com.evrovan.shifang.network;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import com.evrovan.shifang.AppTestBase;
import com.evrovan.shifang.application.ShiFangApplication;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AsyncNetWorkTaskTest extends AppTestBase {

	private static final String REPLY = ShiFangApplication.getUrl("/tcm_sugg", "&num=1&querystr=x");

	private final List<String> calls = new ArrayList<String>();

	private final AsyncNetWorkTask.Callback callback = new AsyncNetWorkTask.Callback() {
		@Override
		public void onFailure(Throwable ex, int requestcode) {
			calls.add(requestcode + " failed " + ex.getMessage());
		}

		@Override
		public void onSuccess(byte[] responseBody, int requestcode) {
			calls.add(requestcode + " ok");
		}
	};

	@Test
	public void repliesReachCallbackUnlessStoppedOrWithoutUrl() {
		new AsyncNetWorkTask(callback, ShiFangApplication.getUrl("/nothing", ""), AsyncNetWorkTask.GET, 1).execute();
		AsyncNetWorkTask stopped = new AsyncNetWorkTask(callback, REPLY, AsyncNetWorkTask.GET, 2);
		stopped.execute();
		// Stopping a task after it has started still keeps its reply from the callback.
		stopped.setStopped(true);
		AsyncNetWorkTask noUrl = new AsyncNetWorkTask(callback, null, AsyncNetWorkTask.GET, 3);
		noUrl.execute();
		new AsyncNetWorkTask(callback, REPLY, AsyncNetWorkTask.GET, 4).execute();
		// execute() runs AsyncTasks one after another, so once task 4 reports, the earlier tasks
		// are done and the full list can be compared.
		waitFor(() -> calls.contains("4 ok"));
		assertEquals(Arrays.asList("1 failed 404", "4 ok"), calls);
		// A task without a URL is never started and stays PENDING.
		assertEquals(AsyncTask.Status.PENDING, noUrl.getStatus());
	}
}
