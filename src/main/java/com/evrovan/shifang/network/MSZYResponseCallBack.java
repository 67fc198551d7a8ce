/*
 * Adapts AsyncNetWorkTask.Callback to ResponseCallBack by decoding the body as UTF-8 JSON into a
 * JsonObject. A reply with code "error" and errno "15" shows a toast and logs the user out instead
 * of reaching the wrapped callback. Any other object goes to onSuccess.
 */
package com.evrovan.shifang.network;

import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.shifang.application.ShiFangApplication;
import com.evrovan.shifang.util.DefaultGsonUtil;
import com.evrovan.shifang.util.ShiFangUtil;

public class MSZYResponseCallBack implements AsyncNetWorkTask.Callback {

	private ResponseCallBack callBack;

	public MSZYResponseCallBack(ResponseCallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	public void onSuccess(byte[] responseBody, int requestcode) {
		try {
			String json = new String(responseBody, "utf-8");
			JsonParser parser = new JsonParser();
			JsonElement element = parser.parse(json);
			// A body that is not a JSON object throws here, so a malformed reply reaches
			// callBack.onFailure through the catch.
			JsonObject obj = element.getAsJsonObject();
			String code = DefaultGsonUtil.getAsString(obj, "code", null);
			if (code != null && "error".equals(code)) {
				String error_code = DefaultGsonUtil.getAsString(obj, "errno",
						null);
				if ("15".equals(error_code)) {
					Toast.makeText(
							ShiFangApplication.getInstance()
									.getApplicationContext(),
							"您已在其他设备上登录，当前登录状态失效，请重新登录",
							Toast.LENGTH_SHORT).show();
					ShiFangUtil.LogOut(ShiFangApplication.getInstance()
							.getApplicationContext());
					// Returning here means the wrapped callback gets neither onSuccess nor
					// onFailure.
					return;
				}
			}

			if (callBack != null) {
				callBack.onSuccess(obj, requestcode);
			}
		} catch (Throwable e) {
			if (callBack != null) {
				callBack.onFailure(e, requestcode);
			}
		}

	}

	@Override
	public void onFailure(Throwable ex, int requestcode) {
		if (callBack != null) {
			callBack.onFailure(ex, requestcode);
		}
	}

}
