/* Stand-in for a slide-menu layout library's SlideMenuLayout: first child is the left menu, second the
   content; opening shows the menu (width minus the slide padding) and moves the content aside. */
package com.slidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * apply shows the first child only while open and shifts the second right by the width less
 * slidePadding. It runs after inflation and after each layout, and does nothing with fewer than
 * two children.
 */
public class SlideMenuLayout extends FrameLayout {
    private int slidePadding;
    private boolean open;

    public SlideMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlidePadding(int px) {
        slidePadding = px;
        requestLayout();
    }

    public void toggleLeftSlide() {
        open = !open;
        apply();
    }

    public void closeLeftSlide() {
        open = false;
        apply();
    }

    private int menuWidth() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, width - slidePadding);
    }

    private void apply() {
        if (getChildCount() < 2) return;
        getChildAt(0).setVisibility(open ? View.VISIBLE : View.GONE);
        getChildAt(1).setTranslationX(open ? menuWidth() : 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        apply();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 0)
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - slidePadding), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        apply();
    }
}
