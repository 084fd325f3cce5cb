/*
 * Wraps one string. Because the field is public, callers can also write it directly without going
 * through setValue.
 */
package com.obrobex.config.settings;

public class PublicValue {
	
	public String value;
	
	public PublicValue(String value){
		this.setValue(value);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	

}
