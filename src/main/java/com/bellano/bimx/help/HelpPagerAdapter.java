/*
 * Pages through a fixed list of help HTML files in the app's assets, loading each one into a
 * WebView. The locale folder postfix is resolved once, when the adapter is built, and stored in
 * state.threeletter. Whenever a page is instantiated, that postfix is combined with HELP_BASE and
 * the page's file name. Each view's tag carries its position, which isViewFromObject compares.
 */
package com.bellano.bimx.help;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bellano.bimx.BaseApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 *
 * Pager adapter that shows each help page in a WebView.
 *
 * The WebView created for a position is kept in a HashMap and reused when that position is instantiated again.
 * Each view is tagged with its position.

 */
public class HelpPagerAdapter extends PagerAdapter {

    private final static String HELP_BASE_PREFIX = "file:///android_asset/";

    /**
     * One entry per page: getCount returns the array's length and instantiateItem indexes it by
     * position, so positions run from 0 to 13.
     */
    static public final String[] HELP_FILES = {
       "Help0L.htm",
            "Help1L.htm",
            "Help2LA.htm",
            "Help3LA.htm",
            "Help4L.htm",
            "Help5L.htm",
            "Help6L.htm",
            "Help7L.htm",
            "Help8L.htm",
            "Help9L.htm",
            "Help10L.htm",
            "Help11L.htm",
            "Help12L.htm",
            "Help13L.htm"

    };

    public ArrayList<String> getData() {
        return mData;
    }
    private ArrayList<String> mData;

    public HashMap<Integer, View> getViews() {
        return mViews;
    }


    private HashMap<Integer, View> mViews; /* Caches the WebView of each instantiated position */

    private Context mContext;

    private HelpActivityState state = new HelpActivityState();

    static class HelpActivityState {
        protected int helpIdx = 0;
        protected String threeletter = "";
    }

    /**
     * Maps the default locale to a help folder suffix. Traditional Chinese and Brazilian
     * Portuguese get region-qualified suffixes, exact en-GB and en-US get none, and any other
     * locale uses its language code alone, so en-CA gives "en". If that folder holds no assets or
     * cannot be listed, the plain folder is used instead.
     */
    public static String getHelpPathPostfix() {

        Locale c = Locale.getDefault();
        Locale brasil = new Locale("pt", "BR");
        String postfix = "";

        if (c.equals(Locale.TRADITIONAL_CHINESE)) {
            postfix = "zh-rTW";
        } else if (c.equals(brasil)) {
            postfix = "pt-rBR";
        } else if (!c.equals(Locale.UK) && !c.equals(Locale.US)) {
            // outside UK and US only the language code is used
            postfix = c.getLanguage();
        }

        try {
            String helpUrl = getHelpUrl(postfix);
            String assetsPath = helpUrl.substring(HELP_BASE_PREFIX.length(), helpUrl.length() - HELP_FILES[0].length() -1);
            String list[] = Objects.requireNonNull(BaseApplication.getInstance().getAssets().list(assetsPath));
            if (list.length <= 0) {
                postfix = "";
            }
        } catch (IOException e) {
            postfix = "";
        }

        return postfix;
    }

    public final static String HELP_BASE = "file:///android_asset/help/files%s%s/%s";

    /**
     * The hyphen is added only for a non-empty postfix. An empty postfix gives
     * help/files/Help0L.htm, and "fr" gives help/files-fr/Help0L.htm under the asset root.
     */
    static public String getHelpUrl(String postfix) {

        String parameter_separator = (postfix.equals("")) ? "" : "-";
        return String.format(HelpPagerAdapter.HELP_BASE, parameter_separator, postfix, HELP_FILES[0]);
    }

    public HelpPagerAdapter(Context context, HelpPager hp) {
        mContext = context;
        mData = new ArrayList<>();
        mViews = new HashMap<>();

        // The suffix is resolved only here, so a later locale change does not alter the pages this
        // adapter loads.
        state.threeletter = getHelpPathPostfix();

    }

    @Override
    public Object instantiateItem(View container, int position) {

        View oldView = mViews.get(position);

        WebView web = null;
        // A cached view is reloaded with the current URL rather than rebuilt, and it keeps the
        // touch listener it got when it was created.
        if (oldView != null && oldView instanceof WebView) {
            web = (WebView) oldView;
            web.loadUrl(String.format(HelpPagerAdapter.HELP_BASE,
                    (state.threeletter.equals("")) ? "" : "-", state.threeletter, HELP_FILES[position]));
        } else {
            web = new WebView(mContext);
            web.loadUrl(String.format(HelpPagerAdapter.HELP_BASE,
                    (state.threeletter.equals("") ? "" : "-"), state.threeletter, HELP_FILES[position]));
            // Consuming move events keeps the WebView from handling drags itself; other actions,
            // such as taps, still reach it.
            web.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE)
                        return true;
                    else
                        return false;
                }
            });
        }

        mViews.put(position, web);

        // isViewFromObject compares this tag, so it must equal the page's position.
        web.setTag(position);
        // A view can have only one parent, so a reused view that is still attached elsewhere is
        // detached before being added to the pager.
        if (web.getParent() != null) {
            ((ViewGroup) web.getParent()).removeView(web);
        }

        ((ViewPager) container).addView(web, 0);

        return web;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // Dropping the cache entry means only instantiated positions stay cached, so a destroyed
        // page comes back as a new WebView.
        mViews.remove(position);
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        if (view == null) {
            return false;
        }
        // Matches pages by their position tags rather than by object identity.
        return view.getTag().equals(((View) object).getTag());
    }

    @Override
    public int getCount() {
        return HELP_FILES.length;
    }

}
