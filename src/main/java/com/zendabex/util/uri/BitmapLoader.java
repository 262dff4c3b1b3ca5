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
        // A new load interrupts the last one. That ends its retry loop at the next wait, and a
        // load that was interrupted does not report its result.
        if(networkProcess != null && networkProcess.isAlive()){
            networkProcess.interrupt();
        }

        final Thread previous = networkProcess;
        networkProcess = new Thread(new Runnable(){
            @Override
            public void run() {
                if(previous != null){
                    try {
                        previous.join();
                    } catch(InterruptedException e){
                        return;
                    }
                }
                // status is an instance field. A cache hit leaves it at -1, so onResult then gets
                // -1.
                status = -1;
                Bitmap bitmap = readUrlSync(iconURL);
                if(!Thread.currentThread().isInterrupted()) {
                    onResult(bitmap, status);
                }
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
        mutex.lock();
        boolean cached = bitmapCache.containsKey(inputUrl);
        if(cached){
            bitmap = bitmapCache.get(inputUrl);
        }
        mutex.unlock();
        if(!cached) {

            int timeout = timeoutSteps;

            // Retries until any HTTP status arrives. After each IOException the wait grows: 500,
            // 1000, 1500 ms and so on.
            while(status < 0) {
                HttpURLConnection urlConnection = null;
                InputStream is = null;
                try {
                    URL url = new URL(inputUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(30000);
                    status = urlConnection.getResponseCode();
                    // A 500 ends the loop with no bitmap and nothing cached.
                    if(status != 500) {
                        is = urlConnection.getInputStream();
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
                        Thread.currentThread().interrupt();
                        return bitmap;
                    }
                    timeout += timeoutSteps;
                } finally {
                    if(is != null){
                        try {
                            is.close();
                        } catch (IOException e2) {
                        }
                    }
                    if(urlConnection != null){
                        urlConnection.disconnect();
                    }
                }

                if(status >= 300){
                    dbglog.Log("Got an error ("+status+") when loading: " + inputUrl);
                }
            }
        }
        return bitmap;
    }
}
