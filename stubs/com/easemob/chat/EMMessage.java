package com.easemob.chat;

/** Stand-in for the Easemob chat SDK: a message from a conversation. */
public class EMMessage {

	private final String from;
	final EMConversation.EMConversationType type;

	public EMMessage(String from, EMConversation.EMConversationType type) {
		this.from = from;
		this.type = type;
	}

	public String getFrom() {
		return from;
	}
}
