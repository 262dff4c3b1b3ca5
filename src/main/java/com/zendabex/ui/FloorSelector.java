/*
 * A floor picker view: a horizontal row with an empty filler view on the left and a vertical
 * column of square buttons on the right, one button per floor. createFloors builds the buttons
 * with the highest z index at the top and uses each z index as the button id and map key. A click
 * highlights its button and reports the floor to the listener, while setFloor only changes the
 * highlight. onSizeChanged widens the filler so the button column stays at the right edge.
 */
package com.zendabex.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zendabex.models.Building;
import com.zendabex.models.Floor;
import com.zendabex.util.Convert;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FloorSelector extends LinearLayout {
    public static int POSITION_MARGIN = 10;
    public static int POSITION_MARGIN_TOP = 60;
    public static int DEFAULT_WIDTH = 38;

    public static int DEFAULT_COLOR = Color.parseColor("#ffffffff");
    public static int DEFAULT_COLOR_ACTIVE = Color.parseColor("#ff808080");
    public static int DEFAULT_TEXT_COLOR = Color.parseColor("#ff000000");
    public static int DEFAULT_TEXT_COLOR_ACTIVE = Color.parseColor("#ffffffff");

    /**
     * Keyed by floor z index, so updateUI and setFloor can find a button from a floor number.
     */
    private SparseArray<Button> buttons;
    private LinearLayout buttonContainer;
    private int computedWidth;
    private Context context;
    private View filler;

    private OnFloorSelectedListener mCallback;

    public FloorSelector(Context context) {
        super(context);

        setOrientation(HORIZONTAL);

        computedWidth = Convert.getPixels(FloorSelector.DEFAULT_WIDTH, context);

        buttons = new SparseArray<>();

        this.context = context;

        buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(VERTICAL);

        // Every FloorSelector gets the same id, taken from the class hash code.
        setId(FloorSelector.class.hashCode());

        LayoutParams btnParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btnParams.topMargin = Convert.getPixels(FloorSelector.POSITION_MARGIN_TOP, context);
        btnParams.rightMargin = Convert.getPixels(FloorSelector.POSITION_MARGIN, context);
        btnParams.leftMargin = Convert.getPixels(FloorSelector.POSITION_MARGIN, context);
        btnParams.bottomMargin = Convert.getPixels(FloorSelector.POSITION_MARGIN, context);

        buttonContainer.setLayoutParams(btnParams);

        filler = new View(context);
        LayoutParams fillerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT	);
        filler.setLayoutParams(fillerParams);

        // Added before the button column, so the filler takes the left side and pushes the buttons
        // right.
        addView(filler);
        addView(buttonContainer);
    }

    public void setOnFloorSelectedListener(OnFloorSelectedListener callback) {
        mCallback = callback;
    }

    View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View button) {
            // The button id is the floor's z index, as set in createFloors.
            int newFloor = button.getId();
            // A click on the floor that is already current does nothing and sends no callback.
            if (newFloor != currentFloor) {
                currentFloor = newFloor;
                updateUI(button);
                // The callback is invoked without a null check, so a listener must be set before
                // any button can be clicked.
                mCallback.onFloorSelected(button.getId());
            }
        }
    };

    /**
     * Starts at 0, so addToView highlights floor 0 unless setFloor was called before.
     */
    private int currentFloor = 0;
    private class FloorIndexComparator implements Comparator<Floor> {

        @Override
        public int compare(Floor f1, Floor f2) {
            return Double.compare(f1.getZIndex(), f2.getZIndex());
        }
    }

    public void createFloors(List<Floor> floors) {
        buttonContainer.removeAllViews();
        buttons.clear();

        // Sorts the caller's list in place, ascending by z index.
        Collections.sort(floors, new FloorIndexComparator());

        // Walking backwards puts the highest floor at the top; z indexes -1, 0 and 2 give buttons
        // 2, 0, -1 from top to bottom.
        for (int i = floors.size() - 1; i >= 0; i--) {
            Floor floor = floors.get(i);
            int floorIndex = floor.getZIndex();

            Button b = new Button(context);

            b.setText(floor.getDisplayName());
            b.setId(floorIndex);
            b.setOnClickListener(clickListener);
            b.setBackgroundColor(DEFAULT_COLOR);
            b.setTextColor(DEFAULT_TEXT_COLOR);
            b.setPadding(0, 0, 0, 0);

            LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            param.width = computedWidth;

            param.height = computedWidth;
            param.bottomMargin = 1;

            b.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            buttonContainer.addView(b, param);
            // Two floors with the same z index both get a button, but the map keeps only the later
            // one, so the earlier button is never reset by updateUI.
            buttons.put(floorIndex, b);
        }
    }

    public void addToView(ViewGroup view) {
        buttonContainer.setBackgroundColor(Color.parseColor("#ff000000"));
        buttonContainer.setPadding(1, 1, 1, 1);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        // Inserting at index 0 and then bringing the view to the front keeps it above the parent's
        // other children.
        view.addView(this, 0);
        view.bringChildToFront(this);
        setFloor(currentFloor);
    }

    public void setFloor(int floor) {
        currentFloor = floor;
        // A floor with no button passes null, which only resets every button to the default
        // colors.
        updateUI(buttons.get(floor));
    }

    private void updateUI(View button) {
        for (int i = 0; i < buttons.size(); i++) {
            Button b = buttons.get(buttons.keyAt(i));
            b.setBackgroundColor(DEFAULT_COLOR);
            b.setTextColor(DEFAULT_TEXT_COLOR);
        }
        if (button != null) {
            button.setBackgroundColor(DEFAULT_COLOR_ACTIVE);
            // The text color comes from the stored button for currentFloor, so the passed view
            // must be that same button; both callers make sure of this.
            Button b = buttons.get(currentFloor);
            b.setTextColor(DEFAULT_TEXT_COLOR_ACTIVE);
            button.refreshDrawableState();
        }
    }
    public void createFloors(Building currentBuilding) {
        if (currentBuilding == null || currentBuilding.getFloors() == null) {
            buttonContainer.removeAllViews();
            buttons.clear();
        } else {
            List<Floor> fCollection = currentBuilding.getFloors();
            // A building with only one floor gets no new buttons, and buttons from before are
            // removed.
            if(fCollection != null && fCollection.size() > 1) {
                createFloors(fCollection);
            } else {
                clearUI();
            }
            // Runs after the button rebuild so the building's current floor is highlighted among
            // the new buttons.
            setFloor(currentBuilding.getCurrentFloorIndex());
        }
    }
    public void clearUI() {
        buttonContainer.removeAllViews();
        buttons.clear();
    }


    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        // Example: a width of 1080 with computedWidth 114 and a margin of 30 px per side leaves
        // 1080 − 114 − 60 = 906 for the filler.
        filler.getLayoutParams().width = xNew - computedWidth - (Convert.getPixels(POSITION_MARGIN, context) * 2);
    }
}
