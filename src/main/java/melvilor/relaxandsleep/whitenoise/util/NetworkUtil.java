/*
 * Reports whether any network known to ConnectivityManager is connected. Before Lollipop it walks
 * getAllNetworkInfo; from Lollipop on it walks getAllNetworks and looks up each network's
 * NetworkInfo. It returns true at the first connected entry, and false when none is connected, the
 * manager is null or any exception is thrown.
 */
package melvilor.relaxandsleep.whitenoise.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtil {

    /**
     * 判断网络是否已连接
     *
     * @return 有网 true, 没网 false
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // getAllNetworks exists only from API 21, so older devices use the deprecated
                // array call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
                    if (networkInfos == null) {
                        return false;
                    }
                    for (int i = 0; i < networkInfos.length; i++) {
                        if (networkInfos[i] != null && networkInfos[i].isConnected()) {
                            return true;
                        }
                    }
                } else {
                    Network[] allNetworks = connectivityManager.getAllNetworks();
                    if (allNetworks == null) {
                        return false;
                    }
                    for (int i = 0; i < allNetworks.length; i++) {
                        // A null NetworkInfo, which the platform returns for an unknown network,
                        // is skipped rather than treated as connected.
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(allNetworks[i]);
                        if (networkInfo != null && networkInfo.isConnected()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
}
