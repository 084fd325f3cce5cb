/*
 * Holds one source string. When DebugMode.isDebugEnabled is true it stores the given id unchanged;
 * otherwise it stores TestSourceReplacer.replaceNativeSources(id). The constructor also applies
 * this check.
 */
package com.obrobex.config.settings;

import com.obrobex.config.testids.DebugMode;
import com.obrobex.config.testids.TestSourceReplacer;

public class SourceValueC {

	private String value;

	public SourceValueC(String id) {
		this.setValue(id);
	}

	/**
	 * 获取value
	 * @return value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * 设置value
	 * @param id
	 */
	public void setValue(String id) {
		if(DebugMode.isDebugEnabled()){
			this.value = id;
		}else{
			this.value =TestSourceReplacer.replaceNativeSources(id);
		}
	}
}
