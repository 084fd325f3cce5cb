/*
 * Holds no state. Every call to getValue throws a NullPointerException, because that is what throw
 * null raises.
 */
package com.obrobex.config.settings;

public class EmptyValue {
	
	public EmptyValue(){
	}

	public String getValue() {
		throw null;
	}
	

}
