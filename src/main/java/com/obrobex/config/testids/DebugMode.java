/*
 * Provides the flag that the settings setters check. As written, it always returns true.
 */
package com.obrobex.config.testids;

/**
 * 返回true时使用传入的id，否则使用测试id
 */
public class DebugMode {

	public static boolean isDebugEnabled() {
		return true;
	}

}
