package com.obrobex.config.settings;

import com.obrobex.config.testids.DebugMode;
import com.obrobex.config.testids.TestSourceReplacer;

/**
 * Holds one native source string, checked against debug mode.
 */
public class SourceValueC {

	private String value;

	public SourceValueC(String thirdId) {
		this.setValue(thirdId);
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
	 * @param thirdId
	 */
	public void setValue(String thirdId) {
		// When disabled, the value is passed through replaceNativeSources instead.
		if(DebugMode.isDebugEnabled()){
			this.value = thirdId;
		}else{
			this.value =TestSourceReplacer.replaceNativeSources(thirdId);
		}
	}
}
