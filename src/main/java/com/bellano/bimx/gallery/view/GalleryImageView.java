/*
 * Renders one GalleryImage as a thumbnail row. setup turns the raw bytes into a bitmap, sizes the
 * image, sets the caption and resets the play, pause and seek bar state. showPlayButton,
 * showPauseButton, stop and updateProgress, along with the animated seek bar show and hide, then
 * drive the video controls. The button and stop methods read mData, so setup must run first. On
 * detach the bitmap is recycled only if there is no viewer activity or its gallery controller
 * reports a reload.
 */
package com.bellano.bimx.gallery.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;

import java.nio.ByteBuffer;

public class GalleryImageView extends LinearLayout {
	
	@SuppressWarnings("unused")
	private static final String TAG = "GalleryImageView";
	
	private ImageView mImage;
	private ImageView mPlayButton;
	private ImageView mPauseButton;
	private TextView mImageText;
	private ProgressBar mSeekBar;
	/**
	 * Item from the last setup call; null until then.
	 */
	private GalleryImage mData;
	
	public GalleryImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GalleryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GalleryImageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Inflates gallery_item into this layout, so the lookups below find this view's own
		// children.
		LayoutInflater.from( getContext() ).inflate(R.layout.gallery_item, this);
		mPlayButton = (ImageView)findViewById(R.id.gallery_playbutton);
		mPauseButton = (ImageView)findViewById(R.id.gallery_pausebutton);
		mImage = (ImageView)findViewById(R.id.gallery_image);
		mImageText = (TextView)findViewById(R.id.gallery_image_command_text);
		mSeekBar = (ProgressBar)findViewById(R.id.gallery_seekbar);
		setPadding(4,4,4,4);
	}
	
	public void setup( GalleryImage data ) {
		mData = data;
		final byte[] imageData = mData.getImageData();
		// A bitmap created from a size and config is mutable, which is what lets
		// onDetachedFromWindow recycle it. The byte array must hold width*height*2 bytes; for
		// example, 100x80 needs 16000.
		final Bitmap bmp = Bitmap.createBitmap( mData.getWidth(), mData.getHeight(), Bitmap.Config.RGB_565 );
		bmp.copyPixelsFromBuffer(ByteBuffer.wrap(imageData));
		mImage.setImageBitmap( bmp );
		// The view's size comes from the real size, not the bitmap size, and CENTER_CROP scales
		// the bitmap to fill it.
		setImageRealSize(mData.getRealWidth(), mData.getRealHeight());
		mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		final String label = mData.getLabel();
		// A blank or whitespace-only label hides the caption. The text is also cleared because a
		// reused view may still hold an earlier caption.
		if ( label != null && !label.trim().isEmpty() ) {
			mImageText.setVisibility( VISIBLE );
			mImageText.setText( label );
		} else {
			mImageText.setVisibility( GONE );
			mImageText.setText( "" );
		}
		// Every newly set item starts with the pause button and seek bar hidden; only videos show
		// the play button.
		if ( mData.isIsVideo() ) {
			mPlayButton.setVisibility(VISIBLE);
			mPauseButton.setVisibility(GONE);
			mSeekBar.setVisibility(GONE);
		} else {
			mPlayButton.setVisibility(GONE);
			mPauseButton.setVisibility(GONE);
			mSeekBar.setVisibility(GONE);
		}
	}
	
	public void setImageRealSize( int width, int height ) {
		ViewGroup.LayoutParams param = mImage.getLayoutParams();
		param.width = width;
		param.height = height;
		mImage.setLayoutParams(param);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if ( ViewerActivity.mViewerActivity==null || ViewerActivity.mViewerActivity.getViewer3D().getGalleryController().isReloadNeeded() ) {
			// manually recycle bitmap only when destroying gallery
			final Bitmap src = ((BitmapDrawable)mImage.getDrawable()).getBitmap();
			if ( src!=null ) {
				// Only mutable bitmaps, like the one from setup, are recycled. Clearing the image
				// afterwards stops the view from drawing a recycled bitmap.
				if ( src.isMutable() ) {
					src.recycle();
					mImage.setImageBitmap(null);
				}
			}
		}
		super.onDetachedFromWindow();
	}
	
	/**
	 * Video paused state: play icon with a visible seek bar that keeps its current progress. For a
	 * still image it only hides the bar.
	 */
	public void showPlayButton() {
		if ( mData.isIsVideo() ) {
			mPlayButton.setVisibility(VISIBLE);
			mPauseButton.setVisibility(GONE);
			mSeekBar.setVisibility(VISIBLE);
		} else {
			mSeekBar.setVisibility(GONE);
		}
	}
	
	/**
	 * Video playing state: pause icon with a visible seek bar reset to 0.
	 */
	public void showPauseButton() {
		if ( mData.isIsVideo() ) {
			mPlayButton.setVisibility(GONE);
			mPauseButton.setVisibility(VISIBLE);
			mSeekBar.setVisibility(VISIBLE);
			mSeekBar.setProgress(0);
		} else {
			mSeekBar.setVisibility(GONE);
			mSeekBar.setProgress(0);
		}
	}
	
	/**
	 * Puts a video back to the play icon and fades the seek bar out without resetting its
	 * progress.
	 */
	public void stop() {
		if ( mData.isIsVideo() ) {
			mPlayButton.setVisibility(VISIBLE);
			mPauseButton.setVisibility(GONE);
		}
		hideProgressBarAnimated();
	}
	
	public void hideProgressBarAnimated() {
		// Only the seek bar fades. It becomes GONE when the 1000 ms fade ends, even if it was
		// hidden already.
		final Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mSeekBar.setVisibility(GONE);				
			}
		});
		anim.setStartOffset(0);
		anim.setDuration(1000);		
		mSeekBar.setAnimation(anim);
		anim.start();
	}
	
	public void showProgressBarAnimated() {
		// Fades in only from GONE; a bar that is VISIBLE or INVISIBLE is left untouched.
		if ( mSeekBar.getVisibility() == GONE ) {
			final Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// Visibility is set as the fade starts, so the bar is shown for the whole 1000
					// ms.
					mSeekBar.setVisibility(VISIBLE);	
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {							
				}
			});
			anim.setStartOffset(0);
			anim.setDuration(1000);		
			mSeekBar.setAnimation(anim);
			anim.start();
		}
	}

	public void updateProgress(int progress) {
		// Skips setProgress when the value has not changed.
		if ( progress!=mSeekBar.getProgress() ) {
			mSeekBar.setProgress(progress);
		}
	}

	/**
	 * Selection highlight: light blue when checked, transparent otherwise.
	 */
	public void setItemChecked(boolean checked) {
		if ( checked ) {
			this.setBackgroundResource(android.R.color.holo_blue_light);
		} else {
			this.setBackgroundResource(android.R.color.transparent);
		}
	}
}
