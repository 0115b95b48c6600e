/*
 * Parses a server JSON reply. "result" must be present, and only result 1 calls the subclass
 * parseData; any other value yields a bare ResponseBase. In both cases result and msg are copied
 * onto the response, with msg empty when missing.
 */
package com.quatevia.engineer.parse;

import android.content.Context;

import com.quatevia.engineer.response.ResponseBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把服务器返回的json解析为ResponseBase，子类解析成功时的数据
 */
public class ParserBase {

	public ParserBase(Context context) {
	}

	public ResponseBase parse(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		int result = obj.getInt("result");
		// For example, {"result":0,"msg":"x"} gives a ResponseBase with result 0 and msg "x", and
		// subclass fields are never filled.
		ResponseBase response = result == 1 ? parseData(obj) : new ResponseBase();
		response.setResult(result);
		response.setMsg(obj.optString("msg"));
		return response;
	}

	protected ResponseBase parseData(JSONObject obj) throws JSONException {
		return new ResponseBase();
	}
}
