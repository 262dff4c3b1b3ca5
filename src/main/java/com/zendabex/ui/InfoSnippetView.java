package com.zendabex.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendabex.models.IconType;
import com.zendabex.models.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar describing one location: numbered slots, left to right by number, each holding an icon
 * or a text (RoutingControl fills 0 maneuver icon, 1 flag, 3 step distance, 4 remaining distance,
 * 5 instructions; attachLocation writes the name to 2). Hidden until a location is attached.
 */
public class InfoSnippetView extends LinearLayout {
	private static final int NAME_SLOT = 2;
	private static final int DISTANCE_SLOT = 4;

	private final SparseArray<View> slots = new SparseArray<View>();
	private final LinearLayout slotRow;
	private final List<OnSnippetTappedListener> tappedListeners = new ArrayList<OnSnippetTappedListener>();
	private Location location;

	public InfoSnippetView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setBackgroundColor(Color.WHITE);
		setPadding(16, 16, 16, 16);
		slotRow = new LinearLayout(context);
		slotRow.setOrientation(HORIZONTAL);
		addView(slotRow, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		setVisibility(GONE);
	}

	public void addToView(ViewGroup view) {
		view.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Adds a button at the end of the bar; tapping it hands the attached location to the
	 * OnSnippetTappedListeners.
	 */
	public void setupNavigationButton() {
		IconView button = new IconView(getContext(), IconType.arrow_right, Color.BLACK, 24);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (OnSnippetTappedListener listener : tappedListeners) {
					listener.onSnippetTapped(location);
				}
			}
		});
		addView(button);
	}

	public void addOnSnippetTappedListener(OnSnippetTappedListener listener) {
		tappedListeners.add(listener);
	}

	/**
	 * Shows the location's name and, once the user's position has been drawn on the map (its
	 * marker exists), the straight-line distance to it in whole metres.
	 */
	public void attachLocation(Location location, Location from) {
		attachLocation(location, true);
		if (from != null && from.getMarker() != null) {
			setText(Math.round(from.getPoint().distanceTo(location.getPoint())) + " m", DISTANCE_SLOT);
		}
	}

	/**
	 * showName false leaves the name slot to the caller.
	 */
	public void attachLocation(Location location, boolean showName) {
		this.location = location;
		if (showName) {
			setText(location.getName(), NAME_SLOT);
		}
		setVisibility(VISIBLE);
	}

	/**
	 * Hides the bar and empties every slot.
	 */
	public void detach() {
		location = null;
		slotRow.removeAllViews();
		slots.clear();
		setVisibility(GONE);
	}

	public void insertIcon(String iconType, int pos) {
		View slot = slots.get(pos);
		if (slot instanceof IconView) {
			((IconView) slot).setType(iconType);
		} else {
			putSlot(pos, new IconView(getContext(), iconType, Color.BLACK, 20));
		}
	}

	public void setText(CharSequence text, int pos) {
		View slot = slots.get(pos);
		if (slot instanceof TextView && !(slot instanceof IconView)) {
			((TextView) slot).setText(text);
		} else {
			TextView textView = new TextView(getContext());
			textView.setTextColor(Color.BLACK);
			textView.setPadding(8, 0, 8, 0);
			textView.setText(text);
			putSlot(pos, textView);
		}
	}

	private void putSlot(int pos, View view) {
		View old = slots.get(pos);
		if (old != null) {
			slotRow.removeView(old);
		}
		slots.put(pos, view);
		// SparseArray keeps its keys sorted, so the key's index is the child index.
		slotRow.addView(view, slots.indexOfKey(pos));
	}
}
