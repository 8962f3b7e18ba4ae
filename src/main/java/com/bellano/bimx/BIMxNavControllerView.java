/*
 * A stack of views held in a ViewAnimator: pushing adds a view that slides in from the right, and
 * popping removes the displayed one with the reverse slide. pushWidget, popTopWidget and
 * resetController post their work to the UI thread through the Activity context, and do nothing if
 * the context is not an Activity. mEmpty records whether anything has been pushed since the last
 * reset or root pop. On tablets the panel is sized from the display metrics, and a tap outside it
 * closes the popup through the presenter. A progress overlay can be shown over the content.
 */
package com.bellano.bimx;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import com.bellano.bimx.hm.messaging.MessagingViewPresenter;
import com.bellano.bimx.hm.messaging.ui.ConversationListView;
import com.bellano.bimx.hm.messaging.ui.MarkView;
import com.bellano.bimx.hm.messaging.ui.MessageListView;
import com.bellano.bimx.hm.messaging.ui.NewMessageView;
import com.bellano.bimx.hm.modelbrowser.ModelDetailView;
import com.bellano.bimx.utils.UIUtils;

public class BIMxNavControllerView extends LinearLayout {
	
	private Context mContext;
	private LayoutInflater mInflater;
	private ViewAnimator mViewAnimator;
	private ViewGroup root;
	private MessagingViewPresenter mPresenter;
	private LinearLayout mProgressView;
	private ProgressBar mProgressBar;
	private FrameLayout mTabletView;
	/**
	 * Static, so one value is shared by every instance; resetController sets it back to -1.
	 */
	public static int prevWidth = -1;
	/**
	 * Starts true, becomes false on the first push, and returns to true on reset or when popping
	 * at the first child.
	 */
	private boolean mEmpty;
	
    private Animation mSlideInRight;
    private Animation mSlideOutLeft;
    private Animation mSlideInLeft;
    private Animation mSlideOutRight;

	public BIMxNavControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        mEmpty=true;
        init();
	}
	
	public BIMxNavControllerView(Context context) {
		super(context);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);        
        mEmpty=true;
        init();
	}
	
	public BIMxNavControllerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
        this.mInflater = LayoutInflater.from(context);        
        mEmpty=true;
        init();
	}
	
	/**
	 * Loads the four animations once so that every push and pop reuses them, then inflates the
	 * layout and looks up its parts.
	 */
	public void init(){

        mSlideInRight = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
        mSlideOutLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);
        mSlideInLeft = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
        mSlideOutRight = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);

        // The layout must be inflated into this view before the findViewById calls below, or they
        // would return null.
        mInflater.inflate(R.layout.bimx_nav_controller_view, this);

		mViewAnimator=(ViewAnimator)findViewById(R.id.navcontroller_viewanimator);
		
		mProgressView=(LinearLayout)findViewById(R.id.navcontroller_progress);
		mProgressBar=(ProgressBar)findViewById(R.id.navcontroller_progressbar);
		
		if (UIUtils.isTablet(getContext())){
			mTabletView=(FrameLayout)findViewById(R.id.bimx_navcontroller_tablet_view);
			
			DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
			
			ViewGroup.LayoutParams params=mTabletView.getLayoutParams();
			
			// The panel gets the same size in both orientations: on a 1200x1920 portrait screen
			// the width is 1920/2 = 960 and the height is 1200/7*6+5 = 171*6+5 = 1031. On the
			// 1920x1200 landscape screen it is also 960 by 1031. The integer division happens
			// before the multiply.
			if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
				params.width=displayMetrics.heightPixels/2;
				params.height=displayMetrics.widthPixels/7*6+5;
			} else {
				params.height=displayMetrics.heightPixels/7*6+5;
				params.width=displayMetrics.widthPixels/2;
			}
			
			mTabletView.setLayoutParams(params);
			
			// Filling the parent lets taps outside the panel reach this view's click listener.
			this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			
			// tapping outside the tablet panel closes the popup
			this.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					closePopup();
				}
			});
			
			// Even with a null listener, the panel becomes clickable, so taps inside it are
			// consumed and do not close the popup.
			mTabletView.setOnClickListener(null);
		}
	}
	
	public void showBG(){
		mViewAnimator.setBackgroundResource(R.drawable.marker_popup3_bg);
		mProgressView.setBackgroundResource(R.drawable.marker_popup3_bg);
	    mProgressView.setAlpha(0.75f);
	}
	
	/**
	 * With needShowNext false, the view is added behind the displayed one without changing what is
	 * shown.
	 */
	public void pushWidget(final View view,final boolean needShowNext){
	    
		if (mContext instanceof Activity) ((Activity)mContext).runOnUiThread(new Runnable() {public void run() {
		mEmpty=false;
		Log.d("navcontrol","push widget: "+String.valueOf(view));
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		// A view can have only one parent, so it is detached first; addView would throw otherwise.
		if (view.getParent()!=null) {
			Log.d("navcontrol","   has parent");
			ViewGroup oldroot=(ViewGroup)view.getParent();
			oldroot.removeView(view);
		}
		mViewAnimator.addView(view,params);
		if (needShowNext){
	        mViewAnimator.setInAnimation(mSlideInRight);
	        mViewAnimator.setOutAnimation(mSlideOutLeft);
			mViewAnimator.showNext();
		}
		}});
	}

	/**
	 * Must be set before popTopWidget reaches the first child, before closePopup is called, or
	 * before an outside tap on a tablet, because all of these dereference mPresenter.
	 */
	public void setPresenter(MessagingViewPresenter presenter) {
		mPresenter=presenter;
	}

	/**
	 * At the first child nothing is removed: the presenter closes the popup and the stack is
	 * marked empty.
	 */
	public void popTopWidget(){
	    
		if (mContext instanceof Activity) ((Activity)mContext).runOnUiThread(new Runnable() {public void run() {
		
		if (mViewAnimator.getDisplayedChild()==0) {
			mPresenter.removeMessagesPopup();
			mEmpty=true;
			return;
		}
		
		// An unsaved draft is saved before its view is discarded.
		if (mViewAnimator.getCurrentView() instanceof NewMessageView) {
			NewMessageView newmessageview=(NewMessageView)mViewAnimator.getCurrentView();
			if (!newmessageview.isDraftSaved()) {
				newmessageview.saveDraft();
			}
		}
        // The animations are set before the removal so that the change slides back toward the
        // left.
        mViewAnimator.setInAnimation(mSlideInLeft);
        mViewAnimator.setOutAnimation(mSlideOutRight);
		
		mViewAnimator.removeViewAt(mViewAnimator.getDisplayedChild());
		}});
	
	}
	
	/**
	 * Clears every pushed view and resets the shared width marker.
	 */
	public void resetController(){
	    
		if (mContext instanceof Activity) ((Activity)mContext).runOnUiThread(new Runnable() {public void run() {
		
		mViewAnimator.removeAllViews();
		prevWidth=-1;
		mEmpty=true;

		}});

	}
	
	public void closePopup(){
		mPresenter.removeMessagesPopup();
	}

	public boolean isEmpty() {
		return mEmpty;
	}
	
	/**
	 * Unlike push and pop, this runs on the caller's thread. Only the five listed view types are
	 * refreshed, and any other displayed view is left alone.
	 */
	public void refreshActiveView(){
		if (mViewAnimator.getCurrentView() instanceof ConversationListView){
			((ConversationListView)mViewAnimator.getCurrentView()).refresh();
		}
		else if (mViewAnimator.getCurrentView() instanceof MessageListView){
			((MessageListView)mViewAnimator.getCurrentView()).refresh();
		}
		else if (mViewAnimator.getCurrentView() instanceof ModelDetailView){
			((ModelDetailView)mViewAnimator.getCurrentView()).refresh();
		}
		else if (mViewAnimator.getCurrentView() instanceof MarkView){
		    ((MarkView)mViewAnimator.getCurrentView()).refresh();
		}
		else if (mViewAnimator.getCurrentView() instanceof NewMessageView){
			((NewMessageView)mViewAnimator.getCurrentView()).refresh();
		}
		
	}

	/**
	 * Shows the overlay with an indeterminate bar; stopProgress hides it again with GONE, so it
	 * takes no layout space.
	 */
	public void startProgress() {
		mProgressView.setVisibility(View.VISIBLE);
		mProgressBar.setIndeterminate(true);
	}

	public void stopProgress() {
		mProgressView.setVisibility(View.GONE);
		mProgressBar.setIndeterminate(false);
	}

	public int getDisplayedChild() {
		return  mViewAnimator.getDisplayedChild();
	}
	
	public View getCurrentView() {
		return mViewAnimator.getCurrentView();
	}

}
