package com.bellano.bimx;

import android.content.BroadcastReceiver;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.bellano.bimx.dialogs.LoginAlert;
import com.bellano.bimx.gallery.GalleryController;
import com.bellano.bimx.hm.documentnavigation.BookMarkFavoriteView;
import com.bellano.bimx.hm.documentnavigation.BookMarkManagerController;
import com.bellano.bimx.hm.documentnavigation.marker.MarkerManagerController;
import com.bellano.bimx.hm.documentnavigation.tileview.debug.DebugOverlayView;
import com.bellano.bimx.hm.elementinfo.ElementPropertiesController;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.hyperdocument.nodes.PublisherItemNode;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.hm.messaging.MessagingViewPresenter;
import com.bellano.bimx.hm.messaging.ui.JoinView;
import com.bellano.bimx.hm.messaging.ui.NewMessageView;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.modelviewer.CreditImageView;
import com.bellano.bimx.hm.modelviewer.ProgressView;
import com.bellano.bimx.hm.modelviewer.TreeView;
import com.bellano.bimx.hm.modelviewer.ViewerActionBar;
import com.bellano.bimx.hm.teamworkclient.LoginState;
import com.bellano.bimx.preferences.SettingsAdvanced;
import com.bellano.bimx.preferences.SettingsFragment;
import com.bellano.bimx.preferences.SettingsListener;
import com.bellano.bimx.preferences.SettingsPrint;
import com.bellano.bimx.utils.CreateShareContentTask;
import com.haarman.supertooltips.ToolTip;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.ToolTipView;

import java.util.ArrayList;

public class ViewerActivity extends BaseActivity
                            implements Viewer2D.Viewer2DListener,
                                       SettingsListener,
                                       MessagingViewPresenter,
                                       MessageController.MessageControllerListener,
                                       LoginAlert.LoginAlertListener,
                                       CreateShareContentTask.ShareContentPresenter
{

    /**
     * The Cardboard viewer starts loading its model only after this activity has stopped, and only
     * when the stop comes from a switch to the VR view.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Both checks are needed: a plain stop, such as going to the background, must not start a
        // VR load, and the VR activity may not exist yet.
        if (CardboardViewerActivity.mCardboardViewerActivity!=null &&
                mSwitchingToVrView)
        {
            CardboardViewerActivity.mCardboardViewerActivity.startLoadModel();
        }
    }


    /**
     * Tear-down order matters. The debug overlay is taken off while its parent still exists, the
     * viewers are taken out of root before root is dropped, and the navigation link is cut last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        getNavigation().cleanup();

        // The overlay is removed only when it is still attached; a detached overlay has nothing to
        // take it out of.
        if(mDebugView != null && mDebugView.getParent() != null)
        {
            removeDebugOverlay(true);
        }

        mDebugView = null;

        // Clears the static handle so other code stops reaching a destroyed activity through it.
        mViewerActivity = null;

        // The GL viewers are taken out of the hierarchy before their fields are cleared. Root must
        // still be non-null at this point.
        root.removeView(mViewer2D);
        mViewer2D = null;

        root.removeView(mViewer3D);
        mViewer3D = null;

        root = null;
        mBookMarkView = null;
        mDebugView = null;
        mMarkerContainer = null;
        mMarkerPositionView = null;
        mMarkerTargetView = null;
        mZonePositionView = null;
        mViewerActionbar = null;
        mTreeView = null;
        mTooltipLayout = null;
        mMarkerTooltip=null;
        mBookmarkCardViewPopupTooltipView = null;
        mSettingHM = null;
        m3DOptions = null;
        mAdvancedSettings = null;
        mPrintSettings = null;
        mMarkerManagerController = null;
        mElementPropertiesController = null;
        mBookMarkController = null;

        mLicenseReceiver = null;
        // Done last so that the cleanup above could still use the navigation while it held this
        // activity.
        getNavigation().setViewerActivity( null );
    }

    //Cardboard viewer
    private boolean mSwitchingToVrView=false;


    private LinearLayout mMessageView;
    private BookMarkFavoriteView m3DOptions;
    private boolean mMessagingPopupOn = false;
    private SettingsFragment mSettingHM;
    private SettingsAdvanced mAdvancedSettings;
    private SettingsPrint mPrintSettings;
    private ViewerActionBar mViewerActionbar;
    private boolean mIsTablet;
    private TreeView mTreeView;

    ///////////////////////////////////////////////////////////

    public static volatile ViewerActivity mViewerActivity = null;
    private WebViewController mWebViewController;
    private BroadcastReceiver mLicenseReceiver;
    private ViewGroup root;
    private Viewer2D mViewer2D;
    private Viewer3D mViewer3D;
    private DebugOverlayView mDebugView;


    private BookMarkManagerController mBookMarkView;
    private BookMarkManagerController mBookMarkController;
    private MarkerManagerController mMarkerManagerController;
    private ElementPropertiesController mElementPropertiesController;
    private LinearLayout mMarkerContainer;
    private View mMarkerPositionView;
    private RelativeLayout mMarkerTargetView;
    private View mZonePositionView;
    private ToolTipRelativeLayout mTooltipLayout;
    public ToolTipView mMarkerTooltip;
    private boolean mBookMarkPopup = false;
    public ToolTipView mBookmarkCardViewPopupTooltipView;
    public boolean mMarkerPopupOn = false;
    public boolean mZonePopupOn = false;
    public boolean mTextLinkPopupOn = false;
    public boolean mWebViewPopupOn = false;
    /**
     * Moves only the first CreditImageView in root to the front, then restores the logo on the
     * progress view. Nothing happens when there is no progress view or no such child.
     */
    public void bringCreditLogoToFront()
    {
        ProgressView progress = BaseApplication.ProgressView();
        if (progress == null) return;

        int childCount = root.getChildCount();
        for ( int i=0; i < childCount; i++ )
        {
            View view = root.getChildAt(i);
            if ( view instanceof CreditImageView )
            {
                root.bringChildToFront(view);
                progress.restoreCreditLogo();
                return;
            }
        }
    }


    /**
     * Depth-first, pre-order search from startIndexNode. It returns the first PublisherItemNode of
     * 3D type, or null if the subtree has none. The children come from the current document's
     * index tree, so a document must be open.
     */
    private IndexNode find3DIndexNode(IndexNode startIndexNode){
        if (startIndexNode instanceof PublisherItemNode && ((PublisherItemNode) startIndexNode).GetNodeType() == PublisherItemNode.eNodeTypes.eNodeTypes_3D) {
            return startIndexNode;
        } else {

            ArrayList<IndexNode> childNodes = ModelManager.Get().GetCurrentDocument().GetIndex().GetTree().getChildNodes(startIndexNode);
            for (int i=0;i<childNodes.size();i++){
                IndexNode nodeResult = find3DIndexNode(childNodes.get(i));
                if (nodeResult != null){
                    return nodeResult;
                }
            }
        }
        return null;
    }

    /**
     * Only the four listed states produce UI; any other state is ignored on purpose through
     * default.
     */
    private void showLoginErrorAlert(LoginState state) {

        switch (state) {

            case lsNetworkError: {
                LoginAlert loginAlert = LoginAlert.create(LoginAlert.Type.NetworkError);
                loginAlert.show(getFragmentManager(), "dialog");
            } break;

            case lsLicenseError: {
                LoginAlert loginAlert = LoginAlert.create(LoginAlert.Type.LicenseError);
                loginAlert.show(getFragmentManager(), "dialog");
            } break;

            // The alert needs the teamwork name of the current model. If that model cannot be
            // found, no alert is shown.
            case lsProjectNotFound: {
                ModelManager mm = ModelManager.Get();
                HyperModel model = mm.FindHyperModel(mm.GetCurrentHyperModelID());
                if (model != null) {
                    LoginAlert loginAlert = LoginAlert.createWithServerName(LoginAlert.Type.ProjectNotFound, model.GetTeamworkFriendlyName());
                    loginAlert.show(getFragmentManager(), "dialog");
                }
            } break;

            // An auth error is shown inline, and only when the join view is the one on screen.
            // Otherwise it produces no feedback here.
            case lsAuthError: {
                MessageController messageController = getNavigation().getMessageController();
                View controllerView = messageController.getMessageControllerView().getCurrentView();
                if (controllerView instanceof JoinView) {
                    JoinView joinView = (JoinView) controllerView;
                    joinView.showErrorSection();
                }
            } break;

            default:
                break;
        }
    }


    /**
     * Opens the bookmark list. On a tablet it appears as a tooltip anchored to the bookmark icon;
     * on a phone it uses the inline bookmark view. The surface size is recorded first, while the
     * 3D view still has its full size.
     */
    public void showBookMarkPopup(BookMarkManagerController bookMarkView) {

        BaseApplication.getInstance().setSurfaceSize(mViewer3D.getSurfaceWidth(), mViewer3D.getSurfaceHeight());

        mBookMarkController = bookMarkView;
        mBookMarkPopup = true;

        if(mIsTablet){

            Resources r = getResources();
            // 300 dp converted to pixels, for example 600 px at density 2.0.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    300,
                    r.getDisplayMetrics());

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(px, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mBookMarkController.setLayoutParams(lp);

            // All popups share the single mMarkerTooltip slot, so any earlier tooltip is removed
            // before a new one is shown. Otherwise the old one would stay on screen with no
            // reference to it.
            if (mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip=null;
            }

            mMarkerTooltip = mTooltipLayout.showToolTipForView(
                    new ToolTip()
                            .enableSideArrow(false)
                            .withContentView(mBookMarkController)
                            .withColor(Color.WHITE)
                            .withShadow(true),
                    mViewerActionbar.getBookMarkIcon());

            // The full-screen target view fades in behind the popup and catches taps outside it,
            // which close the popup. The action bar is made unclickable until the popup closes.
            Animation anim = AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_in);
            anim.setDuration(1000);
            anim.setStartOffset(0);
            anim.setStartTime(System.currentTimeMillis());
            mMarkerTargetView.startAnimation(anim);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    removeBookMarksPopup();
                }
            });
            mViewerActionbar.setClickable(false);

        }else {
            mBookMarkView.setVisibility(View.VISIBLE);
            mViewerActionbar.update();
        }

        // The gallery is told not to reload while the bookmark popup is open.
        GalleryController gallery = mViewer3D.getGalleryController();
        if (gallery != null) {
            gallery.setReloadNeeded(false);
        }
    }


    public void removeBookMarksPopup()
    {
        hideBookmarkCardView(false, null);

    }

    /**
     * Opens the messaging controller before its view is placed. On a tablet it shows as a tooltip
     * on the settings icon; on a phone it goes into mMessageView.
     */
    public void showMessagePopup(){

        BaseApplication.getInstance();
        DocumentNavigation nav = getNavigation();
        MessageController messageController = nav.getMessageController();
        messageController.openController();

        BaseApplication.getInstance().setSurfaceSize(mViewer3D.getSurfaceWidth(), mViewer3D.getSurfaceHeight());


        setMessagingPopupOn(true);

        if (mIsTablet) {

            // An existing tooltip is shown again rather than rebuilt. removeMessagesPopup only
            // hides it, so the same view can be reused here.
            if (mMarkerTooltip == null) {
                int prevWidth = BIMxNavControllerView.prevWidth;

                Resources r = getResources();
                // Falls back to 300 dp when the nav controller has not yet recorded a width,
                // meaning prevWidth is below 1.
                if (prevWidth<1){
                    prevWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, r.getDisplayMetrics());
                }

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(prevWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                messageController.getMessageControllerView().setLayoutParams(lp);

                mMarkerTooltip = mTooltipLayout.showToolTipForView(
                        new ToolTip()
                                .enableSideArrow(false)
                                .withContentView(messageController.getMessageControllerView())
                                .withColor(Color.WHITE)
                                .withShadow(true),
                        mViewerActionbar.getSettingsIcon());

            } else {
                mMarkerTooltip.setVisibility(View.VISIBLE);
            }

            Animation anim = AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_in);
            anim.setDuration(1000);
            anim.setStartOffset(0);
            anim.setStartTime(System.currentTimeMillis());
            mMarkerTargetView.startAnimation(anim);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before closing so it does not stay up over the viewer
                    // after the message view goes away.
                    View view = getCurrentFocus();
                    if(view != null)
                    {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    removeMessagesPopup();
                }
            });
            mViewerActionbar.setClickable(false);

        } else {

            mMessageView.removeAllViews();
            mMessageView.addView(messageController.getMessageControllerView());

            mMessageView.setVisibility(View.VISIBLE);
            mViewerActionbar.update();
        }
    }

    /**
     * Always shows the action bar again and empties mMessageView, even when no messaging popup was
     * open. This makes the call safe to repeat.
     */
    @Override
    public  void removeMessagesPopup()
    {
        showActionBar(true);
        if (mMessagingPopupOn) {
            mMessagingPopupOn = false;
            if (mIsTablet) {
                mMarkerTargetView.setVisibility(View.GONE);
                // On a tablet the tooltip is hidden, not removed, so that showMessagePopup can
                // make it visible again.
                if(mMarkerTooltip != null) {
                    mMarkerTooltip.setVisibility(View.GONE);
                }
                mViewerActionbar.setClickable(true);

            } else {
                mViewerActionbar.update();
                mMessageView.setVisibility(View.GONE);

            }
        }
        mMessageView.removeAllViews();
    }

    /**
     * Opens a marker card next to the marker's screen rectangle. On a tablet, mMarkerPositionView
     * is resized to that rectangle and used as the tooltip anchor. On a phone the card fills
     * mMarkerContainer and the action bar is hidden.
     */
    private void showMarkerPopup(MarkerManagerController markerController, int tooltipXInPx, int tooltipYInPx, float topLeftXInPx, float topLeftYInPx, float bottomRightXInPx, float bottomRightYInPx){
        mMarkerManagerController  = markerController;
        mMarkerPopupOn = true;

        if(mIsTablet){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMarkerPositionView.getLayoutParams();
            // The margins place the anchor at the top-left corner, and the size is the corner
            // difference. For example, corners (100,50) and (180,90) give margins 100,50 and a
            // size of 80x40 px. Fractions are truncated.
            params.leftMargin = (int) topLeftXInPx;
            params.topMargin = (int) topLeftYInPx;
            params.width = (int) (bottomRightXInPx-topLeftXInPx);
            params.height = (int) (bottomRightYInPx-topLeftYInPx);
            mMarkerPositionView.setLayoutParams(params);

            int dimensionBookmarkCard = (int)getResources().getDimension(R.dimen.bookmark_card_view_popup_width);
            RelativeLayout.LayoutParams markerLP = new RelativeLayout.LayoutParams(dimensionBookmarkCard, RelativeLayout.LayoutParams.MATCH_PARENT);
            mMarkerManagerController.setLayoutParams(markerLP);

            if (mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip=null;
            }
            mMarkerTooltip = mTooltipLayout.showToolTipForView(
                    new ToolTip()
                            .withContentView(mMarkerManagerController)
                            .withColor(Color.WHITE)
                            .withShadow(true)
                            .setNeedToOverrideShowBelow(false),
                    mMarkerPositionView);

            Animation anim = AnimationUtils.loadAnimation(ViewerActivity.this,
                    android.R.anim.fade_in);
            anim.setDuration(1000);
            anim.setStartOffset(0);
            anim.setStartTime(System.currentTimeMillis());

            mMarkerTargetView.startAnimation(anim);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    removeMarkerPopup();
                }
            });
            mViewerActionbar.setClickable(false);

        }else {


            // On a phone the card takes the action bar's place, so the bar is hidden until the
            // popup is removed.
            showActionBar(false);

            mMarkerContainer.setBackgroundColor(Color.WHITE);
            mMarkerContainer.removeAllViews();
            mMarkerContainer.addView(mMarkerManagerController);
            mMarkerContainer.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The result is in pixels. On a tablet it is 300 dp converted; on a phone it is the current
     * width of the GL surface, so the card spans the viewer.
     */
    public float getZoneStampPopupWidthInDp(boolean isTablet) {
        if (isTablet) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    300,
                    getResources().getDisplayMetrics());
        }
        else {
            return mViewer3D.getES2Surface().getWidth();
        }
    }


    /**
     * Always 300 dp, converted to pixels.
     */
    public float getTextLinkPopupWidthInDp ()
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                300,
                getResources().getDisplayMetrics());
    }


    public int getMeasureDrawingSelectorPopupWidthInPx() {
        return (int)getResources().getDimension(R.dimen.bookmark_card_view_popup_width);
    }

    /**
     * Same layout as the marker popup, but anchored to mZonePositionView. Its width comes from
     * getZoneStampPopupWidthInDp.
     */
    private void showZoneStampPopup(ElementPropertiesController elementPropertiesController, int tooltipXInPx, int tooltipYInPx, float topLeftXInPx, float topLeftYInPx, float bottomRightXInPx, float bottomRightYInPx) {
        mElementPropertiesController = elementPropertiesController;
        mZonePopupOn = true;

        if (mIsTablet) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mZonePositionView.getLayoutParams();
            params.leftMargin = (int) topLeftXInPx;
            params.topMargin = (int) topLeftYInPx;
            params.width = (int) (bottomRightXInPx - topLeftXInPx);
            params.height = (int) (bottomRightYInPx - topLeftYInPx);
            mZonePositionView.setLayoutParams(params);

            int dimensionZoneCard = (int) getZoneStampPopupWidthInDp(true);
            RelativeLayout.LayoutParams markerLP = new RelativeLayout.LayoutParams(dimensionZoneCard, RelativeLayout.LayoutParams.MATCH_PARENT);
            mElementPropertiesController.setLayoutParams(markerLP);

            if (mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip = null;
            }
            mMarkerTooltip = mTooltipLayout.showToolTipForView(
                    new ToolTip()
                            .withContentView(mElementPropertiesController)
                            .withColor(Color.WHITE)
                            .withShadow(true)
                            .setNeedToOverrideShowBelow(false),
                    mZonePositionView);

            Animation anim = AnimationUtils.loadAnimation(ViewerActivity.this, android.R.anim.fade_in);
            anim.setDuration(1000);
            anim.setStartOffset(0);
            anim.setStartTime(System.currentTimeMillis());

            mMarkerTargetView.startAnimation(anim);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A tap outside closes both the zone card and the element popup held by the 3D
                    // viewer.
                    removeZonePopup();
                    mViewer3D.removeBimElementPopup();
                }
            });
            mViewerActionbar.setClickable(false);

        } else {

            showActionBar(false);

            mMarkerContainer.setBackgroundColor(Color.WHITE);
            mMarkerContainer.removeAllViews();
            mMarkerContainer.addView(mElementPropertiesController);
            mMarkerContainer.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Shares mZonePositionView and mElementPropertiesController with the zone popup. Only one of
     * them can be shown at a time, because both use the single tooltip slot.
     */
    private void showTextLinkPopup (ElementPropertiesController elementPropertiesController,
                                    int tooltipXInPx,
                                    int tooltipYInPx,
                                    float topLeftXInPx,
                                    float topLeftYInPx,
                                    float bottomRightXInPx,
                                    float bottomRightYInPx)
    {
        mElementPropertiesController = elementPropertiesController;
        mTextLinkPopupOn = true;

        if (mIsTablet) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mZonePositionView.getLayoutParams();
            params.leftMargin = (int) topLeftXInPx;
            params.topMargin = (int) topLeftYInPx;
            params.width = (int) (bottomRightXInPx - topLeftXInPx);
            params.height = (int) (bottomRightYInPx - topLeftYInPx);
            mZonePositionView.setLayoutParams(params);

            int dimensionZoneCard = (int) getTextLinkPopupWidthInDp();
            RelativeLayout.LayoutParams markerLP = new RelativeLayout.LayoutParams(dimensionZoneCard, RelativeLayout.LayoutParams.MATCH_PARENT);
            mElementPropertiesController.setLayoutParams(markerLP);

            if (mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip = null;
            }
            mMarkerTooltip = mTooltipLayout.showToolTipForView(
                    new ToolTip()
                            .withContentView(mElementPropertiesController)
                            .withColor(Color.WHITE)
                            .withShadow(true)
                            .setNeedToOverrideShowBelow(false),
                    mZonePositionView);

            Animation anim = AnimationUtils.loadAnimation(ViewerActivity.this, android.R.anim.fade_in);
            anim.setDuration(1000);
            anim.setStartOffset(0);
            anim.setStartTime(System.currentTimeMillis());

            mMarkerTargetView.startAnimation(anim);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    removeTextLinkPopup();
                }
            });
            mViewerActionbar.setClickable(false);

        } else {

            showActionBar(false);

            mMarkerContainer.setBackgroundColor(Color.WHITE);
            mMarkerContainer.removeAllViews();
            mMarkerContainer.addView(mElementPropertiesController);
            mMarkerContainer.setVisibility(View.VISIBLE);

        }
    }


    /**
     * A new WebViewController is created on every call, so a page from an earlier popup is not
     * reused.
     */
    private void showWebViewPopup(String url,
                                  float tooltipXInPx,
                                  float tooltipYInPx,
                                  float topLeftXInPx,
                                  float topLeftYInPx,
                                  float bottomRightXInPx,
                                  float bottomRightYInPx)
    {
        getLayoutInflater();
        mWebViewController = new WebViewController(this);
        mWebViewPopupOn = true;

        if (mIsTablet) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mZonePositionView.getLayoutParams();
            params.leftMargin = (int) topLeftXInPx;
            params.topMargin = (int) topLeftYInPx;
            params.width = (int) (bottomRightXInPx - topLeftXInPx);
            params.height = (int) (bottomRightYInPx - topLeftYInPx);
            mZonePositionView.setLayoutParams(params);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Sized from the whole display: 45% of its width and 80% of its height. For example, a
            // 2048x1536 display gives 921x1228 px.
            RelativeLayout.LayoutParams markerLP = new RelativeLayout.LayoutParams((int) (metrics.widthPixels * 0.45), (int) (metrics.heightPixels * 0.8));
            mWebViewController.setLayoutParams(markerLP);

            if (mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip = null;
            }

            mMarkerTooltip = mTooltipLayout.showToolTipForView(
                    new ToolTip()
                            .withContentView(mWebViewController)
                            .withColor(Color.WHITE)
                            .withShadow(true)
                            .setNeedToOverrideShowBelow(false),
                    mZonePositionView);

            Animation anim = AnimationUtils.loadAnimation(ViewerActivity.this, android.R.anim.fade_in);
            anim.setDuration(1000);
            anim.setStartOffset(0);
            anim.setStartTime(System.currentTimeMillis());

            mMarkerTargetView.startAnimation(anim);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    removeWebViewPopup();
                }
            });
            mViewerActionbar.setClickable(false);

        } else {

            showActionBar(false);

            mMarkerContainer.setBackgroundColor(Color.WHITE);
            mMarkerContainer.removeAllViews();
            mMarkerContainer.addView(mWebViewController);
            mMarkerContainer.setVisibility(View.VISIBLE);

        }

        // The URL is loaded only after the controller has been placed in either the tooltip or the
        // container.
        mWebViewController.loadUrl(url);
    }

    /**
     * Acts only when the new-message view is the current view; otherwise there is no attachment to
     * remove.
     */
    public void removeAttachmentFromNewMessage()
    {
        DocumentNavigation nav = getNavigation();
        MessageController messageController = nav.getMessageController();
        View currentView = messageController.getMessageControllerView().getCurrentView();
        if ( currentView != null && currentView instanceof NewMessageView ) {
            ((NewMessageView) currentView).removeAttachment();
        }
    }
}
