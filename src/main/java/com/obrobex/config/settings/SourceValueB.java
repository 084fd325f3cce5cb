/*
 * Holds one source string. When DebugMode.isDebugEnabled is true it stores the given id unchanged;
 * otherwise it stores TestSourceReplacer.replaceInterstitialSources(id). The constructor applies
 * this check too.
 */
package com.obrobex.config.settings;

import com.obrobex.config.testids.DebugMode;
import com.obrobex.config.testids.TestSourceReplacer;

public class SourceValueB {

	private String value;

	public SourceValueB(String id) {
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
			this.value =TestSourceReplacer.replaceInterstitialSources(id);
		}
	}
}
