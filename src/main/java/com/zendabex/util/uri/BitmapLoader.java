package com.zendabex.util.uri;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zendabex.debug.dbglog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fetches and creates a bitmap from the provided url. It checks if the bitmap is already in the cache.
 */
abstract public class BitmapLoader implements BitmapLoaderListener {
    private int timeoutSteps = 500;
    private Thread networkProcess;
    private int status = -1;
    /**
     * Shared by all loaders and keyed by the exact url string. The shown code only adds to it.
     */
    private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    private final static Lock mutex = new ReentrantLock(true);

    /**
     * Loads the bitmap for the provided url
     * @param iconURL the url of the bitmap
     */
    public void loadIconAsync(final String iconURL){
        // A new load interrupts the last one. That only cuts short a retry wait; it does not stop
        // the loop.
        if(networkProcess != null && networkProcess.isAlive()){
            networkProcess.interrupt();
        }

        networkProcess = new Thread(new Runnable(){
            @Override
            public void run() {
                // status is an instance field. A cache hit leaves it at -1, so onResult then gets
                // -1.
                status = -1;
                Bitmap bitmap = readUrlSync(iconURL);
                onResult(bitmap, status);
            }
        });
        networkProcess.start();
    }

    /**
     * synchronously fetches the bitmap for the provided url
     * @param inputUrl the url of the bitmap
     * @return the bitmap, or null if none could be loaded
     */
    private Bitmap readUrlSync(String inputUrl){
        Bitmap bitmap = null;
        if(bitmapCache.containsKey(inputUrl)){
            bitmap = bitmapCache.get(inputUrl);
        } else {

            int timeout = timeoutSteps;

            // Retries until any HTTP status arrives. After each IOException the wait grows: 500,
            // 1000, 1500 ms and so on.
            while(status < 0) {
                try {
                    URL url = new URL(inputUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(30000);
                    status = urlConnection.getResponseCode();
                    // A 500 ends the loop with no bitmap and nothing cached.
                    if(status != 500) {
                        InputStream is = (InputStream) url.getContent();
                        bitmap = BitmapFactory.decodeStream(is);
                        mutex.lock();
                        // When two threads load the same url, the first bitmap stored is kept.
                        if(!bitmapCache.containsKey(inputUrl)) {
                            bitmapCache.put(inputUrl, bitmap);
                        }
                        mutex.unlock();
                    }
                } catch (IOException e) {
                    dbglog.Log("Failed to read from: " + inputUrl);
                    try {
                        synchronized (this) {
                            wait(timeout);
                        }
                    } catch(InterruptedException e1){
                    }
                    timeout += timeoutSteps;
                }

                if(status >= 300){
                    dbglog.Log("Got an error ("+status+") when loading: " + inputUrl);
                }
            }
        }
        return bitmap;
    }
}
