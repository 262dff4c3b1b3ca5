package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;

import com.path.android.jobqueue.network.NetworkUtil;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Singleton answering whether the device is online (also for the job queue) and whether the
 * backend can actually be reached.
 */
public class NetworkUtils implements NetworkUtil {

    private static NetworkUtils sInstance;

    private final Context mContext;

    private NetworkUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Replaces any existing instance.
     */
    public static void initInstance(Context context) {
        sInstance = new NetworkUtils(context);
    }

    public static NetworkUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkUtils(context);
        }
        return sInstance;
    }

    /**
     * Null until initInstance or getInstance(Context) has run.
     */
    public static NetworkUtils getInstance() {
        return sInstance;
    }

    /* ********************************************************************************************
     * Connectivity
     * ***************************************************************************************** */

    /**
     * True when the active network is connected.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The job queue's check: jobs that require the network wait while this is false.
     */
    @Override
    public boolean isConnected(Context context) {
        return isOnline();
    }

    /**
     * Checks in the background that the backend answers a HEAD request (any HTTP status counts)
     * and reports on the main thread. Offline gives false at once, with code -1.
     */
    public void isInternetAvailable(final NetworkAvailabilityListener listener) {
        final String host = AppHelper.getURLAuthority();
        if (!isOnline()) {
            listener.onNetworkAvailabilityChecked(false, -1, host);
            return;
        }

        AppHelper.runInBackgroundThread(new Runnable() {
            @Override
            public void run() {
                int responseCode;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("https://" + host + "/").openConnection();
                    connection.setRequestMethod("HEAD");
                    connection.setConnectTimeout(ConstantsHelper.HTTP_TIMEOUT_IN_SECONDS * 1000);
                    connection.setReadTimeout(ConstantsHelper.HTTP_TIMEOUT_IN_SECONDS * 1000);
                    responseCode = connection.getResponseCode();
                } catch (Exception e) {
                    Log.w(NetworkUtils.class.getSimpleName(), "isInternetAvailable: " + host, e);
                    responseCode = -1;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                final int code = responseCode;
                AppHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNetworkAvailabilityChecked(code > 0, code, host);
                    }
                });
            }
        });
    }

    public interface NetworkAvailabilityListener {

        void onNetworkAvailabilityChecked(boolean isAvailable, int responseCode, String host);
    }
}
