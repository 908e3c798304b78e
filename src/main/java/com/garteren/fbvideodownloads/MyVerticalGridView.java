/*
 * Records the adapter position of a child when its context menu is requested, and returns that
 * position as a MenuInfo from getContextMenuInfo. Menu handlers read position from the menu info
 * to know which tile was pressed.
 */
package com.garteren.fbvideodownloads;

import android.content.Context;
import android.support.v17.leanback.widget.VerticalGridView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

/**
 * Grid whose context menu info tells the adapter position of the tile whose menu is shown.
 */
public class MyVerticalGridView extends VerticalGridView {
    private MenuInfo menuInfo = null;

    public MyVerticalGridView(Context context) {
        super(context);
    }

    public MyVerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyVerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // This is set before delegating so the info already names this tile when the menu is
        // built. getChildAdapterPosition gives RecyclerView.NO_POSITION (-1) for a view that has
        // no adapter position.
        menuInfo = new MenuInfo(getChildAdapterPosition(originalView));
        return super.showContextMenuForChild(originalView);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return menuInfo;
    }

    public static class MenuInfo implements ContextMenu.ContextMenuInfo {
        public final int position;

        public MenuInfo(int position) {
            this.position = position;
        }
    }
}
