/*
 * Returns fixed test ad unit id strings. The rewarded-video method always returns one constant.
 * The two random methods each choose between two constants with equal odds, using a new draw on
 * every call.
 */
package com.obrobex.config.testids;

/**
 * 
 * 谷歌广告单元的测试id
 */
public class TestAdUnitIds {

    public static String getRewardedVideoTestId() {

        return "ca-app-pub-3940256099942544/5224354917";

    }

    public static String getRandomInterstitialTestId() {
        double rand = Math.random();

        // Math.random returns a value in [0, 1), so each branch has a 50% chance. For example,
        // 0.49 takes the first id and 0.5 takes the second.
        if (rand < 0.5) {
            return "ca-app-pub-3940256099942544/1033173712";
        } else {
            return "ca-app-pub-3940256099942544/8691691433";
        }
    }

    public static String getRandomNativeTestId() {
        double rand = Math.random();

        if (rand < 0.5) {
            return "ca-app-pub-3940256099942544/2247696110";
        } else {
            return "ca-app-pub-3940256099942544/1044960115";
        }

    }
}
