/*
 * Builds a GetPersonalCenterRes from a successful personal-centre reply, wrapping a UserInfo that
 * holds only the head image. headImage is required: without it getString throws, and
 * RequestParamsUtils then takes the error path.
 */
package com.quatevia.engineer.parse;

import android.content.Context;

import com.quatevia.engineer.local.UserInfo;
import com.quatevia.engineer.response.GetPersonalCenterRes;
import com.quatevia.engineer.response.ResponseBase;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonCenterParser extends ParserBase {

	public PersonCenterParser(Context context) {
		super(context);
	}

	@Override
	protected ResponseBase parseData(JSONObject obj) throws JSONException {
		UserInfo userInfo = new UserInfo();
		userInfo.setHeadImage(obj.getString("headImage"));
		return new GetPersonalCenterRes(userInfo);
	}
}
