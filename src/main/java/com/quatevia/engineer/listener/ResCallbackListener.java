/*
 * Receives a parsed reply, keyed by the request's method name.
 */
package com.quatevia.engineer.listener;

import com.quatevia.engineer.response.ResponseBase;

public interface ResCallbackListener {

	void onResCallback(String key, ResponseBase response);
}
