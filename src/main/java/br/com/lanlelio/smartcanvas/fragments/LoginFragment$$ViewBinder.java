/*
 * Finds each login-screen view by resource id in the source, checks that it is the declared widget
 * type, and stores it in the matching field of the fragment; unbind clears those same fields. The
 * superclass handles its own fields first in both directions, so the fragment's views are usable
 * only between bind and unbind.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;

import butterknife.ButterKnife;

public class LoginFragment$$ViewBinder<T extends LoginFragment> extends BaseFragment$$ViewBinder<T> {

    /**
     * Each field uses the same two steps. findRequiredView fails if the id is absent from the
     * layout, and castView fails if the found view is not the field's type. The quoted field name
     * is the text placed in either error, so a layout mismatch names the field that broke.
     */
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        // The base fields are bound before this class's own fields, so anything the superclass
        // sets up from its views is already in place.
        super.bind(finder, target, source);

        // The container is stored as a ViewGroup so the fragment can switch the visibility of all
        // login buttons at once.
        View loginButtonsContainerView = (View) finder.findRequiredView(source, R.id.login_buttons_container, "field 'mLoginContainer'");
        target.mLoginContainer = (ViewGroup) finder.castView(loginButtonsContainerView, R.id.login_buttons_container, "field 'mLoginContainer'");

        View anonymousLoginContainerView = (View) finder.findRequiredView(source, R.id.anonymous_login_container, "field 'mAnonymousLoginContainer'");
        target.mAnonymousLoginContainer = (ViewGroup) finder.castView(anonymousLoginContainerView, R.id.anonymous_login_container, "field 'mAnonymousLoginContainer'");

        View googleLoginContainerView = (View) finder.findRequiredView(source, R.id.google_login_container, "field 'mGoogleLoginContainer'");
        target.mGoogleLoginContainer = (ViewGroup) finder.castView(googleLoginContainerView, R.id.google_login_container, "field 'mGoogleLoginContainer'");

        View anonymousLoginButtonView = (View) finder.findRequiredView(source, R.id.button_anonymous_login, "field 'mAnonymousLoginButton'");
        target.mAnonymousLoginButton = (Button) finder.castView(anonymousLoginButtonView, R.id.button_anonymous_login, "field 'mAnonymousLoginButton'");

        View googleLoginButtonView = (View) finder.findRequiredView(source, R.id.button_sign_in_google, "field 'mGoogleLoginButton'");
        target.mGoogleLoginButton = (Button) finder.castView(googleLoginButtonView, R.id.button_sign_in_google, "field 'mGoogleLoginButton'");

        // The resource id and the field name differ here; the id is what must exist in the
        // inflated layout.
        View waitingLoginView = (View) finder.findRequiredView(source, R.id.settings_loading_block, "field 'mWaitingLogin'");
        target.mWaitingLogin = (ProgressBar) finder.castView(waitingLoginView, R.id.settings_loading_block, "field 'mWaitingLogin'");

        View loadingAnonymousLoginView = (View) finder.findRequiredView(source, R.id.anonymous_login_loading, "field 'mLoadingAnonymousLogin'");
        target.mLoadingAnonymousLogin = (ProgressBar) finder.castView(loadingAnonymousLoginView, R.id.anonymous_login_loading, "field 'mLoadingAnonymousLogin'");

        View loadingGoogleLoginView = (View) finder.findRequiredView(source, R.id.sign_in_google_loading, "field 'mLoadingGoogleLogin'");
        target.mLoadingGoogleLogin = (ProgressBar) finder.castView(loadingGoogleLoginView, R.id.sign_in_google_loading, "field 'mLoadingGoogleLogin'");

        View textTermsOfUseView = (View) finder.findRequiredView(source, R.id.text_terms_of_use, "field 'mTextTermsOfUse'");
        target.mTextTermsOfUse = (TextView) finder.castView(textTermsOfUseView, R.id.text_terms_of_use, "field 'mTextTermsOfUse'");

        View poweredBySmartCanvasView = (View) finder.findRequiredView(source, R.id.smartcanvas_logo, "field 'mPoweredBySmartCanvas'");
        target.mPoweredBySmartCanvas = (ImageView) finder.castView(poweredBySmartCanvasView, R.id.smartcanvas_logo, "field 'mPoweredBySmartCanvas'");
    }

    /**
     * Setting every bound field to null drops the fragment's references to the views, so the
     * discarded view hierarchy is not held after unbind.
     */
    @Override
    public void unbind(T target) {
        // The superclass releases its own fields as well, keeping unbind symmetric with bind.
        super.unbind(target);

        target.mLoginContainer = null;
        target.mAnonymousLoginContainer = null;
        target.mGoogleLoginContainer = null;
        target.mAnonymousLoginButton = null;
        target.mGoogleLoginButton = null;
        target.mWaitingLogin = null;
        target.mLoadingAnonymousLogin = null;
        target.mLoadingGoogleLogin = null;
        target.mTextTermsOfUse = null;
        target.mPoweredBySmartCanvas = null;
    }
}
