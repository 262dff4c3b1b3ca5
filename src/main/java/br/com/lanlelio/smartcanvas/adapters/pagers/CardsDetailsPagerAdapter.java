/*
 * Pages through a collection of cards, one details fragment per card, and each fragment receives
 * its card through a shared-memory entry. When a page becomes primary, the previous fragment is
 * marked invisible and the new one visible. Every instantiated fragment is handed its card again.
 * updateCards merges new cards into the collection and refreshes the current page.
 */
package br.com.lanlelio.smartcanvas.adapters.pagers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.adapters.pagers.base.BasePagerAdapter;
import br.com.lanlelio.smartcanvas.fragments.CardDetailsFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;

public class CardsDetailsPagerAdapter extends BasePagerAdapter<CardDetailsFragment, Card> {

    public CardsDetailsPagerAdapter(FragmentManager fm, Cards cards) {
        super(fm, cards);
    }

    @Override
    public Fragment getItem(int position) {
        Card card = getCard(position);
        return new CardDetailsFragment()
                .addArgument("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(card));
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The superclass runs first; only a fragment different from mCurrentFragment afterwards
        // gets its visibility switched here.
        super.setPrimaryItem(container, position, object);

        CardDetailsFragment f = (CardDetailsFragment) object;
        if (f != mCurrentFragment) {
            if (mCurrentFragment != null) {
                mCurrentFragment.setFragmentVisibility(BaseFragment.FragmentVisibility.INVISIBLE);
            }

            mCurrentFragment = f;

            if (mCurrentFragment != null) {
                mCurrentFragment.setFragmentVisibility(BaseFragment.FragmentVisibility.VISIBLE);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d(getClass().getSimpleName(), "instantiateItem " + position);
        // The card is pushed again here, so a fragment returned by the superclass for this
        // position shows the card that is at that position now.
        CardDetailsFragment f = (CardDetailsFragment) super.instantiateItem(container, position);
        f.updateCard(getCard(position));
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d(getClass().getSimpleName(), "destroyItem " + position);
        super.destroyItem(container, position, object);
    }

    public Card getCard(int position) {
        return getModel(position);
    }

    public void updateCards(Cards items) {
        try {
            Cards cards = (Cards) getModels();
            // Merged into the existing Cards collection in place; a failed cast or merge is
            // printed, and the adapter still notifies and refreshes.
            cards.updatedCards(items);
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();
        if (mCurrentFragment != null) {
            mCurrentFragment.refreshFragment(null);
        }
    }
}
