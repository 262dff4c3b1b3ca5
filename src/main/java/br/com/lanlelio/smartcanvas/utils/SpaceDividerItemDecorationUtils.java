/*
 * Supplies RecyclerView item offsets by handing each request to a SpaceDividerProvider strategy.
 * Two lazily created shared instances cover card lists and comment lists. Each one reads its
 * spacing dimensions through the Context given on the first request. Later calls return that same
 * instance whatever Context they pass.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.views.CardView;

/**
 * Item decoration that adds spacing around the items of a list
 */
public class SpaceDividerItemDecorationUtils extends RecyclerView.ItemDecoration {

    public interface SpaceDividerProvider {
        void setDividerSpace(Rect outRect, View view, RecyclerView parent);
    }

    private final SpaceDividerProvider mSpaceDividerProvider;

    /**
     * Created once and then held by this static field, together with the provider that captured
     * the first Context passed in.
     */
    private static SpaceDividerItemDecorationUtils sDefaultCardsItemSeparator;
    private static SpaceDividerItemDecorationUtils sDefaultCommentsItemSeparator;

    public SpaceDividerItemDecorationUtils(SpaceDividerProvider spaceDividerProvider) {
        this.mSpaceDividerProvider = spaceDividerProvider;
    }

    public static SpaceDividerItemDecorationUtils getDefaultCardsItemSeparator(final Context context) {
        if (sDefaultCardsItemSeparator == null) {
            sDefaultCardsItemSeparator = new SpaceDividerItemDecorationUtils(new SpaceDividerProvider() {
                private final int sSpace = context.getResources().getDimensionPixelSize(R.dimen.card_space_separator);
                private final int sHalfSpace = context.getResources().getDimensionPixelSize(R.dimen.card_half_space_separator);

                @Override
                public void setDividerSpace(Rect outRect, View view, RecyclerView parent) {
                    // Cards get half the gap on all four sides, so two neighbouring cards end up a
                    // full gap apart; for example, a half space of 8 px gives 8 + 8 = 16 px
                    // between them.
                    if (view instanceof CardView) {
                        // If the view is a card, add the half of the margin
                        outRect.top = sHalfSpace;
                        outRect.bottom = sHalfSpace;
                        outRect.left = sHalfSpace;
                        outRect.right = sHalfSpace;
                    } else {
                        // Otherwise, add the half of the margin on top only if the view is the first item
                        outRect.top = parent.getChildAdapterPosition(view) == 0 ? sHalfSpace : 0;
                        outRect.bottom = 0;
                        outRect.left = 0;
                        outRect.right = 0;
                    }
                }
            });
        }
        return sDefaultCardsItemSeparator;
    }

    public static SpaceDividerItemDecorationUtils getDefaultCommentsItemSeparator(final Context context) {
        if (sDefaultCommentsItemSeparator == null) {
            sDefaultCommentsItemSeparator = new SpaceDividerItemDecorationUtils(new SpaceDividerProvider() {
                private final int sSpace = context.getResources().getDimensionPixelSize(R.dimen.comment_space_separator);
                private final int sHalfSpace = context.getResources().getDimensionPixelSize(R.dimen.comment_half_space_separator);

                @Override
                public void setDividerSpace(Rect outRect, View view, RecyclerView parent) {
                    // Every comment gets half the gap on each side. The first adapter position
                    // also gets spacing_smaller added on top, so a half space of 4 px plus 8 px
                    // gives 12 px above the first comment.
                    outRect.top = sHalfSpace;
                    outRect.left = sHalfSpace;
                    outRect.right = sHalfSpace;
                    outRect.bottom = sHalfSpace;

                    if (parent.getChildAdapterPosition(view) == 0) {
                        // Looked up from resources on each call for the first item, unlike the
                        // half space, which is read once when the provider is built.
                        outRect.top += context.getResources().getDimensionPixelOffset(R.dimen.spacing_smaller);
                    }
                }
            });
        }
        return sDefaultCommentsItemSeparator;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base implementation zeroes the rectangle, and both shared providers then assign all
        // four sides themselves.
        super.getItemOffsets(outRect, view, parent, state);
        mSpaceDividerProvider.setDividerSpace(outRect, view, parent);
    }
}
