/*
 * Turns this view's touch events into a chain of GestureRecognizer calls, made in the order the
 * recognizers were added, and stops at the first one that reports it took the event.
 */
package com.bellano.bimx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public class TouchInterceptorView extends View implements View.OnTouchListener {
  private static final String TAG = "TouchInterceptor";

  public interface GestureRecognizer {
    // An intercepting recognizer must eat the touches it's using
	// to prevent processing those touches further.
    public boolean onTouch(View v, MotionEvent event, int ignoredPointer);
  }

  private List<GestureRecognizer> mListeners = new LinkedList<GestureRecognizer>();

  public TouchInterceptorView(Context context) {
    this(context, null);
    this.setOnTouchListener(this);
  }

  public TouchInterceptorView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TouchInterceptorView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.setOnTouchListener(this);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
	// The value -1 means no pointer is ignored yet. After each JoystickWidget runs, its active
	// pointer id is passed to every later recognizer. For example, with [joystick, pan] the
	// joystick gets -1 and pan gets the joystick's pointer id.
	int ignoredPointer = -1;
	for (GestureRecognizer listener : mListeners) {
	  boolean taken = listener.onTouch(v, event, ignoredPointer);
	  if (listener instanceof com.bellano.bimx.JoystickWidget) {
		ignoredPointer = ((JoystickWidget)listener).getActivePointerId();
	  }
      if (taken) {
        break;
      }
    }
    // The event is always consumed here.
    return true;
  }

  /**
   * Registration order is priority order, since the loop stops at the first recognizer that takes
   * the event.
   */
  public void addListener(GestureRecognizer listener) {
    mListeners.add(listener);
  }

}
