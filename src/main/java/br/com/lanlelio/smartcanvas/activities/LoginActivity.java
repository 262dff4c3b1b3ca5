package br.com.lanlelio.smartcanvas.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.LoginFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.SettingsManagerHelper;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

/**
 * The launcher, and the target of the restart and logout intents (extras "logout" and
 * "logout_message", read by LoginFragment). It loads the settings first; then a signed-in user
 * goes straight on to the cards list, and anyone else gets the login buttons.
 */
public class LoginActivity extends BaseActivity {

    private boolean destroyed;

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A restored activity gets its fragment back from the FragmentManager. commitNow makes it
        // findable before the settings answer.
        if (getLoginFragment() == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_login_container, new LoginFragment(), getClass().getSimpleName())
                    .commitNow();
        }

        loadSettings();
    }

    /**
     * GoogleLoginHelper starts its sign-in resolution on this activity, so that result arrives here
     * and goes on to the fragment, which gives it to the helper. Results of requests the fragment
     * started itself carry its index in the upper bits and already reached it through super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode >> 16) == 0) {
            LoginFragment loginFragment = getLoginFragment();
            if (loginFragment != null) {
                loginFragment.onActivityResult(requestCode, resultCode, data);
            } else if (GoogleLoginHelper.getInstance() != null) {
                GoogleLoginHelper.getInstance().onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The fragment asks for its permissions through this activity, so the answer is handed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        LoginFragment loginFragment = getLoginFragment();
        if ((requestCode >> 16) == 0 && loginFragment != null) {
            loginFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * This screen loads the settings itself, so it opens without a theme rather than throwing and
     * being restarted over and over.
     */
    @Override
    protected void ensureThemeAreReady() {
    }

    /**
     * The login layout has no toolbar, so toolbarView is null here.
     */
    @Override
    protected void configToolbar(ActionBar actionBar, ToolbarView toolbarView) {
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public BaseFragment getCurrentFragment() {
        return getLoginFragment();
    }

    @Override
    public void refresh() {
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.refreshFragment(true);
        }
    }

    @Override
    public void onFragmentInflated(BaseFragment fragment) {
        super.onFragmentInflated(fragment);
        fragment.setFragmentVisibility(BaseFragment.FragmentVisibility.VISIBLE);
    }

    private LoginFragment getLoginFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (LoginFragment) fragmentManager.findFragmentByTag(getClass().getSimpleName());
    }

    /**
     * Applies pending settings, asks new ones when missing or outdated, and only then lets the user
     * in. Answers after the activity has finished or been destroyed are dropped.
     */
    private void loadSettings() {
        new SettingsManagerHelper(this)
                .applyPendingSettingsIfAvailable()
                .requestSettingsIfNecessary(new SettingsManagerHelper.SettingsCallback() {
                    @Override
                    public void onSuccess(Theme theme) {
                        if (!isFinishing() && !destroyed) {
                            enableLogin();
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        Log.e(LoginActivity.class.getSimpleName(), "Loading Settings Failed...", error);
                        if (!isFinishing() && !destroyed) {
                            showSnackbar(R.string.settings_error);
                            if (ConstantsHelper.FINISH_APP_AFTER_SETTINGS_ERROR) {
                                finish();
                            } else if (ConstantsHelper.SHOW_LOGIN_SCREEN_WITHOUT_SETTINGS) {
                                enableLogin();
                            }
                        }
                    }
                });
    }

    private void enableLogin() {
        if (getUserManager().isUserLogged()) {
            startActivity(new Intent(this, CardsListActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            LoginFragment loginFragment = getLoginFragment();
            if (loginFragment != null) {
                loginFragment.setLoginEnabled(true);
            }
        }
    }
}
