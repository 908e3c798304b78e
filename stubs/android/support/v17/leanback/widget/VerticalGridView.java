/*
 * Stand-in for leanback's VerticalGridView (com.android.support:leanback-v17 is not served): a
 * RecyclerView with the members that the app calls.
 */
package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class VerticalGridView extends RecyclerView {
    public VerticalGridView(Context context) {
        super(context);
    }

    public VerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Does nothing: focus alignment is leanback's, and this stand-in scrolls as a RecyclerView. */
    public void setItemAlignmentOffsetWithPadding(boolean withPadding) {
    }
}
