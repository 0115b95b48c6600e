/*
 * Personal-centre result wrapping the parsed UserInfo, whose phone the parser leaves unset.
 */
package com.quatevia.engineer.response;

import com.quatevia.engineer.local.UserInfo;

public class GetPersonalCenterRes extends ResponseBase {

	private UserInfo userInfo;

	public GetPersonalCenterRes(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}
}
