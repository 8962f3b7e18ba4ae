/*
 * Loads preview bitmaps on a single low-priority background thread and delivers them to
 * ImageViews. Callers enqueue requests with addRequest, and the worker started by start() takes
 * the newest request first. It decodes a tileset thumbnail or an image file, stores the result on
 * the request and posts the view update to the UI thread. On that thread, bitmaps previously held
 * in the view's BitmapTag are recycled and the adapter bitmap count in BaseApplication is
 * adjusted. Recycle requests go through the same queue, so bitmaps are freed off the caller's
 * thread. The list is guarded by this object's monitor, and the in-flight request by
 * CURRENT_REQUEST_LOCK.
 */
package com.bellano.bimx.hm.bitmap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.hm.documentnavigation.ZoomRectImageView;
import com.bellano.bimx.utils.FileSystem;
import com.bellano.bimx.utils.GSBitmap;

import java.io.File;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class BIMxFilePreviewQueue {
    private static final String TAG = "BIMxFilePreviewQueue";
    private static final boolean DEBUG_LOG = false;

    private Context mContext;

    /**
     * Shared by every instance and reused by md5; digest() resets it after each hash.
     */
    public static MessageDigest digest;

    /**
     * Pending requests, guarded by this queue's monitor. New ones are appended and the worker
     * removes from the end, so the most recent request is served first.
     */
    private ArrayList<BitmapRequest> mQueue;

    private InnerThread mInnerThread;

    private Object CURRENT_REQUEST_LOCK = new Object();
    /**
     * The request the worker is handling now, or null between requests; read and written only
     * under CURRENT_REQUEST_LOCK.
     */
    private BitmapRequest mCurrentRequest;


    /**
     * When true, the worker sleeps in 800 ms steps instead of taking requests.
     */
    private boolean mPaused;
    /**
     * Volatile so that cancel() from another thread ends the worker loop after its current
     * iteration.
     */
    private volatile boolean mStopped;




    public BIMxFilePreviewQueue(Context context) {
        mContext = context;
        mQueue = new ArrayList<BitmapRequest>();
        mStopped = false;
    }

    /**
     * Replaces the list with a copy that keeps only requests aimed at other views. Requests with
     * no destination view are always kept, because isSameImageView returns false for them. Callers
     * hold the monitor.
     */
    private synchronized void removeRequestForImage(ImageView fImage) {
        ArrayList<BitmapRequest> fTmp = new ArrayList<BitmapRequest>();
        for (BitmapRequest fRequest : mQueue)
            if (!fRequest.isSameImageView(fImage))
                fTmp.add(fRequest);

        mQueue.clear();
        mQueue = fTmp;
    }

    /**
     * Returns true on every path. A tileset request that matches a queued one by view and
     * publisher item is not added again. Otherwise any queued request for the same view is
     * discarded, so a reused row shows only its latest image. The request is then appended unless
     * an equal one is already present.
     */
    public synchronized boolean addRequest(BitmapRequest fRequest) {

        if (requestExists(fRequest)) {
            return true;
        }

        synchronized (CURRENT_REQUEST_LOCK) {
            if ((mCurrentRequest != null)) {
                sameTileRequest(mCurrentRequest, fRequest);
            }
        }

        if (fRequest.getDestinationImageView() != null) {
            // drop pending requests targeting the same image view
            removeRequestForImage(fRequest.getDestinationImageView());
        }

        if (!(mQueue.indexOf(fRequest) != -1)) {
            mQueue.add(fRequest);
            notifyAll();
        }
        return true;
    }

    /**
     * True only when both are tileset requests for the same destination view with equal publisher
     * items.
     */
    private boolean sameTileRequest(BitmapRequest rR, BitmapRequest nR) {
        if ((rR instanceof BIMxTilesetRequest) && (nR instanceof BIMxTilesetRequest)) {
            BIMxTilesetRequest r = (BIMxTilesetRequest) rR;
            BIMxTilesetRequest n = (BIMxTilesetRequest) nR;
            if (rR.isSameImageView(nR.getDestinationImageView())) {
                if (r.getPublisherItem().equals(n.getPublisherItem())) {
                    Log.w("bitmaps", "  *** same request found in the queue");
                    return true;
                }
            }
        }
        return false;
    }

    private boolean requestExists(BitmapRequest fRequest) {
        for (BitmapRequest fReq : mQueue) {
            if (sameTileRequest(fReq, fRequest)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cache entries are files in the data directory named by the MD5 hex of the URL. Returns false
     * when there is no SD card, no data directory or no such file.
     */
    public boolean isImageCached(final String fUrl){
        if (fUrl == null)
            return false;

        if (!FileSystem.isSDCardPresent()) {
            return false;
        }

        final String fFilename = md5(fUrl);
        File fDir = FileSystem.getDataDir(mContext);
        return (fDir != null) && (fFilename != null) && (new File(fDir, fFilename).exists());
    }

    public GSBitmap getCachedImage(final String fUrl) {
        if (fUrl == null)
            return null;

        if (!FileSystem.isSDCardPresent()) {
            return null;
        }

        final String fFilename = md5(fUrl);
        File fDir = FileSystem.getDataDir(mContext);
        if (fDir != null) {
            File fPreview = new File(fDir, fFilename);
            if (fPreview.exists()) {
                // Decodes the whole file at full size on the calling thread.
                return new GSBitmap(BitmapFactory.decodeFile(fPreview.getAbsolutePath()), "getCashedImage" + fUrl);
            }
        }
        return null;
    }

    /**
     * Starts at most one worker. The worker clears mInnerThread when it exits, so calling start()
     * after cancel() launches a new one.
     */
    public void start() {
        if (mInnerThread != null)
            return;

        mInnerThread = new InnerThread();
        mInnerThread.setPriority(Thread.MIN_PRIORITY);
        mInnerThread.start();
    }

    public boolean handleTilesetRequest(final BIMxTilesetRequest fReq) {
        Log.w("bitmaps", " _handleTilesetRequest, index: " + fReq.getAdapterIndex());
        // Encoded image bytes of thumbnail level 1 of the item's tileset; a failed decode returns
        // false before anything is shown.
        byte[] inThumbData = fReq.getPublisherItem().GetTileset().GetThumbnail(1);

        Bitmap fDecoded = BitmapFactory.decodeByteArray(inThumbData, 0, inThumbData.length);
        if (fDecoded == null)
            return false;
        GSBitmap fBitmap = new GSBitmap(fDecoded,
                "Tileset orig");

        float origWidth = fBitmap.getBitmap().getWidth();
        // The target width is 300 dp in pixels, and the height keeps the aspect ratio. For
        // example, a 600x400 thumbnail at density 1.5 becomes 450 wide and 400/600*450 = 300 high.
        // At density 2.0 the width already matches, so no scaling happens.
        float desiredWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, mContext.getResources()
                .getDisplayMetrics());
        float desiredHeight = (float) fBitmap.getBitmap().getHeight()
                / (float) fBitmap.getBitmap().getWidth() * desiredWidth;

        if (origWidth != desiredWidth) {
            Bitmap fScaledBitmap = Bitmap.createScaledBitmap(fBitmap.getBitmap(), (int) desiredWidth, (int) desiredHeight, true);

            // createScaledBitmap may return the source itself, and only a new bitmap allows the
            // original to be recycled.
            if (!fScaledBitmap.equals(fBitmap.getBitmap())){
                fBitmap.recycle();
                fBitmap.setBitmap(fScaledBitmap);
            }
        }


        fReq.setResult(fBitmap);


        // The destination view's context must be an Activity, because the update runs on its UI
        // thread.
        if (fBitmap != null && fReq.getDestinationImageView() != null) {
            if (fBitmap != null)
                ((Activity) fReq.getDestinationImageView().getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView fImageView = fReq.getDestinationImageView();
                        // The view's plain tag and its R.id.bitmap_tag_id tag may each hold a
                        // BitmapTag. For each, the bitmap it held before is recycled and the count
                        // decremented, then the new result is stored. The count is afterwards
                        // incremented once for the bitmap now shown.
                        if (fImageView.getTag() != null) {
                            BitmapTag fTag = ((BitmapTag) fImageView.getTag());
                            if (fTag.mBitmap != null) {
                                fTag.mBitmap.recycle();
                                BaseApplication.decreaseAdapterBitmapCount();
                            }
                            fTag.mBitmap = fReq.getResult();
                        }

                        if (fImageView.getTag(R.id.bitmap_tag_id) != null
                                && fImageView.getTag(R.id.bitmap_tag_id) instanceof BitmapTag) {
                            BitmapTag fTag = (BitmapTag) fImageView.getTag(R.id.bitmap_tag_id);
                            if (fTag.mBitmap != null) {
                                fTag.mBitmap.recycle();
                                BaseApplication.decreaseAdapterBitmapCount();
                            }
                            fTag.mBitmap = fReq.getResult();
                        }

                        fImageView.setImageBitmap(fReq.getResult().getBitmap());
                        BaseApplication.increaseAdapterBitmapCount();
                        // The post-load action runs only for ZoomRectImageView destinations, after
                        // the bitmap is displayed.
                        if (fReq.getRunnable() != null && fReq.getDestinationImageView() instanceof ZoomRectImageView) {
                            fReq.getRunnable().onImageLoaded(fReq.getResult(), (ZoomRectImageView) fReq.getDestinationImageView());
                        }
                    }
                });
        }
        return true;
    }

    /**
     * Decodes the request's URL as a local file path on the worker thread; the decoded bitmap may
     * be null if the file cannot be read.
     */
    private boolean handleBitmapRequest(final BIMxFileRequest request) throws MalformedURLException {
        final BIMxFileRequest fRequest = request;

        GSBitmap fBitmap = null;
        fBitmap = new GSBitmap(BitmapFactory.decodeFile(request.getUrl()), "BitmapReq" + request.getUrl());

        fRequest.setResult(fBitmap);


        if (fRequest.getDestinationImageView() != null) {
            // View.post runs the update on the UI thread without needing an Activity.
            fRequest.getDestinationImageView().post(new Runnable() {
                @Override
                public void run() {
                    ImageView fImageView = fRequest.getDestinationImageView();
                    if (fImageView.getTag() != null) {
                        BitmapTag fTag = ((BitmapTag) fImageView.getTag());
                        // When the tagged view was showing a different URL, its old bitmap is
                        // queued for recycling instead of being recycled on the UI thread.
                        if (!fTag.mUrl.equals(fRequest.getUrl())) {
                            RecycleImageRequest fReq = new RecycleImageRequest(fTag.mBitmap);
                            addRequest(fReq);
                        }
                        fTag.mBitmap = fRequest.getResult();
                    }
                    fImageView.setImageBitmap(fRequest.getResult().getBitmap());

                    // Fades the new image in over 800 ms.
                    Animation fAnimation = AnimationUtils.loadAnimation(
                            mContext, android.R.anim.fade_in);
                    fRequest.getDestinationImageView().setAnimation(fAnimation);
                    fAnimation.setDuration(800);
                    fAnimation.startNow();
                }
            });
        }
        // Success means a bitmap was actually decoded; the view update is posted either way.
        return (fBitmap != null && fBitmap.getBitmap() != null);
    }

    /**
     * The worker loop checks the pause flag and takes the newest request. It marks that request as
     * current so addRequest can compare against it, then dispatches on its type. Finally it clears
     * the current request and waits 20 ms before the next round.
     */
    private class InnerThread extends Thread {
        @Override
        public void run() {
            super.run();
            mStopped = false;

            while (!mStopped) {
                BitmapRequest fRequest = null;
                boolean processedSuccessfully = false;
                boolean paused = false;
                synchronized (this) {
                    paused = mPaused;
                }
                if (paused) {
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                synchronized (BIMxFilePreviewQueue.this) {
                    if (mQueue.size() > 0) {
                        fRequest = mQueue.remove(mQueue.size() - 1);
                    }
                }

                synchronized (CURRENT_REQUEST_LOCK) {
                    mCurrentRequest = fRequest;
                }

                if (fRequest != null) {
                    // RecycleImageRequest extends BIMxFileRequest, so it must be tested before the
                    // file branch.
                    if (fRequest instanceof RecycleImageRequest) {
                        RecycleImageRequest recycleImageRequest = (RecycleImageRequest) fRequest;
                        if (recycleImageRequest.getBitmapToRecycle() != null) {
                            // Lowers the adapter bitmap count in BaseApplication before freeing
                            // the bitmap.
                            BaseApplication.decreaseAdapterBitmapCount();

                            recycleImageRequest.getBitmapToRecycle().recycle();
                        }
                    } else if (fRequest instanceof BIMxTilesetRequest) {
                        BIMxTilesetRequest tilesetRequest = (BIMxTilesetRequest) fRequest;
                        processedSuccessfully = handleTilesetRequest(tilesetRequest);
                    } else if (fRequest instanceof BIMxFileRequest) {
                        BIMxFileRequest bitmapRequest = (BIMxFileRequest) fRequest;

                        try {
                            processedSuccessfully = handleBitmapRequest(bitmapRequest);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }

                synchronized (CURRENT_REQUEST_LOCK) {
                    mCurrentRequest = null;
                }

                // Waits 20 ms on the thread's own monitor, whatever the outcome.
                synchronized (this) {
                    try {
                        if (processedSuccessfully) {
                            wait(20);
                        } else {
                            wait(20);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Lets start() create a fresh worker.
            mInnerThread = null;
        }
    }

    /**
     * Drops pending requests; the worker stops after finishing the request it already holds.
     */
    public void cancel() {
        mStopped = true;
        synchronized (this) {
            mQueue.clear();
        }
    }


    /**
     * Hashes the string's bytes in the platform default charset with the shared digest and returns
     * them as lowercase hex digits. Returns null for null input.
     */
    public static String md5(String fInput) {
        if (fInput == null)
            return null;
        try {
            if (digest == null) {
                digest = MessageDigest.getInstance("MD5");
            }
            digest.update(fInput.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Queues the bitmap to be freed by the worker.
     */
    synchronized public void recycle(GSBitmap fDrawable) {
        RecycleImageRequest recycleImageRequest = new RecycleImageRequest(fDrawable);
        mQueue.add(recycleImageRequest);
    }

    synchronized public void clearQueue() {
    }

    /**
     * Takes effect on the worker's next loop iteration.
     */
    public synchronized void setPaused(boolean fPause) {
        mPaused = fPause;
    }



    public void setContext(Object object) {
        mContext = null;
    }
}
