// Stand-in for the ad mediation library's own-app network: the source keys of its banner and native
// formats, and the installed check for a promoted app (asks the PackageManager).
package com.obrobex.zjad;

import android.content.Context;
import android.content.pm.PackageManager;

public class ZjadUnitIds {
    public static final String BANNER = "zjad_banner";
    public static final String NATIVE = "zjad_native";

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
