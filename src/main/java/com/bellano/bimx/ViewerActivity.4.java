package com.bellano.bimx;
import com.bellano.bimx.dialogs.LoginAlert;
import com.bellano.bimx.dialogs.OpenInShowElemAlert;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.hm.documentnavigation.DocumentNavigation;
import com.bellano.bimx.hm.documentnavigation.TransitionItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.hm.messaging.MessagingViewPresenter;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.preferences.SettingsListener;
import com.bellano.bimx.utils.CreateShareContentTask;
import com.bellano.bimx.utils.NetLogger;
import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;
import java.util.Arrays;

public class ViewerActivity extends BaseActivity implements Viewer2D.Viewer2DListener,
		SettingsListener, MessagingViewPresenter, MessageController.MessageControllerListener,
		LoginAlert.LoginAlertListener, CreateShareContentTask.ShareContentPresenter
{

	private Viewer3D						mViewer3D;

	/**
	 * Opens a 3D view showing the given elements, optionally clearing the old selection and moving
	 * the camera. Returns true only when navigation was started; every false return has either
	 * shown an alert or a purchase prompt first.
	 */
	public boolean openAndShowElements( String[] elementGuidStrings, final boolean clearPreviousSelection,
						Address3D startAddress, final boolean openingExternalLink, final float cameraPosAndViewDirection[],
						final String originalUrl )
	{
		ArrayList< BXGuid > elementGuids = new ArrayList< BXGuid >();
		if( elementGuidStrings != null )
			for( String elemGuid : elementGuidStrings )
				elementGuids.add( BXGuid.fromString( elemGuid ) );

		// A single empty or invalid guid rejects the whole request before any navigation state is
		// touched.
		boolean containsInvalidLength = false;
		for( BXGuid guid : elementGuids )
			if( guid.IsEmpty() || !guid.IsValid() )
			{
				containsInvalidLength = true;
				break;
			}

		if( containsInvalidLength )
		{
			// The alert lists the offending guids taken from the URL; if none can be listed, a
			// generic missing-element alert is shown instead.
			final ArrayList< String > invalid = invalidGuidsFromGuids( guidsFromUrl( originalUrl ) );
			if( invalid.size() > 0 )
				OpenInShowElemAlert.createMissingOrInvalidGUIDs( OpenInShowElemAlert.ShowElemError.TargetElemMissingCopyGUIDs,
					stringByAppendingGuids( invalid ) ).show( getFragmentManager(), "dialog" );
			else
				OpenInShowElemAlert.create( OpenInShowElemAlert.ShowElemError.TargetElemMissing )
					.show( getFragmentManager(), "dialog" );
			return false;
		}

		BaseApplication app = BaseApplication.getInstance();
		ModelManager manager = ModelManager.Get();
		final HyperDocument hd = manager.GetCurrentDocument();
		// External links need a licensed model; otherwise the purchase alert replaces navigation.
		if( openingExternalLink && !LicenseManager.getInstance().isModelLicensed( manager.GetCurrentHyperModelID() ) )
		{
			LicenseManager.getInstance().purchaseAlert( manager.GetCurrentHyperModelID(),
				LicenseManager.PurchaseAlertCause.ExternalLinkOpening, getFragmentManager() );
			return false;
		}
		else if( openingExternalLink )
		{
			BaseApplication application = (BaseApplication) getApplicationContext();
			// For a licensed external link, the current navigation handler is reset before the
			// target is chosen.
			application.getDocumentNavigation().resetCurrentHandler();
		}

		Address3D targetAddress = startAddress;
		// Without a start address, the current 3D publisher item is preferred when it holds every
		// requested element. With no elements it always qualifies, because destSelected starts
		// true.
		if( targetAddress == null )
		{
			Address3D currentPublisherItem = app.getDocumentNavigation().getCurrentPublisherItem3D();
			if( currentPublisherItem != null )
			{
				boolean destSelected = true;
				for( BXGuid elem : elementGuids )
				{
					destSelected = destSelected
						&& currentPublisherItem.GetPublisherItem3D().HasElement( elem );
					if( !destSelected )
						break;
				}

				if( destSelected )
					targetAddress = currentPublisherItem;
			}
			// Otherwise the first publisher item holding all requested elements is used.
			if( targetAddress == null )
			{
				for( Address3D addr : hd.Get3DPublisherItems() )
				{
					boolean destSelected = true;
					for( BXGuid elem : elementGuids )
					{
						destSelected = destSelected
							&& addr.GetPublisherItem3D().HasElement( elem );
						if( !destSelected )
							break;
					}
					if( destSelected )
					{
						targetAddress = addr;
						break;
					}
				}
			}
		}

		if( targetAddress != null )
		{
			// Even with a target, every guid is checked against it, so a partial match is reported
			// rather than opened.
			final ArrayList< String > invalidOrMissing = invalidOrMissingGuidsFromGuids(
				originalUrl == null ? new ArrayList< String >( Arrays.asList( elementGuidStrings ) )
					: guidsFromUrl( originalUrl ), targetAddress );
			if( invalidOrMissing.size() > 0 )
			{
				OpenInShowElemAlert.createMissingOrInvalidGUIDs( OpenInShowElemAlert.ShowElemError.TargetElemMissingCopyGUIDs,
					stringByAppendingGuids( invalidOrMissing ) ).show( getFragmentManager(), "dialog" );
				return false;
			}

			final HistoryItem3D dest = new HistoryItem3D( targetAddress );
			// The jump to the destination is made without animation.
			dest.setPlayAnimation( false );
			// The counter is read now so the background thread can wait for at least one frame
			// rendered after this call before navigating.
			final int startRenderCounter = getViewer3D().getES2Surface().getRenderCounter();
			// Polling runs off the UI thread so the 100 ms sleeps never block it; the navigation
			// itself is posted back with runOnUiThread.
			new Thread() {
				@Override
				public void run()
				{
					/* Wait until the 3D surface has rendered a new frame */
					while( getViewer3D().getES2Surface().getRenderCounter() <= startRenderCounter )
					{
						try
						{
							Thread.sleep( 100 );
						}
						catch( InterruptedException e )
						{
							e.printStackTrace();
						}
					}

					runOnUiThread( new Runnable() {
						@Override
						public void run()
						{
							final TransitionItem transToModel = new TransitionItem(
								"RepPoint", new Runnable() {
									@Override
									public void run()
									{
										if( BIMxEngine.isRunning() && BIMxEngine.hasMobileCamera() )
											if( mViewer3D != null )
											{
												ES2ViewerSurface es2surface = mViewer3D.getES2Surface();
												if( es2surface != null )
												{
													// Selection and camera calls run on the GL thread
													// through queueEvent, after the transition to the
													// model has happened.
													es2surface.queueEvent( new Runnable() {
														@Override
														public void run()
														{
															/* Disable any existing selection */
															if( clearPreviousSelection )
															{
																DocumentNavigation nav = BaseApplication.getInstance()
																	.getDocumentNavigation();
																if( nav != null )
																{

																	MessageController mc = nav.getMessageController();
																	if( mc != null )
																	{
																		mc.getSelectedElements().clear();
																		BIMxEngine.deselectAll();
																	}
																}
															}

															// Six floats are taken as a position and a view
															// direction, passed in that order to
															// changeCameraPosition.
															final boolean hasCamera = cameraPosAndViewDirection != null
																&& cameraPosAndViewDirection.length == 6;
															/* Select elements */
															if( elementGuidStrings != null )
																for( String guid : elementGuidStrings )
																{
																	getNavigation().getMessageController()
																		.addSelectedElement( guid );
																}

															/* Change the camera position, if there is */
															if( hasCamera )
															{
																BIMxEngine.changeCameraPosition(
																	cameraPosAndViewDirection[0],
																	cameraPosAndViewDirection[1],
																	cameraPosAndViewDirection[2],
																	cameraPosAndViewDirection[3],
																	cameraPosAndViewDirection[4],
																	cameraPosAndViewDirection[5] );
															}
															/*
															 * No camera data,
															 * but a position to
															 * look at the element
															 * from is given
															 */
															else if( cameraPosAndViewDirection != null
																&& cameraPosAndViewDirection.length == 3 )
															{
																// A three-value camera array is treated as a point
																// to look from, which only applies to a single
																// element; with several elements nothing moves the
																// camera in this branch.
																if( elementGuidStrings.length == 1 )
																	BIMxEngine.changeCameraPositionAndLookAtElem(
																		cameraPosAndViewDirection[0],
																		cameraPosAndViewDirection[1],
																		cameraPosAndViewDirection[2],
																		elementGuidStrings[0] );
															}
															/* Look at the given elements */
															else if( elementGuidStrings.length > 0 )
															{
																BIMxEngine.changeCameraPositionToLookAtElems( elementGuidStrings );
															}

															if( originalUrl != null )
															{
																ArrayList< String > selectionGroups = parseSelectionGroupGuids( originalUrl );
																MessageController messageController = getNavigation()
																	.getMessageController();
																// Groups from the URL are added only if not already
																// selected, compared ignoring case, so no guid is
																// selected twice.
																for( int i = 0; i < selectionGroups.size(); i++ )
																{
																	final String elementGuid = selectionGroups
																		.get( i );
																	boolean alreadySelected = false;
																	for( String guid : messageController
																		.getSelectedElements() )
																		if( guid
																			.equalsIgnoreCase( elementGuid ) )
																		{
																			alreadySelected = true;
																			break;
																		}
																	if( !alreadySelected )
																		messageController
																			.addSelectedElement( elementGuid );
																}
																BIMxEngine.setSelectionGroups( originalUrl );
															}

															if( openingExternalLink
																&& (elementGuidStrings != null || hasCamera) )
																NetLogger.ExternalLinkOpened(
																	hd.Get3DPublisherItems().size(),
																	hd.GetPublisherItems().size(),
																	hasCamera );
														}
													} );
												}
											}
									}
								}, getNavigation() );
							// The thread value 2 is passed as it stands to the transition.
							transToModel.setThread( 2 );
							getNavigation().openHistoryItem( dest, transToModel, false );
						}
					} );
				}
			}.start();
			return true;
		}
		else
		{
			// No item holds all elements. Missing guids are reported against the first publisher
			// item only; with no items, the generic alert is shown.
			ArrayList< Address3D > allAddr = hd.Get3DPublisherItems();
			if( allAddr.size() > 0 )
			{
				final ArrayList< String > missing = missingGuidsFromGuids( guidsFromUrl( originalUrl ), allAddr.get( 0 ) );
				if( missing.size() > 0 )
					OpenInShowElemAlert.createMissingOrInvalidGUIDs( OpenInShowElemAlert.ShowElemError.TargetElemMissingCopyGUIDs,
						stringByAppendingGuids( missing ) ).show( getFragmentManager(), "dialog" );
				else
					OpenInShowElemAlert.create( OpenInShowElemAlert.ShowElemError.TargetElemMissing )
						.show( getFragmentManager(), "dialog" );
			}
			else
				OpenInShowElemAlert.create( OpenInShowElemAlert.ShowElemError.TargetElemMissing )
					.show( getFragmentManager(), "dialog" );
			return false;
		}
	}
}
