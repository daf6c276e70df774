// Stand-in for androidx.constraintlayout's ConstraintLayout, which cannot be put on this build's
// class path: a plain vertical LinearLayout, so a section's views stand in order. It solves no
// constraints.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ConstraintLayout extends LinearLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
