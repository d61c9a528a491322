/*
 * Reports whether the device has a connected active network, using ConnectivityManager.
 */
package net.qualavik.naturalforms.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    /** Whether the device has an active network connection (needs ACCESS_NETWORK_STATE). */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null result means there is no active network, which counts as offline.
        return info != null && info.isConnected();
    }
}
