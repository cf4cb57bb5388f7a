package com.privolor.plugplay.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jieli.stream.dv.running2.ui.MainApplication;

public class FragmentsViewPager extends ViewPager {

    public FragmentsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //重写onTouchEvent
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false discards the touch, so swiping between pages stops while
        // MainApplication.noScroll is set.
        if (MainApplication.noScroll)//禁止滑动
            return false;
        else
            return super.onTouchEvent(ev);
    }

    // Not intercepted either, so a drag that starts over a page's own views moves no page.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (MainApplication.noScroll)
            return false;
        else
            return super.onInterceptTouchEvent(ev);
    }

}
