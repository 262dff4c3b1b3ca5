package br.com.lanlelio.smartcanvas.adapters.pagers.base;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;

import java.util.List;

/**
 * An {@link FragmentStatePagerAdapter} used by adapters which uses a list of models {@link M} as a
 * base to load corresponding fragments {@link T} on a view pager.
 *
 * Fragments {@link T} need to extend {@link BaseFragment}.
 * Models {@link M} need to extend the {@link BaseCardModel} abstraction.
 */
public abstract class BasePagerAdapter<T extends BaseFragment, M extends BaseCardModel> extends FragmentStatePagerAdapter {

    // The current active fragment being used on the ViewPager
    protected T mCurrentFragment = null;

    // Data list to be used as base to load fragments
    protected List<M> mModels;

    /**
     * Deleted models are dropped once, here, so the count and every position refer only to models
     * still shown.
     */
    public BasePagerAdapter(FragmentManager fm, List<M> models) {
        super(fm);

        mModels = (List<M>) (List) BaseCardModel.filterDeletedModels(models);
    }

    /**
     * Called by pager view to set the primary (visible) item
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this repeatedly for the same page. Visibility is switched only when the
        // primary fragment actually changes. The old fragment is hidden before the new one is
        // shown.
        super.setPrimaryItem(container, position, object);
        T fragment = (T) object;
        if (fragment != mCurrentFragment) {
            if (mCurrentFragment != null) {
                mCurrentFragment.setFragmentVisibility(BaseFragment.FragmentVisibility.INVISIBLE);
            }
            mCurrentFragment = fragment;
            if (mCurrentFragment != null) {
                mCurrentFragment.setFragmentVisibility(BaseFragment.FragmentVisibility.VISIBLE);
            }
        }
    }

    /**
     * Returns card position on the current models list
     */
    @Override
    public int getItemPosition(Object object) {
        return mModels != null ? mModels.indexOf(object) : POSITION_NONE;
    }

    /**
     * Returns the amount of fragments to be loaded (based on the current model list size)
     */
    @Override
    public int getCount() {
        return mModels != null ? mModels.size() : 0;
    }

    /**
     * Returns the list of models
     */
    public List<M> getModels() {
        return mModels;
    }

    /**
     * Returns the model for specified position
     */
    public M getModel(int position) {
        // Returns null instead of throwing when the list is null or the position is out of range.
        return mModels != null && position >= 0 && position < mModels.size() ? mModels.get(position) : null;
    }

    /**
     * Returns the current active/visible fragment
     */
    public T getCurrentFragment() {
        return mCurrentFragment;
    }
}
