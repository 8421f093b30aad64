// A stand-in for Material's BottomSheetBehavior (com.google.android.material), not the real library:
// it only holds the sheet's state and whether it can be dragged.
package com.google.android.material.bottomsheet;

import android.view.View;

public class BottomSheetBehavior<V extends View> {
    public static final int STATE_EXPANDED = 3;

    private int state = 4; // Material's STATE_COLLAPSED
    private boolean draggable = true;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }
}
