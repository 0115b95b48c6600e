/*
 * Value object for the saved login: phone, password, session id, app version code, environment
 * number and whether the push alias was set. Only the alias flag can change after construction.
 * LoginProfile writes and reads it field by field.
 */
package com.quatevia.engineer.local;

public class LoginInfo {

	private String phone;
	private String password;
	private String sessionId;
	private int versionCode;
	private int env;
	private boolean setAlias;

	public LoginInfo(String phone, String password, String sessionId, int versionCode, int env, boolean setAlias) {
		this.phone = phone;
		this.password = password;
		this.sessionId = sessionId;
		this.versionCode = versionCode;
		this.env = env;
		this.setAlias = setAlias;
	}

	public String getPhone() {
		return phone;
	}

	public String getPassword() {
		return password;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public int getEnv() {
		return env;
	}

	public boolean isSetAlias() {
		return setAlias;
	}

	public void setSetAlias(boolean setAlias) {
		this.setAlias = setAlias;
	}
}
