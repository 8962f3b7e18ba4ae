/*
 * A ViewPager that, in either constructor, creates a HelpPagerAdapter bound to itself and installs
 * it as its adapter, so the help pages are available as soon as it is built.
 */
package com.bellano.bimx.help;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class HelpPager extends ViewPager {
    private HelpPagerAdapter mAdapter;
    int defaultIndex;

    public HelpPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HelpPager(Context context) {
        super(context);
        init();
    }

    public void init() {
        mAdapter = new HelpPagerAdapter(getContext(), this);
        setAdapter(mAdapter);
    }


}
