package com.easemob;

/** Stand-in for the Easemob chat SDK's connection listener. */
public interface EMConnectionListener {

	void onConnected();

	void onDisconnected(int error);
}
