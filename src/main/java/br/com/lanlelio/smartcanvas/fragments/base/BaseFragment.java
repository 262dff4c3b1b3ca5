package br.com.lanlelio.smartcanvas.fragments.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.helpers.behaviors.ScrollingAppBarBehavior;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.MatchesManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.user.AuthUser;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.Serializable;

/**
 * Base of every fragment of the app. It lives inside a BaseActivity and reaches the managers, the
 * toolbar and the snackbars through it. The host shows and hides it with setFragmentVisibility,
 * and asks it to reload with refreshFragment. Empty and error states come from the host when it
 * implements OnBlankStateCallback.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Whether the fragment is the one the user sees: the primary page of a pager or the section
     * of the host.
     */
    public enum FragmentVisibility {
        VISIBLE, INVISIBLE
    }

    /**
     * Implemented by hosts that give their fragments an empty and an error state. The returned
     * view may come from the container itself, or be a new view not yet attached to it.
     */
    public interface OnBlankStateCallback {
        BlankStateView getEmptyState(ViewGroup container);

        BlankStateView getErrorState(ViewGroup container);
    }

    @Nullable
    @Bind(R.id.main_loading)
    protected ProgressBar mMainLoading;

    protected BaseActivity mBaseActivity;

    /**
     * Where the blank states go. createView sets it to the root view when that is a ViewGroup;
     * subclasses may point it elsewhere.
     */
    protected ViewGroup mBlankStateContainer;

    protected Menu mMenu;

    private FragmentVisibility mFragmentVisibility = FragmentVisibility.INVISIBLE;
    private BlankStateView mBlankStateView;

    //region Lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mBaseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every fragment may add items to the host menu; mMenu keeps the menu it was given.
        setHasOptionsMenu(true);
    }

    /**
     * A visibility set before the view existed (a pager sets its primary page before the page is
     * added) is announced once the view is there.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isFragmentVisible()) {
            onFragmentShow();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBlankStateView = null;
        mBlankStateContainer = null;
        ButterKnife.unbind(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }
    //endregion

    //region Abstract Methods
    public abstract void onFragmentShow();

    public abstract void onFragmentHide();

    /**
     * null asks only to show the current data again, true to load it again from the start and
     * false to update it.
     */
    public abstract void onFragmentRefresh(Boolean reload);
    //endregion

    //region Arguments
    /**
     * A null value is not stored, so containsKey stays false for it.
     */
    public BaseFragment addArgument(String key, Serializable value) {
        if (value != null) {
            getOrCreateArguments().putSerializable(key, value);
        }
        return this;
    }

    public BaseFragment addArgument(String key, String value) {
        if (value != null) {
            getOrCreateArguments().putString(key, value);
        }
        return this;
    }

    public BaseFragment addArgument(String key, boolean value) {
        getOrCreateArguments().putBoolean(key, value);
        return this;
    }

    public BaseFragment addArgument(String key, int value) {
        getOrCreateArguments().putInt(key, value);
        return this;
    }

    private Bundle getOrCreateArguments() {
        // Arguments can be set only before the fragment is added; later the same bundle is filled.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }
    //endregion

    //region View
    /**
     * Inflates the layout with the host's themed inflater, binds the annotated fields and tells
     * the host that the view exists.
     */
    public View createView(@LayoutRes int layout, LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(layout, container, false);
        ButterKnife.bind(this, view);

        mBlankStateContainer = view instanceof ViewGroup ? (ViewGroup) view : null;

        if (mBaseActivity != null) {
            mBaseActivity.onFragmentInflated(this);
        }
        return view;
    }

    /**
     * Show and hide are announced only while the view exists; onViewCreated announces the rest.
     */
    public void setFragmentVisibility(FragmentVisibility fragmentVisibility) {
        mFragmentVisibility = fragmentVisibility;
        if (getView() != null) {
            if (isFragmentVisible()) {
                onFragmentShow();
            } else {
                onFragmentHide();
            }
        }
    }

    public boolean isFragmentVisible() {
        return mFragmentVisibility == FragmentVisibility.VISIBLE;
    }

    /**
     * Ignored until the view exists.
     */
    public void refreshFragment(Boolean reload) {
        if (isAdded() && getView() != null) {
            onFragmentRefresh(reload);
        }
    }

    public void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
    //endregion

    //region General Getters
    public BaseActivity getBaseActivity() {
        return mBaseActivity;
    }

    /**
     * The host activity's intent, or null while detached.
     */
    public Intent getIntent() {
        return getActivity() != null ? getActivity().getIntent() : null;
    }

    public UserManager getUserManager() {
        return mBaseActivity.getUserManager();
    }

    public CardsManager getCardsManager() {
        return mBaseActivity.getCardsManager();
    }

    public MatchesManager getMatchesManager() {
        return mBaseActivity.getMatchesManager();
    }

    public JobsManager getJobsManager() {
        return mBaseActivity.getJobsManager();
    }

    public Theme getCurrentTheme() {
        return mBaseActivity.getCurrentTheme();
    }

    public User getUser() {
        return mBaseActivity.getUserManager().getCurrentUser();
    }

    public AuthUser getAuthUser() {
        return mBaseActivity.getAuthUser();
    }
    //endregion

    //region Toolbar / AppBar Behavior
    public ToolbarView getToolbar() {
        return mBaseActivity.getToolbarView();
    }

    public AppBarLayout getAppBarLayout() {
        return mBaseActivity.getAppBarLayout();
    }

    public ScrollingAppBarBehavior getAppBarBehavior() {
        return mBaseActivity.getAppBarBehavior();
    }

    /**
     * Only the visible fragment drives the app bar, so a page out of sight does not take it over.
     */
    public void updateAppBarBehavior(RecyclerView recyclerView) {
        if (mBaseActivity != null && isFragmentVisible()) {
            mBaseActivity.updateAppBarBehavior(recyclerView);
        }
    }

    public void expandToolbar(boolean animate) {
        if (mBaseActivity != null) {
            mBaseActivity.expandToolbar(animate);
        }
    }
    //endregion

    //region Feedback
    public void showSnackbar(String message) {
        if (mBaseActivity != null) {
            mBaseActivity.showSnackbar(message);
        }
    }

    public void showSnackbar(@StringRes int message) {
        if (mBaseActivity != null) {
            mBaseActivity.showSnackbar(message);
        }
    }

    public void showSnackbar(@StringRes int message, @StringRes int actionLabel, View.OnClickListener actionListener) {
        if (mBaseActivity != null) {
            mBaseActivity.showSnackbar(message, actionLabel, actionListener);
        }
    }

    public void showToast(@StringRes int message) {
        if (mBaseActivity != null) {
            mBaseActivity.showToast(message);
        }
    }
    //endregion

    //region Loading
    /**
     * Shows or hides the fragment's main_loading; without one in the layout this does nothing and
     * isLoading stays false.
     */
    public void setLoadingState(boolean isLoading) {
        if (mMainLoading != null) {
            mMainLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isLoading() {
        return mMainLoading != null && mMainLoading.getVisibility() == View.VISIBLE;
    }
    //endregion

    //region Blank State
    public void showEmptyState() {
        OnBlankStateCallback callback = getBlankStateCallback();
        if (callback != null && mBlankStateContainer != null) {
            showBlankState(callback.getEmptyState(mBlankStateContainer));
        }
    }

    public void showErrorState() {
        OnBlankStateCallback callback = getBlankStateCallback();
        if (callback != null && mBlankStateContainer != null) {
            showBlankState(callback.getErrorState(mBlankStateContainer));
        }
    }

    public void hideBlankState() {
        if (mBlankStateView != null) {
            if (mBlankStateView == mBlankStateContainer) {
                mBlankStateView.setVisibility(View.GONE);
            } else if (mBlankStateView.getParent() != null) {
                ((ViewGroup) mBlankStateView.getParent()).removeView(mBlankStateView);
            }
            mBlankStateView = null;
        }
    }

    public boolean hasBlankState() {
        return mBlankStateView != null;
    }

    /**
     * The state's action (retry, reload) loads the fragment's data again.
     */
    private void showBlankState(BlankStateView blankStateView) {
        if (blankStateView != mBlankStateView) {
            hideBlankState();
        }
        if (blankStateView != null) {
            if (blankStateView != mBlankStateContainer && blankStateView.getParent() == null) {
                mBlankStateContainer.addView(blankStateView);
            }
            blankStateView.setVisibility(View.VISIBLE);
            blankStateView.setOnActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideBlankState();
                    refreshFragment(true);
                }
            });
            mBlankStateView = blankStateView;
        }
    }

    private OnBlankStateCallback getBlankStateCallback() {
        return getActivity() instanceof OnBlankStateCallback ? (OnBlankStateCallback) getActivity() : null;
    }
    //endregion
}
