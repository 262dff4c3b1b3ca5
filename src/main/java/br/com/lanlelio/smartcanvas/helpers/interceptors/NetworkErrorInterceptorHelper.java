/*
 * Resends a request, up to three attempts in all, when it fails in a way that matches the listed
 * error codes or messages. After each attempt, request is either set to null, which ends the loop,
 * or replaced by a fresh one from HttpHelper. The last response received is returned, and if no
 * attempt produced one, the last exception is rethrown wrapped in an IOException.
 */
package br.com.lanlelio.smartcanvas.helpers.interceptors;

import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;

import com.google.common.collect.Lists;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;

/**
 * Interceptor para tentar atualizar o comando quando ocorrer algum erro relacionado a conexão.
 */
public class NetworkErrorInterceptorHelper implements Interceptor {

    /**
     * An exception message retries if it starts with one of these prefixes, while a response
     * message must equal one exactly.
     */
    private static final List<String> ERROR_MESSAGES = Lists.newArrayList("unexpected end of stream on ");

    /**
     * This list starts empty, so unless codes are added, status codes alone never cause a retry.
     */
    private static final List<Integer> ERROR_CODES = Lists.newArrayList();

    private static boolean startsWithErrorMessage(String message) {
        if (message == null) {
            return false;
        }
        for (String prefix : ERROR_MESSAGES) {
            if (message.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Response response = null;
        Exception ex = null;

        // tentativa takes the values 0, 1 and 2, so there are at most three attempts. Example: two
        // stream-end exceptions followed by a 200 make three attempts and return the 200.
        for (int tentativa = 0; request != null && tentativa <= 2; tentativa++) {
            try {
                response = chain.proceed(request);
                Log.d(this.getClass().getSimpleName(), String.format("%d | %s -> (%d - %s)", tentativa, request.urlString(), response.code(), response.message()));

                if (ERROR_CODES.contains(response.code()) || ERROR_MESSAGES.contains(response.message())) {
                    request = HttpHelper.getNewRequest(request);
                } else {
                    request = null;
                }
            } catch (Exception e) {
                Log.w(this.getClass().getSimpleName(), String.format("%d | %s -> (%s)", tentativa, request.urlString(), e.getMessage()), e);

                if (startsWithErrorMessage(e.getMessage())) {
                    request = HttpHelper.getNewRequest(request);
                } else {
                    request = null;
                }

                // The exception is kept so it can be wrapped at the end if no attempt returned a
                // response.
                ex = e;
            }
        }

        // A response from an earlier attempt is returned even if a later attempt threw.
        if (response != null) {
            return response;
        } else {
            throw new IOException(ex);
        }
    }
}
