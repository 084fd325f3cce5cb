// Stand-in for the ad mediation library's own-app ad: one promoted app as the server's feature-ad
// JSON describes it (package, market_url, app_name, app_des, app_icon, action).
package com.obrobex.zjad;

public class AppAd {
    public String packageName;
    public String marketUrl;
    public String appName;
    public String appDes;
    public String appIcon;
    public String action;
}
