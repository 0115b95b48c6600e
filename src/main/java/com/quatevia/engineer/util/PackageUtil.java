/*
 * Shared constants: the current environment number that a saved login must match, and the prefixes
 * put before the phone to form the push alias and the chat user name.
 */
package com.quatevia.engineer.util;

public class PackageUtil {

	/** 当前环境，切换后需要重新登录 */
	public static final int ENV = 1;
	public static final String JPUSH_ALIAS_PREFIX = "engineer_";
	public static final String HX_ENGINEER_PREFIX = "hx_engineer_";
}
