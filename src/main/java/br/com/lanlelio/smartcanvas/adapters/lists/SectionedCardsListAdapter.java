/*
 * Wraps a cards list adapter and inserts titled separator rows between its items, so a
 * RecyclerView shows each group of cards under a header. The separators are held in a Sections map
 * keyed by their row in the combined list. Converting between base positions and combined
 * positions means counting the sections that lie before a position. Sections are rebuilt from
 * scratch by updateSections and by inserts or removals that the base adapter reports, while
 * addCard, removeCard, hideCard and showCard only shift the existing sections. Hidden cards
 * remember their combined position so that showCard can put them back where they were.
 */
package br.com.lanlelio.smartcanvas.adapters.lists;

import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.Serializable;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class SectionedCardsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of separator rows. It differs from -1 and -2, which
     * isHeaderFooterOrSeparatorPosition treats as the base adapter's header and footer types, and
     * the base adapter must not use it for its own rows.
     */
    private static final int TYPE_SECTION = -3;

    /**
     * Supplies every non-separator row. It may be null, but onCreateViewHolder, onBindViewHolder
     * and getItemViewType dereference it, so it must be set before rows are shown.
     */
    private CardsListAdapter mBaseAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Decides which cards start a section and what each section is titled. With it null,
     * Sections.update builds no sections, and separator rows get no title and no click handling.
     */
    private SeparatorsInterface mSeparatorsInterface;
    /**
     * Kept on whichever base adapter is current; swapBaseAdapter moves it so that only the current
     * base adapter's changes reach this adapter.
     */
    private RecyclerView.AdapterDataObserver mBaseAdapterObserver;

    /**
     * Keys ascend with row order, and the position conversions rely on that order matching the
     * order of the sections' first card positions.
     */
    private Sections mSections;

    /**
     * Refreshed from the base item count on each base notification; false makes getItemCount
     * return zero.
     */
    private boolean mValid = true;

    /**
     * Combined position each hidden card had when hideCard removed it, read by showCard and
     * getItemLastPosition. Keys follow Card's equals and hashCode.
     */
    private HashMap<Card, Integer> mTransactions;

    public SectionedCardsListAdapter(final RecyclerView recyclerView) {
        this(recyclerView, null, null);
    }

    public SectionedCardsListAdapter(final RecyclerView recyclerView,
            final CardsListAdapter baseAdapter) {
        this(recyclerView, baseAdapter, null);
    }

    /**
     * recyclerView must not be null, since its layout manager is read here.
     */
    public SectionedCardsListAdapter(final RecyclerView recyclerView,
            final CardsListAdapter baseAdapter, final SeparatorsInterface separatorsInterface) {

        this.mBaseAdapter = baseAdapter;
        this.mRecyclerView = recyclerView;
        this.mSeparatorsInterface = separatorsInterface;

        // Changed ranges are converted to sectioned positions; inserts and removals rebuild the
        // sections. mValid follows the base count so an empty base gives an empty list, even if
        // old sections remain.
        mBaseAdapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {

                mValid = (mBaseAdapter.getItemCount() > 0);
                notifyDataSetChanged();

            }

            @Override
            public void onItemRangeChanged(final int positionStart, final int itemCount) {

                mValid = (mBaseAdapter.getItemCount() > 0);
                // Both ends are converted separately because separators inside the range widen it.
                // With sections starting at base 0 (combined 0) and base 2 (combined 3), a change
                // of base 1..2 maps to combined 2..4, count 3, which also rebinds the separator at
                // 3.
                int sectionedStart = positionToSectionedPosition(positionStart);
                notifyItemRangeChanged(sectionedStart,
                        positionToSectionedPosition(positionStart + itemCount - 1) - sectionedStart + 1);

            }

            @Override
            public void onItemRangeInserted(final int positionStart, final int itemCount) {

                mValid = (mBaseAdapter.getItemCount() > 0);
                mSections.update(mBaseAdapter, mSeparatorsInterface);
                notifyDataSetChanged();

            }

            @Override
            public void onItemRangeRemoved(final int positionStart, final int itemCount) {

                mValid = (mBaseAdapter.getItemCount() > 0);
                mSections.update(mBaseAdapter, mSeparatorsInterface);
                notifyDataSetChanged();

            }
        };
        if (this.mBaseAdapter != null) {
            this.mBaseAdapter.registerAdapterDataObserver(mBaseAdapterObserver);
        }

        // Read once here, so a layout manager set on the RecyclerView later gets no span lookup
        // from this adapter.
        RecyclerView.LayoutManager layoutManager = this.mRecyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {

            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;

            GridLayoutManager.SpanSizeLookup gridLayoutSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Headers, footers and separators take every span of a grid row; all other
                    // rows take one span. This goes through getItemViewType, so it needs the base
                    // adapter set.
                    return isHeaderFooterOrSeparatorPosition(position) ? gridLayoutManager
                            .getSpanCount() : 1;
                }
            };
            // Lets GridLayoutManager cache the span indexes it derives from this lookup instead of
            // recomputing them from the first row.
            gridLayoutSpanSizeLookup.setSpanIndexCacheEnabled(true);
            gridLayoutManager.setSpanSizeLookup(gridLayoutSpanSizeLookup);
        }

        // Without a base adapter (set later by setBaseAdapter) the list starts empty.
        int count = this.mBaseAdapter != null ? this.mBaseAdapter.getMainItemCount() : 0;
        // The count only presizes the two containers; updateSections then builds the sections and
        // notifies.
        mSections = new Sections(count);
        mTransactions = new HashMap<>(count);

        updateSections();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup,
            final int viewType) {

        RecyclerView.ViewHolder holder;

        // Separators inflate their own layout with the base adapter's context; every other view
        // type is created by the base adapter.
        if (viewType == TYPE_SECTION) {

            View separatorView = LayoutInflater.from(mBaseAdapter.getContext())
                    .inflate(R.layout.view_cards_separator, viewGroup, false);
            holder = new SeparatorHolder(separatorView, mSeparatorsInterface);

        } else {

            holder = mBaseAdapter.onCreateViewHolder(viewGroup, viewType);

        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        // A separator binds the Section keyed by this combined position; any other row is bound by
        // the base adapter at the position with the separators above it subtracted.
        if (isSectionSeparatorPosition(position)) {

            ((SeparatorHolder) viewHolder).configItemHolder((
                            (SeparatorHolder) viewHolder).getMainView(), mSections.get(position),
                    position);

        } else {

            mBaseAdapter.onBindViewHolder(viewHolder, sectionedPositionToPosition(position));

        }

    }

    @Override
    public int getItemViewType(final int position) {
        return (isSectionSeparatorPosition(position) ? TYPE_SECTION
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)));
    }

    /**
     * Its view's tag carries the Section it currently shows.
     */
    public static class SeparatorHolder extends RecyclerView.ViewHolder implements
            BaseRecyclerViewAdapter.ItemViewHolderInterface<Section> {

        private final SeparatorsInterface mSeparatorsInterface;
        @Bind(R.id.separator_title)
        protected TextView mSeparatorTitle;
        @Bind(R.id.separator_indicator_shadow)
        protected View mSeparatorIndicatorShadow;

        public SeparatorHolder(final View separatorView,
                final SeparatorsInterface separatorsInterface) {

            super(separatorView);

            // Fills mSeparatorTitle and mSeparatorIndicatorShadow from separatorView by id before
            // anything reads them.
            ButterKnife.bind(this, separatorView);

            this.mSeparatorsInterface = separatorsInterface;
        }

        @Override
        public void configItemHolder(final View item, final Section section, final int position) {

            // The tag is replaced on each bind, so getSection and isSameHeader see the latest
            // bound section, including after the holder is recycled.
            itemView.setTag(section);

            if (mSeparatorsInterface != null) {

                mSeparatorTitle.setText(section.getTitle());

                // The listener reads the section from the tag at click time, not the section
                // passed here, so a rebound holder reports its current section.
                getMainView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        mSeparatorsInterface.onSeparatorClicked(getSection());
                    }
                });

            }

            ViewGroup.LayoutParams layoutParams = getMainView().getLayoutParams();
            // In a staggered grid the separator spans all columns; GridLayoutManager gets the same
            // effect from the span lookup set in the constructor.
            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams staggeredGridLayoutParams = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
                staggeredGridLayoutParams.setFullSpan(true);
            }
        }

        @Override
        public View getMainView() {
            return itemView;
        }

        public CharSequence getText() {
            return mSeparatorTitle.getText();
        }

        public void setText(CharSequence title) {
            mSeparatorTitle.setText(title);
        }

        public Section getSection() {
            return (Section) itemView.getTag();
        }

        public boolean isSameHeader(final View headerOnTop) {
            // Tags are compared by reference, so a view matches only when it holds the same
            // Section object; sections rebuilt by Sections.update are new objects even when their
            // ids are equal.
            return (headerOnTop != null && headerOnTop.getTag() == itemView.getTag());
        }

        public void setShadowVisibility(final boolean shadowVisibility) {
            // INVISIBLE hides the shadow but keeps its space in the layout.
            mSeparatorIndicatorShadow.setVisibility(shadowVisibility ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static class Sections extends SparseArrayCompat<Section> {

        public Sections() {
            super();
        }

        public Sections(final int capacity) {
            super(capacity);
        }

        /**
         * Linear scan in key order that returns the first section with this id, or null.
         */
        public Section getSectionById(final int id) {
            ListIterator<Section> iterator = iterator();
            while (iterator.hasNext()) {
                Section section = iterator.next();
                if (section.mSeparatorId == id) {
                    return section;
                }
            }
            return null;
        }

        /**
         * This map is cleared before the argument is read, so the argument must be another
         * instance; null leaves the map empty.
         */
        public void update(final Sections sections) {
            this.clear();
            if (sections != null) {
                ListIterator<Section> iterator = sections.iterator();
                while (iterator.hasNext()) {
                    Section section = iterator.next();
                    this.append(section.mSectionedPosition, section);
                }
            }
        }

        public void update(final CardsListAdapter adapter,
                final SeparatorsInterface separatorsInterface) {

            this.clear();

            // Without both an adapter and a SeparatorsInterface there are no sections.
            if ((adapter != null) && (separatorsInterface != null)) {
                int count = 0;

                for (int i = 0; i < adapter.getItemCount(); i++) {

                    Card card = adapter.getItem(i, false);
                    // Rows for which getItem returns null start no section.
                    if (card != null) {
                        int separatorId = separatorsInterface.getSeparatorId(card);
                        // Only the first card with a given id starts a section, so a later card
                        // whose id was already seen starts none, even if other ids lie between.
                        if ((separatorId != SeparatorsInterface.NO_SEPARATOR_ID)
                                && (getSectionById(separatorId) == null)) {
                            Section section = new Section(separatorId, i,
                                    separatorsInterface.getSeparatorTitle(card));
                            // Each earlier separator pushes this one down one row. For cards with
                            // ids A, A, B at base 0..2, A gets combined 0 and B gets 2 + 1 = 3.
                            section.mSectionedPosition = section.mFirstPosition + count;
                            this.append(section.mSectionedPosition, section);
                            count++;
                        }
                    }

                }

            }
        }

        public ListIterator<Section> iterator() {
            return SparseArrayIterator.iterate(this);
        }

        /**
         * ListIterator over a SparseArrayCompat's values in key order. mCursor is the index of the
         * element last returned, and mCursorNowhere means the cursor sits just after index mCursor
         * instead of on it, which is the state at the start, at the end and after remove.
         */
        public static final class SparseArrayIterator<E> implements ListIterator<E> {

            private final SparseArrayCompat<E> mArray;
            private int mCursor;
            private boolean mCursorNowhere;

            private SparseArrayIterator(final SparseArrayCompat<E> array, final int location) {
                this.mArray = array;
                // A negative location, including indexOfKey's negative result for an absent key,
                // starts before the first element, and a location past the end starts after the
                // last. Otherwise the cursor sits on location, so next returns the element after
                // it.
                if (location < 0) {
                    this.mCursor = -1;
                    this.mCursorNowhere = true;
                } else if (location < array.size()) {
                    this.mCursor = location;
                    this.mCursorNowhere = false;
                } else {
                    this.mCursor = array.size() - 1;
                    this.mCursorNowhere = true;
                }
            }

            public static <E> ListIterator<E> iterate(final SparseArrayCompat<E> array) {
                return iterateAt(array, -1);
            }

            public static <E> ListIterator<E> iterateAtKey(final SparseArrayCompat<E> array,
                    final int key) {
                return iterateAt(array, array.indexOfKey(key));
            }

            public static <E> ListIterator<E> iterateAt(final SparseArrayCompat<E> array,
                    final int location) {
                return new SparseArrayIterator<E>(array, location);
            }

            @Override
            public boolean hasNext() {
                return this.mCursor < this.mArray.size() - 1;
            }

            @Override
            public boolean hasPrevious() {
                // In the nowhere state the element at mCursor itself is still behind the cursor;
                // when on an element, only earlier ones are.
                return (this.mCursorNowhere && this.mCursor >= 0) || this.mCursor > 0;
            }

            @Override
            public int nextIndex() {
                if (!this.hasNext()) {
                    throw new NoSuchElementException();
                }
                // Returns the next element's key, not its index; previousIndex likewise reports
                // keys.
                return this.mArray.keyAt(this.mCursor + 1);
            }

            @Override
            public int previousIndex() {
                if (!this.hasPrevious()) {
                    throw new NoSuchElementException();
                }
                return this.mCursorNowhere ? this.mArray.keyAt(this.mCursor) : this.mArray
                        .keyAt(this.mCursor - 1);
            }

            @Override
            public E next() {
                if (!this.hasNext()) {
                    throw new NoSuchElementException();
                }
                if (this.mCursorNowhere) {
                    this.mCursorNowhere = false;
                }
                this.mCursor++;
                return this.mArray.valueAt(this.mCursor);
            }

            @Override
            public E previous() {
                if (!this.hasPrevious()) {
                    throw new NoSuchElementException();
                }
                // From the nowhere state the element at mCursor is returned without moving.
                if (this.mCursorNowhere) {
                    this.mCursorNowhere = false;
                } else {
                    this.mCursor--;
                }
                return this.mArray.valueAt(this.mCursor);
            }

            @Override
            public void add(final E object) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void remove() {
                if (this.mCursorNowhere) {
                    throw new IllegalStateException();
                }
                // Removes by key, and stepping the cursor back lets next return the element that
                // slid into the removed slot. set and another remove are refused until next or
                // previous is called.
                this.mArray.remove(this.mArray.keyAt(this.mCursor));
                this.mCursorNowhere = true;
                this.mCursor--;
            }

            @Override
            public void set(final E object) {
                if (this.mCursorNowhere) {
                    throw new IllegalStateException();
                }
                this.mArray.setValueAt(this.mCursor, object);
            }
        }

    }

    /**
     * mFirstPosition is the base position of the section's first card and mSectionedPosition is
     * the separator's combined row. shiftSections moves both together, and Sections.update sets
     * mSectionedPosition after construction.
     */
    public static class Section implements Serializable {

        private static final long serialVersionUID = 2975204407579960762L;

        int mSectionedPosition;
        int mFirstPosition;
        int mSeparatorId;

        CharSequence mTitle;

        public Section(final int separatorId, final int firstPosition, final CharSequence title) {
            this.mSeparatorId = separatorId;
            this.mFirstPosition = firstPosition;
            this.mTitle = title;
        }

        public CharSequence getTitle() {
            return mTitle;
        }

    }

    public interface SeparatorsInterface {

        /**
         * Returned by getSeparatorId for cards that start no section.
         */
        int NO_SEPARATOR_ID = -1;

        int getSeparatorId(final Card card);

        String getSeparatorTitle(final Card card);

        void onSeparatorClicked(final Section section);

    }

    @Override
    public int getItemCount() {
        // Each section adds one separator row to the base count. The count is zero when there is
        // no base adapter or it was empty at its last notification.
        return (mValid && mBaseAdapter != null ? mBaseAdapter.getItemCount() + mSections.size() : 0);
    }

    public void setBaseAdapterAndSeparatorsInterface(final CardsListAdapter baseAdapter,
            final SeparatorsInterface separatorsInterface) {
        // Both are replaced before a single rebuild, so the sections are built once with the new
        // pair.
        swapBaseAdapter(baseAdapter);
        this.mSeparatorsInterface = separatorsInterface;
        updateSections();
    }

    public SeparatorsInterface getSeparatorsInterface() {
        return this.mSeparatorsInterface;
    }

    public void setSeparatorsInterface(final SeparatorsInterface separatorsInterface) {
        this.mSeparatorsInterface = separatorsInterface;
        updateSections();
    }

    public CardsListAdapter getBaseAdapter() {
        return this.mBaseAdapter;
    }

    public void setBaseAdapter(final CardsListAdapter baseAdapter) {
        swapBaseAdapter(baseAdapter);
        updateSections();
    }

    private void swapBaseAdapter(final CardsListAdapter baseAdapter) {
        if (this.mBaseAdapter != null) {
            // Detaching from the old adapter stops its later changes from reaching this one.
            this.mBaseAdapter.unregisterAdapterDataObserver(mBaseAdapterObserver);
        }
        this.mBaseAdapter = baseAdapter;
        if (this.mBaseAdapter != null) {
            this.mBaseAdapter.registerAdapterDataObserver(mBaseAdapterObserver);
        }
    }

    /**
     * Adds one for each section whose first card is at or before position, stopping at the first
     * later section. With sections starting at base 0 and base 2, base 2 gives 2 + 2 = 4 and base
     * 1 gives 1 + 1 = 2.
     */
    public int positionToSectionedPosition(final int position) {

        int offset = 0;

        ListIterator<Section> sectionIterator = mSections.iterator();

        while (sectionIterator.hasNext()) {
            Section section = sectionIterator.next();
            if (section.mFirstPosition > position) {
                break;
            } else {
                offset++;
            }
        }

        return position + offset;

    }

    /**
     * Returns NO_POSITION for a separator row; otherwise subtracts one for each separator at or
     * above it. With separators at combined 0 and 3, combined 4 gives 4 - 2 = 2.
     */
    public int sectionedPositionToPosition(final int sectionedPosition) {

        if (isSectionSeparatorPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;

        ListIterator<Section> sectionIterator = mSections.iterator();

        while (sectionIterator.hasNext()) {
            Section section = sectionIterator.next();
            if (section.mSectionedPosition > sectionedPosition) {
                break;
            } else {
                offset--;
            }
        }

        return sectionedPosition + offset;

    }

    public boolean isSectionSeparatorPosition(final int position) {
        // A row is a separator exactly when its combined position is a section key.
        return mSections.get(position) != null;
    }

    public boolean isHeaderFooterOrSeparatorPosition(final int position) {
        // For a non-separator row, the base adapter's view type at the converted position decides.
        int itemViewType = getItemViewType(position);
        // -1 and -2 are the header and footer view types of the base adapter
        return itemViewType == TYPE_SECTION || itemViewType == -1
                || itemViewType == -2;
    }

    public void updateCards(final Bucket bucket) {
        if (mBaseAdapter != null) {
            mBaseAdapter.updateCards(bucket);
        }
        updateSections();
    }

    public void updateCards(final Cards cards) {
        if (mBaseAdapter != null) {
            mBaseAdapter.updateCards(cards);
        }
        updateSections();
    }

    public void updateSections(final Sections sections) {
        mSections.update(sections);
        if (mBaseAdapter != null) {
            // Notifying the base adapter also triggers mBaseAdapterObserver's onChanged, which
            // refreshes mValid and notifies this adapter again.
            mBaseAdapter.notifyDataSetChanged();
        }
        this.notifyDataSetChanged();
    }

    public void updateSections() {
        mSections.update(mBaseAdapter, mSeparatorsInterface);
        if (mBaseAdapter != null) {
            mBaseAdapter.notifyDataSetChanged();
        }
        this.notifyDataSetChanged();
    }

    /**
     * The combined position is computed after the card is in the base adapter, using the unchanged
     * sections, and sections from there on move down one row. With separators at combined 0 and 3
     * (first cards at base 0 and 2), adding at base 1 gives combined 2 and moves the second
     * separator to combined 4, first card base 3.
     */
    public void addCard(final Card card, final int position) {
        if (mBaseAdapter != null) {
            mBaseAdapter.addCard(card, position, false);
            // The sections are not rebuilt here, only shifted. Only the card's converted position
            // is announced.
            int sectionedPosition = positionToSectionedPosition(position);
            shiftSections(sectionedPosition, 1);
            this.notifyItemInserted(sectionedPosition);
        }
    }

    /**
     * Sections at or after sectionedPosition, including one exactly there, have both positions
     * moved by delta, while the rest keep theirs. Because the keys change, the result is built in
     * a fresh map and then copied back.
     */
    private void shiftSections(final int sectionedPosition, final int delta) {
        Sections shifted = new Sections(mSections.size());
        ListIterator<Section> iterator = mSections.iterator();
        while (iterator.hasNext()) {
            Section section = iterator.next();
            if (section.mSectionedPosition >= sectionedPosition) {
                section.mFirstPosition += delta;
                section.mSectionedPosition += delta;
            }
            shifted.append(section.mSectionedPosition, section);
        }
        mSections.update(shifted);
    }

    public void removeCard(final Card card) {
        if (mBaseAdapter != null) {
            // The base position has to be read before the card leaves the base adapter.
            int position = mBaseAdapter.getItemPosition(card);
            int sectionedPosition = positionToSectionedPosition(position);
            mBaseAdapter.removeCard(card, false);
            // With separators at combined 0 and 3, removing base 1 (combined 2) moves the second
            // separator to combined 2, first card base 1.
            shiftSections(sectionedPosition, -1);
            this.notifyItemRemoved(sectionedPosition);
        }
    }

    /**
     * Returns the combined position the card was put back at, or NO_POSITION without a base
     * adapter. With no record from hideCard, the card goes to the first card's row: 1 when a
     * section starts at base 0.
     */
    public int showCard(final Card card) {
        int position = RecyclerView.NO_POSITION;
        if (mBaseAdapter != null) {
            if (mTransactions.containsKey(card)) {
                position = mTransactions.get(card);
            } else {
                position = positionToSectionedPosition(0);
            }
            // Sections are shifted first, so converting back uses the moved separators. Hiding
            // base 1 under separators at 0 and 3 records 2 and moves the second separator to 2;
            // showing moves it back to 3, and 2 - 1 = 1 restores base 1.
            shiftSections(position, 1);
            int sectionedPosition = sectionedPositionToPosition(position);
            mBaseAdapter.addCard(card, sectionedPosition, false);
            this.notifyItemInserted(position);
            // The record is dropped once used, so getItemLastPosition then returns null for this
            // card.
            mTransactions.remove(card);
        }
        return position;
    }

    /**
     * Removes the card as removeCard does, records its combined position for showCard, and returns
     * that position, or NO_POSITION without a base adapter.
     */
    public int hideCard(final Card card) {
        int position = RecyclerView.NO_POSITION;
        if (mBaseAdapter != null) {
            // Read before the card leaves the base adapter.
            int sectionedPosition = mBaseAdapter.getItemPosition(card);
            position = positionToSectionedPosition(sectionedPosition);
            mBaseAdapter.removeCard(card, false);
            shiftSections(position, -1);
            this.notifyItemRemoved(position);
            mTransactions.put(card, position);
        }
        return position;
    }

    /**
     * Null unless the card was removed by hideCard and not yet restored by showCard.
     */
    public Integer getItemLastPosition(final Card card) {
        return mTransactions.get(card);
    }

}
