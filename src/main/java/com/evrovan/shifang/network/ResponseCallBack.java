/*
 * Receives parsed JSON or an error, tagged with the caller's request code.
 */
package com.evrovan.shifang.network;

public interface ResponseCallBack {

	public void onSuccess(Object obj, int requestType);

	public void onFailure(Throwable ex, int requestType);

}
