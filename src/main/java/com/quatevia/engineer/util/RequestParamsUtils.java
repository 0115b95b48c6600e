/*
 * Sends a form-encoded POST to the configured server url plus the method, on a new thread, and
 * parses the reply with the given parser. The outcome is delivered on the main thread. Any
 * exception while connecting, writing, reading or parsing leaves the response null, and then
 * errorListener.onErrorResponse runs instead of listener.onResCallback.
 */
package com.quatevia.engineer.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quatevia.engineer.R;
import com.quatevia.engineer.listener.ResCallbackListener;
import com.quatevia.engineer.listener.ResErrorListener;
import com.quatevia.engineer.local.LoginProfile;
import com.quatevia.engineer.parse.ParserBase;
import com.quatevia.engineer.response.ResponseBase;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * 在子线程以表单POST请求服务器，在主线程回调解析结果
 */
public class RequestParamsUtils {

	public static void setRequestParams(Context context, Map<String, String> params, final String method, boolean needSession, final ParserBase parser,
			final ResCallbackListener listener, final ResErrorListener errorListener) {
		// Copies the caller's map, so adding sessionId never alters it. Null params give an empty
		// body unless a session is added.
		Map<String, String> map = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
		if (needSession) {
			// Reads the session from preferences on every request, so a logout or a new login
			// takes effect on the next call.
			map.put("sessionId", LoginProfile.getLoginInfo(context).getSessionId());
		}
		final StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// For example, {a="1 2", b="x&y"} becomes a=1+2&b=x%26y. Values are encoded but keys
			// are not, and pairs follow HashMap order, which is unspecified.
			body.append(body.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue()));
		}
		final String url = context.getString(R.string.server_url) + method;
		// Bound to the main looper, so callbacks run on the UI thread whichever thread called this
		// method.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {

			@Override
			public void run() {
				ResponseBase response = null;
				try {
					URLConnection conn = new URL(url).openConnection();
					conn.setDoOutput(true);
					conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
					// With the "\A" delimiter, next returns the whole stream as one token. An
					// empty body throws NoSuchElementException, which the catch below handles like
					// any other failure.
					response = parser.parse(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
				} catch (Exception e) {
					LogUtil.e(method, "---请求失败--" + e);
				}
				// Final copy so the Runnable can read the outcome.
				final ResponseBase result = response;
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (result != null) {
							listener.onResCallback(method, result);
						} else {
							errorListener.onErrorResponse();
						}
					}
				});
			}
		}.start();
	}
}
