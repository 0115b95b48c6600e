/*
 * Version-check result holding the update status, the displayed server version, the description
 * and the download url, all set once in the constructor. ParserBase fills in result and msg
 * afterwards.
 */
package com.quatevia.engineer.response;

public class CheckVersionResponse extends ResponseBase {

	private int updateStatus;
	private String serverVersionShow;
	private String des;
	private String url;

	public CheckVersionResponse(int updateStatus, String serverVersionShow, String des, String url) {
		this.updateStatus = updateStatus;
		this.serverVersionShow = serverVersionShow;
		this.des = des;
		this.url = url;
	}

	public int getUpdateStatus() {
		return updateStatus;
	}

	public String getServerVersionShow() {
		return serverVersionShow;
	}

	public String getDes() {
		return des;
	}

	public String getUrl() {
		return url;
	}
}
