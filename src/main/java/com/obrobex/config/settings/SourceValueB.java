package com.obrobex.config.settings;

import com.obrobex.config.testids.DebugMode;
import com.obrobex.config.testids.TestSourceReplacer;

/**
 * Holds one interstitial source string, checked against debug mode.
 */
public class SourceValueB {

	private String value;

	public SourceValueB(String secondId) {
		this.setValue(secondId);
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
	 * @param secondId
	 */
	public void setValue(String secondId) {
		// When disabled, the value is passed through replaceInterstitialSources instead.
		if(DebugMode.isDebugEnabled()){
			this.value = secondId;
		}else{
			this.value =TestSourceReplacer.replaceInterstitialSources(secondId);
		}
	}
}
