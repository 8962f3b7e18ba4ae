/*
 * Builds a vertical popup that lists a marker's link targets as history bookmark cards. Each data
 * constructor stores one source (a 2D marker, an IES marker or ready categorized documents) and
 * starts a preview queue and an image thread. setupMarkerManagerController must be called next: it
 * inflates the layout, turns the source into category headers and 2D history items, and attaches a
 * HistoryBookmarkAdapter. The popup's height is recomputed from its rows whenever a card expands
 * or changes height. Card taps go to the MarkerManagerViewListener as 2D or 3D selections, and
 * detaching from the window cancels the queue and stops the image thread.
 */
package com.bellano.bimx.hm.documentnavigation.marker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.bitmap.BIMxFilePreviewQueue;
import com.bellano.bimx.hm.documentnavigation.BaseDocumentListView;
import com.bellano.bimx.hm.documentnavigation.BookMark;
import com.bellano.bimx.hm.documentnavigation.BookMarkAdapter;
import com.bellano.bimx.hm.documentnavigation.BookMarkAdapter.MarkerManagerListener;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView.BookmarkItem;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView.BookmarkItemEventListener;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView.BookmarkRow;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView.BookmarkSectionHeader;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView.HistoryBookmarkAdapter;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView.HistoryPreviewImageStore;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView.ViewType;
import com.bellano.bimx.hm.documentnavigation.data.CategorizedDocuments;
import com.bellano.bimx.hm.documentnavigation.data.DocumentPreviewCellData;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;
import com.bellano.bimx.hm.hyperdocument.TileSet;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;

/**
 * Controller for MarkerManagerView
 *
 */

public class MarkerManagerController extends BaseDocumentListView {

  /**
   * The list that shows the cards; it stays null until setupMarkerManagerController inflates the
   * layout.
   */
  private ListView mTargetList;
  private DisplayedMarker mMarker;                                  // marker to target a link
  private DisplayedIESMarker mMarkerIES;                            // marker to target a link
  private CategorizedDocuments mDocuments;                          // List of Categorized PublisherItemID's to target a link
  /**
   * Flat sequence built in setup: each category title as a header BookMark, followed by that
   * category's history-item BookMarks; MarkerListener later rewrites every entry's open flag.
   */
  private ArrayList<BookMark> mListIn;
  private BookMarkAdapter mAdapter;
  private ViewerActivity.MODE mMode;
  private static final int DURATION = 200;
  private MarkerManagerViewListener mMarkerManagerViewListener;

  LayoutInflater mInflater;
  private LinearLayout mContainer;

  /**
   * Rows handed to the card adapter, one per mListIn entry and in the same order; adjustHeight
   * walks these rows to size the popup.
   */
  private ArrayList<BookmarkRow> mBookmarkItems;
  private HistoryBookmarkAdapter mCardViewAdapter;
  private BookmarkItemEventListener mItemEventListener;
  /**
   * Preview queue started by the data constructors and cancelled in onDetachedFromWindow.
   */
  private BIMxFilePreviewQueue mQueue;
  /**
   * Image store whose thread starts along with the queue and stops on detach; it is passed to the
   * card adapter.
   */
  private HistoryPreviewImageStore mHistoryPreviewImageStore;
  private Context mContext;

  /**
   * Creates a MarkerManageController based on a specified DisplayedMarker object, which contains
   * data for the targets to be included.
   */
  public MarkerManagerController(Context context, DisplayedMarker marker, ViewerActivity.MODE mode) {
    // Only mMarker is set, so setup takes the 2D-marker branch. The queue and image thread start
    // right away and run until the view is detached.
    super(context);

    mInflater = LayoutInflater.from(context);
    mMarker = marker;
    mMode = mode;
    mContext = context;

    mQueue = new BIMxFilePreviewQueue(getContext());
    mQueue.start();
    mHistoryPreviewImageStore = new HistoryPreviewImageStore(getContext());
    mHistoryPreviewImageStore.startImageThread();
  }

  /*
   * Creates a MarkerManagerController based on a specified DisplayedIESMarker object, which contains
   * data for the targets to be included.
   */
  public MarkerManagerController(Context context, DisplayedIESMarker markerIES, ViewerActivity.MODE mode) {
    // Only mMarkerIES is set, so setup collects destinations from its single referenced marker.
    super(context);

    mInflater = LayoutInflater.from(context);
    mMarkerIES = markerIES;
    mMode = mode;
    mContext = context;

    mQueue = new BIMxFilePreviewQueue(getContext());
    mQueue.start();

    mHistoryPreviewImageStore = new HistoryPreviewImageStore(getContext());
    mHistoryPreviewImageStore.startImageThread();
  }

  /**
   * Creates a MarkerManageController based on a specified List of PublisherItemID ojects, which contains
   * data for the targets to be included.
   */
  public MarkerManagerController(Context context, CategorizedDocuments documents, ViewerActivity.MODE mode) {
    // The documents are used as given, with no native query.
    super(context);

    mInflater = LayoutInflater.from(context);
    mDocuments = documents;
    mMode = mode;
    mContext = context;

    mQueue = new BIMxFilePreviewQueue(getContext());
    mQueue.start();

    mHistoryPreviewImageStore = new HistoryPreviewImageStore(getContext());
    mHistoryPreviewImageStore.startImageThread();
  }

  /**
   * Sets up the MarkerManager View according to the content of the corresponding  member data:
   */
  public void setupMarkerManagerController() {

    // Inflating into this LinearLayout must come first, because every findViewById below and
    // adjustHeight's lookup of main_container depend on it.
    setOrientation(LinearLayout.VERTICAL);
    mInflater.inflate(R.layout.marker_popup_layout, this);

    mTargetList = (ListView) findViewById(R.id.marker_targets_list);
    TextView title = (TextView) findViewById(R.id.marker_targetlist_title);

    int count = 0;
    CategorizedDocuments documents = null;

    // Each data constructor sets just one source, and the checks run in the order 2D marker, IES
    // marker, documents. The destinations of all referenced markers are joined before one native
    // query.
    if (mMarker != null) {
      ArrayList<Destination> destinations = new ArrayList<Destination>();
      for (int i = 0; i < mMarker.referencedMarkers.size(); i++) {
        Marker2D refMarker = mMarker.referencedMarkers.get(i);
        destinations.addAll(refMarker.getDestinations());
      }
      documents = MarkerPopover.queryDataSource2D(destinations);
    } else if (mMarkerIES != null) {
      ArrayList<Destination> destinations = new ArrayList<Destination>();
      destinations.addAll(mMarkerIES.referencedMarker.getDestinations());
      documents = MarkerPopover.queryDataSource2D(destinations);
    } else if (mDocuments != null) {
      documents = mDocuments;
    }

    // Create ListIn: Just 2D for now
    mListIn = new ArrayList<BookMark>();

    // count tallies the history items added across all categories; it decides which item starts
    // open and which title is shown.
    count = 0;
    int numberOfCategories = 0;
    numberOfCategories = documents.getNumberOfCategories();

    // For each category a header BookMark is added first, then one 2D history item per cell, so
    // headers and items stay interleaved in display order.
    for (int i = 0; i < numberOfCategories; i++) {
      String title2 = documents.getTitle(i);
      BookMark b = new BookMark(title2);
      mListIn.add(b);
      int numberOfDatas = documents.getNumberOfCellDatas(i);
      for (int j = 0; j < numberOfDatas; j++) {
        DocumentPreviewCellData data = documents.getCellData(i, j);
        // The publisher item ID string serves both as the item's 2D address and, hashed with md5,
        // as its thumbnail file name under the model base's history folder.
        HistoryItem2D item = new HistoryItem2D(Address2D.FromString(data.getPublisherItemID()));
        item.setPreviewCellData(data);

        ModelManager mm = ModelManager.Get();
        item.setThumbnailPath(mm.getModelBase().GetPath() + "/history/"
            + BIMxFilePreviewQueue.md5(data.getPublisherItemID()));

        // Process zoomRects stored as arraylists of float arrays
        if (mm.IsDocumentOpened()) {
          // Items are added only while a document is open; with none open, the category headers
          // are still listed but no targets are.
          HyperDocument doc = mm.GetCurrentDocument();
          ArrayList<float[]> zoomRects = data.getZoomRects();
          BXGuid pubItemId = BXGuid.fromString(data.getPublisherItemID());
          if (!mm.IsDocumentOpened()) {
            return;
          }
          // Zoom rects are stored raw and also divided by the tileset's width and height, with
          // indices 1 and 3 swapping places. For example, width 200, height 100 and rect {20, 10,
          // 60, 40} give {0.1, 0.4, 0.3, 0.1}. Without a publisher item no zoom rects are set, but
          // the item is still listed.
          PublisherItem2D pubItem = doc.Get2DPublisherItem(pubItemId);
          if (pubItem != null) {
            item.setZoomRects(zoomRects);
            TileSet tileSet = pubItem.GetTileset();
            float height = tileSet.GetHeight(1, 0);
            float width = tileSet.GetWidth(1, 0);
            ArrayList<float[]> nZoomRects = new ArrayList<float[]>();
            for (int k = 0; k < zoomRects.size(); k++) {
              float[] rects = zoomRects.get(k);
              float[] nRects = new float[4];
              nRects[0] = rects[0] / width;
              nRects[2] = rects[2] / width;
              nRects[1] = rects[3] / height;
              nRects[3] = rects[1] / height;
              nZoomRects.add(nRects);
            }
            item.setNormZoomRects(nZoomRects);
          }
          item.setCanShowIn3D(data.isCanShowIn3D());
          BookMark bAdd = new BookMark(item);
          // Only the first item added across all categories starts open; every later one starts
          // closed.
          bAdd.setOpen(count == 0);
          mListIn.add(bAdd);
          count++;
        }
      }
    }

    // The plural title is shown for two or more items, and the singular one for zero or one.
    if (count > 1) {
      // Set back title if at least 2 destinations are found, else set default title
      title.setText(getResources().getString(R.string.marker_targets_title_text));
    } else {
      title.setText(getResources().getString(R.string.marker_target_title_text));
    }

    mBookmarkItems = new ArrayList<BookmarkRow>();

    // Each BookMark becomes a row of the matching kind, and history items carry their open flag
    // over as the card's expanded state. This method only adds 2D items, but 3D ones are mapped
    // too.
    for (int i = 0; i < mListIn.size(); i++) {
      BookMark b = mListIn.get(i);
      switch (b.getType()) {
        case sectionHeader: {
          BookmarkSectionHeader sectionHeader = new BookmarkSectionHeader(b.getSectionHeader());
          mBookmarkItems.add(sectionHeader);
          break;
        }
        case historyItem2D: {
          BookmarkItem bookmarkItem = new BookmarkItem(BookmarkItem.ItemType.History, b.getHistoryItem2D());
          bookmarkItem.setExpanded(b.isOpen());
          mBookmarkItems.add(bookmarkItem);
          break;
        }
        case historyItem3D: {
          BookmarkItem bookmarkItem = new BookmarkItem(BookmarkItem.ItemType.History, b.getHistoryItem3D());
          bookmarkItem.setExpanded(b.isOpen());
          mBookmarkItems.add(bookmarkItem);
          break;
        }
      }
    }

    // Sizes the popup once with every row at its standard height; an index of -1 matches no row.
    adjustHeight(-1, 0);

    // A height change passes the row's index and new size, so adjustHeight uses that value for
    // that row. Expanding or collapsing recomputes the height from the expanded flags alone.
    mItemEventListener = new BookmarkItemEventListener() {
      @Override
      public void onBookmarkItemHeightChanged(BookmarkCardView.BookmarkItemBase base, int index, int heightDiff) {
        adjustHeight(index, heightDiff);
      }

      @Override
      public void onBookmarkItemExpandedStateChanged(BookmarkCardView.BookmarkItemBase base) {
        adjustHeight(-1, 0);
      }

      @Override
      public void onBookmarkItemActivated(BookmarkCardView.BookmarkItem bookmarkItem) {
        // Only History cards are forwarded. The item is wrapped in a new BookMark of its runtime
        // 2D or 3D type, and the listener must already be set.
        if (bookmarkItem.getType() == BookmarkItem.ItemType.History) {
          BookMark book = null;
          HistoryItem item = bookmarkItem.getHistoryItem();
          if (item instanceof HistoryItem2D)
            book = new BookMark((HistoryItem2D) item);
          else if (item instanceof HistoryItem3D)
            book = new BookMark((HistoryItem3D) item);
          if (book != null)
            mMarkerManagerViewListener.onMarkerTarget2DSelected(book);
        }
      }

      @Override
      public void showIn3D(BookmarkCardView.BookmarkItem bookmarkItem) {
        // Same wrapping as activation, but reported as a 3D selection.
        if (bookmarkItem.getType() == BookmarkItem.ItemType.History) {
          BookMark book = null;
          HistoryItem item = bookmarkItem.getHistoryItem();
          if (item instanceof HistoryItem2D)
            book = new BookMark((HistoryItem2D) item);
          else if (item instanceof HistoryItem3D)
            book = new BookMark((HistoryItem3D) item);
          if (book != null)
            mMarkerManagerViewListener.onMarkerTarget3DSelected(book);
        }
      }
    };

    // The context is cast to ViewerActivity, so this controller must be built with one.
    int cardViewHeight = BookmarkCardView.getPreviewImageHeight((ViewerActivity) getContext());

    mCardViewAdapter = new HistoryBookmarkAdapter(ViewType.History, getContext(),
        mBookmarkItems, mHistoryPreviewImageStore, mItemEventListener, cardViewHeight, HistoryBookmarkAdapter.ItemVisualStyle.MarkerPopup, null);
    mTargetList.setAdapter(mCardViewAdapter);
    mTargetList.setDivider(null);
  }

  /**
   * Sets main_container's height to the sum of one action-bar height plus one pixel, each section
   * header's height, and each bookmark row's expanded or collapsed height; the row at index adds
   * heightDiff instead. For example, an action bar of 48 gives 49, and one header of 30 plus two
   * collapsed rows of 60 bring the total to 199.
   */
  private void adjustHeight(int index, int heightDiff) {
    float deltaHeight = getResources().getDimension(R.dimen.actionbar_compat_height) + 1;
    int height = 0 + (int) deltaHeight;

    int collapsedItemHeight = BookmarkCardView.getBookmarkItemHeight(mContext, HistoryBookmarkAdapter.ItemVisualStyle.MarkerPopup, false);
    int expandedItemHeight = BookmarkCardView.getBookmarkItemHeight(mContext, HistoryBookmarkAdapter.ItemVisualStyle.MarkerPopup, true);

    for (int i = 0; i < mBookmarkItems.size(); i++) {
      BookmarkRow row = mBookmarkItems.get(i);
      switch (row.getRowType()) {
        case SectionHeader:
          height += BookmarkCardView.getBookmarkItemSectionHeaderHeight(mContext, HistoryBookmarkAdapter.ItemVisualStyle.MarkerPopup, i);
        break;
        case Bookmark:
          if (i == index) {
            height += heightDiff;
          } else {
            BookmarkItem bi = (BookmarkItem) row;
            height += bi.isExpanded() ? expandedItemHeight : collapsedItemHeight;
          }
        break;
      }
    }

    // main_container comes from the inflated layout, so this works only after setup's inflate.
    // invalidate, forceLayout and requestLayout make the new height take effect in the next layout
    // pass.
    RelativeLayout mainContainer = (RelativeLayout) findViewById(R.id.main_container);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainContainer.getLayoutParams();
    params.height = height;
    mainContainer.setLayoutParams(params);
    mainContainer.invalidate();
    mainContainer.forceLayout();
    mainContainer.requestLayout();
  }

  /**
   * Only the superclass is set up here; no source, queue or image store is created.
   */
  public MarkerManagerController(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MarkerManagerController(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public ListView getListView() {
    // Null until setupMarkerManagerController has run.
    return mTargetList;
  }

  public interface MarkerManagerViewListener {
    public void onMarkerTarget2DSelected(BookMark item);
    public void onMarkerTarget3DSelected(BookMark item);
  }

  public MarkerManagerViewListener getMarkerManagerViewListener() {
    return mMarkerManagerViewListener;
  }

  public void setMarkerManagerViewListener(MarkerManagerViewListener listener) {
    mMarkerManagerViewListener = listener;
  }

  /**
   * Opens one bookmark, closes all the others, and scrolls the list so the opened item ends up
   * centred.
   */
  public class MarkerListener implements MarkerManagerListener {

    @Override
    public void MarkerOpenItem(BookMark item, int position, int listY) {

      for (int i = 0; i < mListIn.size(); i++) {
        BookMark bookmark = mListIn.get(i);
        // Equality with item picks the entry to open, so every entry equal to item is opened.
        if (bookmark.equals(item)) {
          bookmark.setOpen(true);
        } else {
          bookmark.setOpen(false);
        }
      }
      // mAdapter is never assigned in this class, so it is only notified when it exists.
      if (mAdapter != null) {
        mAdapter.notifyDataSetChanged();
      }

      float pixels = getContext().getResources().getDimension(R.dimen.bookmark_item_open_height);
      int height = (int) pixels;
      float ipixels = getContext().getResources().getDimension(R.dimen.bookmark_item_view_image_height);
      int iHeight = (int) ipixels;
      // diff is the distance from the current offset listY to an offset that centres an open item
      // plus its image. For example, list 800, open height 300, image 200 and listY 40 give
      // (800-300-200)/2 - 40 = 110, ending at offset 150.
      int diff = (mTargetList.getHeight() - height - iHeight) / 2 - listY;

      ScrollThread thread = new ScrollThread(mTargetList, position, listY, diff);
      thread.start();
    }

  }

  /**
   * Animates setSelectionFromTop off the UI thread: each step posts the next offset to the list
   * and then sleeps 25 ms.
   */
  private static class ScrollThread extends Thread {

    private final int mStart;
    private final int mDiff;
    private final ListView mList;
    private final int mPos;
    private int iterations = 10; // how many runnables will get executed

    public ScrollThread (ListView list, int pos, int start, int diff) {
      super();
      mStart = start;
      mDiff = diff;
      mList = list;
      mPos = pos;
    }

    public void run () {
      super.run();
      // With 10 iterations the step is 9 degrees. The loop runs 11 times (i = 0 to 10), so offsets
      // follow start + sin(9i°)·diff, easing out from start and ending exactly at start + diff
      // after about 275 ms.
      float angle = 90f / iterations; // angle step in degrees
      for (int i = 0; i <= iterations; i++) {
        final float sinFac = (float)Math.sin(Math.toRadians(angle * i)); // get the sinus value for the angle 0-90°
        final float pos = sinFac * mDiff;
        // pos is final within each iteration, so each posted Runnable keeps its own offset.
        mList.post(new Runnable() {
          @Override
          public void run() {
            mList.setSelectionFromTop(mPos, (int) (mStart + pos));
          }
        });
        try {
          Thread.sleep(25);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Ensure thumbnails thread gets cancelled
    mQueue.clearQueue();
    mQueue.cancel();

    // Stops the image store's thread started by the data constructors.
    mHistoryPreviewImageStore.requestImageThreadStop(true);
  }
}
