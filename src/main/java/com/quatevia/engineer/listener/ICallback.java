/*
 * Callback taking any number of untyped arguments. LocationUtil passes one location, or null.
 */
package com.quatevia.engineer.listener;

public interface ICallback {

	void onCallback(Object... params);
}
