/*
 * Fades this layout in and out over 600 ms. show and hide each return early when the view is
 * already in the state they would produce, and hide also waits for any running animation to
 * finish. The view turns VISIBLE before the fade-in starts but only turns GONE once the fade-out
 * ends, so flipVisiblity picks its branch from the current visibility.
 */
package com.bellano.bimx.gallery.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

public class GalleryContainerView extends RelativeLayout {
	
	public GalleryContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GalleryContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryContainerView(Context context) {
		super(context);
	}

	public void show() {
		// Already shown, so a repeated call does not restart the fade.
		if ( getVisibility()==VISIBLE ) {
			return;
		}
		
		Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		anim.setStartOffset( 0 );
		anim.setDuration( 600 );
		this.setAnimation( anim );		
		setVisibility(VISIBLE);
		anim.start();
		invalidate();
	}
	
	public void hide() {
		if ( getVisibility()!=VISIBLE)
			return;
		
		// Rejects the request while an animation attached to this view has not ended, such as a
		// fade-in started under 600 ms ago.
		if ( getAnimation() != null && !getAnimation().hasEnded() )
			return;
		
		Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation anim) {			
			}
			
			@Override
			public void onAnimationRepeat(Animation anim) {			
			}
			
			@Override
			public void onAnimationEnd(Animation anim) {
				// The view stays VISIBLE until the fade ends, and a second hide during that time
				// is turned away by the running-animation check.
				setVisibility(GONE);
			}
		} );
		anim.setStartOffset( 0 );
		anim.setDuration( 600 );
		this.setAnimation( anim );
		invalidate();
		anim.start();
	}
	
	public void flipVisiblity() {
		if ( getVisibility()==View.VISIBLE ) {
			hide();
		} else {
			show();
		}
	}

}
