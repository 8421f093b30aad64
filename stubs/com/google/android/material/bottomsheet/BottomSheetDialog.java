// A stand-in for Material's BottomSheetDialog (com.google.android.material), not the real library:
// a plain android.app.Dialog with only the members the SDK calls.
package com.google.android.material.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.widget.FrameLayout;

public class BottomSheetDialog extends Dialog {
    private final BottomSheetBehavior<FrameLayout> behavior = new BottomSheetBehavior<>();
    private boolean dismissWithAnimation;

    public BottomSheetDialog(Context context) {
        super(context);
    }

    public BottomSheetBehavior<FrameLayout> getBehavior() {
        return behavior;
    }

    public boolean getDismissWithAnimation() {
        return dismissWithAnimation;
    }

    public void setDismissWithAnimation(boolean dismissWithAnimation) {
        this.dismissWithAnimation = dismissWithAnimation;
    }
}
