package br.com.lanlelio.smartcanvas.fragments;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.adapters.pagers.BucketsPagerAdapter;
import br.com.lanlelio.smartcanvas.fragments.base.CategoryBaseFragment;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.views.CardView;

import butterknife.Bind;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the buckets of a category as tabs: one BucketCardsListFragment page per bucket, the tabs
 * in the host's tab bar. This fragment loads the buckets and is the pages' CardsListCallback, so
 * a page's refresh or reload runs here for all of them.
 */
public class BucketsPageFragment extends CategoryBaseFragment implements BucketCardsListFragment.CardsListCallback,
        CardsManager.BackgroundExecutor<Buckets>, TabLayout.OnTabSelectedListener {

    public static final String EXTRA_CARDS_VIEW_TYPE = "cards_view_type";
    public static final String EXTRA_SHOW_REFRESH_FOOTER = "show_refresh_footer";

    @Bind(R.id.buckets_view_pager) protected ViewPager mViewPager;

    protected BucketsPagerAdapter mPagerAdapter;
    protected Buckets mBuckets;
    protected String mCardsQuery;
    protected CardView.CardViewType mCardViewType;
    protected boolean mShowRefreshFooter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCardViewType = getArguments().containsKey(EXTRA_CARDS_VIEW_TYPE) ? (CardView.CardViewType) getArguments().getSerializable(EXTRA_CARDS_VIEW_TYPE) : CardView.CardViewType.FullCard;
        mShowRefreshFooter = getArguments().getBoolean(EXTRA_SHOW_REFRESH_FOOTER, false);
        configQuery();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = createView(R.layout.fragment_buckets_page, inflater, container);

        // A view made again (the section shown again) gets the buckets already held.
        if (mBuckets != null) {
            configPager(mBuckets);
        }
        return view;
    }

    /**
     * Goes to the network only when forced, stale, empty or the query changed.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadBuckets(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        mLastCall = getCardsManager().cancelCall(mLastCall, null);
    }

    //region Section
    /**
     * The tabs belong to the host's tab bar, so they follow this section in and out of sight.
     */
    @Override
    public void onFragmentShow() {
        super.onFragmentShow();
        setupTabs();
    }

    @Override
    public void onFragmentHide() {
        super.onFragmentHide();
        getBaseActivity().clearTabLayout();
    }

    @Override
    public void onFragmentRefresh(final Boolean reload) {
        if (reload != null) {
            loadBuckets(reload);
        } else if (mPagerAdapter != null && mPagerAdapter.getCurrentFragment() != null) {
            mPagerAdapter.getCurrentFragment().refreshFragment(null);
        }
    }

    /**
     * The pages have no pull to refresh, so the app bar offset changes nothing here.
     */
    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
    }

    @Override
    public void configQuery() {
        mCardsQuery = mCategory != null ? mCategory.getParametrizedQuery(getContext(), getAuthUser(), mSubCategory) : null;
    }

    @Override
    public void scrollScreenToTop(final boolean smoothScroll) {
        if (mPagerAdapter != null && mPagerAdapter.getCurrentFragment() != null) {
            mPagerAdapter.getCurrentFragment().scrollListToTop(smoothScroll);
        }
    }

    @Override
    public boolean isToolbarScrollable() {
        return true;
    }
    //endregion

    //region Loading
    /**
     * A forced load drops the pages and shows the loading state until the buckets arrive.
     */
    public void loadBuckets(final boolean forceUpdate) {
        if (isAdded()) {
            final String query = mCardsQuery;
            configQuery();
            if (forceUpdate || mNeedUpdateContents || mBuckets == null || !StringUtils.equals(query, mCardsQuery)) {
                mNeedUpdateContents = false;
                setLoadingState(true);
                hideBlankState();
                if (forceUpdate || mBuckets == null) {
                    mBuckets = null;
                    configPager(null);
                }
                mLastCall = getCardsManager().cancelCall(mLastCall, null);
                mLastCall = requestBuckets(forceUpdate);
            }
        }
    }

    /**
     * Asks the cards of the category query; the result comes to onBucketsLoaded.
     */
    protected HttpHelper.HttpCall requestBuckets(final boolean forceUpdate) {
        final String query = mCardsQuery;
        return getCardsManager().retrieveCards(query, ConstantsHelper.CARDS_LIST_LIMIT, new CardsManager.BucketsListCallback() {
            @Override
            public void onBucketsRetrieved(final String query, final Buckets buckets) {
                if (StringUtils.equalsIgnoreCase(query, mCardsQuery)) {
                    onBucketsLoaded(buckets);
                }
            }

            @Override
            public void onCancel(final HttpHelper.HttpCall call) {
                onLoadCanceled(call);
            }

            @Override
            public void onError(final HttpHelper.HttpCall call, final Exception exception) {
                onLoadFailed(call, exception);
            }
        }, forceUpdate, this);
    }

    /**
     * Asks the same query again into fresh buckets; the result comes to onBucketsRefreshed.
     */
    protected HttpHelper.HttpCall requestBucketsUpdate() {
        return getCardsManager().updateCards(mCardsQuery, ConstantsHelper.CARDS_LIST_LIMIT, new Buckets(), new CardsManager.BucketsListCallback() {
            @Override
            public void onBucketsRetrieved(final String query, final Buckets buckets) {
                if (StringUtils.equalsIgnoreCase(query, mCardsQuery)) {
                    onBucketsRefreshed(buckets);
                }
            }

            @Override
            public void onCancel(final HttpHelper.HttpCall call) {
                onLoadCanceled(call);
            }

            @Override
            public void onError(final HttpHelper.HttpCall call, final Exception exception) {
                onLoadFailed(call, exception);
            }
        }, this);
    }

    /**
     * Kept even when detached, so a later start shows it without loading again.
     */
    protected void onBucketsLoaded(final Buckets buckets) {
        mBuckets = buckets;
        if (isAdded() && getView() != null) {
            setLoadingState(false);
            configPager(mBuckets);
        }
        Log.d(getClass().getSimpleName(), "Buckets Loaded! -> " + (buckets != null ? buckets.size() : 0));
    }

    /**
     * The pages keep their place; the adapter merges the new buckets and redraws the visible one.
     */
    protected void onBucketsRefreshed(final Buckets buckets) {
        if (isAdded() && getView() != null) {
            setLoadingState(false);
            if (mPagerAdapter != null && buckets != null) {
                mPagerAdapter.updateBuckets(buckets);
                setupTabs();
                updateBlankState();
            } else {
                onBucketsLoaded(buckets);
            }
        }
    }

    protected void onLoadCanceled(final HttpHelper.HttpCall call) {
        if (call == mLastCall && isAdded() && getView() != null) {
            setLoadingState(false);
            updateBlankState();
        }
        Log.w(getClass().getSimpleName(), "Loading Buckets Canceled...");
    }

    /**
     * Buckets already shown stay; the snackbar says the update failed.
     */
    protected void onLoadFailed(final HttpHelper.HttpCall call, final Exception exception) {
        if ((call == null || call == mLastCall) && isAdded() && getView() != null) {
            setLoadingState(false);
            updateBlankState();
            showSnackbar(!hasBlankState() ? getString(R.string.snackbar_load_error) : "");
        }
        Log.e(getClass().getSimpleName(), "Loading Buckets Failed...", exception);
    }

    @Override
    public Buckets processResult(final Buckets buckets) {
        return buckets != null ? buckets.filterAndFormatBuckets(mCategory, mCategory != null ? mCategory.getScreenType() : Category.ScreenType.CARDS_LIST) : buckets;
    }
    //endregion

    //region Pager
    /**
     * A new adapter on every call; null empties the pager. Schedule pages get their cards
     * separated by start time.
     */
    protected void configPager(final Buckets buckets) {
        if (buckets != null) {
            final boolean showSeparators = mCategory != null && mCategory.getScreenType() == Category.ScreenType.CALENDAR_EVENTS;
            mPagerAdapter = new BucketsPagerAdapter(getChildFragmentManager(), mCategory, buckets, mCardViewType,
                    BucketCardsListFragment.class, showSeparators, null, mShowRefreshFooter, this);
            // The adapter drops deleted buckets; its list is the one the pages show.
            mBuckets = (Buckets) mPagerAdapter.getModels();
        } else {
            mPagerAdapter = null;
        }
        mViewPager.setAdapter(mPagerAdapter);
        setupTabs();
        updateBlankState();
    }

    private void setupTabs() {
        if (isFragmentVisible() && getView() != null) {
            getBaseActivity().setupTabLayout(mViewPager, this);
        }
    }

    /**
     * Only this fragment's own states: the error state without buckets, the empty state without
     * any bucket. A bucket without cards is told by its page.
     */
    private void updateBlankState() {
        if (isLoading()) {
            hideBlankState();
        } else if (mBuckets == null) {
            showErrorState();
        } else if (mBuckets.isEmpty()) {
            showEmptyState();
        } else {
            hideBlankState();
        }
    }

    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        expandToolbar(true);
    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(final TabLayout.Tab tab) {
        scrollScreenToTop(true);
    }
    //endregion

    //region BucketCardsListFragment.CardsListCallback
    @Override
    public void refreshCardsList(final Bucket bucket) {
        if (isAdded() && !isLoading()) {
            setLoadingState(true);
            mLastCall = getCardsManager().cancelCall(mLastCall, null);
            mLastCall = requestBucketsUpdate();
        }
    }

    @Override
    public void reloadCardsList(final Bucket bucket) {
        loadBuckets(true);
    }
    //endregion
}
