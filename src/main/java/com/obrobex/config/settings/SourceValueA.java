package com.obrobex.config.settings;

import com.obrobex.config.testids.DebugMode;
import com.obrobex.config.testids.TestSourceReplacer;

/**
 * Holds one banner source string, checked against debug mode.
 */
public class SourceValueA {

	private String value;

	public SourceValueA(String firstId) {
		this.setValue(firstId);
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
	 * @param firstId
	 */
	public void setValue(String firstId) {
		// When disabled, the value is passed through replaceBannerSources instead.
		if(DebugMode.isDebugEnabled()){
			this.value = firstId;
		}else{
			this.value = TestSourceReplacer.replaceBannerSources(firstId);
		}
	}

}
