// Stand-in for the ad mediation library's VK adapter: the source keys of its formats (distinct,
// since AdConfigParser matches sources by key).
package com.obrobex.vk;

public class VkUnitIds {
    public static final String BANNER = "vk_banner";
    public static final String NATIVE = "vk_native";
    public static final String INTERSTITIAL = "vk_interstitial";
    public static final String VIDEO = "vk_video";
}
