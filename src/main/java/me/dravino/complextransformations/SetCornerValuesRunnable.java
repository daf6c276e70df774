/*
 * Carries four TextViews and four strings, and run() writes each string into the matching corner
 * view. Android views may only be changed on the thread that created them, so bundling the texts
 * this way lets them be worked out elsewhere and applied later in one step.
 */
package me.dravino.complextransformations;

import android.widget.TextView;

public class SetCornerValuesRunnable implements Runnable {
    private final TextView topLeftTextView;
    private final TextView topRightTextView;
    private final TextView bottomLeftTextView;
    private final TextView bottomRightTextView;
    private final String topLeftText;
    private final String topRightText;
    private final String bottomLeftText;
    private final String bottomRightText;

    public SetCornerValuesRunnable(TextView topLeftTextView,
                                   TextView topRightTextView,
                                   TextView bottomLeftTextView,
                                   TextView bottomRightTextView,
                                   String topLeftText,
                                   String topRightText,
                                   String bottomLeftText,
                                   String bottomRightText) {
        this.topLeftTextView = topLeftTextView;
        this.topRightTextView = topRightTextView;
        this.bottomLeftTextView = bottomLeftTextView;
        this.bottomRightTextView = bottomRightTextView;
        this.topLeftText = topLeftText;
        this.topRightText = topRightText;
        this.bottomLeftText = bottomLeftText;
        this.bottomRightText = bottomRightText;
    }

    @Override
    public void run() {
        // The fields are final and fixed at construction, so a runnable applies the same texts
        // each time it runs; new values need a new instance.
        topLeftTextView.setText(topLeftText);
        topRightTextView.setText(topRightText);
        bottomLeftTextView.setText(bottomLeftText);
        bottomRightTextView.setText(bottomRightText);
    }
}
