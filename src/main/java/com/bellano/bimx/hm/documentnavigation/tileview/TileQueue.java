/*
 * Loads tile bitmaps on one background thread from a first-in, first-out list of BitmapEntry
 * requests that addRequest fills. The worker takes entries from the head while holding the static
 * LOCK and fetches each tile from the datasource outside it. It then attaches and counts the
 * bitmap under the lock again and has the tiling view redrawn on its UI thread. An entry's
 * waitingForLoad flag marks it as queued: it is set on add and cleared on load, clear, level clear
 * or stop. startProcessing must run before pause and resume, because they reach the worker through
 * mThread.
 */
package com.bellano.bimx.hm.documentnavigation.tileview;

import android.util.Log;

import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.documentnavigation.tileview.debug.TilingViewStatView;
import com.bellano.bimx.utils.GSBitmap;

import java.util.ArrayList;

public class TileQueue {
	
	/**
	 * Lifecycle of the queue; once it is STOPPED, each redraw posted after a load also asks the
	 * view to clean up bitmaps.
	 */
	public static enum STATE {STOPPED,RUNNING,PAUSED}; 
	
	private static final String TAG = "TileQueue";
	private GSTilingViewDatasource mDatasource;
	/**
	 * Per-queue totals: bytes of attached bitmaps, and the number of fetched bitmaps; recycle
	 * lowers both again.
	 */
	public long mBytesInMemory = 0;
	public int mCountInMemory = 0;
	private GSTilingView mTilingView;
	private ArrayList<GSTilingView.BitmapEntry> requests = new ArrayList<GSTilingView.BitmapEntry>();
	private QueueThread mThread;
	private STATE mState = STATE.STOPPED;
	private TilingViewStatView mDebugView;
	/**
	 * Shared by every TileQueue instance because it is static; the request list changes and the
	 * worker's statistics updates are made while holding it.
	 */
	public static Object LOCK = new Object();
	/**
	 * Process-wide counters summed over all queues, unlike the per-queue mBytesInMemory and
	 * mCountInMemory.
	 */
	public static int STAT_LOADED = 0;
	public static int STAT_RECYCLED = 0;
	public static long BYTES_IN_MEMORY = 0;
	public static final int SLEEP_INTERVAL = 25;
	/**
	 * Posted to the view after every load so the new tile gets drawn; after a stop it also calls
	 * cleanUpBitmaps(false).
	 */
	private Runnable mInvalidateRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(mTilingView != null) {
				mTilingView.invalidate();
				if(mState.equals(STATE.STOPPED)) {
					mTilingView.cleanUpBitmaps(false);
				}
			}
			
		}
	};
	public TileQueue(GSTilingViewDatasource mDatasource,GSTilingView view) {
		this.mDatasource = mDatasource;
		this.mTilingView = view;
	}
	public void setDebugView(TilingViewStatView view) {
		this.mDebugView = view;
		updateDebugView();
	}
	private class QueueThread extends Thread {
		
		private static final String TAG = "QueueThread";
		/**
		 * Set from other threads by stopProcessing and pauseQueue, and polled once per pass of the
		 * run loop.
		 */
		private boolean mCancelled = false;
		private boolean mPaused = false;;
		public QueueThread() {
			super("TileQueueThread");
		}
		
		@Override
		public void run() {
			super.run();
			
			
			long lastMemCheck = System.currentTimeMillis();
			while(!mCancelled) {
				// While paused, the loop polls every 500 ms and leaves the list untouched.
				if(mPaused) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					continue;
				}
				
				GSTilingView.BitmapEntry request = null;
				int count = 0;
				// count holds the size before removal, so a value of 1 means this request empties
				// the list.
				synchronized (LOCK) {
					count = requests.size();
					if(requests.size() > 0) {
						request = requests.remove(0);
					} 
				}
					// A stop that lands after the entry was taken clears its flag so the entry can
					// be queued again, and no tile is loaded.
					if(mCancelled) {
						if(request != null) {
							request.waitingForLoad = false;
						}
						continue;
					}
					if(request != null) {
						// The continue also skips the sleep at the end of the loop.
						if(request.bitmap != null){
							Log.e("GSBitmap","error, tile already has bitmap!");
							continue;
						} 
						GSBitmap bitmap;
						
						// GetTile runs outside LOCK, so add, clear and stop are not held up by a
						// slow load.
						if(request.extra) {
							bitmap  = mDatasource.GetTile(request.rowIndex, request.colIndex, request.scale, true);
						} else {
							bitmap = mDatasource.GetTile(request.rowIndex, request.colIndex, request.scale, false);
						}
						synchronized (LOCK) {
							// A bitmap is attached and its getByteCount added to both byte totals
							// only while the queue is not cancelled.
							if(bitmap != null && bitmap.getBitmap() != null) { //if we couldn't fetch bitmap we don't count it
								if(!mCancelled) {
									BYTES_IN_MEMORY += bitmap.getBitmap().getByteCount();
									mBytesInMemory += bitmap.getBitmap().getByteCount();
									STAT_LOADED++;
									request.bitmap = bitmap;
								}
								mCountInMemory++;
							}
						// Cleared whether or not the fetch succeeded, so a tile that failed can be
						// requested again.
						request.waitingForLoad = false;
						if(mTilingView != null) {
							final ViewerActivity context = (ViewerActivity) mTilingView.getContext();
							
							//size 1 means the current request is the last, so the whole stack is ready
							mTilingView.post(mInvalidateRunnable);
							// The context is cast to ViewerActivity so onAllTileBitmapsLoaded can
							// be run on its UI thread.
							if(count == 1 && mTilingView != null)  {
								
								context.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if(mTilingView != null) {
											mTilingView.onAllTileBitmapsLoaded();	
										}
										
										
									}
								});
								
							}	
						}
						}
						
					}
				int count2 = -1;
				synchronized (LOCK) {
				if(requests.size() > 0) {
					count2 = requests.size();
					}
				}
				if(count2 == 0) {
					try {
						wait();
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
				} else { 
					try {
						Thread.sleep(SLEEP_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}

				if(System.currentTimeMillis() - lastMemCheck > 5000) {
					lastMemCheck = System.currentTimeMillis();
				}
			}
		}
		/**
		 * These only flip the flag; the loop notices it on its next pass, so a load already in
		 * progress still completes.
		 */
		public void pauseQueue() {
			mPaused = true;
			updateDebugView();
		}
		public void resumeQueue() {
			mPaused = false;
			updateDebugView();
		}
		
	}
	public int getQueueSize() {
		return requests.size();
	}
	public int getCountInMemory() {
		return mCountInMemory;
	}
	public STATE getState() {
		return mState;
	}
	/**
	 * An entry that is already queued or loading is ignored, so repeated requests for one tile
	 * don't queue it again.
	 */
	public void addRequest(GSTilingView.BitmapEntry request) {
		if(request.waitingForLoad) {
			return;
		} 
		
		synchronized (LOCK) {
			request.waitingForLoad = true;
			requests.add(request);
			checkRequests();
		}
	}
	/**
	 * Flags are reset before the list is emptied so the dropped entries can be requested again
	 * later.
	 */
	public void clear() {
		synchronized (LOCK) {
			for(GSTilingView.BitmapEntry e:requests) {
				e.waitingForLoad = false;
			}
			requests.clear();	
		}
		updateDebugView();
		
	}
	private void updateDebugView() {
		if(mDebugView != null) {
			mDebugView.post(new Runnable() {
				
				@Override
				public void run() {
					mDebugView.update(mTilingView, TileQueue.this);
				}
			});
		}
		
	}
	/**
	 * Notifies on the worker thread object, the monitor its run loop calls wait() on; before
	 * startProcessing mThread is null and nothing happens.
	 */
	private void checkRequests() {
		synchronized(LOCK) {
			if(requests.size() > 0) {
				if(mThread != null) {
					synchronized(mThread) {
						mThread.notify();
					}
				}
			} 
		}
		
	}
	/**
	 * Every call creates and starts a new worker thread.
	 */
	public void startProcessing() {
		mState = STATE.RUNNING;
		mThread = new QueueThread();
		mThread.start();
		updateDebugView();
	}
	/**
	 * Only RUNNING becomes PAUSED; in any other state the call just refreshes the debug view.
	 */
	public void pause() {
		if(this.getState().equals(STATE.RUNNING)) {
			mState = STATE.PAUSED;
			mThread.pauseQueue();
		}
		updateDebugView();
		
	}
	public void resume() {
		if(this.getState().equals(STATE.PAUSED)) {
			mState = STATE.RUNNING;
			mThread.resumeQueue();
		}
		updateDebugView();
	}
	/**
	 * The old thread sees mCancelled at its next check and leaves its loop; an entry it already
	 * took is handled by its own cancel checks.
	 */
	public void stopProcessing() {
		if(mThread != null) {
			synchronized(LOCK) {
				mState = STATE.STOPPED;
				mThread.mCancelled = true;
				for(GSTilingView.BitmapEntry e:requests) {
					e.waitingForLoad = false;
				}
				requests.clear();
				mThread = null;	
			}
			
		}
	}

	/**
	 * Drops every request by clearing each flag and swapping in an empty list.
	 */
	public void clearAllLevels() {
		synchronized (LOCK) {
			int originalSize = requests.size();
			ArrayList<GSTilingView.BitmapEntry> newRequests = new ArrayList<GSTilingView.BitmapEntry>();
			for(GSTilingView.BitmapEntry e:requests) {	
				e.waitingForLoad = false;
			
			}
			requests = newRequests;
		}
		updateDebugView();
		
	}
	/**
	 * Keeps, in order, the entries whose level differs from i and clears the flag on the rest;
	 * levels [2, 3, 2] with i = 2 leave just the level-3 entry.
	 */
	public void clearLevel(int i) {
		synchronized (LOCK) {
			int originalSize = requests.size();
			ArrayList<GSTilingView.BitmapEntry> newRequests = new ArrayList<GSTilingView.BitmapEntry>();
			for(GSTilingView.BitmapEntry e:requests) {
				if(e.level == i) {
					e.waitingForLoad = false;
				} else {
					newRequests.add(e);
				}
			}
			requests = newRequests;
		}
		updateDebugView();
		
	}
	/**
	 * Runs on a new thread for each call; a null wrapper or inner bitmap returns with the totals
	 * unchanged, and the byte count is read before recycle.
	 */
	public void recycle(final GSBitmap toClean) {
		new Thread("TileQueue-recycle") {
		
			@Override
			public void run() {
				super.run();
				if(toClean == null) {
					return;
				}
				if(toClean.getBitmap() == null) {
					return;
				}
				mBytesInMemory -= toClean.getBitmap().getByteCount();
				BYTES_IN_MEMORY -= toClean.getBitmap().getByteCount();
				toClean.recycle();	
				STAT_RECYCLED++;
				mCountInMemory--;
				updateDebugView();
			}
		}.start();
		
	}
	public void setTilingView(GSTilingView mTilingView) {
		this.mTilingView = mTilingView;
	}
	public long getBytesInMemory() {
	
		return mBytesInMemory;
	}
}
