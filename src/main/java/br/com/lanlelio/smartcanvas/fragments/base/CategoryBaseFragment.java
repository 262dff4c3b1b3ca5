package br.com.lanlelio.smartcanvas.fragments.base;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.models.menus.Category;

/**
 * A section of the cards list screen, opened from the drawer for one Category and, when the
 * category has them, one of its SubCategory options. It gets the app bar offsets while started
 * (subclasses register it) and may take the back key first.
 */
public abstract class CategoryBaseFragment extends BaseFragment implements AppBarLayout.OnOffsetChangedListener {

    public static final String EXTRA_CARDS_CATEGORY = "cards_category";
    public static final String EXTRA_CARDS_SUBCATEGORY = "cards_subcategory";

    protected Category mCategory;
    protected Category.SubCategory mSubCategory;

    /**
     * The request in progress. Callbacks act only on replies of this call.
     */
    protected HttpHelper.HttpCall mLastCall;

    /**
     * Set when the contents are stale; the next load goes to the network even without a change of
     * query.
     */
    protected boolean mNeedUpdateContents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mCategory = (Category) getArguments().getSerializable(EXTRA_CARDS_CATEGORY);
            mSubCategory = (Category.SubCategory) getArguments().getSerializable(EXTRA_CARDS_SUBCATEGORY);
        }
    }

    //region Abstract Methods
    public abstract void scrollScreenToTop(boolean smoothScroll);

    /**
     * Works out the query of the current category and subcategory.
     */
    public abstract void configQuery();

    /**
     * false keeps the toolbar in place while this section is shown.
     */
    public abstract boolean isToolbarScrollable();
    //endregion

    //region Visibility
    /**
     * A section that does not scroll the toolbar keeps it expanded and in place.
     */
    @Override
    public void onFragmentShow() {
        if (isToolbarScrollable()) {
            getBaseActivity().unlockToolbar();
        } else {
            getBaseActivity().expandToolbar(false);
            getBaseActivity().lockToolbar();
        }
    }

    @Override
    public void onFragmentHide() {
    }
    //endregion

    //region Category
    public Category getCategory() {
        return mCategory;
    }

    public Category.SubCategory getSubCategory() {
        return mSubCategory;
    }

    /**
     * A change marks the contents stale and works out the new query; refreshFragment then loads
     * it.
     */
    public void setCategoryAndSubcategory(Category category, Category.SubCategory subCategory) {
        if (category != mCategory || subCategory != mSubCategory) {
            mNeedUpdateContents = true;
        }
        mCategory = category;
        mSubCategory = subCategory;
        configQuery();
    }

    /**
     * Marks the contents stale. A section on screen reloads now; any other reloads when it starts
     * again.
     */
    public void requestUpdateContents(boolean needUpdate) {
        mNeedUpdateContents = needUpdate;
        if (needUpdate && isResumed() && isFragmentVisible()) {
            configQuery();
            refreshFragment(false);
        }
    }
    //endregion

    /**
     * Gives the section the back key first.
     *
     * @return true when the section consumed it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
