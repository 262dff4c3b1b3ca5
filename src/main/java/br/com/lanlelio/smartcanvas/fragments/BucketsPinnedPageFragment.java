package br.com.lanlelio.smartcanvas.fragments;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;

/**
 * The bookmarks section: the buckets page filled with the user's pinned cards instead of a query.
 * Its pages hide a card as soon as it is unpinned and offer to undo it.
 */
public class BucketsPinnedPageFragment extends BucketsPageFragment {

    /**
     * The pinned cards have no query.
     */
    @Override
    public void configQuery() {
    }

    @Override
    protected HttpHelper.HttpCall requestBuckets(final boolean forceUpdate) {
        return getCardsManager().retrievePinnedCardsBucket(new PinnedCallback(false), forceUpdate, this);
    }

    @Override
    protected HttpHelper.HttpCall requestBucketsUpdate() {
        return getCardsManager().updatePinnedCardsBucket(new Buckets(), new PinnedCallback(true), this);
    }

    private class PinnedCallback implements CardsManager.PinnedCardsBucketsListCallback {

        private final boolean mRefresh;

        PinnedCallback(final boolean refresh) {
            mRefresh = refresh;
        }

        @Override
        public void onBucketsRetrieved(final Buckets buckets) {
            if (mRefresh) {
                onBucketsRefreshed(buckets);
            } else {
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
    }
}
