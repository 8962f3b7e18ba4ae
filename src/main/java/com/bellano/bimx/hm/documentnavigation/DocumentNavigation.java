/*
 * Switches the viewer between saved views (history items) and captures the current 3D view as a
 * history item or image. To navigate, openHistoryItemWithOptions picks the first registered
 * handler that can open an item and builds an ordered queue of TransitionItems.
 * transitionCompleted then runs that queue one step at a time, because each step reports back
 * through it. Capturing takes two steps: captureHistoryItem3D asks the engine to store a GL
 * screenshot and keeps a pending HistoryItem3D. Later, saveCapturedHistory3D or
 * getCapturedHistory3D decodes that stored buffer, using the surface size recorded on the
 * application, into a PNG file. The native methods at the end pass state to and from the engine.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.Viewer2D;
import com.bellano.bimx.Viewer3D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.hm.bitmap.BIMxFilePreviewQueue;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.hyperdocument.Address;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.AddressACObj;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.hm.modelmanager.ModelBase;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.modelviewer.ProgressBarMode;
import com.bellano.bimx.hm.teamworkclient.TWMailCache;
import com.bellano.bimx.hm.teamworkclient.TWMessageController;
import com.bellano.bimx.utils.BIMxFile;
import com.bellano.bimx.utils.BitmapHelper;
import com.bellano.bimx.utils.SettingsHelper;
import com.bellano.bimx.utils.UIUtils;
import com.bellano.bimx.utils.XLog;
import com.bellano.bxengine.utility.BXGuid;
import com.bellano.bxengine.utility.BXHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Implements TransitionController so that each queued TransitionItem can call transitionCompleted
 * when it finishes, which starts the next queued step.
 */
public class DocumentNavigation implements TransitionController {

	/**
	 * Log tag written when a transition queue starts and when it drains.
	 */
	public static final String TRANSITION_LOG = "bx_transition_log";

	private MessageController mMessageController;
	private ViewerActivity mViewerActivity;
	/**
	 * Handlers in registration order; the first whose canOpen accepts an item wins. This stays
	 * null until addHistoryItemHandler runs, and the navigation methods iterate it without a null
	 * check, so register a handler before navigating.
	 */
	private ArrayList<HistoryItemHandler> historyItemHandlers;
	/**
	 * Handler whose content is on screen; it is replaced only after a new transition queue has
	 * been started.
	 */
	private HistoryItemHandler currentHandler;
	/**
	 * Pending transition steps, consumed from the front by transitionCompleted and cleared on each
	 * new navigation.
	 */
	private ArrayList<TransitionItem> transitionItemList;
	/**
	 * Java copy of the current 3D address; setCurrentPublisherItem3D also pushes it to the native
	 * side.
	 */
	private Address3D currentPublisherItem3D;
	/**
	 * Pending capture created by captureHistoryItem3D; when it is null, the save and get methods
	 * return without doing anything.
	 */
	private HistoryItem3D mHistory3DItem;
	private String mHistory3DItemName;
	/**
	 * Consumed by the save task and reset to false once that task has started.
	 */
	private boolean mHistory3DItemIsFavorite;

	// TeamWork
	private TWMessageController mTWMessageController;

	/**
	 * Refreshes the TeamWork mail cache, then looks up the portal server index and project id for
	 * the open model's id. Any running controller is stopped first, and a new one is created and
	 * started only when both lookups succeed (-1 means no server). On failure, the stopped
	 * controller stays assigned.
	 */
	public void initializeTWMessageForCurrentProject()
	{
		TWMailCache.DoRefresh();
		int modelId = ModelManager.Get().getModelBase().GetID();
		int portalServerIdx = TWMailCache.FindPortalServerByURL(modelId);
		String projectId = TWMailCache.getProjectIDForModel(modelId);

		if (this.getTWMessageController() != null)
			this.getTWMessageController().Stop();

		if (projectId != null && portalServerIdx != -1)
		{
			this.setTWMessageController(new TWMessageController(projectId, portalServerIdx));
			this.getTWMessageController().Start();

			this.getTWMessageController().refreshContactsFromTWMailCache();
		}
	}

	// /////////////////// INTERFACE METHODS /////////////////////////////// //

	public MessageController getMessageController() {
		return mMessageController;
	}

	public void setMessageController(MessageController messageController) {
		this.mMessageController = messageController;
	}

	// /////////////////// CAPTURING SCREEN /////////////////////////////// //

	private static class SaveHistoryItem3DPreviewTask extends Thread {

		public static final String TASK_TAG = "SaveHistoryItem3DPreviewTask";

		private final HistoryItem3D mHistoryItem;
		private final int mSurfaceWidth;
		private final int mSurfaceHeight;
		private final DocumentNavigation mNavigation;
		private final boolean mIsFavorite;
		private final String mHistoryItemName;

		public SaveHistoryItem3DPreviewTask(DocumentNavigation navigation, ModelBase model, HistoryItem3D item,
				int surfaceWidth, int surfaceHeight, boolean isFavorite, String historyItemName) {
			mHistoryItem = item;
			mSurfaceWidth = surfaceWidth;
			mSurfaceHeight = surfaceHeight;
			mNavigation = navigation;
			mIsFavorite = isFavorite;
			mHistoryItemName = historyItemName;
		}

		@Override
		public void run() {
			super.run();

			int[] srcBuffer = null;
			int image[] = BIMxEngine.getStoredScreenshot();
			if (image != null && image.length > 0) {
				srcBuffer = image;
			}
			if (srcBuffer == null) {
				XLog.d(TASK_TAG, "cannot capture screenshot!");
				return;
			}

			// Decodes the raw GL buffer with the surface size captured in captureHistoryItem3D, so
			// those dimensions must match the stored screenshot.
			Bitmap bigImage = BitmapHelper.rawGLBufferToBitmap(srcBuffer, mSurfaceWidth, mSurfaceHeight);
			if (bigImage == null) {
				XLog.d(TASK_TAG, "cannot create image from captured screenshot!");
				return;
			}

			// The engine buffer is freed only after a bitmap exists; the early returns above leave
			// it stored.
			BIMxEngine.releaseStoredScreenshot();

			// Target size is 300x180 dp converted to pixels; at density 2 this gives 600x360.
			final int idealThumbnailWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
					BaseApplication.getInstance().getResources().getDisplayMetrics());
			final int idealThumbnailHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180,
					BaseApplication.getInstance().getResources().getDisplayMetrics());
			int thumbnailWidth = idealThumbnailWidth;
			int thumbnailHeight = idealThumbnailHeight;

			// On phones the thumbnail is widened to the screen width while keeping the 300:180
			// ratio: ideal 600x360 on a 1080 px screen gives a ratio of 1.8 and a 1080x648
			// thumbnail.
			if (!UIUtils.isTablet(BaseApplication.getInstance())) {
				int scaledWidth = BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
				if (scaledWidth > idealThumbnailWidth) {
					float scaleRatio = (float) scaledWidth / (float) idealThumbnailWidth;
					thumbnailWidth = scaledWidth;
					thumbnailHeight = (int) (thumbnailHeight * scaleRatio);
				}
			}

			Bitmap previewImage = bigImage;

			// Scales to the thumbnail width while keeping the aspect ratio; a 1920x1080 capture at
			// width 1080 becomes 1080x607.
			Bitmap tempImage = Bitmap.createScaledBitmap(previewImage, thumbnailWidth, (int) ((float) previewImage
					.getHeight() / previewImage.getWidth() * thumbnailWidth), true);
			// createScaledBitmap can return its input when the size is unchanged, so the old
			// bitmap is recycled only when a new one was made.
			if (tempImage != previewImage) {
				previewImage.recycle();
				previewImage = tempImage;
			}

			// Crops a vertically centred band when the image is too tall: a 1080x1080 image with
			// thumbnail height 648 is cut from y=216.
			if (previewImage.getHeight() > thumbnailHeight) {
				tempImage = Bitmap.createBitmap(previewImage, 0, (previewImage.getHeight() - thumbnailHeight) / 2,
						previewImage.getWidth(), thumbnailHeight);
			}
			// If no crop happened, tempImage is already previewImage from the previous step, so
			// nothing is recycled twice.
			if (tempImage != previewImage) {
				previewImage.recycle();
				previewImage = tempImage;
			}

			String thumbnailPath = mHistoryItem.getPreviewPath();
			File thumbnailFile = new File(thumbnailPath);
			if (!thumbnailFile.getParentFile().exists()) {
				if (!thumbnailFile.getParentFile().mkdirs()) {
					XLog.d(TASK_TAG, "could not init thumbnail directory: " + thumbnailPath);
					previewImage.recycle();
					return;
				}
			}
			try {
				// Compresses into memory, then writes the bytes to the file; Android ignores the
				// quality value for PNG.
				ByteArrayOutputStream fos = new ByteArrayOutputStream();

				previewImage.compress(Bitmap.CompressFormat.PNG, 40, fos);
				thumbnailFile.createNewFile();
				FileOutputStream previewOutputStream = new FileOutputStream(thumbnailFile);
				previewOutputStream.write(fos.toByteArray());
				previewOutputStream.close();

			} catch (IOException e) {
				XLog.e("SaveHistoryItem3DPreviewTask", "Could not save thumbnail file");
				e.printStackTrace();
			}
			// The item is named and registered even if writing the thumbnail failed.
			previewImage.recycle(); // still save + update the UI
			mHistoryItem.setName(mHistoryItemName);
			BaseApplication app = BaseApplication.getInstance();
			ModelManager mngr = ModelManager.Get();

			if (mIsFavorite) {
				mngr.getBookmarkManager().addToFavorites(mHistoryItem);
			} else {
				mngr.getBookmarkManager().addHistoryItem(mHistoryItem);
			}
			// Frees the engine screenshot again; by this point it was already released above.
			mNavigation.releaseCapturedHistory3D();

			if (mIsFavorite) {
				// Tells listeners to reload their favourites lists; plain history additions send
				// no broadcast.
				Intent intent = new Intent("com.bellano.bc.reloadfavourites");
				app.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Builds the pending item from the native current view and records the 3D surface size on the
	 * application for later decoding. It then asks the engine to store a screenshot. If
	 * createHistoryItem3D returns null, nothing is pending and later save or get calls do nothing.
	 */
	public void captureHistoryItem3D(boolean asFavorite, String name) {

		BaseApplication app = BaseApplication.getInstance();
		mHistory3DItem = createHistoryItem3D();
		mHistory3DItemIsFavorite = asFavorite;
		mHistory3DItemName = name;
		app.setSurfaceSize(mViewerActivity.getViewer3D().getSurfaceWidth(), mViewerActivity.getViewer3D()
				.getSurfaceHeight());
		captureGLScreen();
	}

	/**
	 * Hands the pending item to a background task and returns at once. mHistory3DItem itself stays
	 * set, so element selections can still be added to it.
	 */
	public void saveCapturedHistory3D() {
		if (mHistory3DItem == null) {
			return;
		}
		BaseApplication app = BaseApplication.getInstance();
		ModelManager mngr = ModelManager.Get();
		SaveHistoryItem3DPreviewTask imageSaveTask = new SaveHistoryItem3DPreviewTask(this, mngr.getModelBase(),
				mHistory3DItem, app.getSurfaceWidth(), app.getSurfaceHeight(), mHistory3DItemIsFavorite,
				mHistory3DItemName);
		imageSaveTask.start();
		mHistory3DItemIsFavorite = false;
	}

	/**
	 * Synchronous capture used for images. It scales the stored screenshot either to a 600 px
	 * longest side (compose) or to a fixed default size. It writes a PNG named tiling_N, with N a
	 * random number from 0 to 9999, into mark_images and sets that path on the pending item.
	 * Returns null if nothing is pending or no screenshot is stored.
	 */
	public HistoryItem3D getCapturedHistory3D(boolean scaledForCompose) {

		if (mHistory3DItem == null) {
			return null;
		}
		BaseApplication app = BaseApplication.getInstance();

		int[] srcBuffer = null;
		int image[] = BIMxEngine.getStoredScreenshot();
		if (image != null && image.length > 0) {
			srcBuffer = image;
		}

		if (srcBuffer == null) {
			return null;
		}

		Bitmap bigImage = BitmapHelper.rawGLBufferToBitmap(srcBuffer, app.getSurfaceWidth(), app.getSurfaceHeight());
		if (bigImage == null) {
			return null;
		}

		int[] size;
		if (scaledForCompose) {
			size = preferedImageSizeForMessageFromSize(bigImage.getWidth(), bigImage.getHeight());
		} else {
			size = defaultImageSize();
		}

		// Unfiltered scaling; the fixed default size can change the aspect ratio.
		Bitmap tempImage = Bitmap.createScaledBitmap(bigImage, size[0], size[1], false);

		if (tempImage != bigImage) {
			bigImage.recycle();
		}

		BIMxEngine.releaseStoredScreenshot();

		File galleryDir = new File(BXHelper.GetPrivateDocumentsDirectory(), "mark_images");
		galleryDir.mkdirs();

		Random rand = new Random();
		int markId = rand.nextInt(10000);
		File markImageFile = new File(galleryDir, "tiling_" + markId + ".png");

		// A random name that collides with an existing file replaces that file.
		if (markImageFile.exists()) {
			markImageFile.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(markImageFile);
			tempImage.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		tempImage.recycle();

		mHistory3DItem.setImagePath(markImageFile.getAbsolutePath());

		return mHistory3DItem;

	}

	/**
	 * Default image sizes: 256x128 on tablets and 128x64 on phones.
	 */
	private static final int DEFAULT_BIMX_WIDTH = 256;
	private static final int DEFAULT_BIMX_HEIGHT = 128;
	private static final int BIMX_WIDTH = 128;
	private static final int BIMX_HEIGHT = 64;

	private int[] defaultImageSize() {

		int[] size = new int[2];
		if (UIUtils.isTablet(BaseApplication.getInstance())) {
			size[0] = DEFAULT_BIMX_WIDTH;
			size[1] = DEFAULT_BIMX_HEIGHT;
		} else {
			size[0] = BIMX_WIDTH;
			size[1] = BIMX_HEIGHT;
		}

		return size;
	}

	/**
	 * Fits the longer side to 600 and scales the other side to match: 1920x1080 becomes 600x337,
	 * and 800x1200 becomes 400x600. A square source takes the else branch and becomes 600x600.
	 */
	private int[] preferedImageSizeForMessageFromSize(int srcWidth, int srcHeight) {

		final double preferedMaxSize = 600;

		int[] size = new int[2];

		if (srcWidth > srcHeight) {
			size[0] = (int) preferedMaxSize;
			size[1] = (int) (srcHeight * preferedMaxSize / srcWidth);
		} else {
			size[1] = (int) preferedMaxSize;
			size[0] = (int) (srcWidth * preferedMaxSize / srcHeight);
		}

		return size;
	}

	public void releaseCapturedHistory3D() {
		releaseCapturedGLScreen();
	}

	// /////////////////// PUBLISHER ADDRESSES ///////////////////////////////

	public Address3D createAddress3DForCurrentView() {
		HistoryItem3D item = getCurrentHistoryItem3D();
		if (item == null) {
			return null;
		}
		return item.getPublisherItem();
	}

	/**
	 * Returns null if any step fails. The preview path is the model file's directory plus
	 * "/history/" plus an md5 of that directory, the current time in milliseconds and "_2", so
	 * each capture gets a new file name. It also stores the current zone setting.
	 */
	private HistoryItem3D createHistoryItem3D() {
		HistoryItem3D history3D = getCurrentHistoryItem3D();
		if (history3D == null) {
			return null;
		}

		Address3D a3d = getCurrentPublisherItem3D();
		if (a3d == null) {
			return null;
		}

		String path = a3d.GetPhysicalPath();
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		String thumbnailBasePath = BXHelper.GetPathWithoutLastComponent(path);

		if (TextUtils.isEmpty(thumbnailBasePath)) {
			return null;
		}

		String fileName = BIMxFilePreviewQueue.md5(thumbnailBasePath + "_" + System.currentTimeMillis() + "_2");
		if (TextUtils.isEmpty(fileName)) {
			return null;
		}

		history3D.setPreviewPath(thumbnailBasePath + "/history/" + fileName);
		history3D.setZonesEnabled(SettingsHelper.isZoneEnabled(mViewerActivity));

		return history3D;
	}

	/**
	 * Uses the ES2 surface size, while captureHistoryItem3D records getSurfaceWidth/Height for
	 * decoding.
	 */
	private void captureGLScreen() {
		BIMxEngine.storeScreenshot(mViewerActivity.getViewer3D().getES2Surface().getWidth(), mViewerActivity
				.getViewer3D().getES2Surface().getHeight(), true);
	}

	private void releaseCapturedGLScreen() {
		BIMxEngine.releaseStoredScreenshot();
	}

	// /////////////////// helper functions /////////////////////////////// //
	public ViewerActivity getViewerActivity() {
		return this.mViewerActivity;
	}

	public void setViewerActivity(ViewerActivity viewerActivity) {
		this.mViewerActivity = viewerActivity;
	}

	/**
	 * Keeps the Java copy and the native engine in step.
	 */
	public void setCurrentPublisherItem3D(Address3D item) {
		this.currentPublisherItem3D = item;
		setCurrentPublisherItem3DNative(item);
	}

	public Address3D getCurrentPublisherItem3D() {
		return this.currentPublisherItem3D;
	}

	public String getSelectedModelPath() {
		if (getCurrentPublisherItem3D() != null) {
			String path = getCurrentPublisherItem3D().GetPhysicalPath();
			return path;
		} else {
			return null;
		}
	}

	/**
	 * Clears 3D markers before the engine loads the model and sets them up again after loading. It
	 * then reads the model file's metadata; the model GUID is the file name without its extension.
	 */
	public void open3DFrom(String bimXFilePath, ProgressBarMode progressBarMode, int modelID, int revisionID) {
		Viewer3D viewer3D = mViewerActivity != null ? mViewerActivity.getViewer3D() : null;
		// clear the old markers before loading the model
		if (viewer3D != null) {
			viewer3D.clearMarkerManager3D();
			viewer3D.clearMarkerOverlay();
		}

		BIMxEngine.loadModel(modelID, revisionID, bimXFilePath);

		if (viewer3D != null)
			viewer3D.initMarkerManager3D();

		File bimXFile = new File(bimXFilePath);

		BIMxFile modelFile = new BIMxFile(bimXFile);
		String modelGuidFromModelFileName = BXHelper.GetOnlyFileName(bimXFile.getName());
		modelFile.loadMetadataXML();
		if (modelFile.getMetadata() != null) {
			BXGuid modelGuid = BXGuid.fromString(modelGuidFromModelFileName);
			ModelManager mngr = ModelManager.Get();
			if (mngr.IsDocumentOpened()) {
				HyperDocument document = mngr.GetCurrentDocument();
				if (document != null) {
					document.GetIndex().GetTree().FindNode(modelGuid).GetCaption();
				} else {
					String modelName = modelFile.getMetadata().get(BIMxFile.Metadata.ProjectName);
					if (modelName != null) {
						modelName.length();
					}
				}
			}
		}
	}

	/**
	 * The zoom rect defaults to the whole page {0,1,1,0} and is flipped in Y through
	 * Address.swapY. The thumbnail path is an md5 of the page's publisher item GUID, so the same
	 * page always maps to the same thumbnail file.
	 */
	public HistoryItem2D createHistoryItem2D(ViewerActivity activity, PublisherItemPage page, int surfaceID) {

		ModelManager mngr = ModelManager.Get();
		Viewer2D surface = activity.getViewer2D();
		Address2D publisherAddress = page.getAddress2D();

		float[] zoomRect = surface.getCurrentZoomRect(surfaceID);
		if (zoomRect == null) {
			zoomRect = new float[] { 0.0f, 1f, 1f, 0.0f };
		}
		Address2D targetAddress2D = Address2D.CreateAddress2D(publisherAddress, Address.swapY(zoomRect));
		HistoryItem2D item = new HistoryItem2D(targetAddress2D);
		String fileName = mngr.getModelBase().GetPath() + "/history/"
				+ BIMxFilePreviewQueue.md5(page.getAddress2D().GetPublisherItemGUID().ToString());
		item.setThumbnailPath(fileName);
		return item;
	}

	/**
	 * After this, mViewerActivity is null and openHistoryItemWithOptions returns early until
	 * setViewerActivity is called again.
	 */
	public void cleanup() {
		mViewerActivity = null;
		releaseCapturedGLScreen();

		if (historyItemHandlers != null)
			historyItemHandlers.clear();
	}

	// /////////////////// ad hoc marker select /////////////////////////////// //

	public boolean deselectElement(String guidString) {
		if (mHistory3DItem != null)
			mHistory3DItem.getElementGuids().remove(guidString);
		return deselectElementNative(guidString);
	}

	/**
	 * If nothing is pending, this first captures the current view, which also stores a screenshot,
	 * so the selected GUID can be recorded on an item.
	 */
	public void selectElement(String guidString) {
		selectElementNative(guidString);
		if (mHistory3DItem == null)
			captureHistoryItem3D(false, null);
		if (mHistory3DItem != null)
			mHistory3DItem.addElementGuid(guidString);
	}

	// /////////////////// history items and handlers /////////////////////////////// //

	public void addHistoryItemHandler(HistoryItemHandler aHandler) {

		if (historyItemHandlers == null) {
			historyItemHandlers = new ArrayList<HistoryItemHandler>();
		}
		historyItemHandlers.add(aHandler);
	}

	public void openHistoryItem(HistoryItem item, TransitionItem completionItem, boolean animated) {
		// Uses default options: willAppear animation on and no callbacks.
		openHistoryItemWithOptions(item, completionItem, animated, true,
		/* block */null,
		/* completion */null, /* revealCompletion */null);
	}

	/**
	 * The queue order is: optional 3D marker clear; teardown or preparation step; replaceContents;
	 * showView on the UI thread; willAppear; contentsWereReplaced; didDisappear of the old
	 * handler; re-enable the action bar; then the caller's completion item.
	 */
	public void openHistoryItemWithOptions(HistoryItem item, TransitionItem completionItem, boolean animated,
			boolean willAppearAnimated,
			Runnable block,
			Runnable completion,
			Runnable revealCompletion) {

		if (mViewerActivity == null) {
			return;
		}

		if (transitionItemList == null) {
			transitionItemList = new ArrayList<TransitionItem>();
		} else {
			transitionItemList.clear();
		}

		HistoryItemHandler nextHandler = null;
		// Uses the first handler that accepts the item; if none does, nothing changes.
		Iterator iterator = historyItemHandlers.iterator();
		while (iterator.hasNext()) {
			HistoryItemHandler testHandler = (HistoryItemHandler) iterator.next();
			if (testHandler.canOpen(item)) {
				nextHandler = testHandler;
				break;
			}
		}
		if (nextHandler == null) {
			return;
		}

		TransitionItem transitionItem;

		// A handler already on screen is asked to prepare for replacement; on the first
		// navigation, the new handler gets that call instead.
		if (currentHandler != null) {

			// For a 2D item without animation, a GL-thread marker clear is queued first. It is
			// flagged as a marker cleaner and does not notify, so transitionCompleted runs the
			// next item straight after it.
			if ((item instanceof HistoryItem2D) && !((HistoryItem2D) item).getPlayAnimation()) {
				transitionItem = new TransitionItem("Viewer3D::clearMarkerManager3D()", new Runnable() {

					@Override
					public void run() {
						mViewerActivity.getViewer3D().clearMarkerManager3D();
					}
				}, this);
				transitionItem.setThread(TransitionItem.THREAD_GL);
				transitionItem.setNotifyControllerAutomatically(false);
				transitionItem.setMarker3DCleanerTransaction(true);
				transitionItemList.add(transitionItem);
			}

			transitionItem = currentHandler.contentsWillBeReplaced(item, this, animated);
			if (transitionItem != null) {
				transitionItemList.add(transitionItem);
			}
		} else {
			transitionItem = nextHandler.contentsWillBeReplaced(item, this, animated);
			if (transitionItem != null) {
				transitionItemList.add(transitionItem);
			}
		}
		transitionItemList.add(nextHandler.replaceContents(item, this));
		final HistoryItemHandler nextH = nextHandler;
		transitionItem = new TransitionItem("Nav::showView", new Runnable() {

			@Override
			public void run() {
				mViewerActivity.showView(nextH);
			}
		}, this);
		transitionItem.setThread(TransitionItem.THREAD_UI);
		transitionItemList.add(transitionItem);
		transitionItem = nextHandler.willAppear(this, animated, willAppearAnimated);
		if (transitionItem != null) {
			transitionItemList.add(transitionItem);
		}
		transitionItem = nextHandler.contentsWereReplaced(item, this, willAppearAnimated, block, completion,
				revealCompletion, animated);
		if (transitionItem != null) {
			transitionItemList.add(transitionItem);
		}

		// The old handler is told it disappeared only when the handler actually changes.
		if ((currentHandler != null) && !currentHandler.equals(nextHandler)) {
			transitionItem = currentHandler.didDisappear(this, animated);
			if (transitionItem != null) {
				transitionItemList.add(transitionItem);
			}
		}

		// Re-enables the action bar before the caller's completion item runs.
		transitionItem = new TransitionItem("Nav::enableActionBar", new Runnable() {

			@Override
			public void run() {
				mViewerActivity.getViewerActionBar().setClickable(true);
			}
		}, this);
		transitionItemList.add(transitionItem);

		if (completionItem != null) {
			transitionItemList.add(completionItem);
		}

		Log.d(TRANSITION_LOG, "*** start transition");
		// Passing null starts the chain; currentHandler is switched only after the first step has
		// been dispatched.
		transitionCompleted(null);
		currentHandler = nextHandler;

	}

	public void resetCurrentHandler() {
		this.currentHandler = null;
	}

	/**
	 * Pops and runs the front step, and runs a second step at once after a marker-cleaner step,
	 * because that step never reports back. When the queue is empty, it refreshes element
	 * selection and, on the main thread, brings the credit logo to the front in 3D mode.
	 */
	@Override
	public void transitionCompleted(TransitionItem transitionItem) {

		if (transitionItemList.size() > 0) {
			TransitionItem nextItem = transitionItemList.remove(0);
			nextItem.doTransition(mViewerActivity.getViewer3D().getES2Surface(), mViewerActivity);
			if (nextItem.isMarker3DCleanerTransaction()) {
				nextItem = transitionItemList.remove(0);
				nextItem.doTransition(mViewerActivity.getViewer3D().getES2Surface(), mViewerActivity);
			}
		} else {

			// Refresh BIMxElement select after History Item loaded
			mMessageController.refreshBimElementSelect();
			Log.d(TRANSITION_LOG, "*** end transition");

			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					if (mViewerActivity.isIn3DMode()) {
						mViewerActivity.bringCreditLogoToFront();
					}
				}
			});
		}
	}

	public TWMessageController getTWMessageController() {
		return mTWMessageController;
	}

	public void setTWMessageController(TWMessageController tWMessageController) {
		this.mTWMessageController = tWMessageController;
	}

	/**
	 * In 2D mode the zoom rect is normalised so index 1 is at least index 3; {0,0.2,1,0.8} becomes
	 * {0,0.8,1,0.2}. In 3D mode it builds a new item and starts saving. The save task works on the
	 * pending mHistory3DItem, not on the item returned here.
	 */
	public HistoryItem getHistoryItemFromCurrentDocument() {
		if (mViewerActivity != null) {
			HistoryItem item = null;

			switch (mViewerActivity.getMode()) {

			case MODE_2D:
				Viewer2D surface = mViewerActivity.getViewer2D();
				Address2D publisherAddress = surface.getCurrentPublisherItemPage().getAddress2D();

				float[] zoomRect = surface.getCurrentZoomRect(surface.getCurrentIndex());
				if (zoomRect == null) {
					zoomRect = new float[] { 0.0f, 1f, 1f, 0.0f };
				}
				if (zoomRect[3] > zoomRect[1]) {
					float temp = zoomRect[3];
					zoomRect[3] = zoomRect[1]; // TOPLEFT y
					zoomRect[1] = temp; // BOTTOMRIGHT y
				}

				Address2D targetAddress2D = Address2D.CreateAddress2D(publisherAddress, zoomRect);
				item = new HistoryItem2D(targetAddress2D);

				break;

			case MODE_3D:
				item = createHistoryItem3D();
				this.saveCapturedHistory3D();
				break;

			default:
				break;
			}

			return item;
		}

		return null;
	}

	/**
	 * Uses the same first-match rule as openHistoryItemWithOptions and needs historyItemHandlers
	 * to be non-null.
	 */
	public boolean canOpenHistoryItem(HistoryItem item) {
		for (HistoryItemHandler handler : historyItemHandlers) {
			if (handler.canOpen(item)) {
				return true;
			}
		}
		return false;
	}

	// ///////////////////////////////////// NATIVE METHODS
	// ///////////////////////////////////////////

	public native String getHighlightedElementGuid();

	public native void turnOff();

	public native void flip();

	public native void changeBlonde();

	public native void hideGhost();

	public native void placeCutPlane();

	public native void hidePlaneButton();

	public native void setCurrentPublisherItem3DNative(Address3D address3D);

	public native void setCurrentAddress3D(IndexNode address3D);

	public native AddressACObj FindMostRelevant2D(Address3D address3D, boolean scrollBarEnabled);

	public native Address3D FindMostRelevant3D(Address2D address2D, Address3D address3D);

	public native HistoryItem3D getCurrentHistoryItem3D();

	private native void selectElementNative(String guidString);

	private native boolean deselectElementNative(String guidString);
}
