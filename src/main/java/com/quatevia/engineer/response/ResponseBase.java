/*
 * Common reply holder: a numeric result, where ParserBase treats 1 as success, and the server's
 * message.
 */
package com.quatevia.engineer.response;

public class ResponseBase {

	private int result;
	private String msg;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
