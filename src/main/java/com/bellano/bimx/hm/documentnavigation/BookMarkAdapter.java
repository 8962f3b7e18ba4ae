/*
 * Binds a list of BookMark rows to list-view rows of five kinds: section headers, 2D history items
 * with tileset thumbnails and zoom rectangles, 3D history items with preview images, a "show more"
 * row and command rows. getItemViewType maps each row's RowType to an index from 0 to 4, and
 * getView inflates or reuses a row for that index, fills in its text and image, and wires its
 * clicks to whichever listeners are set. Thumbnails are loaded asynchronously through the shared
 * BIMxFilePreviewQueue, and a BitmapTag on each image view lets a later bind skip reloading the
 * same path. The displayed list is changed in place by ShowAllInHeader, which splices in entries
 * from the full list and then calls notifyDataSetChanged.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.bitmap.BIMxFilePreviewQueue;
import com.bellano.bimx.hm.bitmap.BIMxFileRequest;
import com.bellano.bimx.hm.bitmap.BIMxTilesetRequest;
import com.bellano.bimx.hm.bitmap.BitmapTag;
import com.bellano.bimx.hm.bitmap.PostAction;
import com.bellano.bimx.hm.bitmap.ZoomRectAction;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.documentnavigation.marker.MarkerManagerController;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;
import com.bellano.bimx.hm.hyperdocument.TileSet;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.modelbrowser.ListHeader;
import com.bellano.bimx.hm.modelmanager.ModelManager;

import java.util.ArrayList;

public class BookMarkAdapter extends BaseAdapter {

	public static final String TAG = "loadImage_thread";
	
	//Favorite
	private BookMarkFavoriteView.FavoriteListViewListener mFavoriteListener;
	//Relevant
	private BookMarkRelevantView.RelevantListViewListener mRelevantListener;
	//History
	private BookMarkHistoryView.HistoryListViewListener mHistoryListener;
	//MarkerManagerView
	private MarkerManagerController.MarkerManagerViewListener mMarkerManagerViewListener;
	
	/**
	 * Only open 2D rows read this flag, as one of the two conditions for showing the "open in 3D"
	 * button.
	 */
	private boolean mRelevant;
	/**
	 * Chooses which command rows get an icon, text and click handler: fit-to-screen and home view
	 * in 3D mode, otherwise actual size and fit-to-screen.
	 */
	private ViewerActivity.MODE mMode;
	private final Context mContext;
	

	/**
	 * Full bookmark list, read by ShowAllInHeader to find the rows hidden under a "show more"
	 * entry; it is never modified here.
	 */
	private ArrayList<BookMark> mAllBookMarks;
	/**
	 * Rows actually displayed; getCount, getItem and getItemViewType index into it, and
	 * ShowAllInHeader inserts into and removes from it.
	 */
	private ArrayList<BookMark> mBookMarkList;
	LayoutInflater mInflater;
	/**
	 * Shared queue that loads thumbnails asynchronously and takes back bitmaps for recycling when
	 * a row is rebound.
	 */
	BIMxFilePreviewQueue mImageQueue;
	
	/**
	 * These four listeners are called when a collapsed row is tapped; every non-null one is
	 * notified, not only the first.
	 */
	private FavoriteAdapterListener mFavoriteAdapterListener;
	private RelevantAdapterListener mRelevantAdapterListener;
	private HistoryAdapterListener mHistoryAdapterListener;
	private MarkerManagerListener mMarkerManagerListener;
	
	/**
	 * The two lists are stored as given, so inserts made by ShowAllInHeader also appear in the
	 * caller's list object.
	 */
	public BookMarkAdapter(View view, BIMxFilePreviewQueue imageQueue, Context context, ArrayList<BookMark> bookMarks, ViewerActivity.MODE mode, boolean relevant, ArrayList<BookMark> allBookMarks) {
		mInflater = LayoutInflater.from(context);
		mAllBookMarks = allBookMarks;
		mBookMarkList = bookMarks;
		mMode = mode;
		mRelevant = relevant;
		mContext = context;
		mImageQueue = imageQueue;
	}
	
	public void setFavoriteListViewListener (BookMarkFavoriteView.FavoriteListViewListener ls) {
		mFavoriteListener = ls;
	}
	
	public void setHistoryListViewListener (BookMarkHistoryView.HistoryListViewListener ls) {
		mHistoryListener = ls;
	}
	
	/**
	 * The relevant listener is also read while binding a 2D row, where it stops the first zoom
	 * rect from being promoted, so it should be set before rows are bound.
	 */
	public void setRelevantListViewListener (BookMarkRelevantView.RelevantListViewListener ls) {
		mRelevantListener = ls;
	}
	
	@Override
	public int getCount() {
		return mBookMarkList.size();
	}

	@Override
	public Object getItem(int position) {
		return mBookMarkList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift when ShowAllInHeader inserts rows.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the five indices 0 to 4 that getItemViewType returns, so the list view
		// recycles a row only into a row of the same kind.
		return 5;
	}

	/**
	 * Called with the tapped row's position and its top offset in pixels inside the list, read
	 * with getTop.
	 */
	public interface FavoriteAdapterListener {
		void FavoriteItemOpen(BookMark item, int position, int height);
	}
	
	public interface RelevantAdapterListener {
		void RelevantItemOpen(BookMark item, int position, int height);
	}
	
	public interface HistoryAdapterListener {
		void HistoryItemOpen(BookMark item, int position, int height);
	}
	
	public interface MarkerManagerListener {
		void MarkerOpenItem(BookMark item, int position, int height);
	}
	
	public void setMarkerManagerViewListener (MarkerManagerController.MarkerManagerViewListener ls) {
		mMarkerManagerViewListener = ls;
	}

	/**
	 * Returns early when the tag already holds the same thumbnail path. Otherwise it recycles the
	 * old bitmap back into the queue, clears the zoom rects and image, stores a fresh tag and
	 * queues a tileset request carrying the depth and post action.
	 */
	private void load2DImage ( int position, ZoomRectImageView image, HistoryItem2D item, int depth, PostAction postAction ) {
		BitmapTag tag = (BitmapTag)image.getTag(R.id.bitmap_tag_id);
		if ( tag != null ) {
			if ( tag.mUrl.equals ( item.getThumbnailPath () ) ) return;
			if ( tag.mBitmap != null ) {
				mImageQueue.recycle ( tag.mBitmap );
				tag.mBitmap = null;
			}
		}
		//NOTE: We have to clear the zoom rect otherwise block images will get the zoom rect of the previous image.
		image.setZoomRects(null, null, -1.0f, -1.0f);
		
		// Blanks the recycled view so the previous row's thumbnail does not show while the new one
		// loads.
		image.setImageBitmap ( null );
		// The tag is set before the request is queued, so a rebind that comes before the load
		// finishes still matches the path and skips a second request.
		image.setTag( R.id.bitmap_tag_id, new BitmapTag( item.getThumbnailPath (), null, position ) );
		mImageQueue.addRequest ( new BIMxTilesetRequest ( item.getPublisherItem().GetPublisherItem2D (),  image, postAction, depth ) );
	}

	/**
	 * Unlike the 2D loader, this compares against the view's plain tag, not the bitmap_tag_id
	 * slot, and it does not set a tag itself before queuing the file request.
	 */
	private void load3DImage (  HistoryItem3D item, ImageView image ) {
		BitmapTag tag = (BitmapTag)image.getTag();
		if ( tag != null ) {
			if ( tag.mUrl.equals ( item.getPreviewPath () ) ) return;
		}
		image.setImageBitmap ( null );
		mImageQueue.addRequest ( new BIMxFileRequest ( item.getPreviewPath (), image ) );
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View rowView = convertView;
		final BookMark data = (BookMark)this.getItem(position);

		if (BookMarkAdapter.this.getItemViewType(position) == 0) {
			// A header row only shows the section header's name.
			ListHeader header = new ListHeader(data.getSectionHeader());
			if (convertView == null) {
	            rowView = mInflater.inflate(R.layout.bookmark_sectionheader_view, null);
	            // The row is inflated with no parent, so the layout's own root size is not applied
	            // and the height is set here from a dimension. A recycled header already has these
	            // params.
	            AbsListView.LayoutParams parms = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)mContext.getResources().getDimension(R.dimen.bookmark_sectionheader_height));
	            rowView.setLayoutParams(parms);
	        }
	        TextView headerText = (TextView)rowView.findViewById(R.id.header_title);
	        headerText.setText(header.getName());
		}
		else if (this.getItemViewType(position) == 1) {
			
			if (convertView == null) {
				rowView = mInflater.inflate(R.layout.bookmark_item_view, null);
			}
			
			final ZoomRectImageView imageView = (ZoomRectImageView) rowView.findViewById(R.id.bookmark_list_preview_image);
			final TextView commandText = (TextView) rowView.findViewById(R.id.bookmark_item_image_command_text);
			final TextView subPathText = (TextView)rowView.findViewById(R.id.bookmark_item_image_command_subpath_text);
			// Visibility is set in both branches because a recycled row may have been hidden or
			// shown by an earlier bind.
			if (TextUtils.isEmpty(data.getHistoryItem2D().getSubPath())) {
				subPathText.setVisibility(View.GONE);
			}
			else {
				subPathText.setVisibility(View.VISIBLE);
				subPathText.setText(data.getHistoryItem2D().getSubPath());
			}
			
			final Address2D address = data.getHistoryItem2D().getPublisherItem();
			// Builds a missing thumbnail path from the model base path, "/history/" and the MD5 of
			// the address GUID, and stores it back on the item so later binds reuse it. For
			// example, a base of "/m" gives "/m/history/" followed by the hash.
			if ( address != null && TextUtils.isEmpty( data.getHistoryItem2D ().getThumbnailPath () )) {
				String path = ModelManager.Get().getModelBase().GetPath() +
						"/history/" +
						BIMxFilePreviewQueue.md5( address.GuidString() );
				data.getHistoryItem2D ().setThumbnailPath ( path );
			}			
			
			// Outside the relevant view, the first of several zoom rects becomes the item's single
			// zoom rect; the relevant view keeps the whole list.
			if (mRelevantListener == null && data.getHistoryItem2D().getZoomRects() != null && data.getHistoryItem2D().getZoomRects().size() > 0) {
				float[] zoomRect = data.getHistoryItem2D().getZoomRects().get(0);
				data.getHistoryItem2D().setZoomrect(zoomRect);
			}
			
			float[] nzr = data.getHistoryItem2D().getNormalizedZoomrect ();
			
			ZoomRectAction action;
			
			// The action's rect list is chosen in order: the single normalized zoom rect wrapped
			// in a one-entry list, else the list of normalized rects, else null.
			if (nzr != null) {
				ArrayList<float[]> rectarray = new ArrayList<float[]>();
				rectarray.add(nzr);
				action = new ZoomRectAction(rectarray);
			} else if ( data.getHistoryItem2D().getNormZoomRects () != null ) {
				action = new ZoomRectAction(data.getHistoryItem2D().getNormZoomRects ());
			}
			else {
				action = new ZoomRectAction(null);
			}
			
			// item2d is null only when address is null, and both blocks that use it check address
			// first.
			final PublisherItem2D item2d = null != address ? address.GetPublisherItem2D () : null;
			if (null != address) {
			final TileSet ts = item2d.GetTileset ();
			// The action is given the tileset's paper width and height, each read with argument 1.
			final float paperWidth = ts.GetPaperWidth ( 1 );
			final float paperHeight = ts.GetPaperHeight ( 1 );

			action.setPaperSize(paperWidth, paperHeight);
			}
			
			if (null != address)
			{				
				ModelManager manager = ModelManager.Get();
				// The caption and thumbnail are only bound when a document is open; otherwise a
				// recycled row keeps its old caption and image.
				if (manager.IsDocumentOpened())
				{
					// Looks up the caption by the publisher item's object ID in the open
					// document's index tree, and uses an empty caption when no node matches.
					IndexNode node = manager. GetCurrentDocument().GetIndex().GetTree().FindNode(item2d.GetObjectID());
					if (null != node)
					{
						commandText.setText(node.GetCaption());
					}
					else
					{
						commandText.setText("");
					}
					load2DImage( position, imageView, data.getHistoryItem2D(), 0, action);
			}
			}

			LinearLayout root = (LinearLayout)rowView.findViewById(R.id.bookmark_layout_rel);
			LinearLayout openBtn = (LinearLayout)root.findViewById(R.id.bookmark_open_layout_rel);
			LinearLayout open3D = (LinearLayout)root.findViewById(R.id.bookmark_open3d_layout_rel);
			
			RelativeLayout imageArea = (RelativeLayout)rowView.findViewById(R.id.bookmark_list_image_view);
			
			// An open row shows its action bar and removes the row-level click, so only the open
			// button, the image area and the 3D button react.
			if (data.isOpen() == true) {
				root.setVisibility(View.VISIBLE);
				rowView.setOnClickListener(null);
				
				// The open button and the image area both forward to the first non-null listener,
				// in the order favorite, history, relevant, marker.
				openBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mFavoriteListener != null) {
							mFavoriteListener.onFavoriteSelected(data);
						}
						else if (mHistoryListener != null) {
							mHistoryListener.onHistorySelected(data);
						}
						else if (mRelevantListener != null) {
							mRelevantListener.onRelevantSelected(data);
						}
						else if (mMarkerManagerViewListener != null) {
							mMarkerManagerViewListener.onMarkerTarget2DSelected(data);
						}
					}
				});
				
				imageArea.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mFavoriteListener != null) {
							mFavoriteListener.onFavoriteSelected(data);
						}
						else if (mHistoryListener != null) {
							mHistoryListener.onHistorySelected(data);
						}
						else if (mRelevantListener != null) {
						    mRelevantListener.onRelevantSelected(data);
						}
						else if (mMarkerManagerViewListener != null) {
							mMarkerManagerViewListener.onMarkerTarget2DSelected(data);
						}
					}
				});
				
				// The 3D button appears only in relevant mode and for items that can be shown in
				// 3D. Its click calls both the relevant and the marker listener when both are set.
				if (mRelevant == true && data.getHistoryItem2D().isCanShowIn3D()) {
					open3D.setVisibility(View.VISIBLE);
					open3D.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (mRelevantListener != null) {
								mRelevantListener.onRelevant3DSelected(data);
							}
							if (mMarkerManagerViewListener != null) {
								mMarkerManagerViewListener.onMarkerTarget3DSelected(data);
							}
						}
					});
				} else {
					open3D.setVisibility(View.GONE);
				}
			}
			else {
				// A collapsed row hides its action bar and makes the image area non-clickable, so
				// the whole row handles the tap.
				root.setVisibility(View.GONE);
				
				imageArea.setTag(R.id.other_tag_id, rowView);
				imageArea.setClickable(false);
				
				// The row stores itself as its tag so the click handler can read its top offset
				// from the clicked view.
				rowView.setTag(rowView);
				rowView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						View target = (View)v.getTag();
						
						// The top is measured inside the list; for example, a row drawn 240 pixels
						// below the list's top passes 240.
						int itemHeight = target.getTop();
						if (mFavoriteAdapterListener != null) {
							mFavoriteAdapterListener.FavoriteItemOpen(data, position, itemHeight);
						}
						if (mRelevantAdapterListener != null) {
							mRelevantAdapterListener.RelevantItemOpen(data, position, itemHeight);
						}
						if (mHistoryAdapterListener != null) {
							mHistoryAdapterListener.HistoryItemOpen(data, position, itemHeight);
						}
						if (mMarkerManagerListener != null) {
							mMarkerManagerListener.MarkerOpenItem(data, position, itemHeight);
						}
					}
				});
				
			}
			
			// The long click applies to both open and closed 2D rows and returns true, which
			// consumes it. The favorite listener gets the position minus 3 (position 5 gives 2),
			// the history listener the raw position, and both fire when both are set.
			rowView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if (mFavoriteListener != null) {
						mFavoriteListener.onFavoriteDelete(position - 3);
					}
					
					if (mHistoryListener != null) {
						mHistoryListener.onHistoryDelete(position - 0);
					}
					
					return true;	
				}
			});
		}
		/* History Item */
		else if (this.getItemViewType(position) == 2){
			if (convertView == null) {
				rowView = mInflater.inflate(R.layout.bookmark_item_view, null);
			}

			// A 3D row reuses the same item layout as a 2D row but uses only a plain ImageView and
			// the caption.
			final ImageView imageView = (ImageView) rowView.findViewById(R.id.bookmark_list_preview_image);
			final TextView commandText = (TextView) rowView.findViewById(R.id.bookmark_item_image_command_text);
			
			LinearLayout root = (LinearLayout)rowView.findViewById(R.id.bookmark_layout_rel);
			// Here openBtn is the 3D button, which 3D rows always hide.
			LinearLayout openBtn = (LinearLayout)root.findViewById(R.id.bookmark_open3d_layout_rel);
			openBtn.setVisibility(View.GONE);
			
			// The preview height comes from a dimension; the container is 1/30 taller, and it is
			// 1.5 times as tall when the 3D surface is wider than high. For example, remSize 120
			// gives offset 4: landscape gives 180 with a 184 container, portrait gives 120 with
			// 124.
			final int remSize = (int)ViewerActivity.mViewerActivity.getBaseContext ().getResources ().getDimension ( R.dimen.bookmark_item_view_image_height );
			final int offSet = remSize/30;
			final RelativeLayout parentRel = (RelativeLayout)rowView.findViewById(R.id.bookmark_list_image_view);			
			
			if ( ViewerActivity.mViewerActivity.getViewer3D().getES2Surface().getWidth() > ViewerActivity.mViewerActivity.getViewer3D().getES2Surface().getHeight() ) {
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				int height = remSize * 3 / 2;
				lp.height = height;
				parentRel.getLayoutParams ().height = height + offSet;
			}
			else {
				imageView.getLayoutParams ().height = remSize;
				parentRel.getLayoutParams ().height = remSize + offSet;
			}
			
			load3DImage ( data.getHistoryItem3D(), imageView );
			
			final ModelManager mmgr = ModelManager.Get ();
			// When no document is open, doc is null and the caption is left as it is.
			final HyperDocument doc = mmgr.IsDocumentOpened () ? mmgr.GetCurrentDocument () : null;
			
			final Address3D address = data.getHistoryItem3D().getPublisherItem();
			// The caption is only set when both the address and an open document exist; the lookup
			// is the same object-ID search as for 2D rows.
			if ( null != address && null != doc )	{
				IndexNode node = doc. GetIndex().GetTree().FindNode(address.GetPublisherItem3D().GetObjectID());
				commandText.setText(null != node ? node.GetCaption() : "");
			}
			
			final TextView subPathText = ( TextView )rowView.findViewById(R.id.bookmark_item_image_command_subpath_text);
			// 3D rows never show a sub-path, so a recycled 2D row's text is hidden.
			subPathText.setVisibility ( View.GONE );
			
			if (data.isOpen() == true)
				root.setVisibility(View.VISIBLE);
			else
				root.setVisibility(View.GONE);
			
			rowView.setTag(rowView);
			// The row handles every tap. When open, it calls the first non-null of the favorite,
			// history and relevant 3D callbacks; when collapsed, it notifies each set adapter
			// listener except the marker one.
			rowView.setOnClickListener(new View.OnClickListener() {							
					@Override
					public void onClick(View v) {

						if (data.isOpen() == true)
						{
							if (mFavoriteListener != null)
							{
								mFavoriteListener.onFavorite3DSelected(data);
							}
							else if (mHistoryListener != null)
							{
							    mHistoryListener.onHistory3DSelected(data);
							
							}
							else if (mRelevantListener != null) {
								mRelevantListener.onRelevant3DSelected(data);
							}
						}
						else
						{
							
							if (mFavoriteAdapterListener != null)
							{
								View target = (View)v.getTag();
								int itemHeight = target.getTop();
								mFavoriteAdapterListener.FavoriteItemOpen(data, position, itemHeight);
							} 
							if (mRelevantAdapterListener != null)
							{
								View target = (View)v.getTag();
								int itemHeight = target.getTop();
								mRelevantAdapterListener.RelevantItemOpen(data, position, itemHeight);
							} 
							if (mHistoryAdapterListener != null) {
								View target = (View)v.getTag();
								int itemHeight = target.getTop();
								mHistoryAdapterListener.HistoryItemOpen(data, position, itemHeight);
							}
						}
					}
			});			
						
			// Unlike the 2D handler, this is an else-if, so only the favorite listener fires when
			// both are set, with the same offsets of 3 and 0.
			rowView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					if (mFavoriteListener != null) {
						mFavoriteListener.onFavoriteDelete(position - 3);
					}
					
					else if (mHistoryListener != null) {
						mHistoryListener.onHistoryDelete(position - 0);
					}
					
					return true;	
				}
			});
		}
		else if (this.getItemViewType(position) == 3)// Show More
		{
			if (convertView == null) {
				rowView = mInflater.inflate(R.layout.bookmark_manager_showmore_view,
						null);
			}
				ImageView commandIcon = (ImageView)rowView.findViewById(R.id.bookmark_commanditem_image);
				commandIcon.setBackgroundResource(R.drawable.showmore);
				TextView commandText = (TextView)rowView.findViewById(R.id.bookmark_commanditem_text);
				commandText.setText(rowView.getContext().getString(R.string.bookmark_show_more_text));
				// The position is stored in the tag at bind time and read back on click to locate
				// this row in the displayed list.
				rowView.setTag(Integer.valueOf(position));	
				rowView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// The list is expanded first, then the favorite listener is told that
						// "show more" was clicked.
						ShowAllInHeader((Integer)v.getTag());
						if (mFavoriteListener != null) {
							mFavoriteListener.onShowMoreClick();
						}
					}
				});
		}
		else if (this.getItemViewType(position) == 4)// Command Item
		{
			if (convertView == null) {
				rowView = mInflater.inflate(R.layout.bookmark_manager_commanditem_view,
						null);
			}
			// Command rows draw their icon as text, using string resources for the glyphs, and
			// forward clicks only to the favorite listener.
			final TextView commandIcon = (TextView)rowView.findViewById(R.id.bookmark_commanditem_image);
			commandIcon.setVisibility(View.VISIBLE);
			TextView commandText = (TextView)rowView.findViewById(R.id.bookmark_commanditem_text);
			// A command type not handled for the current mode keeps whatever icon, text and click
			// handler a recycled row already had.
			if (mMode == ViewerActivity.MODE.MODE_3D) {
				if (data.getCommandType() == BookMark.commandType.fitToScreen)
				{
					commandIcon.setText(R.string.ICON_BOOKMARK_FIT_TO_SCREEN);
					commandText.setText(rowView.getContext().getString(R.string.bookmark_manager_commandtext_fittoscreen));
					rowView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick( View v ) {
							if (mFavoriteListener != null) {
								mFavoriteListener.onFitOnScreenClick();
							}
						}
					});
				}
				else if (data.getCommandType() == BookMark.commandType.homeView)
				{
					commandIcon.setText(R.string.ICON_BOOKMARK_HOME_VIEW);
					commandText.setText(rowView.getContext().getString(R.string.bookmark_manager_commandtext_homeview));
					rowView.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick( View v ) {
							if (mFavoriteListener != null) {
								mFavoriteListener.onHomeViewClick();
							}
						}
					});
				}
			}
			else {
				if (data.getCommandType() == BookMark.commandType.actualSize)
				{
					commandIcon.setText(R.string.ICON_BOOKMARK_ACTUALSIZE);
					commandText.setText(rowView.getContext().getString(R.string.bookmark_manager_commandtext_actualsize));
					rowView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick( View v ) {
							if (mFavoriteListener != null) {
								mFavoriteListener.onActualSizeClick(data);
							}							
						}
					});
				}
				else if (data.getCommandType() == BookMark.commandType.fitToScreen)
				{
					commandIcon.setText(R.string.ICON_BOOKMARK_FIT_TO_SCREEN);
					commandText.setText(rowView.getContext().getString(R.string.bookmark_manager_commandtext_fittoscreen));
					rowView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick( View v ) {
							if (mFavoriteListener != null) {
							    mFavoriteListener.onFitOnScreenClick();
							}
						}
					});
				}
			}	
		}
		return rowView;
	}
	
	/**
	 * Expects the section header two rows above the "show more" row, with one item in between. It
	 * removes the "show more" row, finds the header in the full list by equals, then inserts that
	 * section's rows from the third one on until the next section header or the end of the list.
	 * If the header is not found, the "show more" row is still removed but nothing is inserted.
	 */
	private void ShowAllInHeader(int position){
		BookMark header = (BookMark) this.getItem(position - 2);
		mBookMarkList.remove(position);
		int idx = 0;
		while(idx < mAllBookMarks.size()){
			if (mAllBookMarks.get(idx).equals(header)){
				break;
			}
			idx++;
		}
		// Example: all = [H1, a, b, c, H2] and shown = [H1, a, More, H2], with position 2. H1 is
		// at index 0, so idx becomes 2; b goes in at 2 and c at 3, then the loop stops at H2,
		// leaving [H1, a, b, c, H2].
		idx = idx + 2;  //Skip the section header and the item already shown above 'Show More'

		while(idx < mAllBookMarks.size()){
			if (mAllBookMarks.get(idx).getType() == BookMark.RowType.sectionHeader)
			{
				break;
			}
			mBookMarkList.add(position, mAllBookMarks.get(idx));
			idx++;
			// Position advances with idx so the rows keep their order from the full list.
			position++;
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getItemViewType (int position){
		// The index order here (header, 2D, 3D, show more, command) is the one getView branches
		// on, and it must stay within getViewTypeCount.
		BookMark item = mBookMarkList.get(position);
		
		if(item.getType() == BookMark.RowType.sectionHeader)
		{
			return 0;
		}
		else if (item.getType() == BookMark.RowType.historyItem2D)
		{
			return 1;
		}
		else if (item.getType() == BookMark.RowType.historyItem3D)
		{
			return 2;
		}
		else if (item.getType() == BookMark.RowType.showMore)
		{
			return 3;
		}
		else if (item.getType() == BookMark.RowType.command)
		{
			return 4;
		}
		
		return -1;
	}

	public FavoriteAdapterListener getFavoriteAdatperListener() {
		return mFavoriteAdapterListener;
	}

	public void setFavoriteAdapterListener(
			FavoriteAdapterListener mFavoriteAdapterListener) {
		this.mFavoriteAdapterListener = mFavoriteAdapterListener;
	}
	
	public RelevantAdapterListener getRelevantAdapterListener() {
		return mRelevantAdapterListener;
	}

	public void setRelevantAdapterListener(
			RelevantAdapterListener mRelevantAdapterListener) {
		this.mRelevantAdapterListener = mRelevantAdapterListener;
	}
	
	public HistoryAdapterListener getHistoryAdapterListener() {
		return mHistoryAdapterListener;
	}

	public void setHistoryAdapterListener(
			HistoryAdapterListener mHistoryAdapterListener) {
		this.mHistoryAdapterListener = mHistoryAdapterListener;
	}
	
	public MarkerManagerListener getMarkerManagerListener() {
		return mMarkerManagerListener;
	}

	public void setMarkerManagerListener(
			MarkerManagerListener mMarkerManagerListener) {
		this.mMarkerManagerListener = mMarkerManagerListener;
	}
}
