/*
 * A process-wide singleton that holds work for the GL thread: a list of queued runnables, one
 * pending destroy request, and the render-enabled, loaded and destroyed flags. The renderer calls
 * run once per frame.
 */
package com.bellano.bimx;

import java.util.LinkedList;
import java.util.List;

public final class GLEventQueue
{
	static GLEventQueue mInstance = new GLEventQueue();
	private GLEventQueue()
	{
	}
	
	public static GLEventQueue Get()
	{
		return mInstance;
	}
	
	private final List<Runnable> mEventQueue = new LinkedList<Runnable>();
	private Runnable mDestroyRequest;
	private boolean  mRenderEnabled = true;
	private boolean  mLoaded = false;
	private boolean  mDestroyed = false;

	public synchronized void addEvent (Runnable r)
	{
		mEventQueue.add (r);
	}
	
	public synchronized void clear()
	{
		mEventQueue.clear ();
	}
	
	public boolean isLoaded ()
	{
		return mLoaded;
	}

	public void setLoaded (boolean loaded)
	{
		mLoaded = loaded;
	}

	public boolean isDestroyed ()
	{
		return mDestroyed;
	}

	public void setDestroyed (boolean destroyed)
	{
		mDestroyed = destroyed;
	}
	
	public boolean isRenderEnabled ()
	{
		return mRenderEnabled;
	}

	public void setRenderEnabled (boolean renderEnabled)
	{
		mRenderEnabled = renderEnabled;
	}
	
	public void setDestroyRequest (Runnable run)
	{
		mDestroyRequest = run;
	}

	/**
	 * A pending destroy request runs alone and is consumed. Disabled rendering leaves the queue
	 * intact, and the destroyed state discards it. Otherwise a snapshot is drained, and events
	 * queued meanwhile wait for the next frame.
	 */
	public synchronized void run()
	{
		if (mDestroyRequest != null)
		{
			mDestroyRequest.run ();
			mDestroyRequest = null;
			return;
		}
		
		if (!mRenderEnabled)
		{
			return;
		}
		
		if ( mDestroyed ) {
			mEventQueue.clear ();
			return;
		}
		
		List<Runnable> eventsToRun = new LinkedList<Runnable>();
		eventsToRun.addAll (mEventQueue);
		mEventQueue.clear ();

		for (Runnable r : eventsToRun)
		{
			r.run();
			// Stops after any event that leaves the model unloaded or destroyed and drops the rest
			// of the snapshot: with [a, b, c] and loaded false, only a runs.
			if ( !mLoaded || mDestroyed ) {
				break;
			}
		}
	}
}
