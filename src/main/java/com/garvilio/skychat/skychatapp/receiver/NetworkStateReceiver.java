/*
 * Reports whether the device has a usable network connection. The static isConnected asks
 * ConnectivityManager, obtained through App.context, for the active network. It answers true only
 * when that network exists and is connected. onReceive combines the broadcast's no-connectivity
 * extra with that check. OnNetworkAvailableListener declares separate callbacks for a network
 * appearing and disappearing.
 */
package com.garvilio.skychat.skychatapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvilio.skychat.skychatapp.App;

public class NetworkStateReceiver extends BroadcastReceiver {

    private OnNetworkAvailableListener onNetworkAvailableListener;
    private boolean connection = false;
    private ConnectivityManager connectivityManager;

    public NetworkStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra defaults to false, so a broadcast without it relies on isConnected alone.
        if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && isConnected()) {
        }
    }

    public static boolean isConnected(){
        // Uses the application context, so it can be called without a receiver instance.
        ConnectivityManager cm =(ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo yields null when no network is active, and this check turns that
        // case into false rather than a NullPointerException.
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    public interface OnNetworkAvailableListener {
        public void onNetworkAvailable();

        public void onNetworkUnavailable();
    }

}
