/*
 * Feeds a RecyclerView with cards from a Cards collection through BaseRecyclerViewAdapter's
 * main-item hooks, passing the optional header and footer holders and the limit on to the base
 * class. Each card's main category picks its view type, and the caller-supplied layout map turns
 * that type back into the layout resource to inflate. Callers change the list through updateCards,
 * addCard, removeCard and clearCards, which call the base update() to refresh (the last three only
 * when asked). Bound CardViewHolders push the card, the adapter's view type, the user and the card
 * callback into a CardView.
 */
package br.com.lanlelio.smartcanvas.adapters.lists;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.views.CardView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.HashMap;

public class CardsListAdapter extends BaseRecyclerViewAdapter<Card> {

    /**
     * Maps each content category to the layout resource inflated for cards of that category; only
     * getLayoutViewByType reads it.
     */
    protected HashMap<BlockContent.BlockContentCategory, Integer> mLayoutMap;
    protected CardView.CardViewType mCardViewType;

    protected CardView.CardActionCallback mCardCallback;
    protected View mHeaderOnTop;
    protected boolean mHeaderIsObscuringSomeView;

    /**
     * Backing list; every main-item method treats null as empty, though every constructor installs
     * a non-null collection.
     */
    protected Cards mCards;

    //region Constructors

    public CardsListAdapter(Context context,
                            HashMap<BlockContent.BlockContentCategory, Integer> layoutMap,
                            CardView.CardViewType viewType,
                            int limit,
                            CardView.CardActionCallback cardCallback) {
        this(context, null, null, layoutMap, viewType, new Cards(), limit, cardCallback);
    }

    public CardsListAdapter(Context context,
                            HashMap<BlockContent.BlockContentCategory, Integer> layoutMap,
                            CardView.CardViewType viewType,
                            Cards cards,
                            int limit,
                            CardView.CardActionCallback cardCallback) {
        this(context, null, null, layoutMap, viewType, cards, limit, cardCallback);
    }

    public CardsListAdapter(Context context,
                            HeaderViewHolder headerHolder,
                            FooterViewHolder footerHolder,
                            HashMap<BlockContent.BlockContentCategory, Integer> layoutMap,
                            CardView.CardViewType viewType,
                            int limit,
                            CardView.CardActionCallback cardCallback) {
        this(context, headerHolder, footerHolder, layoutMap, viewType, new Cards(), limit, cardCallback);
    }

    public CardsListAdapter(Context context,
                            HeaderViewHolder headerHolder,
                            FooterViewHolder footerHolder,
                            HashMap<BlockContent.BlockContentCategory, Integer> layoutMap,
                            CardView.CardViewType viewType,
                            Bucket bucket,
                            int limit,
                            CardView.CardActionCallback cardCallback) {
        // A null bucket passes null on, which the main constructor turns into an empty Cards.
        this(context, headerHolder, footerHolder, layoutMap, viewType, bucket != null ? bucket.getCards() : null, limit, cardCallback);
    }

    public CardsListAdapter(Context context,
                            HeaderViewHolder headerHolder,
                            FooterViewHolder footerHolder,
                            HashMap<BlockContent.BlockContentCategory, Integer> layoutMap,
                            CardView.CardViewType viewType,
                            Cards cards,
                            int limit,
                            CardView.CardActionCallback cardCallback) {
        super(context, headerHolder, footerHolder, limit);

        this.mCardCallback = cardCallback;
        this.mCardViewType = viewType;
        this.mLayoutMap = layoutMap;

        // Deleted models are filtered out here, and a null collection becomes an empty Cards so
        // the mutators have a list to work on.
        this.mCards = cards != null ? (Cards)BaseCardModel.filterDeletedModels(cards) : new Cards();
    }

    //endregion

    //region Lifecycle

    public void updateCards(Bucket bucket) {
        // A null bucket empties the list by swapping in a new Cards.
        updateCards(bucket != null ? bucket.getCards() : new Cards());
    }

    public void updateCards(Cards cards) {
        // Stores the collection as given, without the deleted-model filter the constructor
        // applies, then refreshes.
        mCards = cards;
        update();
    }

    public void addCard(Card newCard, int position, boolean shouldNotifyDataChange) {
        // A null list, a null card or a card without a bucket is ignored, and in those cases
        // nothing is refreshed either.
        if (mCards != null && newCard != null && newCard.getBucket() != null) {
            try {
                // Skips cards already present and clamps the index to [0, size]: with 3 cards,
                // position 10 appends at index 3 and position -2 inserts at index 0.
                if (!mCards.contains(newCard))
                    mCards.add(Math.max(0, Math.min(mCards.size(), position)), newCard);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The refresh sits in finally so it still runs when the insert throws.
                if (shouldNotifyDataChange) {
                    update();
                }
            }
        }
    }

    public void removeCard(Card card, boolean shouldNotifyDataChange) {
        if (mCards != null && card != null) {
            try {
                if (mCards.contains(card)) {
                    mCards.remove(card);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // As in addCard, the refresh runs even if the removal throws, but only when the
                // list and card are non-null.
                if (shouldNotifyDataChange) {
                    update();
                }
            }
        }
    }

    public void clearCards(boolean shouldNotifyDataChange) {
        if (mCards != null) {
            try {
                mCards.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (shouldNotifyDataChange) {
                    update();
                }
            }
        }
    }

    //endregion

    //region BaseRecyclerViewAdapter implementation

    @Override
    public RecyclerView.ViewHolder onCreateMainViewHolder(ViewGroup parent, int viewType) {
        // The view type from getMainItemViewType is mapped back to a layout resource through
        // mLayoutMap.
        View view = LayoutInflater.from(getContext()).inflate(getLayoutViewByType(viewType), parent, false);
        CardViewHolder cardViewHolder = new CardViewHolder(view);
        return cardViewHolder;
    }

    @Override
    public void onBindMainViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof CardViewHolder) {
            Card card = getItem(position, false);
            if (card != null) {
                ((CardViewHolder)viewHolder).configItemHolder(((CardViewHolder)viewHolder).getMainView(), card, position);
            }

            // Set on every bind because a recycled holder keeps its layout params; under
            // StaggeredGridLayoutManager each card takes one span, and other layout managers'
            // params are left alone.
            ViewGroup.LayoutParams lp = viewHolder.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(false);
            }
        }
    }

    @Override
    public int getMainItemCount() {
        return mCards != null ? mCards.size() : 0;
    }

    @Override
    public Card getMainItem(int position) {
        // Positions outside the collection yield null instead of throwing.
        return mCards != null && mCards.isInRange(position) ? mCards.get(position) : null;
    }

    @Override
    public int getMainItemViewType(int position) {
        BlockContent.BlockContentCategory category = getCategory(position, false);
        // Types are the category ordinal plus one so that 0 can mean no category: a card whose
        // main category has ordinal 2 gets type 3.
        return category != null ? category.ordinal() + 1 : 0;
    }

    @Override
    public int getMainItemPosition(Card card) {
        return mCards != null ? mCards.indexOf(card) : -1;
    }

    //endregion

    //region Class helpers

    protected BlockContent.BlockContentCategory getCategory(int position, boolean checkType) {
        // Reads the main category of whatever getItem returns, passing checkType through
        // unchanged.
        return getItem(position, checkType).getMainCategory();
    }

    protected int getLayoutViewByPosition(int position) {
        // Uses the full adapter's type, so header and footer positions resolve to layout 0.
        return getLayoutViewByType(getItemViewType(position));
    }

    protected int getLayoutViewByType(int type) {
        // Header, footer and uncategorised types keep layout 0.
        int layout = 0;
        // 0 means no category
        if (type != TYPE_HEADER
                && type != TYPE_FOOTER
                && type != 0) {

            // Undoes the +1 offset: type 3 reads values()[2] and looks that category up in
            // mLayoutMap.
            layout = mLayoutMap.get(BlockContent.BlockContentCategory.values()[type - 1]);
        }

        // Logs each type-to-layout resolution at info level.
        Log.i(getClass().getSimpleName(), String.format("%d -> %d", type, layout));

        return layout;
    }

    //endregion

    //region CardViewHolder

    public class CardViewHolder extends RecyclerView.ViewHolder
            implements
            BaseRecyclerViewAdapter.ItemViewHolderInterface<Card>{

        /**
         * Filled by ButterKnife.bind in the constructor from R.id.smart_card_view.
         */
        @Bind(R.id.smart_card_view)
        protected CardView mCardView;

        public CardViewHolder(View view){
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void configItemHolder(View itemView, Card model, int position) {
            // Each bind resets the card together with the adapter's view type and user, and
            // reattaches the callback, since a recycled holder may have shown another card.
            mCardView.setCard(model, mCardViewType, mUser);
            mCardView.setCardCallback(mCardCallback);
        }

        @Override
        public View getMainView() {
            return this.itemView;
        }

        public Card getCard() {
            // Returns the card the CardView currently holds, i.e. the last one bound.
            return mCardView.getCard();
        }
    }

    //endregion
}
