/*
 * Builds a popup for an element link, with one button that shows the link's elements in 3D. When
 * clicked, the button turns the link's GUID strings into BXGuids and picks a 3D publisher item to
 * open. It uses the current item if it holds any of the elements. Otherwise it takes the first
 * item holding a single element, or the item holding the most of several. It then stores the
 * current 2D page in history, asks the viewer activity to open and show the elements, and removes
 * the popup. Static helpers can instead build a custom-scheme URL that lists the GUIDs and launch
 * it through an intent.
 */
package com.bellano.bimx.hm.documentnavigation.tileview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.Viewer2D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.dialogs.OpenInShowElemAlert;
import com.bellano.bimx.hm.documentnavigation.DocumentNavigation;
import com.bellano.bimx.hm.documentnavigation.GSViewPager;
import com.bellano.bimx.hm.documentnavigation.PublisherItemPage;
import com.bellano.bimx.hm.documentnavigation.marker.ElemLink;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.PublisherItem3D;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;

public class ElemLinkPopupView extends LinearLayout {
    private static final String LOG_TAG = "ElemLinkPopupView";

    /**
     * The click handler and the missing-element alert both dereference this, so setViewerActivity
     * must be called before the button can be pressed.
     */
    private ViewerActivity mActivity;
    private ElemLink mElemLink;
    /**
     * Holds the buttons that updateMenuOptions adds in code, so a later call can take them off the
     * layout again; children inflated from the layout file are not in this list and stay in place.
     */
    private ArrayList<View> mButtonViews = new ArrayList<View>();

    public ElemLinkPopupView(final Context context) {
        super(context);
        init();
    }

    public ElemLinkPopupView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElemLinkPopupView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ViewerActivity getViewerActivity() {
        return mActivity;
    }

    public void setViewerActivity(final ViewerActivity activity) {
        mActivity = activity;
    }

    public ElemLink getElemLink() {
        return mElemLink;
    }

    /**
     * Setting a link rebuilds the button right away, so a null link or a link with no GUIDs leaves
     * the popup without an action button.
     */
    public void setElemLink(final ElemLink elemLink) {
        mElemLink = elemLink;
        updateMenuOptions();
    }

    /**
     * Inflates with this view as the root, so the layout's children become direct children of this
     * LinearLayout; all three constructors run it.
     */
    private void init() {
        setOrientation(VERTICAL);

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_elemlinkpopupview, this);
    }

    /**
     * Builds at most one button, whatever the number of GUIDs; only its label depends on the
     * count.
     */
    private void updateMenuOptions() {

        // Removal comes first, so an early return for a null or empty link still clears any button
        // from a previous link.
        for (int i = 0; i < mButtonViews.size(); ++i) {
            removeView(mButtonViews.get(i));
        }

        if (mElemLink == null) {
            return;
        }
        final ArrayList<String> guidList = mElemLink.getGuids();
        if (guidList.isEmpty()) {
            return;
        }

        Button button = new Button(getContext());
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        int sidePadding = getResources().getDimensionPixelSize(R.dimen.ghostpopup_button_padding);
        button.setPadding(sidePadding, 0,sidePadding, 0);
        button.setBackground(getResources().getDrawable(R.drawable.viewer3d_ghostpopup_icon_selector));

        // Two or more GUIDs get the show-all label, and exactly one gets the single-element label;
        // for example, a link with 3 GUIDs shows the show-all text.
        if (guidList.size() > 1) {
            button.setText(getResources().getString(R.string.elem_link_context_show_all_in_3d));
        } else {
            button.setText(getResources().getString(R.string.elem_link_context_show_element_in_3d));
        }

        // The handler captures guidList as it was when the button was built, not the link's list
        // at click time.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] guids = new String[guidList.size()];
                for (int i = 0; i < guidList.size(); ++i) {
                    guids[i] = guidList.get(i);
                }
                openAndShowElements(guids);
                // The popup is removed whether or not opening succeeded, including after the
                // missing-element alert has been shown.
                mActivity.removeElemLinkPopup();
            }
        });

        addView(button);
        mButtonViews.add(button);
    }

    /**
     * Returns true only when the activity reports success; it returns false for an empty array,
     * when no target item is found, or when the 2D pager is null.
     */
    private boolean openAndShowElements(String[] guids) {

        if (guids.length == 0) {
            return false;
        }

        BaseApplication app = BaseApplication.getInstance();

        // Find a Publisher Item3D that has this element
        Address3D targetAddress = null;
        ModelManager mm = ModelManager.Get();
        HyperDocument doc = null;

        // A null ModelManager or a null current document leaves targetAddress null, which leads to
        // the missing-element alert below.
        if (mm != null) {
            doc = mm.GetCurrentDocument();
        }

        if (doc != null) {
            DocumentNavigation nav = app.getDocumentNavigation();
            Address3D curr = null;
            if (nav != null) {
                curr = nav.getCurrentPublisherItem3D();
            }
            PublisherItem3D currPub3D = null;
            if (curr != null) {
                currPub3D = curr.GetPublisherItem3D();
            }
            ArrayList<BXGuid> bxguids = new ArrayList<BXGuid>();
            for (String id : guids) {
                bxguids.add(BXGuid.fromString(id));
            }

            // More than one GUID goes to the best-coverage search, and exactly one goes to the
            // first-match search.
            if (bxguids.size() > 1) {
                targetAddress = findModelForMultipleGuids(bxguids, doc, curr, currPub3D);
            } else if (!bxguids.isEmpty()) {
                targetAddress = findModelForSingleGuid(bxguids.get(0), doc, curr, currPub3D);
            }
        }

        // A null target means no document was open or no 3D publisher item holds any of the
        // elements, so the alert is shown and nothing is opened.
        if (targetAddress == null) {
            OpenInShowElemAlert alert = OpenInShowElemAlert.create(OpenInShowElemAlert.ShowElemError.TargetElemMissing);
            alert.show(mActivity.getFragmentManager(), "dialog");
            return false;
        }

        // Get current 2D index
        Viewer2D v2d = mActivity.getViewer2D();
        GSViewPager pg = v2d.getPager();

        if (pg != null) {
            int pageIndex = v2d.getCurrentIndex();
            PublisherItemPage currentPage = pg.getPublisherItemPage(pageIndex);
            mActivity.save2DItemToHistory(currentPage, pageIndex);

            // The original GUID strings are passed on, not the parsed BXGuids, together with the
            // chosen 3D address.
            return mActivity.openAndShowElements(guids, true, targetAddress, false, null, null);
        } else {
            // With no pager, nothing is saved or opened and no alert is shown.
            return false;
        }
    }

    /**
     * Prefers the currently shown 3D item when it holds the element. Otherwise it scans the
     * document's 3D items in order and returns the first that holds it, or null if none does.
     */
    private Address3D findModelForSingleGuid(BXGuid bxguid, HyperDocument doc, Address3D curr, PublisherItem3D currPub3D) {
        Address3D targetAddress = null;

        boolean foundElem = false;

        if (currPub3D != null && currPub3D.HasElement(bxguid)) {
            targetAddress = curr;
            foundElem = true;
        }

        if (!foundElem) {
            // Try to find a Publisher Item3D that has this element
            ArrayList<Address3D> itemList = doc.Get3DPublisherItems();
            // The !foundElem condition stops the scan at the first match, so earlier items win
            // when several hold the element.
            for (int cx = 0; cx < itemList.size() && !foundElem; cx++) {
                // Null addresses, and addresses with no PublisherItem3D, are skipped rather than
                // treated as misses that would end the loop.
                PublisherItem3D pb3 = itemList.get(cx) == null ? null : itemList.get(cx).GetPublisherItem3D();

                if (pb3 != null) {
                    foundElem = pb3.HasElement(bxguid);
                    if (foundElem) {
                        targetAddress = itemList.get(cx);
                    }
                }
            }
        }
        return targetAddress;
    }

    /**
     * If the current 3D item holds even one of the elements, it is chosen without counting.
     * Otherwise the item holding the most elements wins. Because maxCount starts at 0 and the test
     * is strictly greater, items with no matches are never chosen and ties keep the earlier item.
     * Example with 3 GUIDs: A holds 2 and B holds 3, so B is chosen; if A and B both hold 2, A is
     * chosen.
     */
    private Address3D findModelForMultipleGuids(ArrayList<BXGuid> bxguids, HyperDocument doc, Address3D curr, PublisherItem3D currPub3D) {
        Address3D targetAddress = null;

        // check if current publisher item contains any of the elements

        boolean containsElementInCurrentItem = false;

        if (currPub3D != null) {
            for (BXGuid bxGuid : bxguids) {
                if (currPub3D.HasElement(bxGuid)) {
                    containsElementInCurrentItem = true;
                    break;
                }
            }
        }

        if (containsElementInCurrentItem) {
            targetAddress = curr;
        } else {

            // Find publisher item that contains the most of these items
            int maxCount = 0;

            // Try to find a Publisher Item3D that has this element
            ArrayList<Address3D> itemList = doc.Get3DPublisherItems();
            for (int cx = 0; cx < itemList.size(); cx++) {
                PublisherItem3D pb3 = itemList.get(cx) == null ? null : itemList.get(cx).GetPublisherItem3D();

                if (pb3 != null) {
                    int count = 0;

                    for (BXGuid bxguid : bxguids) {
                        if (pb3.HasElement(bxguid)) {
                            count++;
                        }
                    }

                    if (count > maxCount) {
                        maxCount = count;
                        targetAddress = itemList.get(cx);
                    }
                }
            }
        }

        return targetAddress;
    }

    /**
     * Returns false when no URL can be built or when no installed activity resolves the intent.
     */
    private static boolean showAndOpenElementListWithExternalLink(final Context context, String[] guids) {
        String url = generateExternalUrlForElementList(guids);
        if (url == null) {
            return false;
        }

        Intent showElementIn3DIntent = new Intent(Intent.ACTION_VIEW);
        showElementIn3DIntent.setData(Uri.parse(url));
        // Resolving first means startActivity runs only when some app can handle the custom-scheme
        // URL, so the no-handler case returns false instead.
        ComponentName installedApp = showElementIn3DIntent.resolveActivity(context.getPackageManager());
        if (installedApp != null) {
            context.startActivity(showElementIn3DIntent);
            return true;
        }

        return false;
    }

    /**
     * Returns null for a null or empty array, when no document is open, or when the current hyper
     * model is not found. Example: hyper model "M" with GUIDs {"AB","CD"} gives
     * hypermodel=M&element=ab,cd, where only the packed GUID list is lowercased.
     */
    private static String generateExternalUrlForElementList(String[] guids) {
        String url = null;

        if (guids == null || guids.length == 0) {
            return url;
        }

        final ModelManager modelManager = ModelManager.Get();
        if (modelManager.IsDocumentOpened()) {
            final HyperModel hyperModel = modelManager.FindHyperModel(modelManager.GetCurrentHyperModelID());
            if (hyperModel != null) {
                StringBuilder guidStringPacked = new StringBuilder();
                for (int i = 0; i < guids.length; ++i) {
                    if (i > 0) {
                        guidStringPacked.append(',');
                    }
                    guidStringPacked.append(guids[i]);
                }

                url = "bimxapplication://showElementIn3dContext?hypermodel=" +
                        hyperModel.GetName() + "&element=" +
                        guidStringPacked.toString().toLowerCase();
            }
        }

        return url;
    }

}
