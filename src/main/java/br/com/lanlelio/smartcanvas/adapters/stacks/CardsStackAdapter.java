/*
 * Holds an in-memory list of cards for a list-style widget and turns each card into a CardView
 * bound to the view type, action callback and user given at construction. The mutators (addAll,
 * add, remove, clear, update) change the list under a shared lock and then call
 * notifyDataSetChanged so the widget rebinds. getView binds the raw card, while getItem hands out
 * a MatchCardHelper wrapping the card at that position.
 */
package br.com.lanlelio.smartcanvas.adapters.stacks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.views.CardView;

import java.util.ArrayList;

public class CardsStackAdapter extends BaseAdapter {

    /**
     * Held by the mutators while they change the list, and by getCardModel while it reads it.
     */
    private final Object mLock = new Object();
    private final Context mContext;
    private final int mResourceId;

    private final CardView.CardViewType mCardViewType;
    private final CardView.CardActionCallback mCardActionCallback;

    private final ArrayList<Card> mCardsList;

    /**
     * Read once from UserManager in the constructor and passed to every CardView, so a later
     * change of user is not seen by this adapter.
     */
    private final User mUser;

    public CardsStackAdapter(Context context, int resourceId, CardView.CardViewType cardType, CardView.CardActionCallback callback) {
        this.mContext = context;
        this.mResourceId = resourceId;
        this.mCardViewType = cardType;
        this.mCardActionCallback = callback;
        this.mCardsList = new ArrayList<>();

        mUser = UserManager.getInstance().getCurrentUser();
    }

    public void addAll(Cards cards) {
        synchronized (mLock) {
            mCardsList.addAll(cards);
        }

        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (mLock) {
            mCardsList.clear();
        }

        notifyDataSetChanged();
    }

    public void add(Card card) {
        synchronized (mLock) {
            // Inserting at index size() appends the card to the end.
            mCardsList.add(mCardsList.size(), card);
        }

        notifyDataSetChanged();
    }

    public void remove(Card card) {
        synchronized (mLock) {
            mCardsList.remove(card);
        }

        notifyDataSetChanged();
    }

    /**
     * With allowDuplicates false, cards missing from the incoming set are dropped and new ones
     * appended, so [A, B] updated with [B, C] becomes [B, C] with B kept in place. With it true,
     * every current card goes into the removal set and every incoming card into the add set, which
     * amounts to a full replace. A null argument leaves the list unchanged but still notifies.
     */
    public void update(Cards cards, boolean allowDuplicates) {

        if (cards != null) {
            synchronized (mLock) {
                Cards cardsToAdd = new Cards();
                Cards cardsToRemove = new Cards();

                for (Card card : cards) {
                    if (allowDuplicates || !mCardsList.contains(card)) {
                        cardsToAdd.add(card);
                    }
                }

                for (Card card : mCardsList) {
                    if (allowDuplicates || !cards.contains(card)) {
                        cardsToRemove.add(card);
                    }
                }

                // Removing before adding: removeAll drops every equal card, so with duplicates
                // allowed it would also drop the incoming cards already in the list.
                mCardsList.removeAll(cardsToRemove);
                mCardsList.addAll(cardsToAdd);
            }
        }

        notifyDataSetChanged();
    }

    public boolean containsCard(Card card) {
        return mCardsList.contains(card);
    }

    @Override
    public Object getItem(int position) {
        return getCardModel(position);
    }

    public MatchCardHelper getCardModel(int position) {
        synchronized (mLock) {
            // Wraps the card in a new MatchCardHelper on each call and returns null for
            // out-of-range positions.
            return isInRange(position) ? new MatchCardHelper(mCardsList.get(position)) : null;
        }
    }

    @Override
    public int getCount() {
        return mCardsList != null ? mCardsList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the hashCode of the helper that getItem builds for this position.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Card card = mCardsList.get(position);

        // A recycled view is reused only if it is a CardView; otherwise mResourceId is inflated,
        // and its root must be a CardView for the cast below.
        if (convertView == null || !(convertView instanceof CardView)) {
            convertView = LayoutInflater.from(mContext).inflate(mResourceId, parent, false);
        }

        CardView cardView = (CardView) convertView;

        cardView.setCard(card, mCardViewType, mUser);
        cardView.setCardCallback(mCardActionCallback);

        return convertView;
    }

    public boolean isInRange(int position) {
        return mCardsList != null && position >= 0 && position < mCardsList.size();
    }
}
