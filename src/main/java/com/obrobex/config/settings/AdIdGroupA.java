/*
 * Holds three id strings. Each one is set through a setter that keeps the given id when
 * DebugMode.isDebugEnabled is true, and otherwise stores a test id from
 * getRandomInterstitialTestId.
 */
package com.obrobex.config.settings;

import com.obrobex.config.testids.DebugMode;
import com.obrobex.config.testids.TestAdUnitIds;

public class AdIdGroupA {

	private String firstId;
	private String secondId;
	private String thirdId;

	/**
	 * The constructor sets values through the setters so that the debug check also applies to the
	 * constructor's arguments.
	 */
	public AdIdGroupA(String first, String second, String third) {

		this.setFirstId(first);
		this.setSecondId(second);
		this.setThirdId(third);
	}

	/**
	 * 获取secondId
	 * 
	 * @return secondId
	 */
	public String getSecondId() {
		return secondId;
	}

	/**
	 * 获取thirdId
	 * 
	 * @return thirdId
	 */
	public String getThirdId() {
		return thirdId;
	}

	/**
	 * 获取firstId
	 * 
	 * @return firstId
	 */
	public String getFirstId() {
		return firstId;
	}

	/**
	 * 设置secondId
	 * 
	 * @param secondId
	 */
	public void setSecondId(String secondId) {

		// When debug is off, each setter call draws its own random test id. Two fields can
		// therefore end up holding different ids.
		if (DebugMode.isDebugEnabled()) {
			this.secondId = secondId;
		} else {
			this.secondId = TestAdUnitIds.getRandomInterstitialTestId();
		}

	}

	/**
	 * 设置thirdId
	 * 
	 * @param thirdId
	 */
	public void setThirdId(String thirdId) {

		if (DebugMode.isDebugEnabled()) {
			this.thirdId = thirdId;
		} else {
			this.thirdId = TestAdUnitIds.getRandomInterstitialTestId();
		}
	}

	/**
	 * 设置firstId
	 * 
	 * @param firstId
	 */
	public void setFirstId(String firstId) {

		if (DebugMode.isDebugEnabled()) {
			this.firstId = firstId;
		} else {
			this.firstId = TestAdUnitIds.getRandomInterstitialTestId();
		}
	}

}
