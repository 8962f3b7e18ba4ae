/*
 * A full-screen overlay that shows either a progress box (text, bar, optional cancel button) or a
 * credit box (text or link, bar, image) above other content. A private State value records which
 * phase it is in. Public init, invalidate and show methods set the state and start view-property
 * animations. A layout listener on the image placeholder, the tap handlers and the animation end
 * actions then move the state forward. While minimized, the credit image can live in a container
 * supplied by the caller, and it is moved back into mFrame before the box opens again.
 * layoutCreditImageView places the image through its margins after every such move or layout.
 */
package com.bellano.bimx.hm.modelviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.extensions.ExtensionManager;
import com.bellano.bimx.hm.modelbrowser.ProgressBarView;
import com.bellano.bimx.utils.IconTextView;
import com.bellano.bimx.utils.NetLogger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Inflates progress_view into itself, so every child looked up in init belongs to this view's own
 * hierarchy.
 */
public class ProgressView extends FrameLayout {

	public static final String TAG = "ProgressView";

	private FrameLayout mFrame;
	private View mCreditBackground;
	private LinearLayout mCreditLayout;
	private View mProgressBackground;
	private RelativeLayout mProgressLayout;

	private TextView mCreditText;
	private ProgressBarView mCreditProgressBar;
	private CreditImageView mCreditImageView;
	private ImageView mCreditImagePlaceholder;
	private FrameLayout.LayoutParams mCreditImageViewLayout;

	private TextView mProgressText;
	private ProgressBarView mProgressProgressBar;
	private IconTextView mProgressCancel;

	/**
	 * True while the credit box is the active mode; the placeholder layout listener does nothing
	 * while it is false. initCreditBar sets it, initProgressBar clears it, and it is set again
	 * when the progress box finishes hiding with a visible credit image.
	 */
	private boolean mProgressCredit;
	/**
	 * View whose coordinates the credit image rect is expressed in; when null, this view is used
	 * instead.
	 */
	private View mReferenceView;
	private String mCreditUrl;
	private Runnable mOnCancel;
	/**
	 * Set by onConfigurationChanged and cleared by the first placeholder layout pass that has a
	 * non-empty rect.
	 */
	private boolean mWasOrientationChanged;
	/**
	 * Container that holds the credit image while in CreditLogo state; when null, the image always
	 * stays in mFrame.
	 */
	private ViewGroup mCreditImageParentViewInMinimizedState = null;

	/**
	 * Lets the caller decide how the credit image is inserted into the minimized parent, instead
	 * of a plain addView.
	 */
	public interface CreditImageParentViewLayoutManager {
		void addCreditImageToParentView(CreditImageView creditImageView);
	};
	private CreditImageParentViewLayoutManager mCreditImageParentViewLayoutManager = null;

	/**
	 * Usual paths: showCreditBar or showProgressBar go to ProgressGoVisible; for the credit box,
	 * the layout listener then moves it to ProgressVisible. ProgressHideAnimation ends in
	 * CreditLogo or Removed. From CreditLogo a tap goes to CreditBoxGoVisible, the layout listener
	 * moves it to CreditBoxShowAnimation, and the animation end moves it to CreditBoxVisible. A
	 * tap or showCreditBar(false) moves it to CreditBoxHideAnimation, whose end leads back to
	 * CreditLogo.
	 */
	private enum State {
		Removed,
		ProgressGoVisible,
		ProgressVisible,
		ProgressHideAnimation,
		CreditLogo,
		CreditBoxGoVisible,
		CreditBoxShowAnimation,
		CreditBoxVisible,
		CreditBoxHideAnimation
	}
	private State mState;


	public ProgressView(Context context) {
		super(context);
		init();
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Shared by all three constructors: it inflates the layout, looks up the children, wires the
	 * tap and layout listeners, and starts in Removed.
	 */
	public void init() {

		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.progress_view, this);

		mFrame = (FrameLayout) findViewById(R.id.progressview_frame);

		mCreditBackground = findViewById(R.id.progressview_credit_background);
		// A tap on the dimmed background closes the box only when it is fully shown; taps during
		// either animation are ignored here.
		mCreditBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mState == State.CreditBoxVisible) {
					setState(State.CreditBoxHideAnimation);
					hideCreditBoxWithAnimation();
				}
			}
		});
		mCreditLayout = (LinearLayout) findViewById(R.id.progressview_credit_layout);
		mCreditLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mState == State.CreditBoxVisible) {
					setState(State.CreditBoxHideAnimation);
					hideCreditBoxWithAnimation();
				}
			}
		});

		mCreditImagePlaceholder = (ImageView) findViewById(R.id.progressview_credit_image_placeholder);
		ViewTreeObserver vto = mCreditImagePlaceholder.getViewTreeObserver();
		// Runs on every layout pass, but acts only once the placeholder has a non-empty drawing
		// rect. The image can only be aligned to the placeholder after the placeholder has been
		// measured and placed.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				if (!mProgressCredit) {
					return;
				}
				Rect rect = new Rect();
				mCreditImagePlaceholder.getDrawingRect(rect);
				if (!rect.isEmpty()) {
					// After rotation the placeholder has moved, so the image is snapped onto it
					// again, or the show animation is restarted from its new position.
					if (mWasOrientationChanged) {
						mWasOrientationChanged = false;
						if ((mState == State.ProgressVisible) || (mState == State.CreditBoxVisible)) {
							putCreditImageOntoPlaceholder();
						} else if (mState == State.CreditBoxShowAnimation) {
							showCreditBoxWithAnimation();
						}
					}
					// The two GoVisible states wait for this pass. Advancing the state before
					// acting makes each action run once, not on every later layout.
					if (mState == State.ProgressGoVisible) {
						setState(State.ProgressVisible);
						putCreditImageOntoPlaceholder();
					}
					if (mState == State.CreditBoxGoVisible) {
						setState(State.CreditBoxShowAnimation);
						showCreditBoxWithAnimation();
					}
				}
			}
		});

		mCreditText = (TextView) findViewById(R.id.progressview_credit_text);
		mCreditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The link opens only while the box is fully visible. Any exception from parsing
				// or starting the view intent, such as no app to handle it, is logged and
				// swallowed.
				if (mState == State.CreditBoxVisible) {
					if (mCreditUrl != null) {
						try {
							Uri url = Uri.parse(mCreditUrl);
							Activity activity = getActivityOn();
							if (activity != null) {
								NetLogger.architectCreditURLOpened(mCreditUrl); 
								activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
							}
						} catch(Exception e) {
							Log.e(TAG,"Fire credit url was unsuccessful.", e);
						}
					}
				}
			}
		});
		mCreditProgressBar = (ProgressBarView) findViewById(R.id.progressview_credit_progressbar);
		mCreditImageView = (CreditImageView) findViewById(R.id.progressview_credit_view);
		mCreditImageView.setPlaceholderView(mCreditImagePlaceholder);
		// Snapshot of the image's base layout params. layoutCreditImageView restores this copy
		// before writing new margins, so repeated layouts do not add up.
		mCreditImageViewLayout = copyLayoutParams((FrameLayout.LayoutParams)mCreditImageView.getLayoutParams());
		mCreditImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The tap toggles the box. From CreditLogo it starts opening. During
				// CreditBoxGoVisible it cancels before the layout listener acts. During the show
				// animation or while visible it reverses to hide, and during the hide animation it
				// reverses to show.
				switch (mState) {
				case CreditLogo:
					setState(State.CreditBoxGoVisible);
					changeCreditTextToUrl();
					mCreditProgressBar.setVisibility(View.GONE);
					// The credit layout is made VISIBLE but fully transparent, so the placeholder
					// gets laid out and the layout listener can start the show animation. The
					// progress bar is hidden because a box opened from the logo shows no progress.
					mCreditLayout.getBackground().setAlpha(0);
					mCreditLayout.setAlpha(0);
					mCreditLayout.setVisibility(View.VISIBLE);
					break;
				case CreditBoxGoVisible:
					setState(State.CreditLogo);
					break;
				case CreditBoxShowAnimation:
				case CreditBoxVisible:
					setState(State.CreditBoxHideAnimation);
					hideCreditBoxWithAnimation();
					break;
				case CreditBoxHideAnimation:
					setState(State.CreditBoxShowAnimation);
					showCreditBoxWithAnimation();
					break;
				default:
					break;
				}
			}
		});

		mProgressBackground = findViewById(R.id.progressview_progress_background);
		// The empty listener consumes taps on the dimmed area, so they do not reach the views
		// underneath.
		mProgressBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		mProgressLayout = (RelativeLayout) findViewById(R.id.progressview_progress_layout);
		mProgressText = (TextView) findViewById(R.id.progressview_progress_text);
		mProgressProgressBar = (ProgressBarView) findViewById(R.id.progressview_progress_progressbar);
		mProgressCancel = (IconTextView) findViewById(R.id.progressview_progress_cancel);
		mProgressCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mOnCancel != null) {
					// The cancel callback is posted, not run inline, so it runs after this click
					// handler has returned, on the looper of the thread handling the click.
					Handler handler = new Handler();
					handler.post(mOnCancel);
				}
			}
		});

		setState(State.Removed);
	}

	private void setState(State state) {
		mState = state;
	}

	private void changeCreditTextToUrl() {
		if ((mCreditUrl != null) && (mCreditUrl.length() > 0)) {
			try {
				if (!Patterns.WEB_URL.matcher(mCreditUrl).matches()) {
					throw new MalformedURLException();
				}
				if (!mCreditUrl.contains("://")) {
					mCreditUrl = "http://" + mCreditUrl; 
				}
				URL url = new URL(mCreditUrl);
				String host = url.getHost();
				String urlText = host.startsWith("www.") ? host.substring(4) : host;
				mCreditText.setText(urlText);
				mCreditText.setClickable(true);
			} catch (MalformedURLException e) {
				mCreditText.setText(mCreditUrl);
				mCreditText.setClickable(false);
				ExtensionManager.getInstance().addMarkdownLinks(mCreditText);
			}
			mCreditText.setVisibility(View.VISIBLE);
		} else {
			mCreditText.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the Activity from the parent's context. If that context is not an Activity, it tries
	 * the context of the android.R.id.content view found under the parent. It returns null when
	 * there is no ViewGroup parent or neither context is an Activity.
	 */
	public Activity getActivityOn() {
		ViewParent parent = this.getParent();
		if (parent != null && parent instanceof ViewGroup) {
			ViewGroup parentView = (ViewGroup) parent;
			Context parentContext = parentView.getContext();
			if (!(parentContext instanceof Activity)) {
				View contentView = parentView.findViewById(android.R.id.content);
				parentContext = contentView.getContext();
			}
			if (parentContext instanceof Activity) {
				return (Activity) parentContext;
			}
		}
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only records the change; the placeholder layout listener does the repositioning after
		// the next layout pass.
		mWasOrientationChanged = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// After each layout the image is placed again, but only if it has a bitmap. l, t, r and b
		// are this view's bounds in its parent's coordinates.
		if (mCreditImageView.getImageBitmap() != null){
			layoutCreditImageView(new Rect(l,t,r,b));
		}
	}

	private FrameLayout.LayoutParams copyLayoutParams(FrameLayout.LayoutParams layout) {
		FrameLayout.LayoutParams copiedLayout;
		// The FrameLayout.LayoutParams copy constructor exists from KitKat on and carries gravity.
		// Earlier versions copy only the margins, so gravity is set by hand.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			copiedLayout = new FrameLayout.LayoutParams(layout);
		} else {
			copiedLayout = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)layout);
			copiedLayout.gravity = layout.gravity;
		}
		return copiedLayout;
	}

	/**
	 * Resets to the base params and asks the image view for its target rect given the parent
	 * bounds; a null rect leaves the params as reset.
	 */
	private void layoutCreditImageView(Rect parentRect) {
		mCreditImageView.setLayoutParams(copyLayoutParams(mCreditImageViewLayout));
		Rect rect = mCreditImageView.calcViewRectForDOGState(parentRect.left, parentRect.top, parentRect.right, parentRect.bottom);
		if (rect != null) {
			// Example: rect (20,30,120,80) in reference coordinates, with the reference view at
			// (0,100) and mFrame at (0,50) in the root, becomes (20,130,120,180) and then
			// (20,80,120,130). The result is left 20, top 80, width 100 and height 50. This
			// conversion is skipped while the image sits in the minimized parent, where the rect
			// is used as is.
			if (!isCreditLogoInMinimizedStateParentView()) {
				ViewGroup rootView = (ViewGroup) getRootView();
				rootView.offsetDescendantRectToMyCoords((mReferenceView == null ? this : mReferenceView), rect);
				rootView.offsetRectIntoDescendantCoords(mFrame, rect);
			}
			ViewGroup.LayoutParams params = mCreditImageView.getLayoutParams();
			if (params instanceof ViewGroup.MarginLayoutParams) {
				MarginLayoutParams marginParams = (MarginLayoutParams) params;
				marginParams.leftMargin = rect.left;
				marginParams.topMargin = rect.top;
				marginParams.width = rect.width();
				marginParams.height = rect.height();
				mCreditImageView.setLayoutParams(params);
			}
		}
	}

	private void setCreditImageViewVisibility() {
		// With a bitmap the image is shown, and the placeholder is INVISIBLE so it still takes
		// layout space; without one, both are GONE.
		boolean hasImage = (mCreditImageView.getImageBitmap() != null);
		mCreditImageView.setVisibility(hasImage ? View.VISIBLE : View.GONE);
		mCreditImagePlaceholder.setVisibility(hasImage ? View.INVISIBLE : View.GONE);
	}

	/**
	 * Snaps the image with no animation. The placeholder is forced INVISIBLE even without a
	 * bitmap, so it keeps its space and the layout listener keeps getting a non-empty rect.
	 */
	private void putCreditImageOntoPlaceholder() {
		mCreditImageView.moveToState(CreditImageView.State.PLACEHOLDER);
		setCreditImageViewVisibility();
		mCreditImagePlaceholder.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the credit box as a progress display: an opaque layout, with the background dimmed to
	 * 0.15 over 500 ms. The image return to mFrame may be deferred by
	 * restoreCreditImageToOriginalParent.
	 */
	private void showCreditProgressWithAnimation() {
		mCreditProgressBar.setVisibility(View.VISIBLE);
		restoreCreditImageToOriginalParent(null);
		mCreditLayout.setAlpha(1);
		mCreditLayout.setVisibility(View.VISIBLE);
		mCreditLayout.getBackground().setAlpha(255);
		mProgressBackground.setAlpha(0);
		mProgressBackground.setVisibility(View.VISIBLE);
		mProgressBackground.animate().alpha(0.15f).setDuration(500);
	}

	/**
	 * The background fades to 0.9 over 1 s, and the layout fades in over 1 s after a 1 s delay.
	 * The image is animated to the placeholder only after it is back in mFrame.
	 */
	private void showCreditBoxWithAnimation() {
		mCreditBackground.setAlpha(0);
		mCreditBackground.setVisibility(View.VISIBLE);
		mCreditBackground.animate().alpha(0.9f).setDuration(1000);
		mCreditLayout.setVisibility(View.VISIBLE);
		mCreditLayout.animate().alpha(1.0f).setStartDelay(1000).setDuration(1000);
		restoreCreditImageToOriginalParent(new Runnable() {
			@Override public void run() {
				mCreditImageView.animateToState(CreditImageView.State.PLACEHOLDER, new Runnable() {
					@Override public void run() {
						// Moves to CreditBoxVisible only if no tap changed the state while the
						// animation ran.
						if (mState == State.CreditBoxShowAnimation) {
							setState(State.CreditBoxVisible);
						}
					}});
			}});
	}

	/**
	 * Both backgrounds fade out over 200 ms after a 100 ms delay, but only those currently
	 * visible. Once the layout is GONE, the image animates to CreditImageView.State.DOG.
	 */
	private void hideCreditBoxWithAnimation() {
		if (mProgressBackground.getVisibility() == View.VISIBLE) {
			mProgressBackground.animate().alpha(0).setStartDelay(100).setDuration(200).withEndAction(new Runnable() {
				@Override public void run() {
					mProgressBackground.setVisibility(View.GONE);
				}});
		}
		if (mCreditBackground.getVisibility() == View.VISIBLE) {
			mCreditBackground.animate().alpha(0).setStartDelay(100).setDuration(200).withEndAction(new Runnable() {
				@Override public void run() {
					mCreditBackground.setVisibility(View.GONE);
				}});
		}
		mCreditLayout.animate().alpha(0).setStartDelay(100).setDuration(200).withEndAction(new Runnable() {
			@Override public void run() {
				mCreditLayout.setVisibility(View.GONE);
				mCreditImageView.animateToState(CreditImageView.State.DOG, new Runnable() {
					@Override public void run() {
						// Settles at CreditLogo and hands the image to the minimized parent only
						// if the hide was not reversed by a tap meanwhile.
						if (mState == State.CreditBoxHideAnimation) {
							setState(State.CreditLogo);
							moveCreditImageToMinimizedStateParentView();
						}
					}});
			}});
	}

	/**
	 * Takes effect the next time the image is moved, when the hide animation ends or
	 * restoreCreditLogo runs.
	 */
	public void setCreditImageMinimizedStateParentView(ViewGroup parentView, CreditImageParentViewLayoutManager layoutManager) {
		mCreditImageParentViewInMinimizedState = parentView;
		mCreditImageParentViewLayoutManager = layoutManager;
	}

	public void clearCreditImageMinimizedStateParentView() {
		// The move back into mFrame may be deferred; it captured the current parent, so clearing
		// the fields right after does not affect it.
		restoreCreditImageToOriginalParent(null);
		mCreditImageParentViewInMinimizedState = null;
		mCreditImageParentViewLayoutManager = null;
	}

	/**
	 * True only when a minimized parent is set and the image is currently its direct child.
	 */
	private boolean isCreditLogoInMinimizedStateParentView() {
		if (mCreditImageParentViewInMinimizedState == null)
			return false;
		ViewGroup viewParent = (ViewGroup) mCreditImageView.getParent();
		return (viewParent == mCreditImageParentViewInMinimizedState);
	}

	/**
	 * Does nothing without a minimized parent or when the image is already there. Otherwise it
	 * detaches the image, adds it through the layout manager if one is set, and places it using
	 * this view's local drawing rect.
	 */
	private void moveCreditImageToMinimizedStateParentView() {
		if (mCreditImageParentViewInMinimizedState != null) {
			ViewGroup parent = (ViewGroup) mCreditImageView.getParent();
			if (parent != mCreditImageParentViewInMinimizedState){
				parent.removeView(mCreditImageView);
				if (mCreditImageParentViewLayoutManager != null) {
					mCreditImageParentViewLayoutManager.addCreditImageToParentView(mCreditImageView);
				} else {
					mCreditImageParentViewInMinimizedState.addView(mCreditImageView);
				}
				Rect rect = new Rect();
				this.getDrawingRect(rect);
				layoutCreditImageView(rect);
			}
		}
	}

	/**
	 * If the image is outside mFrame, the move is posted with zero delay and onCompletion runs
	 * after the move. If the image is already in mFrame, onCompletion runs immediately. Callers
	 * must not assume the image is in mFrame when this returns.
	 */
	private void restoreCreditImageToOriginalParent(final Runnable onCompletion) {
		final ViewGroup parent = (ViewGroup) mCreditImageView.getParent();
		if (parent != mFrame) {
			// Re-parenting is deferred to the next message loop pass
			this.postDelayed(new Runnable() { @Override public void run() {
				parent.removeView(mCreditImageView);
				mFrame.addView(mCreditImageView);
				Rect rect = new Rect();
				ProgressView.this.getDrawingRect(rect);
				layoutCreditImageView(rect);
				if (onCompletion != null) {
					onCompletion.run();
				}
			}}, 0);
		} else {
			if (onCompletion != null) {
				onCompletion.run();
			}
		}
	}

	/**
	 * Shows the progress box at full opacity and fades the background in to 0.15 over 500 ms.
	 */
	private void showProgressBoxWithAnimation() {
		mProgressProgressBar.setVisibility(View.VISIBLE);
		mProgressLayout.setAlpha(1);
		mProgressLayout.setVisibility(View.VISIBLE);
		mProgressBackground.setAlpha(0);
		mProgressBackground.setVisibility(View.VISIBLE);
		mProgressBackground.animate().alpha(0.15f).setDuration(500);
	}

	private void hideProgressBoxWithAnimation() {
		// Fades out over 1 s after a 100 ms delay. The layout's end action sets the final state:
		// CreditLogo if a credit image is visible, which also turns the layout listener back on
		// through mProgressCredit, and Removed otherwise.
		mProgressBackground.animate().alpha(0).setStartDelay(100).setDuration(1000).withEndAction(new Runnable() {
			@Override public void run() {
				mProgressBackground.setVisibility(View.GONE);
			}});
		mProgressLayout.animate().alpha(0).setStartDelay(100).setDuration(1000).withEndAction(new Runnable() {
			@Override public void run() {
				mProgressLayout.setVisibility(View.GONE);
				if (mCreditImageView.getVisibility() == View.VISIBLE) {
					setState(State.CreditLogo);
					mProgressCredit = true;
				} else {
					setState(State.Removed);
				}
			}});
	}

	public boolean isProgressCredit() {
		return mProgressCredit;
	}

	public boolean isCreditBarVisible() {
		return (mCreditLayout.getVisibility() == View.VISIBLE);
	}

	/**
	 * The credit box has no cancel button, so the callback is cleared. The placeholder gets the
	 * same bitmap as the image so both take the same size.
	 */
	public boolean initCreditBar(int creditText,
								 Bitmap creditImage,
								 String creditUrl,
								 View referenceView) {
		mCreditText.setText(creditText);
		mCreditImageView.setImageBitmap(creditImage);
		mCreditImagePlaceholder.setImageBitmap(mCreditImageView.getImageBitmap());
		mCreditUrl = creditUrl;
		mReferenceView = referenceView;
		mOnCancel = null;
		return initCreditBar();
	}

	public boolean initCreditBar(int creditText,
								 String creditImagePath,
								 String creditUrl,
								 View referenceView) {
		mCreditText.setText(creditText);
		// The path goes to the image view, and whatever bitmap it then holds is copied to the
		// placeholder.
		mCreditImageView.setImageBitmap(creditImagePath);
		mCreditImagePlaceholder.setImageBitmap(mCreditImageView.getImageBitmap());
		mCreditUrl = creditUrl;
		mReferenceView = referenceView;
		mOnCancel = null;
		return initCreditBar();
	}

	/**
	 * Returns true when this call started showing the credit bar and false when it was already
	 * visible. Empty text is hidden, the credit progress restarts at 0, and the image is placed
	 * again.
	 */
	public boolean initCreditBar() {
		boolean needsToShowCreditBar = true;
		mProgressCredit = true;
		setCreditImageViewVisibility();
		CharSequence creditText = mCreditText.getText();
		int textVisibility = ((creditText != null) && (creditText.length() > 0)) ? View.VISIBLE : View.GONE;
		mCreditText.setVisibility(textVisibility);
		if (!isCreditBarVisible()) {
			showCreditBar(true);
		} else {
			needsToShowCreditBar = false;
		}
		mCreditProgressBar.value = 0;
		mCreditProgressBar.invalidate();
		Rect rect = new Rect();
		getDrawingRect(rect);
		layoutCreditImageView(rect);
		return needsToShowCreditBar;
	}

	/**
	 * Shows the credit bar first if it is hidden, then stores the new value. It returns true only
	 * when it had to show the bar.
	 */
	public boolean invalidateCreditBar(int progress) {
		boolean needsToShowCreditBar = true;
		if (!isCreditBarVisible()) {
			showCreditBar(true);
		} else {
			needsToShowCreditBar = false;
		}
		mCreditProgressBar.value = progress;
		mCreditProgressBar.invalidate();
		return needsToShowCreditBar;
	}

	public void showCreditBar(boolean show) {
		if (show) {
			// The overlay itself stops being clickable while the credit box is in use.
			setClickable(false);
			setState(State.ProgressGoVisible);
			showCreditProgressWithAnimation();
		} else {
			setState(State.CreditBoxHideAnimation);
			hideCreditBoxWithAnimation();
		}
	}

	/**
	 * Acts only from Removed. It clears translation and scale left by earlier animations, and
	 * returns to CreditLogo in the minimized parent if there is a bitmap.
	 */
	public void restoreCreditLogo() {
		if (mState == State.Removed) {
			mCreditImageView.setTranslationX(0);
			mCreditImageView.setTranslationY(0);
			mCreditImageView.setScaleX(1);
			mCreditImageView.setScaleY(1);
			setCreditImageViewVisibility();
			if (mCreditImageView.getVisibility() == View.VISIBLE) {
				setState(State.CreditLogo);
				moveCreditImageToMinimizedStateParentView();
			}
		}
	}

	public boolean isProgressBarVisible() {
		return (mProgressLayout.getVisibility() == View.VISIBLE);
	}

	/**
	 * Each initProgressBar overload sets the text and the cancel callback; the cancel button shows
	 * only when a callback was given.
	 */
	public boolean initProgressBar(String progressText, Runnable onCancel) {
		mProgressText.setText(progressText);
		mOnCancel = onCancel;
		return initProgressBar();
	}

	public boolean initProgressBar(int progressText, Runnable onCancel) {
		mProgressText.setText(progressText);
		mOnCancel = onCancel;
		return initProgressBar();
	}

	public boolean initProgressBar(String progressText) {
		mProgressText.setText(progressText);
		mOnCancel = null;
		return initProgressBar();
	}

	public boolean initProgressBar(int progressText) {
		mProgressText.setText(progressText);
		mOnCancel = null;
		return initProgressBar();
	}

	/**
	 * The return value means the box was newly shown. This also resets the credit progress bar,
	 * not the progress bar.
	 */
	public boolean initProgressBar() {
		// Clearing mProgressCredit makes the placeholder layout listener return early. Non-empty
		// text gets wrap height and a 15 px bottom margin, and empty text collapses to zero
		// height.
		boolean needsToShowProgressBar = true;
		mProgressCredit = false;
		mProgressCancel.setVisibility((mOnCancel != null) ? View.VISIBLE : View.GONE);
		CharSequence progressText = mProgressText.getText();
		if ((progressText != null) && (progressText.length() > 0)) {
			mProgressText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			((MarginLayoutParams) mProgressText.getLayoutParams()).setMargins(0, 0, 0, 15);
		} else {
			// Collapsed text view still gets placeholder content
			mProgressText.getLayoutParams().height = 0;
			((MarginLayoutParams) mProgressText.getLayoutParams()).setMargins(0, 0, 0, 0);
			mProgressText.setText("OOOOOOOOOO");
		}
		if (!isProgressBarVisible()) {
			showProgressBar(true);
		} else {
			needsToShowProgressBar = false;
		}
		mCreditProgressBar.value = 0;
		mCreditProgressBar.invalidate();
		Rect rect = new Rect();
		getDrawingRect(rect);
		layoutCreditImageView(rect);
		return needsToShowProgressBar;
	}

	/**
	 * Shows the progress box first if it is hidden, then stores the new value. It returns true
	 * only when it had to show the box.
	 */
	public boolean invalidateProgressBar(int progress) {
		boolean needsToShowProgressBar = true;
		if (!isProgressBarVisible()) {
			showProgressBar(true);
		} else {
			needsToShowProgressBar = false;
		}
		mProgressProgressBar.value = progress;
		mProgressProgressBar.invalidate();
		return needsToShowProgressBar;
	}

	public void showProgressBar(boolean show) {
		if (show) {
			// In progress mode the layout listener returns early, so the state stays
			// ProgressGoVisible until showProgressBar(false) or removeProgressBar.
			setState(State.ProgressGoVisible);
			showProgressBoxWithAnimation();
		} else {
			setState(State.ProgressHideAnimation);
			hideProgressBoxWithAnimation();
		}
	}

	/**
	 * Hides every part at once with no animation, including the credit image and cancel button,
	 * and returns to Removed.
	 */
	public void removeProgressBar() {
		mCreditBackground.setVisibility(View.GONE);
		mProgressBackground.setVisibility(View.GONE);
		mCreditLayout.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.GONE);
		mCreditImageView.setVisibility(View.GONE);
		mProgressCancel.setVisibility(View.GONE);
		setState(State.Removed);
	}

	/**
	 * Clears content, URL, reference view and callback, and sets Removed, but leaves every
	 * visibility unchanged.
	 */
	public void resetView() {
		mCreditText.setText(null);
		mCreditImageView.setImageBitmap((Bitmap)null);
		mCreditImagePlaceholder.setImageBitmap(null);
		mCreditUrl = null;
		mReferenceView = null;
		mOnCancel = null;
		setState(State.Removed);
	}

	public void setFrameTopMargin(int topMargin) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mFrame.getLayoutParams();
		layoutParams.topMargin = topMargin;
		mFrame.setLayoutParams(layoutParams);
	}

	/**
	 * Left and bottom margins are zeroed. The snapshot is refreshed so later layoutCreditImageView
	 * calls start from these margins, and the image is placed again at once.
	 */
	public void setCreditImageMargin(int marginTop, int marginRight) {
		FrameLayout.LayoutParams layoutParams = (LayoutParams) mCreditImageView.getLayoutParams();
		layoutParams.leftMargin = 0;
		layoutParams.rightMargin = marginRight;
		layoutParams.topMargin = marginTop;
		layoutParams.bottomMargin = 0;
		mCreditImageView.setLayoutParams(layoutParams);

		mCreditImageViewLayout = copyLayoutParams((FrameLayout.LayoutParams)mCreditImageView.getLayoutParams());

		Rect rect = new Rect();
		getDrawingRect(rect);
		layoutCreditImageView(rect);
	}

}
