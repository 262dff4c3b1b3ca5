package br.com.lanlelio.smartcanvas.managers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.LoginActivity;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.base.BaseManager;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.NotificationUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe responsável pelo gerenciamento do processamento de Tokens de Autenticação
 * do usuário localmente e junto à API.
 * <ul>
 * <li>Realiza a chamada à API para obter um Token válido do usuário
 * <li>Realiza a chamada à API para revogar o Token do usuário
 * <li>Realiza a persistência dos dados do usuário localmente
 * </ul>
 *
 * @see br.com.lanlelio.smartcanvas.models.user.User
 */
public class UserManager extends BaseManager {
    /**
     * Callbacks receive results on the main thread, from each task's onPostExecute.
     */
    public interface UserManagerCallback {
        void onSuccess(User user);
        void onError(Exception exception);
        void onCancel();
    }

    /**
     * This is an inner, non-static class, so it is created through a UserManager instance. It
     * signals a sign-in rejected for the account's domain, or an unauthorized user.
     */
    public class UserDomainAuthException extends Exception {
        public UserDomainAuthException(String detailMessage) {
            super(detailMessage);
        }
    }

    private static UserManager sInstance;

    /**
     * STORAGE_NAME resolves to "UserManager" and names the secure store. The user is kept under
     * the single key STORAGE_KEY.
     */
    private static final String STORAGE_NAME = UserManager.class.getSimpleName();
    private static final String STORAGE_KEY = "user";
    private static final String STORAGE_SECRET_KEY = "<storage-secret-key>";

    private UserManager(Context context) {
        super(context);

        // One cache slot is enough because this manager stores only the STORAGE_KEY entry.
        // Long.MAX_VALUE minutes means entries effectively never expire by age, only on removal or
        // clearCache.
        configCache(1, Long.MAX_VALUE);
        // The user persists through the secure store, and configuring it disables the plain
        // SharedPreferences store.
        configSecureStorage(UserManager.STORAGE_NAME, UserManager.STORAGE_SECRET_KEY);
    }

    /**
     * The first call creates the singleton; later calls return the same instance and ignore the
     * context passed. BaseManager keeps only the application context, so passing an Activity does
     * not tie the singleton to it.
     */
    public static UserManager initAndGetInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserManager(context);
        }
        return sInstance;
    }

    public static UserManager getInstance() {
        if (sInstance == null) {
            // Falls back to the application object when nothing has initialized the manager yet.
            sInstance = UserManager.initAndGetInstance(AppHelper.getApplication());
        }
        return sInstance;
    }

    /**
     * Processa a autenticação junto à API de um usuário anônimo (convidado) e obtém o token de autenticação
     */
    public void retrieveUserToken(final UserManagerCallback callback) {
        this.retrieveUserToken(new User(), callback);
    }

    /**
     * Processa a autenticação junto à API de um determinado usuário e obtém o token de autenticação
     * @param user Usuário para o qual será recuperado o token de autenticação
     */
    public void retrieveUserToken(final User user, final UserManagerCallback callback) {
        // The network work runs in doInBackground, off the main thread, and callbacks run in
        // onPostExecute on the main thread. The callbacks arrive as execute arguments and are kept
        // in a field so onPostExecute can reach them.
        AsyncTask<UserManagerCallback, Void, UserResponse> asyncTask = new AsyncTask<UserManagerCallback, Void, UserResponse>() {
            private UserManagerCallback[] mCallbacks;

            @Override
            protected UserResponse doInBackground(UserManagerCallback... params) {
                mCallbacks = params;

                try {
                    HttpHelper.HttpCall call = null;

                    // Anonymous users request a guest token. Other users exchange the Google token
                    // obtained for them, and that fetch stays in the background step with the HTTP
                    // call.
                    if (user.isAnonymous()) {
                        call = HttpHelper.getAnonymousAuthTokenCall();
                    }
                    else {
                        call = HttpHelper.getGoogleAuthTokenCall(GoogleLoginHelper.getInstance().getGoogleToken(user));
                    }

                    return new UserResponse(HttpHelper.getResponse(call));
                }
                catch (Exception e) {
                    // Any failure, including obtaining the Google token, is handed to the main
                    // thread instead of being thrown.
                    return new UserResponse(e);
                }
            }

            @Override
            protected void onPostExecute(UserResponse response) {
                super.onPostExecute(response);

                // This covers both exceptions and non-2xx HTTP statuses; getError builds the
                // message for either.
                if (!response.isSuccessful()) {
                    this.onError(response.getError());
                    response.close();
                }
                else {
                    try {
                        JSONObject json = HttpHelper.getJsonObject(response.getResponse());

                        // Atualiza o token do usuário informado ou cria um novo usuário a partir do JSON
                        User newUser = (user != null) ? user.updateUserToken(json) : new User(json);

                        // A null result means the JSON did not yield a usable user. The stored
                        // user is dropped so no stale token remains, and callers receive
                        // UserDomainAuthException.
                        if (newUser != null) {
                            UserManager.this.setCurrentUser(newUser);

                            this.onSuccess(newUser);
                        }
                        else {
                            UserManager.this.removeCurrentUser();
                            this.onError(new UserDomainAuthException(UserManager.this.mContext.getString(R.string.login_user_unauthorized)));
                        }
                    }
                    catch (Exception e) {
                        this.onError(e);
                    }
                    finally {
                        // This runs whether the JSON was read or parsing threw, so the body is
                        // released in both cases.
                        response.close();
                    }
                }
            }

            private void onSuccess(User user) {
                if (this.mCallbacks != null) {
                    for (UserManagerCallback callback : this.mCallbacks) {
                        if (callback != null) {
                            callback.onSuccess(user);
                        }
                    }
                }
            }

            private void onError(Exception exception) {
                if (this.mCallbacks != null) {
                    for (UserManagerCallback callback : this.mCallbacks) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                }
            }
        };

        AppHelper.executeAsyncTask(asyncTask, new UserManagerCallback[] { callback });
    }

    /**
     * Remove o token de autenticação do usuário atual na API e na memória primária do App
     */
    public void revokeAccessToken(UserManagerCallback callback) {
        this.revokeAccessToken(this.getCurrentUser(), callback);
    }

    /**
     * Remove o token de autenticação do usuário solicitado na API e na memória primária do App
     */
    public void revokeAccessToken(final User user, final UserManagerCallback callback) {
        AsyncTask<UserManagerCallback, Void, UserResponse> asyncTask = new AsyncTask<UserManagerCallback, Void, UserResponse>() {
            private UserManagerCallback[] mCallbacks;

            @Override
            protected UserResponse doInBackground(UserManagerCallback... params) {
                mCallbacks = params;

                try {
                    Response response = HttpHelper.getResponse(HttpHelper.getRevokeTokenCall(user));
                    // The stored user is removed once the revoke request returns, whatever its
                    // HTTP status. If the request throws, the stored user is left in place.
                    UserManager.this.removeCurrentUser();

                    return new UserResponse(response);
                }
                catch (Exception e) {
                    return new UserResponse(e);
                }
            }

            @Override
            protected void onPostExecute(UserResponse response) {
                super.onPostExecute(response);

                if (response.isSuccessful()) {
                    // Reports the user that was passed in, which is null when no current user was
                    // stored.
                    this.onSuccess(user);
                }
                else {
                    this.onError(response.getError());
                }
                response.close();
            }

            private void onSuccess(User user) {
                if (this.mCallbacks != null) {
                    for (UserManagerCallback callback : this.mCallbacks) {
                        if (callback != null) {
                            callback.onSuccess(user);
                        }
                    }
                }
            }

            private void onError(Exception exception) {
                if (this.mCallbacks != null) {
                    for (UserManagerCallback callback : this.mCallbacks) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                }
            }
        };

        AppHelper.executeAsyncTask(asyncTask, new UserManagerCallback[] { callback });
    }

    /**
     * Atualiza os dados do usuário na API
     */
    public void updateUserData(final User user, final UserManagerCallback callback) {
        AsyncTask<UserManagerCallback, Void, UserResponse> asyncTask = new AsyncTask<UserManagerCallback, Void, UserResponse>() {
            private UserManagerCallback[] mCallbacks;

            @Override
            protected UserResponse doInBackground(UserManagerCallback... params) {
                this.mCallbacks = params;

                try {
                    HttpHelper.HttpCall call = HttpHelper.getCoCastUpdateUserDataCall(user);
                    return new UserResponse(HttpHelper.getResponse(call));
                }
                catch (Exception e) {
                    return new UserResponse(e);
                }
            }

            @Override
            protected void onPostExecute(UserResponse response) {
                super.onPostExecute(response);

                if (!response.isSuccessful()) {
                    this.onError(response.getError());
                    response.close();
                }
                else {
                    try {
                        // Success hands back the same User object that was given. The response
                        // body is not read, and the stored current user is not changed here.
                        this.onSuccess(user);
                    }
                    catch (Exception e) {
                        this.onError(e);
                    }
                    finally {
                        response.close();
                    }
                }
            }

            private void onSuccess(User user) {
                if (this.mCallbacks != null) {
                    for (UserManagerCallback callback : this.mCallbacks) {
                        if (callback != null) {
                            callback.onSuccess(user);
                        }
                    }
                }
            }

            private void onError(Exception exception) {
                if (this.mCallbacks != null) {
                    for (UserManagerCallback callback : this.mCallbacks) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                }
            }
        };

        AppHelper.executeAsyncTask(asyncTask, new UserManagerCallback[] { callback });
    }

    /**
     * Atualiza o token do usuário de acordo com o objeto JSON com os valores recuperados da API
     */
    public void updateUserToken(JSONObject userToken) throws JSONException {
        // Precondition: a current user must be stored, because getCurrentUser returns null
        // otherwise.
        User user = this.getCurrentUser();

        // A missing or JSON-null authToken leaves the stored user untouched.
        if (!userToken.isNull("authToken")) {
            user.setAuthToken(userToken.getString("authToken"));
            this.setCurrentUser(user);
        }
    }

    /**
     * Valida se sua instância é realmente um usuário Logado e não um usuário Anônimo
     */
    public boolean isUserLogged() {
        // The default new User() means that with nothing stored the check runs on an empty User,
        // never on null.
        User user = this.getObject(UserManager.STORAGE_KEY, User.class, new User());
        return user.isLogged();
    }

    /**
     * Valida se sua instância é realmente um usuário Anônimo (convidado)
     */
    public boolean isUserAnonymous() {
        User user = this.getObject(UserManager.STORAGE_KEY, User.class, new User());
        return user.isAnonymous();
    }

    /**
     * Recupera as informações do usuário atualmente validado na API e armazenado na memória local
     */
    public User getCurrentUser() {
        // Returns null when nothing is stored. The read goes through the one-slot cache, which
        // loads from secure storage on a miss.
        User user = this.getObject(UserManager.STORAGE_KEY, User.class, null);
        return user;
    }

    /**
     * Define as informações do usuário atualmente validado na API e armazenado na memória local
     */
    public void setCurrentUser(User user) {
        this.saveObject(UserManager.STORAGE_KEY, user);
    }

    /**
     * Remove as informações do usuário atualmente validado na API e armazenado na memória local
     */
    public void removeCurrentUser() {
        this.removeObject(UserManager.STORAGE_KEY);
    }

    /**
     * Encerra todas as Activities e reinicia como na primeira entrada, limpando o cache sem revogar o token do usuário
     */
    public void doLogin() {
        // This still removes the stored user and clears every cache; only the server-side revoke
        // and the tracker logout are skipped.
        this.openLoginActivity(null, false, true);
    }

    /**
     * Encerra todas as Activities e reinicia como na primeira entrada, limpando o cache e revogando o token do usuário
     */
    public void doLogout() {
        this.openLoginActivity(null, true, true);
    }

    /**
     * Encerra todas as Activities, exibe uma mensagem opcional de erro, reinicia como na primeira entrada, limpa o cache
     * e revoga o token do usuário
     */
    public void doLogout(String message) {
        this.openLoginActivity(message, true, true);
    }

    /**
     * Encerra todas as Activities e reinicia o App abrindo a tela de Login
     * @param message Um texto opcional que será enviado à tela de login, para que o usuário saiba o motivo do encerramento
     * @param revokeToken Informa se deve revogar o token atual do usuário e remover do dispositivo
     * @param clearCache Informa se deve realizar todas as limpezas de caches gerados pelo dispositivo para que não ocupe espaço
     */
    private void openLoginActivity(String message, boolean revokeToken, boolean clearCache) {
        if (revokeToken) {
            // getCurrentUser is evaluated here on the calling thread, before removeCurrentUser
            // below, so the revoke request still carries the user. The request itself finishes
            // later in the background.
            this.revokeAccessToken(null);
            Tracker.getInstance().logout();
        }
        // This runs whatever revokeToken says, so the app never restarts with a stored user.
        this.removeCurrentUser();
        this.clearNotifications();

        // Clears only this manager's in-memory cache. The clearCache flag governs the other
        // managers, the HTTP cache and shared memory.
        this.clearCache();

        if (clearCache) {
            HttpHelper.clearCache();
            SharedMemoryUtils.clearSharedMemory();
            CardsManager.getInstance().clearCache();
            MatchesManager.getInstance().clearCache();
            JobsManager.getInstance().clearCache();
            ThemeManager.getInstance().clearCache();
        }

        // This is the last step, so LoginActivity starts only after all state has been wiped.
        this.restartApp(revokeToken, message);
    }

    /**
     * Clear all notifications generated
     */
    private void clearNotifications() {
        NotificationUtils.getNewInstace(mContext).clearNotifications();
    }

    /**
     * Reinicia o aplicativo como se fosse a primeira abertura e exibe uma mensagem
     * na tela de login
     *
     * @param token Informa se a reinicialização é resultado de um logout
     * @param message Uma string contendo mensagem que será exibida na mensagem da tela de login
     */
    private void restartApp(boolean token, String message) {
        Intent intent = new Intent(this.mContext, LoginActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CLEAR_TASK with NEW_TASK finishes every Activity of the task and makes LoginActivity its
        // root. NEW_TASK is also required because mContext is the application context, not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // LoginActivity receives these extras, and the message may be null.
        intent.putExtra("logout", token);
        intent.putExtra("logout_message", message);

        this.mContext.startActivity(intent);
    }

    /**
     * Classe auxiliar privada que centraliza a iterceptação de erros, validação de
     * respostas bem-sucedidas e acesso ao objeto de resposta
     */
    private class UserResponse {
        /**
         * Exactly one of these is set, by one of the two constructors.
         */
        private Response mResponse;
        private Exception mError;

        public UserResponse(Response response) {
            this.mResponse = response;
            this.mError = null;
        }

        public UserResponse(Exception exception) {
            this.mResponse = null;
            this.mError = exception;
        }

        public Response getResponse() {
            return this.mResponse;
        }

        /**
         * The stored exception wins; otherwise a failed HTTP response is turned into an exception.
         */
        public Exception getError() {
            if (this.mError != null) {
                return this.mError;
            }
            else if (this.mResponse != null) {
                if (!this.mResponse.isSuccessful()) {
                    String message = this.mResponse.message();
                    // Falls back to the body text when the status line carries no reason phrase.
                    // If reading the body fails, the message stays empty, giving for example "500
                    // ()".
                    if (message.isEmpty()) {
                        try {
                            message = this.mResponse.body().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // For example, code 403 with body "x is not an allowed domain" gives "403 (x
                    // is not an allowed domain)", which the next line turns into
                    // UserDomainAuthException.
                    message = String.format("%d (%s)", this.mResponse.code(), message);

                    return message.contains("not an allowed domain") ? new UserDomainAuthException(message) : new Exception(message);
                }
            }
            else {
                // With neither a response nor an error, a generic localized message is returned.
                return new Exception(UserManager.this.mContext.getString(R.string.general_error_try_again));
            }

            // Reached only for a successful response, which has no error to report.
            return null;
        }

        public boolean isSuccessful() {
            // Requires a response, no stored error, and a 2xx status.
            return ((this.mResponse != null) && (this.mError == null) && this.mResponse.isSuccessful());
        }

        public void close() {
            HttpHelper.closeResponse(this.mResponse);
        }
    }
}
