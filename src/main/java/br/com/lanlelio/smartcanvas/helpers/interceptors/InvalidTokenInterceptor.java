/*
 * Sends each request, and when the server answers 401 for a logged-in user it tries to refresh the
 * token and resend the request once. If the refresh returns 200, the new token is saved in the
 * shared UserManager, the headers are rebuilt and the request is repeated. Any other refresh
 * result logs the user out, and the original 401 response is returned. Any exception raised along
 * the way is rethrown wrapped in an IOException.
 */
package br.com.lanlelio.smartcanvas.helpers.interceptors;

import android.util.Log;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Caso uma sessão expire, tenta atualizar o token, se não conseguir desloga o usuário.
 */
public class InvalidTokenInterceptor implements Interceptor {

    private static final int AUTH_TOKEN_EXPIRED_CODE = 401;
    private static final int REFRESH_TOKEN_SUCCESS_CODE = 200;

    /**
     * One UserManager is shared by every instance of this interceptor and is obtained once, when
     * the class loads, from the application given by AppHelper.
     */
    private static UserManager sUserManager = UserManager.initAndGetInstance(AppHelper.getApplication());

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();

        try {
            Response originalResponse = chain.proceed(originalRequest);

            Log.d(this.getClass().getSimpleName(), String.format("%s -> (%d - %s)", originalRequest.urlString(), originalResponse.code(), originalResponse.message()));

            // Requests to the auth, refresh and revoke token URLs are excluded, so a 401 from any
            // of them is returned unchanged instead of starting another refresh.
            if (originalResponse.code() == AUTH_TOKEN_EXPIRED_CODE && sUserManager.isUserLogged() && !isAuthRelatedRequest(originalResponse)) {
                Response refreshTokenResponse = HttpHelper.getResponse(HttpHelper.getRefreshTokenCall(sUserManager.getCurrentUser()));
                Log.d(this.getClass().getSimpleName(), String.format("REFRESH_TOKEN -> (%d - %s)", refreshTokenResponse.code(), refreshTokenResponse.message()));

                if (refreshTokenResponse.code() == REFRESH_TOKEN_SUCCESS_CODE) {
                    // Atualiza o usuário com o novo token.
                    sUserManager.updateUserToken(HttpHelper.getJsonObject(refreshTokenResponse));

                    // The copy keeps the original URL and body and only replaces the headers with
                    // ones built from the user that now holds the new token.
                    Request newRequest = originalRequest.newBuilder().headers(HttpHelper.updateDefaultHeader(originalRequest.headers(), sUserManager.getCurrentUser())).build();

                    // The 401 response is about to be replaced, so its body is closed first rather
                    // than left open while the retry runs.
                    originalResponse.body().close();
                    Response newResponse = chain.proceed(newRequest);
                    Log.i(this.getClass().getSimpleName(), String.format("%s -> (%d - %s)", newRequest.urlString(), newResponse.code(), newResponse.message()));

                    originalResponse = newResponse;
                } else {
                    refreshTokenResponse.body().close();
                    // The caller still receives the original 401 response after the logout.
                    sUserManager.doLogout(AppHelper.getResources().getString(R.string.general_session_expired));
                }
            }

            return originalResponse;
        } catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), String.format("%s -> (%s)", originalRequest.urlString(), ex.getMessage()), ex);
            // Failures from the refresh, the token update or the logout all surface as
            // IOException, the only checked exception intercept declares.
            throw new IOException(ex);
        }
    }

    private boolean isAuthRelatedRequest(Response response) {
        return isAuthRelatedRequest(response.request());
    }

    /**
     * HttpUrl equality compares whole URLs, so only an exact match with one of the three token
     * URLs counts as auth related.
     */
    private boolean isAuthRelatedRequest(Request request) {
        return request.httpUrl().equals(HttpHelper.getGoogleAuthTokenUrl()) ||
                request.httpUrl().equals(HttpHelper.getRefreshTokenUrl()) ||
                request.httpUrl().equals(HttpHelper.getRevokeTokenUrl());
    }
}
