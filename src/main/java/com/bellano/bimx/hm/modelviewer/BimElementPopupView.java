/*
 * Builds the action popup shown for a picked 3D element: a go-to button, an info button, a
 * copy-hyperlink button, a select/deselect button, and up to four extension buttons on each side.
 * The constructor checks whether the device is a tablet and inflates either the full or the small
 * layout. Extension buttons are bound once, from the ExtensionManager lists read at that moment.
 * Callers must supply the activity, the model and element guids, the BIMInfo and the info-button
 * rectangle before any button is clicked. Each click handler first dismisses the popup through
 * Viewer3D, and engine work is queued on the ES2ViewerSurface render thread.
 */
package com.bellano.bimx.hm.modelviewer;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bellano.bimx.BIMInfo;
import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.ES2ViewerSurface;
import com.bellano.bimx.R;
import com.bellano.bimx.Viewer3D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.extensions.ExtMenuItem;
import com.bellano.bimx.extensions.ExtensionManager;
import com.bellano.bimx.hm.elementinfo.ElementPropertiesController;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;

public class BimElementPopupView extends LinearLayout {

    /**
     * Caps the extension buttons on each side; it matches the four button ids per side that
     * getExtensionButton knows about.
     */
    private static int MaxNumberOfElemContextMenuItems = 4;

    private ViewerActivity mActivity;

    //SHARED ui
    private Button mGoToButton;
    private View mInfoButton;
    private View mInfoButtonSeparator;
    private View mCopyHyperlink;
    private View mCopyHyperlinkSeparator;
    private TextView mSelectButton;
    /**
     * Holds left, top, width and height, in that order; the info broadcast and the extension
     * openUrl calls both index 0 to 3, so it must be set before those buttons are clicked.
     */
    private float[] mInfoButtonRect;

    private String mModel3DGuid;
    private String mElementGuid;

    private BIMInfo mBimInfo;

    /**
     * Decides the select button's label and whether a click removes the element from the message
     * or adds it.
     */
    private boolean mCurrentElementIsMarked;

    /**
     * True on non-tablets; the middle and bottom separators are looked up only in the small
     * layout, and the info and copy separators only in the full one.
     */
    private boolean small_layout;

    private View mMiddleSeparator;
    private View mBottomSeparator;

    public BimElementPopupView(Context context) {
        super(context);
        init();
    }

    public BimElementPopupView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BimElementPopupView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setViewerActivity (ViewerActivity activity){
        mActivity = activity;
    }

    public void setModel3DGuid(String model3DGuid) {
        mModel3DGuid = model3DGuid;
    }

    /**
     * Needs mGoToButton, which init sets up in every constructor; door elements get the "go
     * through" label, while any other type, including an invalid one, keeps "go to".
     */
    public void setElementGuid(String elementGuid) {
        mElementGuid = elementGuid;
        int elem_type = ElemInfoHelper.GetElementACType(mElementGuid);
        int title_resid = R.string.bimelementview_goto;
        if ( elem_type != ElemInfoHelper.ACElementType_Invalid ) {
            if (elem_type == ElemInfoHelper.ACElementType_Door) {
                title_resid = R.string.bimelementview_go_through;
            }
        }
        mGoToButton.setText(title_resid);
    }

    public void setInfoButtonRect(float[] infoButtonRect) {
        mInfoButtonRect = infoButtonRect;
    }

    /**
     * Each layout must be inflated before any findViewById call, because every lookup below
     * searches the views just added to this layout.
     */
    private void init() {

        mCurrentElementIsMarked = false;

        small_layout = !UIUtils.isTablet(getContext());

        if ( small_layout ) {
            LayoutInflater.from(getContext()).inflate(R.layout.view_bimelementpopupview_small, this);

            mMiddleSeparator = findViewById(R.id.bimelementview_middle_separator);
            mBottomSeparator = findViewById(R.id.bimelementview_bottom_separator);
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.view_bimelementpopupview, this);

            mInfoButtonSeparator = findViewById(R.id.bimelementview_info_separator);
            mCopyHyperlinkSeparator = findViewById(R.id.bimelementview_copy_hyperlink_separator);
        }

        mInfoButton = findViewById(R.id.bimelementview_info);
        mInfoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final Viewer3D viewer = mActivity.getViewer3D();
                viewer.removeBimElementPopup(true);

                // Check if there is anything to display in the info popup
                boolean has_legacy_info = false;
                boolean has_custom_info = false;
                final Address3D current_page_3D = mActivity.getNavigation().getCurrentPublisherItem3D();
                if (current_page_3D != null) {
                    String tmp = current_page_3D.GuidString();
                    // The current page guid may carry a suffix after '?', which is cut off before
                    // the info lookups; for example "abc?x=1" becomes "abc".
                    if (tmp.contains("?")) {
                        tmp = tmp.substring(0, tmp.indexOf('?'));
                    }
                    final String guid = tmp;

                    has_legacy_info = ElemInfoHelper.HasLegacyInfoIn(guid);
                    has_custom_info = ElemInfoHelper.HasCustomInfoIn( mElementGuid, guid);
                }

                // If info popup is empty, show the element info on the render thread
                if ( !(has_legacy_info || has_custom_info ) ) {
                    final ES2ViewerSurface viewerSurface = viewer.getES2Surface();
                    if ( viewerSurface != null ) {
                        viewerSurface.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                mBimInfo.showInfo();
                            }
                        });
                    }

                    return;
                }

                // Call from main thread
                Intent infoBroadcastIntent = new Intent("INFO3D_SELECTED");
                infoBroadcastIntent.putExtra("MODEL3D_GUID", mModel3DGuid);
                infoBroadcastIntent.putExtra("ELEMENT_GUID", mElementGuid);
                infoBroadcastIntent.putExtra("LEFT",   Float.valueOf(mInfoButtonRect[0]));
                infoBroadcastIntent.putExtra("TOP",    Float.valueOf(mInfoButtonRect[1]));
                infoBroadcastIntent.putExtra("WIDTH",  Float.valueOf(mInfoButtonRect[2]));
                infoBroadcastIntent.putExtra("HEIGHT", Float.valueOf(mInfoButtonRect[3]));
                infoBroadcastIntent.putExtra("HEADER_TEXT_TYPE", ElementPropertiesController.HeaderTextType.kZoneInfo.name());
                getContext().sendBroadcast(infoBroadcastIntent);
            }
        });

        // Go-to closes the popup first, then queues BIMxEngine.gotoElem on the render thread;
        // nothing is queued if the surface is null.
        mGoToButton = (Button)findViewById(R.id.bimelementview_goto);
        mGoToButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Viewer3D viewer = mActivity.getViewer3D();
                viewer.removeBimElementPopup();

                final ES2ViewerSurface viewerSurface = viewer.getES2Surface();
                if ( viewerSurface != null ) {
                    viewerSurface.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            BIMxEngine.gotoElem();
                        }
                    });
                }
            }
        });

        mCopyHyperlink = findViewById(R.id.bimelementview_copy_hyperlink);
        mCopyHyperlink.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Viewer3D viewer = mActivity.getViewer3D();
                viewer.removeBimElementPopup();
                // The link is generated for just this element, wrapped as a one-item list.
                viewer.generateLink(Collections.singletonList(mElementGuid));
            }
        });

        mSelectButton = (TextView)findViewById(R.id.bimelementview_select);
        mSelectButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final Viewer3D viewer = mActivity.getViewer3D();
                viewer.removeBimElementPopup();

                final ES2ViewerSurface viewerSurface = viewer.getES2Surface();
                if ( viewerSurface != null ) {
                    viewerSurface.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is read when the queued task runs on the render thread, not
                            // when the click happens.
                            if (mCurrentElementIsMarked) {
                                removeFromMessage();
                            } else {
                                addToMessage();
                            }
                        }
                    });
                }
            }
        });

        // Both sides are bound only here, so any change in the extension menu lists after
        // construction does not reach this popup.
        setupExtensionMenuItemsAtPosition(ExtMenuItem.Position.Left);
        setupExtensionMenuItemsAtPosition(ExtMenuItem.Position.Right);
    }

    /**
     * Binds the first items of this side's list, at most MaxNumberOfElemContextMenuItems, to the
     * slot buttons in order, setting each button's title and tagging it with its item. It then
     * hides the unused slots and their separators. For example, with two items, slots 0 and 1 are
     * bound and slots 2 and 3 are set to GONE; with an empty list all four slots are hidden.
     */
    private void setupExtensionMenuItemsAtPosition(final ExtMenuItem.Position position) {
        ArrayList<ExtMenuItem> elemContextMenuItems = ExtensionManager.getInstance().getElemContextMenuItemsAtPosition(position);

        int showedMenuItems = 0;
        for (int buttonIdx = 0 ; buttonIdx < elemContextMenuItems.size() && buttonIdx < MaxNumberOfElemContextMenuItems ; buttonIdx++) {
            Button menuItemButton = getExtensionButton(position,buttonIdx);

            // The count includes slots whose button is missing, so the hiding loop below starts
            // after every slot this loop reached.
            showedMenuItems = buttonIdx + 1;

            if ( menuItemButton == null ) {
                continue;
            }

            final ExtMenuItem elemContextMenuItem = elemContextMenuItems.get(buttonIdx);
            menuItemButton.setText(elemContextMenuItem.getTitle());
            menuItemButton.setTag(elemContextMenuItem);
            menuItemButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The item is read back from the view's tag, the same tag
                    // filterExtensionMenuItems checks; the else branch covers a button with no tag
                    // and only closes the popup.
                    ExtMenuItem menuItemTag = (ExtMenuItem) v.getTag();
                    if ( menuItemTag != null ) {
                        // The argument passed to removeBimElementPopup depends on whether the item
                        // is presented as a popover; openUrl then receives the info-button
                        // rectangle as its position.
                        boolean isHyperModelPopover = ( menuItemTag.getPresentationStyle() == ExtMenuItem.PresentationStyle.Popover );
                        Viewer3D viewer3D = mActivity.getViewer3D();
                        if ( viewer3D != null) viewer3D.removeBimElementPopup(isHyperModelPopover);
                        menuItemTag.openUrl(mActivity, mInfoButtonRect[0],mInfoButtonRect[1],mInfoButtonRect[2],mInfoButtonRect[3]);
                    } else {
                        Viewer3D viewer = mActivity.getViewer3D();
                        if ( viewer != null ) viewer.removeBimElementPopup(true);
                    }

                }
            });
        }

        for ( int buttonIdx = showedMenuItems; buttonIdx < MaxNumberOfElemContextMenuItems ; ++buttonIdx ) {
            Button menuItemButton = getExtensionButton(position,buttonIdx);
            if ( menuItemButton != null ) {
                menuItemButton.setVisibility(View.GONE);
            }
            View menuItemSeparator = getExtensionSeparator(position,buttonIdx);

            if ( menuItemSeparator != null ) {
                menuItemSeparator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides each bound extension button, with its separator, whose item reports it is not shown
     * for the selected element. Nothing in this class makes these buttons visible again, so a
     * button hidden here stays hidden on this instance.
     */
    public void filterExtensionMenuItems() {
        filterExtensionMenuItems(ExtMenuItem.Position.Left);
        filterExtensionMenuItems(ExtMenuItem.Position.Right);
    }

    private void filterExtensionMenuItems(final ExtMenuItem.Position position) {

        for ( int buttonIdx = 0; buttonIdx < MaxNumberOfElemContextMenuItems ; ++buttonIdx ) {
            Button menuItemButton = getExtensionButton(position,buttonIdx);
            if ( menuItemButton != null ) {
                ExtMenuItem menuItemTag = (ExtMenuItem) menuItemButton.getTag();
                if ( menuItemTag != null && !menuItemTag.isShownForSelectedElem()) {
                    menuItemButton.setVisibility(View.GONE);
                    View menuItemSeparator = getExtensionSeparator(position,buttonIdx);
                    if ( menuItemSeparator != null ) {
                        menuItemSeparator.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Maps a side and a slot index from 0 to 3 to the matching button id for the current layout,
     * and returns null for any other index. It recomputes small_layout from the tablet check,
     * overwriting the value set in init.
     */
    private Button getExtensionButton(final ExtMenuItem.Position position, final int buttonIdx) {

        small_layout = !UIUtils.isTablet(getContext());

        if ( !small_layout ) {
            switch (position) {

                case Left:
                    switch (buttonIdx) {
                        case 0:
                            return (Button) findViewById(R.id.bimelementview_custom_left_0);
                        case 1:
                            return (Button) findViewById(R.id.bimelementview_custom_left_1);
                        case 2:
                            return (Button) findViewById(R.id.bimelementview_custom_left_2);
                        case 3:
                            return (Button) findViewById(R.id.bimelementview_custom_left_3);
                        default:
                            break;
                    }
                    break;

                case Right:
                    switch (buttonIdx) {
                        case 0:
                            return (Button) findViewById(R.id.bimelementview_custom_right_0);
                        case 1:
                            return (Button) findViewById(R.id.bimelementview_custom_right_1);
                        case 2:
                            return (Button) findViewById(R.id.bimelementview_custom_right_2);
                        case 3:
                            return (Button) findViewById(R.id.bimelementview_custom_right_3);
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        } else {
            switch (position) {

                case Left:
                    switch (buttonIdx) {
                        case 0:
                            return (Button) findViewById(R.id.bimelementview_small_custom_left_0);
                        case 1:
                            return (Button) findViewById(R.id.bimelementview_small_custom_left_1);
                        case 2:
                            return (Button) findViewById(R.id.bimelementview_small_custom_left_2);
                        case 3:
                            return (Button) findViewById(R.id.bimelementview_small_custom_left_3);
                        default:
                            break;
                    }
                    break;

                case Right:
                    switch (buttonIdx) {
                        case 0:
                            return (Button) findViewById(R.id.bimelementview_small_custom_right_0);
                        case 1:
                            return (Button) findViewById(R.id.bimelementview_small_custom_right_1);
                        case 2:
                            return (Button) findViewById(R.id.bimelementview_small_custom_right_2);
                        case 3:
                            return (Button) findViewById(R.id.bimelementview_small_custom_right_3);
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Uses the same side-and-index mapping as getExtensionButton, but returns the separator that
     * follows each slot, or null for indices outside 0 to 3.
     */
    private View getExtensionSeparator(final ExtMenuItem.Position position, final int buttonIdx) {

        small_layout = !UIUtils.isTablet(getContext());

        if ( !small_layout ) {
            switch (position) {

                case Left:
                    switch (buttonIdx) {
                        case 0:
                            return findViewById(R.id.bimelementview_custom_left_0_separator);
                        case 1:
                            return findViewById(R.id.bimelementview_custom_left_1_separator);
                        case 2:
                            return findViewById(R.id.bimelementview_custom_left_2_separator);
                        case 3:
                            return findViewById(R.id.bimelementview_custom_left_3_separator);
                        default:
                            break;
                    }
                    break;

                case Right:
                    switch (buttonIdx) {
                        case 0:
                            return findViewById(R.id.bimelementview_custom_right_0_separator);
                        case 1:
                            return findViewById(R.id.bimelementview_custom_right_1_separator);
                        case 2:
                            return findViewById(R.id.bimelementview_custom_right_2_separator);
                        case 3:
                            return findViewById(R.id.bimelementview_custom_right_3_separator);
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        } else {
            switch (position) {

                case Left:
                    switch (buttonIdx) {
                        case 0:
                            return findViewById(R.id.bimelementview_small_custom_left_0_separator);
                        case 1:
                            return findViewById(R.id.bimelementview_small_custom_left_1_separator);
                        case 2:
                            return findViewById(R.id.bimelementview_small_custom_left_2_separator);
                        case 3:
                            return findViewById(R.id.bimelementview_small_custom_left_3_separator);
                        default:
                            break;
                    }
                    break;

                case Right:
                    switch (buttonIdx) {
                        case 0:
                            return findViewById(R.id.bimelementview_small_custom_right_0_separator);
                        case 1:
                            return findViewById(R.id.bimelementview_small_custom_right_1_separator);
                        case 2:
                            return findViewById(R.id.bimelementview_small_custom_right_2_separator);
                        case 3:
                            return findViewById(R.id.bimelementview_small_custom_right_3_separator);
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
        return null;
    }
    /**
     * Used only for the small layout. It assumes the info and copy views sit in TableRows and that
     * the middle and bottom separators exist. A span of 3 lets the only visible button fill its
     * row, and a span of 0 is given to a hidden one; for example, info alone gets span 3, copy
     * gets span 0, and the bottom separator is hidden.
     */
    private void formatSmallLayout(boolean showInfo, boolean showCopyHyperlink) {

        TableRow.LayoutParams infoLP = (TableRow.LayoutParams) mInfoButton.getLayoutParams();
        TableRow.LayoutParams copyLP = (TableRow.LayoutParams) mCopyHyperlink.getLayoutParams();

        if (showInfo && showCopyHyperlink) {
            infoLP.span = 1;
            copyLP.span = 1;
            mInfoButton.setLayoutParams(infoLP);
            mCopyHyperlink.setLayoutParams(copyLP);
            mMiddleSeparator.setVisibility(View.VISIBLE);
            mBottomSeparator.setVisibility(View.VISIBLE);
        } else if (showInfo) {
            infoLP.span = 3;
            copyLP.span = 0;
            mInfoButton.setLayoutParams(infoLP);
            mCopyHyperlink.setLayoutParams(copyLP);
            mMiddleSeparator.setVisibility(View.VISIBLE);
            mBottomSeparator.setVisibility(View.GONE);
        } else if (showCopyHyperlink) {
            infoLP.span = 0;
            mInfoButton.setLayoutParams(infoLP);
            copyLP.span = 3;
            mCopyHyperlink.setLayoutParams(copyLP);
            // The second row is emptied and rebuilt with just the copy button, and the other
            // branches leave the row as this one left it.
            TableRow row = (TableRow)findViewById(R.id.bimelementview_second_row);
            row.removeAllViews();
            row.addView(mCopyHyperlink);
            mMiddleSeparator.setVisibility(View.VISIBLE);
            mBottomSeparator.setVisibility(View.GONE);
        } else {
            infoLP.span = 0;
            copyLP.span = 0;
            mInfoButton.setLayoutParams(infoLP);
            mCopyHyperlink.setLayoutParams(copyLP);
            mMiddleSeparator.setVisibility(View.GONE);
            mBottomSeparator.setVisibility(View.GONE);
        }

        // Visibility is set after the spans in every branch, so the buttons' shown state always
        // matches the two flags.
        mInfoButton.setVisibility(showInfo ? VISIBLE : View.GONE);
        mCopyHyperlink.setVisibility(showCopyHyperlink ? VISIBLE : View.GONE);
    }

    /**
     * For a HyperModel, the highlighted elements are added to the selection through the document's
     * message controller; any other model goes through the native engine call. The select button
     * calls this on the render thread.
     */
    public void addToMessage() {
        if (ModelManager.Get().getModelBase() instanceof HyperModel) {
            BaseApplication.getInstance().getDocumentNavigation().getMessageController().addHighlightedToSelection();
        } else {
            BIMxEngine.adToMessageNoTWmodelNative();
        }
    }

    /**
     * Does the reverse of addToMessage and picks its path by the same HyperModel check.
     */
    public void removeFromMessage() {
        if (ModelManager.Get().getModelBase() instanceof HyperModel) {
            BaseApplication.getInstance().getDocumentNavigation().getMessageController().removeHighlightedFromSelection();
        } else {
            BIMxEngine.removeFromMessageNoTWmodelNative();
        }
    }

    public void setBimInfo( BIMInfo bim_info)
    {
        mBimInfo = bim_info;
    }

    /**
     * Must be called with the current state so the next select click toggles the right way and the
     * label matches it.
     */
    public void setIsElementSelected(boolean isElementSelected) {
        mCurrentElementIsMarked = isElementSelected;
        if (mCurrentElementIsMarked) {
            mSelectButton.setText(R.string.bimelementview_deselect);
        } else {
            mSelectButton.setText(R.string.bimelementview_select);
        }
    }

    /**
     * On the small layout this also hides the copy-hyperlink button, because it passes false for
     * it; call showCopyHyperlinkButton afterwards to show that button.
     */
    public void showInfoButton(boolean visible) {
        if ( small_layout ) {
            formatSmallLayout(visible, false);
        } else {

            mInfoButton.setVisibility(visible ? VISIBLE : View.GONE);
            // The null check is needed because this separator is looked up only when the full
            // layout is inflated.
            if (mInfoButtonSeparator != null) {
                mInfoButtonSeparator.setVisibility(visible ? VISIBLE : View.GONE);
            }
        }
    }

    public void showCopyHyperlinkButton(boolean visible) {

        if ( small_layout ) {
            // Keeps the info button's current state by reading its visibility, so showInfoButton
            // should be called first.
            boolean infoVisible = mInfoButton.getVisibility() == View.VISIBLE;
            formatSmallLayout(infoVisible, visible);
        } else {

            mCopyHyperlink.setVisibility(visible ? VISIBLE : View.GONE);
            if (mCopyHyperlinkSeparator != null) {
                mCopyHyperlinkSeparator.setVisibility(visible ? VISIBLE : View.GONE);
            }
        }
    }

}
