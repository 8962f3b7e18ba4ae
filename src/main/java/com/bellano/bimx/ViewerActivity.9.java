package com.bellano.bimx;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bellano.bimx.dialogs.BookmarkAlert;
import com.bellano.bimx.dialogs.LoginAlert;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.engine.Gallery;
import com.bellano.bimx.hm.documentnavigation.BookMark;
import com.bellano.bimx.hm.documentnavigation.BookMarkManagerController;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView;
import com.bellano.bimx.hm.documentnavigation.BookmarkManager;
import com.bellano.bimx.hm.documentnavigation.PresentationController;
import com.bellano.bimx.hm.documentnavigation.TransitionItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.documentnavigation.marker.MarkerManagerController;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.AddressACObj;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.hm.messaging.MessagingViewPresenter;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.modelviewer.ViewerActionBar;
import com.bellano.bimx.preferences.SettingsListener;
import com.bellano.bimx.utils.CreateShareContentTask;
import com.bellano.bimx.utils.NetLogger;
import com.bellano.bimx.utils.SettingsHelper;
import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;

public class ViewerActivity extends BaseActivity
	implements Viewer2D.Viewer2DListener, SettingsListener, MessagingViewPresenter, MessageController.MessageControllerListener,
	LoginAlert.LoginAlertListener, CreateShareContentTask.ShareContentPresenter
{
	public static volatile ViewerActivity mViewerActivity;

	private ViewerActionBar mViewerActionbar;
	private BookmarkCardView mBookmarkCardView;

	private Viewer2D mViewer2D;
	private Viewer3D mViewer3D;
	private MODE mMode;
	private boolean mIsTablet;

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	public void jumpToGhost(final boolean onThread, final String augmentedRealityTargetId) {
	}

	private ArrayList<String> invalidGuidsFromGuids( ArrayList<String> guidStringList ) {
		ArrayList<String> invalidGuidStringList = new ArrayList<>();

		for ( String guidString : guidStringList ) {
			BXGuid guid = BXGuid.fromString( guidString );
			if ( !guid.IsValid() ) {
				invalidGuidStringList.add( guidString );
			}
		}

		return invalidGuidStringList;
	}

	/**
	 * Invalid GUIDs are skipped here, so the result holds only well-formed GUIDs missing from the
	 * model view.
	 */
	private ArrayList<String> missingGuidsFromGuids( ArrayList<String> guidStringList, Address3D modelView3D ) {
		ArrayList<String> missingGuidStringList = new ArrayList<>();

		for ( String guidString : guidStringList ) {
			BXGuid guid = BXGuid.fromString( guidString );
			if ( guid.IsValid() ) {
				if ( !modelView3D.GetPublisherItem3D().HasElement( guid ) ) {
					missingGuidStringList.add( guidString );
				}
			}
		}

		return missingGuidStringList;
	}

	/**
	 * Collects every entry that either fails to parse as a valid GUID or names an element absent
	 * from the model view, keeping the input order and any duplicates.
	 */
	private ArrayList<String> invalidOrMissingGuidsFromGuids( ArrayList<String> guidStringList, Address3D modelView3D ) {
		ArrayList<String> invalidOrMissingGuidStringList = new ArrayList<>();

		for ( String guidString : guidStringList ) {
			BXGuid guid = BXGuid.fromString( guidString );
			if ( guid.IsValid() ) {
				if ( !modelView3D.GetPublisherItem3D().HasElement( guid ) ) {
					invalidOrMissingGuidStringList.add( guidString );
				}
			} else {
				invalidOrMissingGuidStringList.add( guidString );
			}
		}

		return invalidOrMissingGuidStringList;
	}

	/**
	 * Joins entries with ", "; for ["a","b"] this gives "a, b", and an empty list gives "".
	 */
	private String stringByAppendingGuids( ArrayList<String> guidStringList ) {
		String outputString = "";

		for ( String guidString : guidStringList ) {
			if ( outputString.length() > 0 ) {
				outputString += ", ";
			}
			outputString += guidString;
		}

		return outputString;
	}

	public boolean isMarkersEnabled() {
		// Presentation mode always hides markers, whatever the marker setting says.
		boolean mRetValue = SettingsHelper.isMarkerEnabled(this);
		if (isInPresentationMode())
			return false;
		return mRetValue;
	}

	public void closeMeasureTool() {
		// Only the measure tool of the active viewer is closed; any mode other than 3D is treated
		// as 2D.
		if(mMode == MODE.MODE_3D) {
			if ( mViewer3D.isInMeasureMode() ) {
				mViewer3D.toggleMeasureMode3D();
			}
		} else {
			if ( mViewer2D.isInMeasureMode() ) {
				mViewer2D.toggleMeasureMode2D();
			}
		}
	}

	public class BookMarkLisenerImp implements BookMarkManagerController.BookMarkControllerListener
	{

		@Override
		public void closePopup() {
			mViewerActionbar.setClickable( true );
			showActionBar( true );
			closeBookMarkManager();
		}

		@Override
		public void clickFitOnScreen() {
			mViewerActionbar.setClickable( true );
			showActionBar( true );
			closeBookMarkManager();
			addCurrentDocumentToHistory();
			if ( mMode.equals( MODE.MODE_2D ) ) {
				mViewer2D.fitToScreen();
			} else {
				mViewer3D.fitToScreen();
			}
		}

		@Override
		public void clickHomeView() {
			mViewerActionbar.setClickable( true );
			showActionBar( true );
			closeBookMarkManager();
			addCurrentDocumentToHistory();

			if (mMode == MODE.MODE_3D) {
				mViewer3D.homeView();
			}
		}

		@Override
		public void clickActualSize(BookMark bookMark) {
			mViewerActionbar.setClickable( true );
			showActionBar( true );
			closeBookMarkManager();
			if (mMode == MODE.MODE_2D) {
				getViewer2D().actualSize(-1);
			}
		}

		@Override
		public void onRelevant2DSelected(final HistoryItem2D historyItem) {
			mViewerActionbar.setClickable( true );
			showActionBar( true );
			closeBookMarkManager();

			addCurrentDocumentToHistory();

			boolean playAnimation = false;

			// Outside 2D mode the 2D item is replaced by the object under its zoom and animated,
			// so the jump from 3D lands on that object; in 2D mode it opens unchanged.
			if ( !mMode.equals( MODE.MODE_2D ) ) {
				AddressACObj zoomOutGhost = historyItem.getPublisherItem().PickACObjectFromZoom();
				if ( zoomOutGhost != null ) {
					historyItem.setPublisherItem( zoomOutGhost );
					historyItem.setPlayAnimation( true );
					playAnimation = true;
				}
			}

			getNavigation().openHistoryItem( historyItem, null, playAnimation );
		}

		@Override
		public void onRelevant3DSelected( final HistoryItem2D item ) {
			if ( mMode.equals( MODE.MODE_2D ) ) {
				final Address3D relevant3d = getNavigation().FindMostRelevant3D( item.getPublisherItem(), getNavigation().getCurrentPublisherItem3D() );
				if ( relevant3d != null ) {
					mViewerActionbar.setClickable( true );
					showActionBar( true );
					closeBookMarkManager();

					// Finding the ghost and opening the 3D item runs off the UI thread; the UI is
					// restored beforehand on the calling thread, and only when a relevant 3D view
					// was found.
					new Thread() {
						@Override
						public void run() {
							Address2D publisherItem = item.getPublisherItem();
							HistoryItem3D historyItem3D = new HistoryItem3D( relevant3d );

							historyItem3D.setGhost(publisherItem.PickACObjectFromZoom());

							getNavigation().openHistoryItem( historyItem3D, null, false );
						}
					}.start();
				}
			} else {
				// In 3D mode the ghost is shown in the 3D view already open; when the 2D zoom
				// holds no object nothing happens and the bookmark manager stays open.
				final AddressACObj ghostAcObj = item.getPublisherItem().PickACObjectFromZoom();

				if ( ghostAcObj != null ) {
					mViewerActionbar.setClickable( true );
					showActionBar( true );
					closeBookMarkManager();

					new Thread() {
						@Override
						public void run() {
							Address3D currentPublisherItem3D = getNavigation().getCurrentPublisherItem3D();
							HistoryItem3D historyItem3D = new HistoryItem3D( currentPublisherItem3D );

							historyItem3D.setGhost( ghostAcObj );

							getNavigation().openHistoryItem( historyItem3D, null, false );
						}
					}.start();
				}
			}
		}

		@Override
		public void onFavorite2DSelected(HistoryItem2D historyItem) {
			mViewerActionbar.setClickable( true );
			showActionBar( true );
			closeBookMarkManager();
			addCurrentDocumentToHistory();

			// Opening a 2D favorite from 3D is animated; from 2D it is not.
			if ( MODE.MODE_2D.equals( mMode ) ) {
				getNavigation().openHistoryItem( historyItem, null, false );
			} else  {
				getNavigation().openHistoryItem( historyItem, null, true );
			}
		}

		@Override
		public void onFavorite3DSelected(HistoryItem3D historyItem) {
			mViewerActionbar.setClickable( true );
			showActionBar( true );
			closeBookMarkManager();
			addCurrentDocumentToHistory();

			getNavigation().openHistoryItem( historyItem, null, false );
		}

		@Override
		public void onHistory2DSelected(HistoryItem2D historyItem) {
			mViewerActionbar.setClickable( true );
			showActionBar( true );

			ModelManager modelManager = ModelManager.Get();
			BookmarkManager bookmarkManager = modelManager.getBookmarkManager();
			bookmarkManager.setHistoryIndex( historyItem );
			// The history index is first set from the selected item and then moved back by one, so
			// the index ends one below that item's own position; openHistoryItem below is expected
			// to advance it again when the item is reopened.
			bookmarkManager.setHistoryIndex( bookmarkManager.getHistoryIndex() - 1 );

			// On tablets the bookmark manager stays open so more history items can be picked in a
			// row.
			if ( !mIsTablet ) {
				// phone case: close the bookmark manager after selecting history item
				closeBookMarkManager();
			}

			getNavigation().openHistoryItem( historyItem, null, false );
		}

		@Override
		public void onHistory3DSelected(HistoryItem3D historyItem) {
			mViewerActionbar.setClickable( true );
			showActionBar( true );

			ModelManager modelManager = ModelManager.Get();
			BookmarkManager bookmarkManager = modelManager.getBookmarkManager();
			bookmarkManager.setHistoryIndex( historyItem );
			bookmarkManager.setHistoryIndex( bookmarkManager.getHistoryIndex() - 1 );

			if ( !mIsTablet ) {
				// phone case: close the bookmark manager after selecting history item
				closeBookMarkManager();
			}

			getNavigation().openHistoryItem(historyItem, null, false);
		}

		@Override
		public void onFavoriteDeleteAll() {
			BookmarkAlert.create( BookmarkAlert.Type.DeleteAllFavorite ).show( getFragmentManager(), "dialog" );
		}

		@Override
		public void onHistoryDeleteAll() {
			BookmarkAlert.create( BookmarkAlert.Type.DeleteAllHistory ).show( getFragmentManager(), "dialog" );
		}
	}

	public class MarkerManagerListenerImp implements MarkerManagerController.MarkerManagerViewListener
	{
		@Override
		public void onMarkerTarget2DSelected(BookMark bookMark) {
			addCurrentDocumentToHistory();

			removeMarkerPopup();
			closeMeasureTool();

			Address2D targetAddress = bookMark.getHistoryItem2D().getPublisherItem();
			// The zoom rectangle narrows the target sheet to the bookmarked area, and the object
			// is picked from that area rather than from the whole sheet.
			Address2D zoomAddress = Address2D.CreateAddress2D( targetAddress, bookMark.getHistoryItem2D().getZoomRect() );
			AddressACObj ghost = zoomAddress.PickACObjectFromZoom();
			// With an object under the zoom, the item is opened on that object with its zoom
			// rectangle kept and animated; otherwise the plain target sheet opens without
			// animation.
			if ( ghost != null ) {
				HistoryItem2D historyItem2D = new HistoryItem2D( ghost );
				historyItem2D.setPlayAnimation(true);
				historyItem2D.setZoomrect(bookMark.getHistoryItem2D().getZoomRect());
                getNavigation().openHistoryItem(historyItem2D, (TransitionItem)null, true);
			} else {
				HistoryItem2D historyItem2D = new HistoryItem2D( targetAddress );
                getNavigation().openHistoryItem(historyItem2D, (TransitionItem)null, false);
			}
		}

		@Override
		public void onMarkerTarget3DSelected(BookMark bookMark) {
			removeMarkerPopup();
			closeMeasureTool();

			final HistoryItem2D item = bookMark.getHistoryItem2D();
			final Address2D targetAddress = item.getPublisherItem();
			Address2D zoomAddress = Address2D.CreateAddress2D( targetAddress, bookMark.getHistoryItem2D().getZoomRect() );
			AddressACObj ghost = zoomAddress.PickACObjectFromZoom();
			if ( ghost != null ) {
				// The ghost picked from the marker's zoom rectangle is shown inside the 3D view
				// most related to the marker's 2D target, preferring the currently open 3D view as
				// the reference.
				Address3D relevant3d = getNavigation().FindMostRelevant3D( targetAddress, getNavigation().getCurrentPublisherItem3D() );
				HistoryItem3D historyItem3d = new HistoryItem3D( relevant3d );

				// Already in 3D the camera moves without an animation; coming from 2D the switch
				// to 3D is animated.
				if( MODE.MODE_3D.equals( mMode ) ) {
					historyItem3d.setPlayAnimation( false );
				} else  {
					historyItem3d.setPlayAnimation( true );
				}

				historyItem3d.setGhost(ghost);

				// The current document is recorded only once the ghost exists, so a marker with
				// nothing under its zoom rectangle neither navigates nor adds a history entry.
				addCurrentDocumentToHistory();

				TransitionItem transitionItem = new TransitionItem("RepPoint", new Runnable() {
					@Override
					public void run() {
						// Runs as a transition step after the 3D view opens; the stored
						// representative point is applied only when the bookmark's preview cell
						// data exists and carries one, otherwise the ghost view is left as opened.
						if (item.getPreviewCellData() != null && item.getPreviewCellData().hasRepPoint()) {
							BIMxEngine.useRepPoint(item.getPreviewCellData());
						}
					}
				}, getNavigation() );
				// The transition is bound to thread 2; the runnable touches engine state, so it
				// must not run on the calling thread.
				transitionItem.setThread( 2 );

                getNavigation().openHistoryItem(historyItem3d, transitionItem, false);
			}
		}
	}

	public static void adjustInfoButton( final float verticalPosition, final float horizontalPosition ) {
	}

	public static void showLostLabel(boolean show) {
	}

	private class BookmarkCardViewEventListener implements BookmarkCardView.BookmarkCardViewEventListener
	{
		public BookmarkCardViewEventListener() {
		}

		@Override
		public void onHomeViewClicked() {
			addCurrentDocumentToHistory();

			if (mMode == MODE.MODE_3D) {
				mViewer3D.homeView();
			}
		}

		@Override
		public void onFitToScreenClicked() {
			addCurrentDocumentToHistory();

			if (mMode == MODE.MODE_2D) {
				mViewer2D.fitToScreen();
			} else {
				mViewer3D.fitToScreen();
			}
		}

		@Override
		public void onActualSizeClicked() {
			if (mMode == MODE.MODE_2D) {
				mViewer2D.actualSize(-1);
			}
		}

		@Override
		public void onFavoriteItemSelected( final HistoryItem item) {
			addCurrentDocumentToHistory();
			openHistoryItemWithAnimation(item, true);
		}

		@Override
		public void onGalleryItemSelected( final int galleryItemIndex ) {
			if ( mMode == MODE.MODE_2D ) {
				goTo3DGallery();
			}

			// Gallery calls are queued on the 3D GL surface so they run on its render thread; in
			// 2D the 3D gallery is opened first so the surface is in use.
			mViewer3D.getES2Surface().queueEvent(new Runnable() {
				@Override
				public void run() {
					// Looping is switched off before a video item plays; still items leave the
					// loop setting as it was.
					if ( Gallery.isVideo( galleryItemIndex ) ) {
						Gallery.setLoopModeEnabled( false );
					}
					Gallery.startAtIndex( galleryItemIndex );
				}
			});
		}

		@Override
		public void onHistoryItemSelected( HistoryItem item ) {
			ModelManager modelManager = ModelManager.Get();
			BookmarkManager bookmarkManager = modelManager.getBookmarkManager();
			bookmarkManager.setHistoryIndex(item);
			// Same as the bookmark manager's history handlers: set the index to the chosen item,
			// then step it back one so reopening the item lands on it rather than past it.
			bookmarkManager.setHistoryIndex(bookmarkManager.getHistoryIndex() - 1);

			openHistoryItemWithAnimation(item, true);
		}

		@Override
		public void createNewFavorite( final String itemName ) {
			// The 3D capture runs on the 3D viewer's event queue; onFavoriteItemCreationStarted is
			// called first, on the calling thread.
			if (mMode == MODE.MODE_3D) {
				onFavoriteItemCreationStarted();

				mViewer3D.queueEvent(new Runnable() {
					@Override
					public void run() {
						getNavigation().captureHistoryItem3D(true, itemName);
						getNavigation().saveCapturedHistory3D();
					}
				});
			} else {
				HistoryItem historyItem = getNavigation().getHistoryItemFromCurrentDocument();
				// A 2D favorite is saved only when the current document yields a 2D history item;
				// any other result creates nothing and fires no start or finish event.
				if ( historyItem instanceof HistoryItem2D ) {
					onFavoriteItemCreationStarted();

					HistoryItem2D historyItem2D = (HistoryItem2D)historyItem;
					historyItem.setName(itemName);
					historyItem.setZonesEnabled( SettingsHelper.isZoneEnabled(ViewerActivity.this) );
					// Zoom, normalized zoom and scale are all read for the current 2D index, so
					// the favorite restores the exact view.
					historyItem2D.setZoomrect( mViewer2D.getCurrentZoomRect( mViewer2D.getCurrentIndex() ) );
					historyItem2D.setNormalizedZoomRect( mViewer2D.getCurrentNormalizedZoomRect( mViewer2D.getCurrentIndex() ) );
					historyItem2D.setScale( mViewer2D.getCurrentScale( mViewer2D.getCurrentIndex() ) );

					ModelManager.Get().getBookmarkManager().addToFavorites(historyItem2D);

					onFavoriteItemCreationFinished();
				}
			}
		}

		@Override
		public void onFavoriteItemDeleted(HistoryItem item) {
			refreshTree();
		}

		@Override
		public void onAllFavoriteItemsDeleted() {
			refreshTree();
		}

		@Override
		public void onStartPresentation( final PresentationController.BookmarkItemType bookmarkItemType, final int visibleStaticItemCount,
			final int visibleMovieItemCount )
		{
			int hyperModelId = ModelManager.Get().GetCurrentHyperModelID();

			LicenseManager licenseManager = LicenseManager.getInstance();

			// An unlicensed model shows the purchase dialog and never starts the presentation.
			if ( !licenseManager.isModelLicensed( hyperModelId ) ) {
				licenseManager.purchaseAlert( hyperModelId, LicenseManager.PurchaseAlertCause.StartPresentation, mViewerActivity.getFragmentManager() );
				return;
			}

			final BookmarkCardView.PreviewImageResources previewImageResources = new BookmarkCardView.PreviewImageResources();
			// The presentation opens only after the card has finished closing; it is logged only
			// when opening succeeds.
			mBookmarkCardView.closeCard(true, previewImageResources, new Runnable() {
				@Override
				public void run() {
					if (openPresentationMode(bookmarkItemType, previewImageResources)) {
						NetLogger.presentationStarted(bookmarkItemType, visibleStaticItemCount, visibleMovieItemCount);
					}
				}
			});
		}
	}

	public class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) 
		{
			// 3D settings are reloaded only after a model has loaded; the 2D viewer is updated on
			// every change regardless.
			if( getViewer3D() != null && mViewer3D.isModelIsLoaded() == true) 
			{
				mViewer3D.reloadPreferences();
				mViewer3D.refreshJoystickState();
				int itemID = -1;
				switch ( s ) {
					case "settings_camera_view_cone":
						itemID = 0;
						break;
					case "settings_shading":
						itemID = 1;
						break;
					case "settings_stereo_3d":
						itemID = 2;
						break;
					case "markers_show":
						itemID = 3;
						break;
					case "zones_show":
						itemID = 4;
						break;
					default:
						break;
				}
				// Only these five keys refresh the gallery state; any other key, including a null
				// one via the switch, leaves itemID at -1.
				if ( itemID == 0 || itemID == 1 || itemID == 2 || itemID == 3 || itemID == 4 ) {
					mViewer3D.refreshGalleryState();
				}
				mViewer3D.setMarkersEnabled();
				mViewer3D.setZonesEnabled();
			}
			if( getViewer2D() != null ) 
			{
				mViewer2D.LeftHandState();
				mViewer2D.setMarkersEnabled();
				mViewer2D.setZonesEnabled();
				mViewer2D.setMiniMapVisible();
				mViewer2D.onUnitChanged();
			}
		}
	}

	public enum MODE {
		TREE, MODE_2D, MODE_3D, INITIAL, MODE_SETTINGS;
	}

	@Override
	public void openStorageAccessPicker() {}

	@Override
	public void openTransferSite() {}

}
