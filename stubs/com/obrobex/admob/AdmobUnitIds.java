// Stand-in for the ad mediation library's AdMob adapter: the source keys of its formats (distinct,
// since AdConfigParser matches sources by key).
package com.obrobex.admob;

public class AdmobUnitIds {
    public static final String BANNER = "admob_banner";
    public static final String NATIVE = "admob_native";
    public static final String NATIVE_BANNER = "admob_native_banner";
    public static final String INTERSTITIAL = "admob_interstitial";
    public static final String VIDEO = "admob_video";
}
