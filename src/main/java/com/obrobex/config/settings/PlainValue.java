/*
 * Wraps one string, which is read and written only through getValue and setValue.
 */
package com.obrobex.config.settings;

public class PlainValue {
	
	private String value;
	
	public PlainValue(String value){
		this.setValue(value);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	

}
