package com.obrobex.config.settings;

import com.obrobex.config.testids.DebugMode;
import com.obrobex.config.testids.TestSourceReplacer;

/**
 * Holds one video source string, checked against debug mode.
 */
public class SourceValueD {

	private String value;

	public SourceValueD(String forthId) {
		this.setValue(forthId);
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
	 * @param forthId
	 */
	public void setValue(String forthId) {
		// When disabled, the value is passed through replaceVideoSources instead.
		if(DebugMode.isDebugEnabled()){
			this.value = forthId;
		}else{
			this.value =TestSourceReplacer.replaceVideoSources(forthId);
		}
	}
}
