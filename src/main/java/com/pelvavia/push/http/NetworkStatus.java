/*
 * Reports whether the active network, found through the SDK application context's
 * ConnectivityManager, is connected; when there is no active network the answer is false.
 */
package com.pelvavia.push.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvavia.push.PushManager;

public class NetworkStatus {
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) PushManager.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
