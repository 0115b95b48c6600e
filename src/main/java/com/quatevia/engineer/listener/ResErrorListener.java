/*
 * Turns a failed request into an ordinary callback. onErrorResponse hands the stored listener a
 * fresh ResponseBase under the stored key, with result left at 0 and the network-failure message.
 */
package com.quatevia.engineer.listener;

import android.content.Context;

import com.quatevia.engineer.response.ResponseBase;

/**
 * 网络或解析失败时，以失败的结果回调
 */
public class ResErrorListener {

	private String mKey;
	private ResCallbackListener mListener;

	public ResErrorListener(Context context, String key, ResCallbackListener listener) {
		mKey = key;
		mListener = listener;
	}

	public void onErrorResponse() {
		ResponseBase response = new ResponseBase();
		response.setMsg("网络连接失败");
		mListener.onResCallback(mKey, response);
	}
}
