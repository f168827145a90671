package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which no package registry serves. It holds a menu and the
 * activity's content in one frame and shows one or the other; there is no sliding animation.
 */
public class SlidingMenu extends FrameLayout {

    private final FrameLayout menuFrame;
    private final FrameLayout contentFrame;

    public SlidingMenu(Context context) {
        super(context);
        contentFrame = new FrameLayout(context);
        menuFrame = new FrameLayout(context);
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menuFrame.setVisibility(GONE);
    }

    /** Inflates the menu layout into the menu side. */
    public void setMenu(int layoutResId) {
        LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
    }

    /** Inflates the content layout into the content side. */
    public void setContent(int layoutResId) {
        LayoutInflater.from(getContext()).inflate(layoutResId, contentFrame, true);
    }

    public void showMenu() {
        menuFrame.setVisibility(VISIBLE);
        contentFrame.setVisibility(GONE);
    }

    public void showContent() {
        menuFrame.setVisibility(GONE);
        contentFrame.setVisibility(VISIBLE);
    }

    public boolean isMenuShowing() {
        return menuFrame.getVisibility() == VISIBLE;
    }
}
