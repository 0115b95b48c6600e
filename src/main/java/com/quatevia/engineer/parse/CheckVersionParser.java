/*
 * Builds a CheckVersionResponse from a successful version-check reply. updateStatus is required,
 * and getInt throws JSONException when it is absent. The other three fields fall back to empty
 * strings through optString.
 */
package com.quatevia.engineer.parse;

import android.content.Context;

import com.quatevia.engineer.response.CheckVersionResponse;
import com.quatevia.engineer.response.ResponseBase;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionParser extends ParserBase {

	public CheckVersionParser(Context context) {
		super(context);
	}

	@Override
	protected ResponseBase parseData(JSONObject obj) throws JSONException {
		return new CheckVersionResponse(obj.getInt("updateStatus"), obj.optString("serverVersionShow"), obj.optString("des"), obj.optString("url"));
	}
}
