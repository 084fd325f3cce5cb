/*
 * Holds one source string. When DebugMode.isDebugEnabled is true it stores the given id as it is;
 * otherwise it stores the result of TestSourceReplacer.replaceBannerSources(id). The constructor
 * also goes through this check.
 */
package com.obrobex.config.settings;

import com.obrobex.config.testids.DebugMode;
import com.obrobex.config.testids.TestSourceReplacer;

public class SourceValueA {

	private String value;

	public SourceValueA(String id) {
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
			this.value = TestSourceReplacer.replaceBannerSources(id);
		}
	}

}
