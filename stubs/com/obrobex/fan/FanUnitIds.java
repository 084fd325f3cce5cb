// Stand-in for the ad mediation library's Facebook Audience Network adapter: the source keys of its
// formats (distinct, since AdConfigParser matches sources by key).
package com.obrobex.fan;

public class FanUnitIds {
    public static final String BANNER = "fan_banner";
    public static final String NATIVE = "fan_native";
    public static final String NATIVE_BANNER = "fan_native_banner";
    public static final String INTERSTITIAL = "fan_interstitial";
    public static final String VIDEO = "fan_video";
}
