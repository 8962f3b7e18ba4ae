package com.bellano.bimx;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.bellano.bimx.dialogs.LoginAlert;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.engine.Gallery;
import com.bellano.bimx.hm.documentnavigation.BookMarkManagerController;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView;
import com.bellano.bimx.hm.documentnavigation.DocumentNavigation;
import com.bellano.bimx.hm.documentnavigation.PresentationView;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.marker.MarkerManagerController;
import com.bellano.bimx.hm.elementinfo.ElementPropertiesController;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.hm.messaging.MessagingViewPresenter;
import com.bellano.bimx.hm.messaging.ui.NewMessageView;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.modelviewer.TreeView;
import com.bellano.bimx.hm.modelviewer.ViewerActionBar;
import com.bellano.bimx.preferences.SettingsListener;
import com.bellano.bimx.utils.BIMxFile;
import com.bellano.bimx.utils.CreateShareContentTask;
import com.bellano.bimx.utils.UIUtils;
import com.bellano.bimx.utils.XLog;
import com.bellano.bxengine.utility.BXGuid;
import com.bellano.bxengine.utility.BXHelper;
import com.haarman.supertooltips.ToolTipView;
import java.util.Map;

public class ViewerActivity extends BaseActivity implements Viewer2D.Viewer2DListener, SettingsListener,
                                                            MessagingViewPresenter, MessageController.MessageControllerListener, LoginAlert.LoginAlertListener, CreateShareContentTask.ShareContentPresenter {
    
    public static volatile ViewerActivity mViewerActivity = null;
    
    private boolean                     mMessagingPopupOn = false;
    
    private boolean                     mSwitchingToVrView = false;
    private boolean                     mConfigChanged = false;
    
    private boolean                     mSettingsPopupOn = false;
    private boolean                     mSettingsPrintShow = false;
    private boolean                     mSettingAdvancedShow = false;
    private boolean                     mBookMarkPopup = false;
    public boolean                      mMarkerPopupOn = false;
    public ToolTipView                  mMarkerTooltip;

    public boolean                      mZonePopupOn = false;
    public boolean                      mTextLinkPopupOn = false;
    public boolean                      mElemLinkPopupOn = false;
    public boolean                      mMeasurePopupOn = false;
    private boolean                     mBimInfoPopupOn = false;
    public boolean                      mDrawingSelectorPopupOn = false;
    private boolean                     mClassicPopup = false;
    
        
    private MODE                        mMode;
    private boolean                     mEnableMenuButton = true;
    
    private boolean                     mIsTablet;
    
    private RelativeLayout              mMarkerTargetView;
    
    private LinearLayout                mMarkerContainer;
    private MarkerManagerController     mMarkerManagerController;
   
    private LinearLayout                mMessageView;
    
    private BookMarkManagerController   mBookMarkView;
    
    private ElementPropertiesController mElementPropertiesController;
    
    public static boolean               mForceShutdownFinished = false;
    public static boolean               mForceShutdownStarted = false;
    
    private BookmarkCardView            mBookmarkCardView;
    private PresentationView            mPresentationView;
    
    private Viewer3D                    mViewer3D;
    private Viewer2D                    mViewer2D;
    private ViewerActionBar             mViewerActionbar;
    
    private TreeView                    mTreeView;
    
    private ViewGroup                   root;
    private int                         mGlobalLayoutListenerCallCount = 0;
    
    private int                         mSkipPageSelectionEvent;
    private boolean                     mHistoryItemAnimationInProgress = false;
    
    public enum MODE {
        TREE,
        MODE_2D,
        MODE_3D,
        INITIAL,
        MODE_SETTINGS
    }
    
    private boolean mShutdownInProgress;
    

    protected static final int PHOTO_PICKED = 10000;
    protected static final int IMAGE_PICKED = 10001;
    
    private void setImageToMessageView(NewMessageView newMessageView, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads the image dimensions into options and allocates no pixels.
        // The real decode below reuses the same options once inJustDecodeBounds is cleared.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path,options);
        
        int bm_width = options.outWidth;
        int bm_height = options.outHeight;
        int maxDim = 1024;
        
        int resize_width;
        int resize_height;
        
        // The longer side is scaled to maxDim and the shorter side keeps the aspect ratio. A
        // square image takes the else branch, so both sides become 1024.
        if(bm_width > bm_height) {
            float ratio = (float)bm_height / (float)bm_width;
            resize_width = maxDim;
            resize_height = (int)(ratio * (float)maxDim);
        } else {
            float ratio = (float)bm_width / (float)bm_height;
            resize_height = maxDim;
            resize_width = (int)(ratio * (float)maxDim);
        }
        
        // Integer division happens before Math.ceil, so each ratio is truncated. Example: a
        // 4000x3000 image gives a target of 1024x768, and 4000/1024 and 3000/768 both truncate to
        // 3. The smaller of the two ratios is used as inSampleSize, so neither decoded side falls
        // below the target.
        int sampleSize = Math.min((int) Math.ceil(bm_width / resize_width), (int) Math.ceil(bm_height / resize_height));
        
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // A mutable bitmap is requested so the attachment can be changed after decoding.
        options.inMutable = true;
        Bitmap temp = BitmapFactory.decodeFile(path, options);
        
        HistoryItem item = new HistoryItem();
        getNavigation().getMessageController().setBitmapAttachment(item, temp);
        newMessageView.setHistoryAttachment(item);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PHOTO_PICKED) {
            if(resultCode == RESULT_OK) {
                View curView = getNavigation().getMessageController().getMessageControllerView().getCurrentView();
                
                if (curView != null && curView instanceof NewMessageView) {
                    NewMessageView newMessageView = (NewMessageView) curView;
                    String photoPath = newMessageView.getPhotoPath();
                    setImageToMessageView(newMessageView, photoPath);
                }
            } else
            {
                View curView = getNavigation().getMessageController().getMessageControllerView().getCurrentView();
                
                if (curView != null && curView instanceof NewMessageView) {
                    NewMessageView newMessageView = (NewMessageView) curView;
                    newMessageView.cancelAddExternalAttachment();
                }
                
            }
        } else if( requestCode == IMAGE_PICKED) {
            if(resultCode == RESULT_OK) {
                Uri imgUri = data.getData();
                View curView = getNavigation().getMessageController().getMessageControllerView().getCurrentView();
                
                if(curView != null && curView instanceof NewMessageView) {
                    NewMessageView newMessageView = (NewMessageView) curView;
                    
                    String[] filePath = { MediaStore.Images.Media.DATA };
                    Cursor c = getContentResolver().query(imgUri,filePath,null,null,null);
                    // The first row of the media store query holds the file path for the picked
                    // image. The path is then decoded like a camera photo.
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    String picturePath = c.getString(columnIndex);
                    c.close();
                    
                    setImageToMessageView(newMessageView, picturePath);
                }
            } else
            {
                View curView = getNavigation().getMessageController().getMessageControllerView().getCurrentView();
                
                if (curView != null && curView instanceof NewMessageView) {
                    NewMessageView newMessageView = (NewMessageView) curView;
                    newMessageView.cancelAddExternalAttachment();
                }
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back closes the topmost overlay first: messaging, then the settings sub-pages, then the
        // other popups. Only when nothing is open does it navigate history or leave the screen.
        if(mMessagingPopupOn) {
            getNavigation().getMessageController().getMessageControllerView().popTopWidget();
            return;
        }
        if (mSettingAdvancedShow)
        {
            FragmentManager fragmentManager = this.getFragmentManager();
            fragmentManager.popBackStack();
            mSettingAdvancedShow = false;
            return;
        }
        
        if (mSettingsPrintShow)
        {
            FragmentManager fragmentManager = this.getFragmentManager();
            fragmentManager.popBackStack();
            mSettingsPrintShow = false;
            return;
        }
        
        // This check runs before the popup checks, so popups cannot be dismissed with back during
        // loading. It calls mViewer3D directly, unlike the null-guarded checks further down.
        if (mViewer3D.isLoading())
        {
            //Back is ignored while the model is loading.
            return;
        }
        
        if (mSettingsPopupOn) {
            removeSettingsPopup();
            return;
        }
        
        if (mBookMarkPopup) {
            removeBookMarksPopup();
            return;
        }

        if (mMarkerPopupOn) {
            removeMarkerPopup();
            return;
        }
        
        if (mZonePopupOn) {
            removeZonePopup();
            return;
        }
        
        if (mTextLinkPopupOn) {
            removeTextLinkPopup();
            return;
        }
        
        if (mElemLinkPopupOn) {
            removeElemLinkPopup();
            return;
        }
        
        if (mMeasurePopupOn) {
            removeMeasurePopup();
            return;
        }
        
        if (mDrawingSelectorPopupOn) {
            removeDrawingSelectorPopup();
            return;
        }
        
        if (mBimInfoPopupOn) {
            removeBimInfoPopup();
            return;
        }
        
        if (mClassicPopup) {
            removeClassicModelPopup();
            return;
        }
        
        if (mViewer3D != null && mViewer3D.isPopupVisible())
        {
            mViewer3D.closePopups();
            return;
        }
        
        // && binds tighter than ||, so the Viewer3D null check only guards isInAnimation. The
        // gallery and history-animation flags are checked on their own.
        if (mViewer3D != null && mViewer3D.isInAnimation() || Gallery.isFeedbackGalleryAnimating() || mHistoryItemAnimationInProgress)
        {
            //While an animation is running the back event is discarded
            XLog.d("model_log", "Back pressed during animation, discarding the event");
            return;
        }
        
        if(isInPresentationMode()) {
            closePresentationMode();
            return;
        }
        
        if(mBookmarkCardView != null) {
            // back button hides the bookmark card view
            hideBookmarkCardView(true, null);
            return;
        }
        
        // Only a HyperModel has navigation history. Other models leave the screen directly.
        if (ModelManager.Get().getModelBase() instanceof HyperModel) {
            backInHistory();
        } else {
            finishScreen();
        }
    }
    
    private void backInHistory() {
        if (MODE.TREE.equals(mMode)) {
            finishScreen();
            return;
        }
        ModelManager modelManager = ModelManager.Get();
        // With no history, or with the index already before the first item, back leaves 2D or 3D
        // for the tree. From the tree it finishes the screen.
        if (modelManager.getBookmarkManager().GetHistoryList().size() > 0){
            int index = modelManager.getBookmarkManager().getHistoryIndex();
            if (index > -1) {
                HistoryItem item = modelManager.getBookmarkManager().getHistoryItemAtIndex(index);
                if (item instanceof HistoryItem2D) {
                    // Opening a 2D history item produces a page selection event. The counter tells
                    // the page-selection handling to ignore that event so the step back is not
                    // recorded again.
                    mSkipPageSelectionEvent += 1;
                }
                getNavigation().openHistoryItem(item, null, false);
                // The history index moves back one step only after the item is opened. When it
                // drops below zero, the next back press clears the history and shows the tree.
                modelManager.getBookmarkManager().setHistoryIndex(modelManager.getBookmarkManager().getHistoryIndex()-1);
            } else {
                if(MODE.TREE.equals(mMode)) {
                    finishScreen();
                } else {
                    modelManager.getBookmarkManager().removeAllHistory();
                    showTree();
                }
            }
        } else {
            if (MODE.TREE.equals(mMode)) {
                finishScreen();
            } else {
                modelManager.getBookmarkManager().removeAllHistory();
                showTree();
            }
        }
    }
    
    public void finishScreen() {
        boolean shutdownStarted = false;
        
        // The shutdown is a two-phase process. The first call stops rendering and destroys the GL
        // surface while the engine is running. A later call completes the exit once
        // mForceShutdownFinished has been set.
        if (!mShutdownInProgress)
        {
            
            mForceShutdownFinished = false;
            mShutdownInProgress = true;
            
            XLog.d("model_log", " destroy surface");
            
            if (BIMxEngine.isRunning())
            {
                mViewer3D.getES2Surface().setRenderEnabled(false);
                mViewer3D.getES2Surface().onDestroy();
                mForceShutdownStarted = true;
                shutdownStarted = true;
            }
            else
            {
                // With no engine running there is nothing to wait for, so the same call goes on to
                // finish.
                mForceShutdownFinished = true;
            }
        }
        
        // This branch is reached on the first call when the engine was not running, or on any
        // repeated call. Until the engine reports that it has finished, the user only gets a wait
        // toast.
        if (!shutdownStarted)
        {
            XLog.d("model_log", " already destroying");
            if (mForceShutdownFinished)
            {
                XLog.d("model_log", " destroy finished");
                getViewer3D().onDestroy();
            }
            else
            {
                XLog.d("model_log", " destroy not finished");
                Toast.makeText(this, R.string.viewer_please_wait, Toast.LENGTH_SHORT).show();
                return;
            }
            
            // When switching to the VR view, the Viewer3D is torn down but the activity is not
            // popped from the back stack.
            if(!mSwitchingToVrView) {
                super.onBackPressed();
            }
            // After this, the static engine callbacks below become no-ops.
            mViewerActivity = null;
        }
    }
    
    public static void updateProgressBar(float progress)
    {
        Viewer3D.updateProgressBar(progress);
    }
    
    public static void updateFpsView(float fps)
    {
        Viewer3D.updateFpsView(fps);
    }
    
    public static void showInfoButton()
    {
        Viewer3D.showInfoButton();
    }
    
    public static void hideInfoButton()
    {
        Viewer3D.hideInfoButton();
    }
    
    public static boolean isTablet()
    {
        return Viewer3D.isTablet();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        XLog.d("ViewerActivity", "new config: %s", newConfig);
        // This flag is true only for the length of this method, while popups are torn down and
        // rebuilt for the new configuration.
        mConfigChanged = true;
        
        ((BaseApplication)getApplication()).setSurfaceSize(mViewer3D.getSurfaceWidth(), mViewer3D.getSurfaceHeight());
        if( ModelManager.Get().getModelBase() instanceof HyperModel) {
            Bundle state = mTreeView.getState();
            mTreeView.init(state);
            removeMarkerPopup();
        }

        if(UIUtils.isTablet(this)) {
            if (getCurrentFocus() != null)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            if(mMarkerTooltip != null)
            {
            	mMarkerTooltip.remove();
            	
            	mMarkerTooltip = null;
            }

            if(mTextLinkPopupOn) removeTextLinkPopup();
            if(mElemLinkPopupOn) removeElemLinkPopup();
            if(mMeasurePopupOn) removeMeasurePopup();
        } else if(!UIUtils.isTablet(this)) {
            // On phones, the bookmark and message panels are full screen, so the action bar stays
            // hidden and the active message view is redrawn for the new size.
            if(mBookMarkView.getVisibility() == View.VISIBLE || mMessageView.getVisibility() == View.VISIBLE) {
                showActionBar(false);
                BaseApplication.getInstance().getDocumentNavigation().getMessageController().getMessageControllerView().refreshActiveView();
            }
        }
        
        // Each open popup, along with its sub-page or card state, is recorded and then closed. It
        // is reopened further down, after the tablet flag is refreshed, so it is rebuilt with the
        // layout for the new configuration.
        int reopenId = 0;
        boolean settingPopup = isSettingsPopupOn();
        boolean settingPrint = false;
        boolean settingAdvanced = false;
        if(settingPopup)
        {
            if (mSettingAdvancedShow)
            {
                settingAdvanced = true;
            }
            else if(mSettingsPrintShow)
            {
                settingPrint = true;
            }
            removeSettingsPopup();
        }
        
        boolean bookMarkPopup = isBookMarkPopup();
        if(bookMarkPopup) {
            reopenId = mBookMarkView.getCurrentViewId();
            removeBookMarksPopup();
        }
        
        boolean bookMarkCard = false;
        BookmarkCardView.ViewType cardViewType = null;
        BookmarkCardView.CardState cardViewState = null;
        if (mBookmarkCardView != null)
        {
            bookMarkCard = true;
            cardViewType = mBookmarkCardView.getViewType();
            cardViewState = mBookmarkCardView.getCardState();
            hideBookmarkCardView(false, null);
        }
        
        
       
        boolean classicPopup = isClassicPopup();
        if(classicPopup) {
            removeClassicModelPopup();
        }
        
        boolean messagePopup = isMessagingPopupOn();
        if(messagePopup) {
            removeMessagesPopup();
        }
        
        boolean drawingSelectorPopup = isDrawingSelectorPopupOn();
        if (drawingSelectorPopup)
        {
            removeDrawingSelectorPopup();
        }
        
        if (isBimInfoPopupOn())
        {
            removeBimInfoPopup();
        }
        
        if(mIsTablet != UIUtils.isTablet(this)) {
            mIsTablet = UIUtils.isTablet(this);
        }

        //Reopen the popups that were closed above
        if(settingPopup) {
        	onShowSettings();
        	
        	if (settingAdvanced)
        	{
            	openAdvancedSettings();
        	}
        	else if(settingPrint)
        	{
        	    openPrintSettings();
        	}
        }

        if(bookMarkPopup) {
            initializeBookmarkManagerController();
            // A view id of zero means no specific bookmark sub-view was open, so the manager
            // reopens at its default view.
            if(reopenId != 0) {
                mBookMarkView.openViewWithID(reopenId);
            }
        }
        
        if (bookMarkCard)
        {
            showBookmarkCardView(false);
            if (cardViewType != null)
            {
                mBookmarkCardView.setViewType(cardViewType);
            }
            if (cardViewState != null)
            {
                mBookmarkCardView.setCardState(cardViewState, false);
            }
        }
        
        if(messagePopup) {
            showMessagePopup();
        }

        if (classicPopup) {
            showClassicModelPopup(mViewerActionbar.get3DOptionsIcon());
        }
        
        if (drawingSelectorPopup)
        {
            mViewer2D.onDrawingSelectorLabelTapped();
        }
        
        // The measure popup is closed and never reopened after a rotation.
        if (isMeasurePopupOn())
        {
            removeMeasurePopup();
        }
        
        if(isInPresentationMode()) {
            // The width is captured before the new layout runs. The presentation view is refreshed
            // when the width changes, or on the third layout pass if the width never changes. The
            // listener then removes itself.
            final int rootWidth = root.getWidth();
            mGlobalLayoutListenerCallCount = 0;
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                
                @Override
                public void onGlobalLayout() {
                    mGlobalLayoutListenerCallCount++;
                    if(root.getWidth() != rootWidth || mGlobalLayoutListenerCallCount > 2) {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mPresentationView.onConfigurationChanged();
                    }
                }
            });
        }
        
        if(isBookmarkCardViewVisible()) {
            final int rootWidth = root.getWidth();
            // Both listeners share this counter. If presentation mode and the card view are active
            // together, each one's increments move the other toward its third-pass fallback
            // sooner.
            mGlobalLayoutListenerCallCount = 0;
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                
                @Override
                public void onGlobalLayout() {
                    mGlobalLayoutListenerCallCount++;
                    if(root.getWidth() != rootWidth || mGlobalLayoutListenerCallCount > 2) {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mBookmarkCardView.onConfigurationChanged();
                    }
                }
            });
        }
        
        super.onConfigurationChanged(newConfig);
        mConfigChanged = false;
    }
    
    public boolean isTabletSize() {
        return mIsTablet;
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return mEnableMenuButton;
    }

    /***
     * Builds an Intent that starts a ViewerActivity for the given model path.
     * The entries of metadataValues are added as extras, keyed by the Metadata name.
     */
    public static Intent startWithIntent(Context context, String path, Map<BIMxFile.Metadata, String> metadataValues) {
        Intent intent = new Intent();
        intent.putExtra("model_path", path);
        
        if (metadataValues != null)
        {
            // Each metadata value is stored under its enum constant name, next to the "model_path"
            // extra.
            for (Map.Entry<BIMxFile.Metadata, String> entry : metadataValues.entrySet()) {
                intent.putExtra(entry.getKey().name(), entry.getValue());
            }
        }
        
        intent.setClass(context, ViewerActivity.class);
        return intent;
    }
    
    public Viewer3D getViewer3D()
    {
        return  mViewer3D;
    }
    
    public Viewer2D getViewer2D()
    {
        return mViewer2D;
    }
    
    public Address2D GetPublisherItems()
    {
        return mViewer2D.getPublisherItem();
    }
    
    public void setMenuButtonEnabled(boolean enable){
        mEnableMenuButton = enable;
    }
    
    public DocumentNavigation getNavigation() {
        return ((BaseApplication)getApplication()).getDocumentNavigation();
    }

    public void goTo3DGallery() {
    	if (getNavigation().getSelectedModelPath() != null)
    	{
    		addCurrentDocumentToHistory();

    		if (mViewer3D != null) mViewer3D.setRenderEnabled(true);
            mViewer2D.setVisibility(View.GONE);
            // Switching happens only from 2D. In any other mode this call only hides the 2D viewer
            // and enables rendering.
            if (mMode.equals(MODE.MODE_2D)) {
                mViewer3D.setVisibility(View.VISIBLE);
                mMode = MODE.MODE_3D;
    
                String modelPath = (String)(((BaseApplication)getApplication()).getDocumentNavigation().getSelectedModelPath());
    			if (!TextUtils.isEmpty(modelPath))
    			{
					// The model file name without its extension is parsed as the GUID of the node
					// whose caption becomes the title.
					BXGuid bxGuid = BXGuid.fromString(BXHelper.GetOnlyFileName(BXHelper.GetPathLastComponent(modelPath)));
					ModelManager modelmgr = ModelManager.Get();
					if (modelmgr.IsDocumentOpened())
					{
						setModelViewerActionBarActivityTitle(modelmgr.GetCurrentDocument().GetIndex().GetTree().FindNode(bxGuid).GetCaption());
					}
    			}
            }
    	}
    }
    
    static public void flyModeChanged(boolean ison) {
        if (mViewerActivity != null) {
            mViewerActivity.getViewer3D().flyModeChanged(ison);
        }
    }
    
    public static void highlightTimedOut() {
        if (mViewerActivity != null) {
            mViewerActivity.getViewer3D().highlightTimedOut();
        };
    }
    
    public static void elementHighlighted(String elementGuid) {
        if (mViewerActivity != null) {
            mViewerActivity.getViewer3D().setHighlightedElementGUID(elementGuid);
        };
    }
    
    private Runnable                    onAnimationFinished = null;
    
    public void setOnAnimationFinished(Runnable onAnimationFinished)
    {
    	this.onAnimationFinished = onAnimationFinished; 
    }
    
    static public void animationFinished(int oldstate) {
        XLog.d("ViewerActivity", "Animation finished, oldState = " + oldstate);
        // The engine can report an animation end after the activity has been released, since
        // finishScreen sets this static reference to null.
        if (mViewerActivity == null) {
            return;
        }
        
        // Only these engine animation states continue the navigation transition
        if (oldstate == 386 || oldstate == 642) {
            Log.d("bx_transition_log", "animation finished, call next transition");
            mViewerActivity.getNavigation().transitionCompleted(null);
            
            if ( mViewerActivity.onAnimationFinished != null)
            	mViewerActivity.onAnimationFinished.run();
        }
    }
    
    public void closeBookMarkManager() {
        removeBookMarksPopup();
    }
    
    public void removeMarkerPopup() {
        // On tablets the marker popup is a tooltip anchored to mMarkerTargetView. On phones it
        // fills mMarkerContainer, whose children are removed.
        if (mIsTablet) {
            mMarkerTargetView.setVisibility(View.GONE);
            if(mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip = null;
            }
            mViewerActionbar.setClickable(true);
        } else {
            if(mMarkerContainer != null) {
                mMarkerContainer.setVisibility(View.GONE);
                mMarkerContainer.removeAllViews();
            }
        }
        // Bitmaps held by the marker and element-properties controllers are released whenever the
        // popup closes.
        if(mMarkerManagerController != null) {
            mMarkerManagerController.cleanBitmaps();
        }
        
        if(mElementPropertiesController != null)
        {
        	mElementPropertiesController.cleanBitmaps();
        }
        mMarkerPopupOn = false;
        mViewerActionbar.setClickable(true);
        showActionBar(true);
    }

}
