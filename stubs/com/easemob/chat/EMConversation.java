package com.easemob.chat;

/** Stand-in for the Easemob chat SDK: a conversation. */
public class EMConversation {

	public enum EMConversationType {
		Chat, GroupChat, ChatRoom
	}

	private final EMConversationType type;
	int unreadMsgCount;

	EMConversation(EMConversationType type) {
		this.type = type;
	}

	public EMConversationType getType() {
		return type;
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}
}
