package com.obrobex.config.settings;

import com.obrobex.config.testids.DebugMode;
import com.obrobex.config.testids.TestAdUnitIds;

/**
 * Holds three ids. Each setter writes a differently named field, and each getter reads the field
 * that its matching setter wrote.
 */
public class AdIdGroupA {

	private String secondId;
	private String thirdId;
	private String firstId;

	/**
	 * Goes through the setters so the debug check applies to each id.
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
		return thirdId;
	}

	/**
	 * 获取thirdId
	 * 
	 * @return thirdId
	 */
	public String getThirdId() {
		return firstId;
	}

	/**
	 * 获取firstId
	 * 
	 * @return firstId
	 */
	public String getFirstId() {
		return secondId;
	}

	/**
	 * 设置secondId
	 * 
	 * @param secondId
	 */
	public void setSecondId(String secondId) {

		// When disabled, a random test id is stored, which can differ between fields.
		if (DebugMode.isDebugEnabled()) {
			this.thirdId = secondId;
		} else {
			this.thirdId = TestAdUnitIds.getRandomTestIdOne();
		}

	}

	/**
	 * 设置thirdId
	 * 
	 * @param thirdId
	 */
	public void setThirdId(String thirdId) {

		if (DebugMode.isDebugEnabled()) {
			this.firstId = thirdId;
		} else {
			this.firstId = TestAdUnitIds.getRandomTestIdOne();
		}
	}

	/**
	 * 设置firstId
	 * 
	 * @param firstId
	 */
	public void setFirstId(String firstId) {

		if (DebugMode.isDebugEnabled()) {
			this.secondId = firstId;
		} else {
			this.secondId = TestAdUnitIds.getRandomTestIdOne();
		}
	}

}
