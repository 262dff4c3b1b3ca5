/*
 * Loads a URL's response body as text over HTTP, either on the calling thread or on a background
 * thread that passes the body and status to onResult. readUrlSync retries failed connections with
 * growing pauses and stores the HTTP status in a field that both paths share and getStatus reads.
 * Starting a new background load, or calling cancelRequest, interrupts the running one.
 */
package com.zendabex.util.uri;

import com.zendabex.debug.dbglog;
import com.zendabex.util.ThreadUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class UrlLoader implements UriLoaderListener {
    private int timeoutSteps = 500;
    private Thread networkProcess;
    /**
     * When set, the API host prefix is swapped for another before the request; if both flags are
     * set the local one wins, because each replacement starts from inputUrl.
     */
    private boolean useStagingOverwrite = false;
    private boolean useLocalOverwrite = false;
    private int status = -1;
    private final String SDKVersion;

    public UrlLoader() {
        SDKVersion = "Android/1.5.0";
    }

    public void readUrl(final String inputUrl){
		if(networkProcess != null && networkProcess.isAlive()){
        	networkProcess.interrupt();
        }
        // An interrupted load still calls onResult, with whatever body was read and the status at
        // that point.
        networkProcess = new Thread(new Runnable(){
        	public void run() {
                String result = readUrlSync(inputUrl);
                onResult(result, status);
        	}
        });
        networkProcess.start();
    }

	public String readUrlSync(String inputUrl){
        URL url = null;
        HttpURLConnection urlConnection = null;

        String result = "";

        // A URL containing any '{' is not requested; it is reported as 404 with an empty body.
        if(inputUrl.contains("{")){
            status = HttpURLConnection.HTTP_NOT_FOUND;
            result = "";
        } else {
            int timeout = timeoutSteps;
            status = -1;
            // Retries only while no status has been received: once getResponseCode returns, the
            // loop ends even if the body read fails or the status is 500. For a 404,
            // getInputStream throws, the catch pauses once, and then the loop exits with an empty
            // body.
            while (result.length() < 1 && status < 0) {
                try {
                    String convertedUrl = inputUrl;

                    if (useStagingOverwrite) {
                        convertedUrl = inputUrl.replaceAll("https://api.mapsindoors.com", "http://staging.example");
                    }

                    if (useLocalOverwrite) {
                        convertedUrl = inputUrl.replaceAll("https://api.mapsindoors.com", "http://devhost.example:57659");
                    }

                    // Spaces become %20, and URI.toASCIIString percent-encodes any non-ASCII
                    // characters.
                    url = new URL(new URI(convertedUrl.replace(" ", "%20")).toASCIIString());
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(30000);
                    urlConnection.addRequestProperty("MapsIndoors-SDK-Version", SDKVersion);

                    status = urlConnection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        result = readStream(in);
                    }
                } catch (Exception e) {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    dbglog.Log("Failed to read from: " + inputUrl);
                    dbglog.Log("read: " + result.length() + " bytes: " + result);
                    // Pauses grow by 500 ms with each failure: 500, 1000, 1500 and so on. An
                    // interrupt cuts the pause short and leaves the flag set, which breaks the
                    // loop.
                    new ThreadUtil().sleep(timeout);
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    timeout += timeoutSteps;
                }
            }

            // The last connection opened is disconnected here; failed ones are disconnected in the catch.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (status >= 300) {
                String msg = url == null ? inputUrl : url.toString();
                dbglog.Log("Got an error (" + status + ") when loading: " + msg);
            }
        }
        return result;
    }

    @Override
    public void onResult(String result, int status){

    }

    public int getStatus(){
        return status;
    }

    public void cancelRequest(){
        if(networkProcess != null && networkProcess.isAlive()){
            networkProcess.interrupt();
        }
    }

    /**
     * Lines are joined with no separators, so line breaks in the body are dropped.
     */
    private String readStream(InputStream is)throws IOException{
        String result = null;
        if(is != null) {
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(is),1024);
            try {
                for (String line = r.readLine(); line != null; line =r.readLine()){
                    sb.append(line);
                }
            } finally {
                is.close();
            }
            result = sb.toString();
        }
        return result;
    }

}
