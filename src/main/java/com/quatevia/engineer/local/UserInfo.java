/*
 * Mutable pair of phone and head-image reference. DBAccesser and PersonCenterParser fill it.
 */
package com.quatevia.engineer.local;

public class UserInfo {

	private String phone;
	private String headImage;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getHeadImage() {
		return headImage;
	}

	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}
}
