package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the Easemob chat SDK, in memory; setPassword, deliverMessage and disconnect are the server's side. */
public class EMChatManager {

	private static EMChatManager instance = new EMChatManager();
	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
	private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
	private final Map<EMEventListener, List<EMNotifierEvent.Event>> eventListeners = new HashMap<EMEventListener, List<EMNotifierEvent.Event>>();
	private String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	public void login(String userName, String password, EMCallBack callback) {
		// Unlike Easemob, which rejects a user name its server does not know, this stub registers
		// any new user name with the given password and logs it in.
		if (accounts.containsKey(userName) && !accounts.get(userName).equals(password)) {
			callback.onError(-1005, "invalid user or password");
			return;
		}
		accounts.put(userName, password);
		currentUser = userName;
		callback.onSuccess();
	}

	public void logout(EMCallBack callback) {
		currentUser = null;
		if (callback != null) {
			callback.onSuccess();
		}
	}

	public String getCurrentUser() {
		return currentUser;
	}

	/**
	 * This is empty here, while the SDK loads the stored conversations from its local database.
	 */
	public void loadAllConversations() {
	}

	public boolean updateCurrentUserNick(String nick) {
		return currentUser != null;
	}

	public void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
		eventListeners.put(listener, Arrays.asList(events));
	}

	public void unregisterEventListener(EMEventListener listener) {
		eventListeners.remove(listener);
	}

	public int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : conversations.values()) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	public Map<String, EMConversation> getAllConversations() {
		return conversations;
	}

	public void setPassword(String userName, String password) {
		accounts.put(userName, password);
	}

	public void deliverMessage(EMMessage message) {
		if (!conversations.containsKey(message.getFrom())) {
			conversations.put(message.getFrom(), new EMConversation(message.type));
		}
		conversations.get(message.getFrom()).unreadMsgCount++;
		for (EMEventListener listener : new ArrayList<EMEventListener>(eventListeners.keySet())) {
			if (eventListeners.get(listener).contains(EMNotifierEvent.Event.EventNewMessage)) {
				listener.onEvent(new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message));
			}
		}
	}

	public void disconnect(int error) {
		currentUser = null;
		for (EMConnectionListener listener : new ArrayList<EMConnectionListener>(connectionListeners)) {
			listener.onDisconnected(error);
		}
	}
}
