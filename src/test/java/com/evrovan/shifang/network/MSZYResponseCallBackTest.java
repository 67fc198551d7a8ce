/*
 * MSZYResponseCallBack parses reply bytes as JSON and passes them to the wrapped ResponseCallBack,
 * with one exception. On errno 15 it shows a toast, signs out both in memory and in preferences,
 * restarts at SplashActivity in a cleared task, and sends sf_login_out, all without telling the
 * wrapped callback. Every other reply reaches the wrapped callback, including other errors and
 * bodies that are not JSON.
 */
package com.evrovan.shifang.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evrovan.shifang.AppTestBase;
import com.evrovan.shifang.activity.SplashActivity;
import com.evrovan.shifang.application.ShiFangApplication;
import com.evrovan.shifang.server.ShiFangServer;
import com.evrovan.shifang.util.ShiFangUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MSZYResponseCallBackTest extends AppTestBase {

	private final List<Object> received = new ArrayList<Object>();

	private final MSZYResponseCallBack callBack = new MSZYResponseCallBack(new ResponseCallBack() {
		@Override
		public void onSuccess(Object obj, int requestType) {
			received.add(obj);
		}

		@Override
		public void onFailure(Throwable ex, int requestType) {
			received.add(ex);
		}
	});

	@Test
	public void errno15SignsOutAndRestarts() {
		ShiFangUtil.submitEdit(true, "13910000013");
		int sent = ShiFangServer.requests.size();
		callBack.onSuccess(bytes("{\"code\":\"error\",\"errno\":15}"), 0);

		assertEquals("您已在其他设备上登录，当前登录状态失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertFalse(ShiFangApplication.LOGIN);
		assertFalse(ShiFangApplication.preferences.getBoolean("login", true));
		assertEquals("", ShiFangApplication.preferences.getString("uid", null));
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Masks the flags so that any other flags set on the intent do not fail the check.
		assertEquals(flags, restart.getFlags() & flags);
		// The sign-out request is logged asynchronously. The list is copied before taking a
		// subList because a subList of a list that has grown since throws an exception.
		waitFor(() -> new ArrayList<String>(ShiFangServer.requests).subList(sent, ShiFangServer.requests.size())
				.contains("sf_login_out"));
		assertTrue(received.isEmpty());
	}

	@Test
	public void otherRepliesReachTheWrappedCallBack() {
		ShiFangUtil.submitEdit(true, "13910000014");
		// An error reply other than 15 reaches the wrapped callback as parsed JSON, and a body
		// that is not JSON reaches it as a JsonSyntaxException. The user stays signed in.
		callBack.onSuccess(bytes("{\"code\":\"error\",\"errno\":13}"), 2);
		callBack.onSuccess(bytes("not json"), 2);

		assertEquals(2, received.size());
		assertEquals(13, ((JsonObject) received.get(0)).get("errno").getAsInt());
		assertTrue(received.get(1) instanceof JsonSyntaxException);
		assertTrue(ShiFangApplication.LOGIN);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static byte[] bytes(String body) {
		return body.getBytes(StandardCharsets.UTF_8);
	}
}
