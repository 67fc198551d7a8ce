/*
 * Tests the login, register and forgot-password screens against ShiFangServer. A test asks for a
 * code, reads it back with ShiFangServer.authCode, submits the form, and then checks the static
 * sign-in fields of ShiFangApplication along with the saved preferences. Each test uses its own
 * phone number.
 */
package com.evrovan.shifang.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovan.shifang.AppTestBase;
import com.evrovan.shifang.R;
import com.evrovan.shifang.activity.WebViewActivity;
import com.evrovan.shifang.application.ShiFangApplication;
import com.evrovan.shifang.network.ResponseCallBack;
import com.evrovan.shifang.server.ShiFangServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void signInByCodeWithCountdownAndMistakes() {
		String uid = "13910000010";
		LoginActivity login = open(LoginActivity.class, null);
		// A seven-digit number is rejected with a toast before any code is sent.
		type(login, R.id.phonenumber, "1391000");
		click(login, R.id.newcheckcode);
		toast("手机号不合法");
		type(login, R.id.phonenumber, uid);
		String code = getCode(login, uid);
		TextView time = login.findViewById(R.id.time);
		assertEquals("59", time.getText().toString());
		assertFalse(login.findViewById(R.id.newcheckcode).isShown());
		// After the code is sent the label shows 59, and each one-second idle lowers it by one. At
		// 0 it shows "60" again and the send-code button returns, 59 seconds in all.
		for (int left = 58; left >= 0; left--) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(left == 0 ? "60" : String.valueOf(left), time.getText().toString());
		}
		assertTrue(login.findViewById(R.id.newcheckcode).isShown());
		assertFalse(login.findViewById(R.id.reset_checkcode).isShown());

		// A password sign-in with a number that was never registered is refused as not registered.
		click(login, R.id.top_passwd);
		type(login, R.id.loginpassWd, "secret");
		click(login, R.id.passWdLoginBtn);
		toast("用户未注册");
		// Switching back to the code tab clears the selected state of the sign-in button.
		click(login, R.id.top_check_passwd);
		assertFalse(login.findViewById(R.id.passWdLoginBtn).isSelected());
		// A wrong code, the real one with "9" added, is rejected, and then the real code signs in
		// and closes the screen.
		type(login, R.id.checkpassWd, code + "9");
		click(login, R.id.passWdLoginBtn);
		toast("验证码错误");
		type(login, R.id.checkpassWd, code);
		click(login, R.id.passWdLoginBtn);
		waitFor(login::isFinishing);
		assertSignedIn(uid);
	}

	@Test
	public void registerSignsInAndClosesLogin() {
		String uid = "13910000011";
		LoginActivity login = open(LoginActivity.class, null);
		click(login, R.id.register);
		// Opens the register screen from the intent that the login screen started.
		RegisterActivity register = open(RegisterActivity.class, shadowOf(login).getNextStartedActivity());
		// The agreement link opens WebViewActivity with the agreement page's URL under
		// "key_open_url".
		click(register, R.id.register_protocal);
		Intent agreement = shadowOf(register).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), agreement.getComponent().getClassName());
		assertEquals(ShiFangApplication.getHtmlUrl("/shifang/register/agreement.html", ""),
				agreement.getStringExtra("key_open_url"));

		type(register, R.id.phonenumber, uid);
		type(register, R.id.checkpassWd, getCode(register, uid));
		type(register, R.id.loginpassWd, "reg-pw");
		click(register, R.id.passWdLoginBtn);
		// A finished registration signs in and closes both the register screen and the login
		// screen behind it.
		waitFor(() -> register.isFinishing() && login.isFinishing());
		assertSignedIn(uid);
		waitFor(passwordLogin(uid, "reg-pw")::isFinishing);
	}

	@Test
	public void resetPasswordFromSettingsAndFromLogin() {
		String uid = "13910000012";
		// from=1 with a uid is the entry from settings: a different title, the number filled in,
		// and the number field disabled.
		Intent settings = new Intent(RuntimeEnvironment.getApplication(), ForgetPassWdActivity.class)
				.putExtra("from", 1).putExtra("uid", uid);
		ForgetPassWdActivity fromSettings = open(ForgetPassWdActivity.class, settings);
		assertEquals("重新设置密码", ((TextView) fromSettings.findViewById(R.id.topTitle)).getText().toString());
		EditText number = fromSettings.findViewById(R.id.phonenumber);
		assertEquals(uid, number.getText().toString());
		assertFalse(number.isEnabled());
		type(fromSettings, R.id.checkpassWd, getCode(fromSettings, uid));
		type(fromSettings, R.id.loginpassWd, "old-pw");
		click(fromSettings, R.id.passWdLoginBtn);
		waitFor(fromSettings::isFinishing);
		assertSignedIn(uid);

		LoginActivity login = open(LoginActivity.class, null);
		click(login, R.id.forgetPasswd);
		Intent forget = shadowOf(login).getNextStartedActivity();
		// Entering from the login screen sets "from" to 0.
		assertEquals(0, forget.getIntExtra("from", -1));
		ForgetPassWdActivity fromLogin = open(ForgetPassWdActivity.class, forget);
		type(fromLogin, R.id.phonenumber, uid);
		type(fromLogin, R.id.checkpassWd, getCode(fromLogin, uid));
		type(fromLogin, R.id.loginpassWd, "new-pw");
		click(fromLogin, R.id.passWdLoginBtn);
		waitFor(() -> fromLogin.isFinishing() && login.isFinishing());

		// After the reset, the old password is refused and the new one signs in.
		passwordLogin(uid, "old-pw");
		toast("用户密码错误");
		waitFor(passwordLogin(uid, "new-pw")::isFinishing);
	}

	@Test
	public void everyErrnoShowsItsToast() {
		// Error numbers and toasts are paired by index, for example errno 12 with the
		// wrong-password toast.
		int[] errnos = {1, 3, 4, 11, 12, 13, 14};
		String[] toasts = {"手机号不合法", "验证码短信发送失败", "操作频繁，请稍后重试", "用户未注册", "用户密码错误", "验证码错误", "验证码超时"};
		for (Class<? extends Activity> screen : java.util.Arrays.asList(
				LoginActivity.class, RegisterActivity.class, ForgetPassWdActivity.class)) {
			// Each of the three screens is itself the ResponseCallBack for its replies, so an
			// error reply can be fed in directly.
			ResponseCallBack callBack = (ResponseCallBack) open(screen, null);
			for (int i = 0; i < errnos.length; i++) {
				JsonObject reply = new JsonObject();
				reply.addProperty("code", "error");
				reply.addProperty("errno", errnos[i]);
				callBack.onSuccess(reply, 0);
				assertEquals(screen.getSimpleName(), toasts[i], ShadowToast.getTextOfLatestToast());
			}
		}
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	private static void toast(String text) {
		// Replies arrive asynchronously, so this waits until the latest toast matches instead of
		// checking it once.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Asks for a code and waits, a second at a time, for the countdown it starts. */
	private static String getCode(Activity screen, String uid) {
		click(screen, R.id.newcheckcode);
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return screen.findViewById(R.id.reset_checkcode).isShown();
		});
		return ShiFangServer.authCode(uid);
	}

	/**
	 * Starts a fresh login screen and submits a password sign-in without waiting. The caller
	 * decides what to wait for.
	 */
	private static LoginActivity passwordLogin(String uid, String password) {
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.phonenumber, uid);
		click(login, R.id.top_passwd);
		type(login, R.id.loginpassWd, password);
		click(login, R.id.passWdLoginBtn);
		return login;
	}

	/**
	 * Checks both the in-memory sign-in state and the copy saved in preferences.
	 */
	private static void assertSignedIn(String uid) {
		assertTrue(ShiFangApplication.LOGIN);
		assertEquals(uid, ShiFangApplication.UID);
		assertTrue(ShiFangApplication.preferences.getBoolean("login", false));
		assertEquals(uid, ShiFangApplication.preferences.getString("uid", null));
	}
}
