// Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (not served by any registry):
// a side panel laid over the activity's content. attachToActivity() adds this full-size frame
// to the activity's content frame; it stays GONE until showMenu(). The panel sits on the side
// set by setMode() and is as wide as this frame minus the behind offset (the part of the
// content that stays visible, dimmed by the fade degree; tapping it calls showContent()).
// Views built in code; the menu layout given to setMenu() is inflated into the panel.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    private static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final int TOUCHMODE_MARGIN = 0;

    public static final int SLIDING_CONTENT = 1;

    private final View shade;
    private final FrameLayout panel;
    private int behindOffset;

    public SlidingMenu(Activity activity) {
        super(activity);
        shade = new View(activity);
        shade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
        addView(shade, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        panel = new FrameLayout(activity);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true); // touches on the panel do not reach the shade or the content
        addView(panel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setMode(LEFT);
        setFadeDegree(0f);
        setVisibility(GONE);
    }

    /** RIGHT puts the panel on the right-hand side, anything else on the left. */
    public void setMode(int mode) {
        LayoutParams lp = (LayoutParams) panel.getLayoutParams();
        lp.gravity = (mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT) | Gravity.FILL_VERTICAL;
        panel.setLayoutParams(lp);
    }

    /** Accepted and ignored: the panel opens through showMenu(), not by swiping. */
    public void setTouchModeAbove(int touchMode) {
    }

    /** How much of the content (in pixels) stays visible beside the open panel. */
    public void setBehindOffset(int offset) {
        this.behindOffset = Math.max(0, offset);
        requestLayout();
    }

    /** How dark the visible part of the content gets while the panel is open, 0..1. */
    public void setFadeDegree(float degree) {
        float d = Math.max(0f, Math.min(1f, degree));
        shade.setBackgroundColor(Color.argb(Math.round(d * 255), 0, 0, 0));
    }

    /** Lays this menu over the activity's content frame; the slide style is not needed for that. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu is already attached");
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            content = (ViewGroup) activity.getWindow().getDecorView();
        }
        content.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Inflates the layout into the panel, replacing what it held. */
    public void setMenu(int layoutRes) {
        panel.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, panel, true);
    }

    public void showMenu() {
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void showContent() {
        setVisibility(GONE);
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        panel.getLayoutParams().width = Math.max(0, width - behindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
