/*
 * Pages through a collection of buckets, with one list fragment per bucket, built from a fragment
 * class given by the caller. Each fragment receives the whole Buckets collection through a
 * shared-memory entry together with its own index and display options. The cards-list callback is
 * passed to whichever fragment is primary and removed from the one it replaces. updateBuckets
 * merges new data into the shared collection and refreshes the current page.
 */
package br.com.lanlelio.smartcanvas.adapters.pagers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter;
import br.com.lanlelio.smartcanvas.adapters.pagers.base.BasePagerAdapter;
import br.com.lanlelio.smartcanvas.fragments.BucketCardsListFragment;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.views.CardView;

public class BucketsPagerAdapter extends BasePagerAdapter<BucketCardsListFragment, Bucket> {

    private final Category mCategory;
    private final CardView.CardViewType mCardViewType;

    /**
     * Instantiated by reflection, so the class needs an accessible no-argument constructor.
     */
    private final Class<? extends BucketCardsListFragment> mFragmentClass;

    private final boolean mShowSeparators;

    private final BaseRecyclerViewAdapter.GenericViewHolderInterface mGenericViewHolderInterface;

    private final boolean mShowRefreshFooter;

    private final BucketCardsListFragment.CardsListCallback mCardsListCallback;

    public BucketsPagerAdapter(FragmentManager fm, Category category, Buckets buckets, CardView.CardViewType cardViewType,
                               Class<? extends BucketCardsListFragment> fragmentClass, boolean showSeparators, BaseRecyclerViewAdapter.GenericViewHolderInterface genericViewHolderInterface
            , boolean showRefreshFooter, BucketCardsListFragment.CardsListCallback cardsListCallback) {
        super(fm, buckets);

        this.mCategory = category;
        this.mCardViewType = cardViewType;
        this.mFragmentClass = fragmentClass;
        this.mShowSeparators = showSeparators;
        this.mGenericViewHolderInterface = genericViewHolderInterface;
        this.mShowRefreshFooter = showRefreshFooter;
        this.mCardsListCallback = cardsListCallback;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // Any failure while creating or configuring the fragment is printed, and null is
            // returned instead of a page.
            BucketCardsListFragment f = mFragmentClass.newInstance();

            // The collection is passed as a shared-memory entry together with the page index
            // rather than as one bucket.
            return f.addArgument("buckets_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject((Buckets) mModels))
                    .addArgument("bucket_index", position)
                    .addArgument("show_separators", mShowSeparators)
                    .addArgument("show_refresh_footer", mShowRefreshFooter)
                    .addArgument("footer_view_holder", mGenericViewHolderInterface)
                    .addArgument("cards_view_type", mCardViewType)
                    .addArgument("cards_category", mCategory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        try {
            return getBucket(position)
                    .getFormattedName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Used when the bucket lookup or its name formatting throws.
        return ((mCategory != null) ? mCategory.getMenuTitle() : "SCROLL_IF_CONTENTS_NOT_FIT_IN_SCREEN");
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        BucketCardsListFragment f = (BucketCardsListFragment) object;
        // The callback is removed from the old fragment before the superclass call.
        // mCurrentFragment is read again afterwards, so the callback goes to whatever fragment is
        // current after that call.
        if (f != mCurrentFragment) {
            if (mCurrentFragment != null) {
                mCurrentFragment.setCardsListCallback(null);
            }

            super.setPrimaryItem(container, position, object);
            if (mCurrentFragment != null) {
                mCurrentFragment.setCardsListCallback(mCardsListCallback);
            }
        }
    }

    public Bucket getBucket(int position) {
        return getModel(position);
    }

    public void updateBuckets(Buckets items) {
        try {
            Buckets buckets = (Buckets) getModels();
            // The existing collection is updated in place, so fragments that hold the same shared
            // collection see the merged buckets.
            buckets.updateBuckets(items);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even if the merge threw, so the pager still refreshes.
        notifyDataSetChanged();
        if (mCurrentFragment != null) {
            mCurrentFragment.refreshFragment(null);
        }
    }
}
