/*
 * Adapts a list of card models for RecyclerView and can put a header row first and a footer row
 * last around the subclass's own rows. Subclasses supply the main rows through the abstract
 * main-item methods, which work in main-list indexes. This base class shifts those indexes by one
 * when a header is set and caps how many main rows are shown. The header and footer are single,
 * pre-built holders, and the generic holders pass setup and binding on to a
 * GenericViewHolderInterface delegate.
 */
package br.com.lanlelio.smartcanvas.adapters.lists.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.user.User;

import java.io.Serializable;

public abstract class BaseRecyclerViewAdapter<T extends BaseCardModel> extends RecyclerView.Adapter {

    /**
     * Header and footer view types are negative, so subclasses must return values of zero or more
     * from getMainItemViewType; getItem relies on that sign to tell main rows apart.
     */
    public static final int TYPE_HEADER = -1;
    public static final int TYPE_FOOTER = -2;

    protected Context mContext;

    protected HeaderViewHolder mHeaderHolder;
    protected FooterViewHolder mFooterHolder;

    /**
     * Caps the number of main rows shown; any negative value means no cap.
     */
    protected int mLimit;

    /**
     * Read once from UserManager in the constructor, so a later change of user is not seen by this
     * adapter.
     */
    protected User mUser;

    public BaseRecyclerViewAdapter(Context context, HeaderViewHolder headerHolder,
                                   FooterViewHolder footerHolder, int limit) {
        mContext = context;

        mLimit = limit;
        mHeaderHolder = headerHolder;
        mFooterHolder = footerHolder;

        mUser = UserManager.getInstance()
                .getCurrentUser();
    }

    /**
     * The same header and footer holder instances are handed back on every call rather than being
     * inflated, so each of them can back at most one row at a time.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // set view holder
        switch (viewType) {
            case TYPE_HEADER:
                return mHeaderHolder;
            case TYPE_FOOTER:
                return mFooterHolder;
            default:
                return onCreateMainViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header is matched by its interface but the footer by its holder class. Both rows are
        // set to span every column when the layout manager is a staggered grid, so they are never
        // squeezed into a single column.
        if (holder instanceof HeaderViewHolderInterface) {
            ((HeaderViewHolderInterface) holder).configHeaderHolder(((HeaderViewHolderInterface) holder).getMainView());

            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
            }
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolderInterface) holder).configFooterHolder(((FooterViewHolderInterface) holder).getMainView());

            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
            }
        } else {
            onBindMainViewHolder(holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With both a header and a footer and three main rows, the count is 5: position 0 is the
        // header, position 4 is the footer, and positions 1 to 3 go to getMainItemViewType
        // unshifted.
        if (mHeaderHolder != null && position == 0) {
            return TYPE_HEADER;
        } else if (mFooterHolder != null && position == (getItemCount() - 1)) {
            return TYPE_FOOTER;
        } else {
            return getMainItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        int count = getMainItemCount();
        // With 10 main rows and a limit of 3, the result is 3, or 5 once a header and a footer are
        // added. With a limit of -1, all 10 are counted.
        int items = (mLimit >= 0) ? Math.min(mLimit, count) : count;

        if (mHeaderHolder != null) {
            items++;
        }
        if (mFooterHolder != null) {
            items++;
        }
        return items;
    }

    public abstract RecyclerView.ViewHolder onCreateMainViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindMainViewHolder(RecyclerView.ViewHolder holder, int position);

    public abstract int getMainItemViewType(int position);

    public abstract int getMainItemCount();

    public abstract T getMainItem(int position);

    public abstract int getMainItemPosition(T item);

    /**
     * In the first branch, position is an adapter position and the method returns null for header
     * and footer rows. In both branches the index is reduced by one whenever a header is set
     * before getMainItem is called.
     */
    public T getItem(int position, boolean includeHeaderAndFooter) {
        T item;
        if (includeHeaderAndFooter) {
            item = (getItemViewType(position) >= 0)
                    ? getMainItem((mHeaderHolder != null) ? (position - 1) : position) : null;
        } else {
            item = getMainItem((mHeaderHolder != null) ? (--position) : position);
        }
        return item;
    }

    /**
     * Maps a main-list index to an adapter position, so main index 2 becomes position 3 when a
     * header is present.
     */
    public int getItemPosition(T item) {
        int position = getMainItemPosition(item);
        return ((mHeaderHolder != null) ? (++position) : position);
    }

    public User getUser() {
        return mUser;
    }

    public HeaderViewHolder getHeaderHolder() {
        return mHeaderHolder;
    }

    /**
     * Calls update() so the row count and view types are recomputed for the new header.
     */
    public void setHeaderHolder(HeaderViewHolder headerHolder) {
        this.mHeaderHolder = headerHolder;
        update();
    }

    public FooterViewHolder getFooterHolder() {
        return mFooterHolder;
    }

    public void setFooterHolder(FooterViewHolder footerHolder) {
        this.mFooterHolder = footerHolder;
        update();
    }

    /**
     * notifyDataSetChanged throws IllegalStateException when RecyclerView refuses changes, for
     * example during layout or scrolling. The refresh is then tried again on the main thread after
     * 256 ms, and it keeps retrying until a call succeeds.
     */
    public void update() {
        try {
            notifyDataSetChanged();
        } catch (IllegalStateException e) {
            Log.w(BaseRecyclerViewAdapter.class.getSimpleName(), "HIDEOUSLY_UGLY_HACK!");
            AppHelper.runOnMainThreadWithDelay(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            }, 256);
        }
    }

    /**
     * Only logs attach and detach; no state is kept.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        Log.d(getClass().getSimpleName(), "onAttachedToRecyclerView: " + recyclerView.toString());
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        Log.d(getClass().getSimpleName(), "onDetachedFromRecyclerView: " + recyclerView.toString());
    }

    public Context getContext() {
        return mContext;
    }

    public interface ItemViewHolderInterface<T extends Serializable> {
        void configItemHolder(View itemView, T item, int position);

        View getMainView();
    }

    /**
     * Serializable, so header implementations can be passed around as serializable values.
     */
    public interface HeaderViewHolderInterface extends Serializable {
        void configHeaderHolder(View itemView);

        View getMainView();
    }

    public static abstract class HeaderViewHolder extends RecyclerView.ViewHolder implements HeaderViewHolderInterface {

        private static final long serialVersionUID = 1887865839569173552L;

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public View getMainView() {
            return itemView;
        }
    }

    public interface FooterViewHolderInterface extends Serializable {
        void configFooterHolder(View itemView);

        View getMainView();
    }

    public static abstract class FooterViewHolder extends RecyclerView.ViewHolder implements FooterViewHolderInterface {

        private static final long serialVersionUID = 808536129314243298L;

        public FooterViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public View getMainView() {
            return itemView;
        }
    }

    public interface GenericViewHolderInterfaceUpdater extends Serializable {
        boolean viewSeparatorIsVisible(View viewHolder);
    }

    public interface GenericViewHolderInterface extends Serializable {
        void setupViewHolder(BaseActivity activity, View itemView);

        void configViewHolder(BaseActivity activity, GenericViewHolderInterfaceUpdater updaterInterface, View itemView);

        View getMainView(BaseActivity activity);
    }

    /**
     * Header holder that takes its view from a delegate and forwards setup and binding to it.
     * setupViewHolder runs once, in the constructor, while configHeaderHolder runs on every bind
     * using the activity and updater stored here. The delegate must not be null when constructing,
     * because super() calls it before any null check.
     */
    public static class GenericHeaderHolder extends HeaderViewHolder implements GenericViewHolderInterface {

        private final BaseActivity mActivity;

        private final GenericViewHolderInterfaceUpdater mUpdaterInterface;
        private final GenericViewHolderInterface mItemViewHolderInterface;

        public GenericHeaderHolder(BaseActivity activity, GenericViewHolderInterfaceUpdater updaterInterface,
                                   GenericViewHolderInterface itemViewHolderInterface) {
            super(itemViewHolderInterface.getMainView(activity));

            this.mActivity = activity;
            this.mUpdaterInterface = updaterInterface;
            this.mItemViewHolderInterface = itemViewHolderInterface;

            setupViewHolder(activity, getMainView(activity));
        }

        @Override
        public void setupViewHolder(BaseActivity activity, View itemView) {
            if (mItemViewHolderInterface != null) {
                mItemViewHolderInterface.setupViewHolder(activity, itemView);
            }
        }

        @Override
        public void configHeaderHolder(View itemView) {
            configViewHolder(mActivity, mUpdaterInterface, itemView);
        }

        @Override
        public View getMainView() {
            return getMainView(mActivity);
        }

        @Override
        public void configViewHolder(BaseActivity activity, GenericViewHolderInterfaceUpdater updaterInterface, View itemView) {
            if (mItemViewHolderInterface != null) {
                mItemViewHolderInterface.configViewHolder(activity, updaterInterface, itemView);
            }
        }

        @Override
        public View getMainView(BaseActivity activity) {
            // itemView is fixed by the ViewHolder constructor, so the delegate is only asked for a
            // view when itemView is null.
            return (itemView != null) ? itemView : ((mItemViewHolderInterface != null)
                    ? mItemViewHolderInterface.getMainView(activity) : null);
        }
    }

    /**
     * Footer counterpart of GenericHeaderHolder with the same flow: setup once at construction,
     * and configuration forwarded on each configFooterHolder call. The delegate is likewise
     * required to be non-null when constructing.
     */
    public static class GenericFooterHolder extends FooterViewHolder implements GenericViewHolderInterface {

        private final BaseActivity mActivity;

        private final GenericViewHolderInterfaceUpdater mUpdaterInterface;
        private final GenericViewHolderInterface mItemViewHolderInterface;

        public GenericFooterHolder(BaseActivity activity, GenericViewHolderInterfaceUpdater updaterInterface,
                                   GenericViewHolderInterface itemViewHolderInterface) {
            super(itemViewHolderInterface.getMainView(activity));

            this.mActivity = activity;
            this.mUpdaterInterface = updaterInterface;
            this.mItemViewHolderInterface = itemViewHolderInterface;

            setupViewHolder(activity, getMainView(activity));
        }

        @Override
        public void setupViewHolder(BaseActivity activity, View itemView) {
            if (mItemViewHolderInterface != null) {
                mItemViewHolderInterface.setupViewHolder(activity, itemView);
            }
        }

        @Override
        public void configFooterHolder(View itemView) {
            configViewHolder(mActivity, mUpdaterInterface, itemView);
        }

        @Override
        public View getMainView() {
            return getMainView(mActivity);
        }

        @Override
        public void configViewHolder(BaseActivity activity, GenericViewHolderInterfaceUpdater updaterInterface, View itemView) {
            if (mItemViewHolderInterface != null) {
                mItemViewHolderInterface.configViewHolder(activity, updaterInterface, itemView);
            }
        }

        @Override
        public View getMainView(BaseActivity activity) {
            return (itemView != null) ? itemView : ((mItemViewHolderInterface != null)
                    ? mItemViewHolderInterface.getMainView(activity) : null);
        }
    }
}
