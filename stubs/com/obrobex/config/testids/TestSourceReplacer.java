// Stand-in for the ad mediation library's test-id replacer, which puts network test ids in place of
// the given ones when DebugMode is off (it never is: DebugMode.isDebugEnabled() always answers
// true). Test-id replacement is not part of the stand-in: it loads no network ads, so there is no
// network test id to swap in, and each method returns its argument unchanged.
package com.obrobex.config.testids;

public class TestSourceReplacer {

    public static String replaceBannerSources(String id) {
        return id;
    }

    public static String replaceInterstitialSources(String id) {
        return id;
    }

    public static String replaceNativeSources(String id) {
        return id;
    }

    public static String replaceVideoSources(String id) {
        return id;
    }
}
