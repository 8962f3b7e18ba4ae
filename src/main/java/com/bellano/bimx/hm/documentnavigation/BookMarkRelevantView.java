/*
 * Builds the list of bookmark rows that relate to what the viewer currently shows, in 3D or 2D
 * mode. setupRelevantView gets categorized documents in one of two ways: in 3D it queues a task on
 * the 3D viewer and receives the results through a listener, and in 2D it queries synchronously
 * from the current page and zoom rectangle. Each category becomes a section-header row followed by
 * one 2D history row per document. CreateShowMoreList then collapses long sections, and a
 * BookMarkAdapter is installed over the result. The image queue and RelevantListViewListener must
 * be set before setupRelevantView, because their values are handed to the adapter when it is
 * built; tapping a row goes through RelevantListener and ScrollThread.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bellano.bimx.R;
import com.bellano.bimx.Viewer2D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.bitmap.BIMxFilePreviewQueue;
import com.bellano.bimx.hm.documentnavigation.data.CategorizedDocuments;
import com.bellano.bimx.hm.documentnavigation.data.DocumentPreviewCellData;
import com.bellano.bimx.hm.documentnavigation.data.GetRelevantDataSourceTask;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;
import com.bellano.bimx.hm.hyperdocument.TileSet;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;

public class BookMarkRelevantView extends BaseDocumentListView {

    public static final String TAG = "BookMarkRelevantView";

    private BookMarkAdapter mAdapter;
    private ListView mRelevantList;
    private LinearLayout mRelevantView;
    LayoutInflater mInflater;
    private Context mContext;
    /**
     * Rows actually displayed, filled by CreateShowMoreList from mAllItem with long sections
     * collapsed.
     */
    private ArrayList<BookMark> mListIn;
    /**
     * Every header and item row in query order, uncollapsed; it is passed to the adapter alongside
     * mListIn.
     */
    private ArrayList<BookMark> mAllItem;
    /**
     * Set only by the two-argument constructor; with the AttributeSet constructors it stays null,
     * and setupRelevantView then builds no list.
     */
    private ViewerActivity.MODE mMode;
    private BIMxFilePreviewQueue mImageQueue;
    private RelevantListViewListener mRelevantListener;

    public BookMarkRelevantView(Context context, ViewerActivity.MODE mode) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mMode = mode;
    }

    public BookMarkRelevantView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public BookMarkRelevantView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ListView getListView() {
        return mRelevantList;
    }

    /**
     * Touches child views, so it must run on the UI thread. Each call removes the old children and
     * starts from fresh, empty row lists.
     */
    public void setupRelevantView(){
        ModelManager modelManager = ModelManager.Get();

        setOrientation(VERTICAL);
        removeAllViews();
        // Inflating with this view as root attaches the layout's contents as children of this
        // view.
        mRelevantView = (LinearLayout) mInflater.inflate(R.layout.relevant_manager_view, this);

        mRelevantList = (ListView)mRelevantView.findViewById(R.id.bookmark_list);
        mListIn = new ArrayList<BookMark>();
        mAllItem = new ArrayList<BookMark>();
        CategorizedDocuments categorizedDocuments;

        if (mMode == ViewerActivity.MODE.MODE_3D) {
            final GetRelevantDataSourceTask.GetRelevantDataSourceTaskListener listener = new GetRelevantDataSourceTask.GetRelevantDataSourceTaskListener() {
                @Override
                public void GetRelevant3D(CategorizedDocuments results) {
                    ModelManager modelManager = ModelManager.Get();
                    // The document may be closed by the time the queued task reports back; nothing
                    // is built then.
                    if (!modelManager.IsDocumentOpened())
                        return;

                    HyperDocument document = modelManager.GetCurrentDocument();

                    for (int i = 0; i < results.getNumberOfCategories(); i++) {
                        String str = results.getTitle(i);
                        BookMark bookMark = new BookMark(str);
                        mAllItem.add(bookMark);
                        for (int j = 0; j < results.getNumberOfCellDatas(i); j++) {
                            DocumentPreviewCellData dataCell = results.getCellData(i, j);
                            HistoryItem2D historyItem2D = new HistoryItem2D(Address2D.FromString(dataCell.getPublisherItemID()));
                            historyItem2D.setSubPath(dataCell.getSubPath());
                            PublisherItem2D publisherItem = document.Get2DPublisherItem(BXGuid.fromString(dataCell.getPublisherItemID()));
                            // The thumbnail name is an md5 of the publisher item ID alone, so the
                            // same item always maps to the same file under the model's history
                            // folder.
                            historyItem2D.setThumbnailPath(modelManager.getModelBase().GetPath()+ "/history/" +  BIMxFilePreviewQueue.md5(dataCell.getPublisherItemID()));
                            if (publisherItem != null) {
                                // Zoom rects are stored and normalized only when the publisher
                                // item exists and the cell has rects.
                                ArrayList<float[]> zoomrects = dataCell.getZoomRects();
                                if (zoomrects != null) {
                                    historyItem2D.setZoomRects(zoomrects);
                                    float[] zoomRects = null;
                                    TileSet tileset = publisherItem.GetTileset();
                                    // Rects are divided by the tileset size at level 1, index 0.
                                    // Example: rect {100, 50, 300, 250} on a 400×500 image becomes
                                    // {0.25, 0.5, 0.75, 0.1}.
                                    float imageheight = tileset.GetHeight(1, 0);
                                    float imagewidth = tileset.GetWidth(1, 0);
                                    ArrayList<float[]> normZoomRects = new ArrayList<float[]>();
                                    for (int k = 0; k < zoomrects.size(); k++) {
                                        zoomRects = zoomrects.get(k);
                                        float[] normZoomRect = new float[4];
                                        normZoomRect[0] = zoomRects[0] / imagewidth;
                                        normZoomRect[2] = zoomRects[2] / imagewidth;
                                        // The two y values are swapped while normalizing, so index
                                        // 1 takes the source's index 3 and index 3 takes index 1.
                                        normZoomRect[1] = zoomRects[3]/imageheight;
                                        normZoomRect[3] = zoomRects[1]/imageheight;
                                        normZoomRects.add(normZoomRect);
                                    }
                                    historyItem2D.setNormZoomRects(normZoomRects);
                                }

                            }

                            historyItem2D.setCanShowIn3D(dataCell.isCanShowIn3D());
                            bookMark = new BookMark(historyItem2D);
                            mAllItem.add(bookMark);
                        }

                    }

                    ((ViewerActivity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter and list view are touched only inside this runnable,
                            // after mAllItem is complete, so the list is installed on the UI
                            // thread.
                            CreateShowMoreList(mAllItem);
                            mAdapter = new BookMarkAdapter(BookMarkRelevantView.this, mImageQueue, getContext(), mListIn, mMode,true,mAllItem);
                            mAdapter.setRelevantAdapterListener(new RelevantListener());
                            mAdapter.setRelevantListViewListener(mRelevantListener);
                            mRelevantList.setAdapter(mAdapter);
                        }
                    });

                }
            };
            // The task runs through the 3D viewer's event queue and calls GetRelevant3D on the
            // listener above with its results.
            GetRelevantDataSourceTask task = new GetRelevantDataSourceTask(listener);
            ((ViewerActivity) getContext()).getViewer3D().queueEvent(task);
        }
        else {
            if (mMode == ViewerActivity.MODE.MODE_2D) {
                Viewer2D viewer = ((ViewerActivity) getContext()).getViewer2D();
                viewer.getCurrentPublisherItemPage().getAddress2D().GetPublisherItem2D();
                viewer.getCurrentPublisherItemPage().getAddress2D();
                Address2D address2D;
                address2D = Address2D.CreateAddress2D(viewer.getCurrentPublisherItemPage().getAddress2D(),viewer.getCurrentZoomRect(viewer.getCurrentIndex()));
                float[] rect = viewer.getCurrentZoomRect(viewer.getCurrentIndex());
                // With no zoom rect, the whole page {0, 1, 1, 0} is used.
                if (rect == null) {
                    rect = new float[] { 0.0f, 1f, 1f, 0.0f };
                }
                // The rect is reordered before querying. Example: the default {0, 1, 1, 0} is
                // passed as {0, 0, 1, 1}, and {0.2, 0.9, 0.6, 0.4} as {0.2, 0.4, 0.6, 0.9}.
                categorizedDocuments = RelevantDataSource.queryDataSource2D(new float[]{rect[0],rect[3], rect[2],rect[1]}, address2D);
                for (int i = 0; i < categorizedDocuments.getNumberOfCategories(); i++) {
                    String str = categorizedDocuments.getTitle(i);
                    BookMark bookMark = new BookMark(str);
                    mAllItem.add(bookMark);
                    for (int j = 0; j < categorizedDocuments.getNumberOfCellDatas(i); j++) {
                        DocumentPreviewCellData dataCell = categorizedDocuments.getCellData(i, j);
                        HistoryItem2D historyItem2D = new HistoryItem2D(Address2D.FromString(dataCell.getPublisherItemID()));
                        // Appending the current time makes the thumbnail file name differ on every
                        // call, unlike the 3D branch.
                        historyItem2D.setThumbnailPath(modelManager.getModelBase().GetPath() + "/history/" + BIMxFilePreviewQueue.md5(dataCell.getPublisherItemID()+ "_" + System.currentTimeMillis()));
                        final ArrayList<float[]> zoomrects = dataCell.getZoomRects();
                        BXGuid guid = BXGuid.fromString(dataCell.getPublisherItemID());

                        // If the document is closed mid-loop, the method returns with no adapter
                        // installed; rows added so far stay in mAllItem but are not shown.
                        if (!modelManager.IsDocumentOpened())
                            return;

                        HyperDocument document = modelManager.GetCurrentDocument();
                        PublisherItem2D publisherItem = document.Get2DPublisherItem(guid);
                        if (publisherItem != null && zoomrects != null) {
                            historyItem2D.setZoomRects(zoomrects);
                            float[] zoomRects = null;
                            // As in the 3D branch, zoom rects are stored only with a publisher item.
                            TileSet tileset = publisherItem.GetTileset();
                            float imageheight = tileset.GetHeight(1, 0);
                            float imagewidth = tileset.GetWidth(1, 0);
                            ArrayList<float[]> normZoomRects = new ArrayList<float[]>();
                            for (int k = 0; k < zoomrects.size(); k++) {
                                zoomRects = zoomrects.get(k);
                                float[] normZoomRect = new float[4];
                                normZoomRect[0] = zoomRects[0] / imagewidth;
                                normZoomRect[2] = zoomRects[2] / imagewidth;
                                normZoomRect[1] = zoomRects[3]/imageheight;
                                normZoomRect[3] = zoomRects[1]/imageheight;
                                normZoomRects.add(normZoomRect);
                            }
                            historyItem2D.setNormZoomRects(normZoomRects);
                        }

                        historyItem2D.setCanShowIn3D(dataCell.isCanShowIn3D());
                        bookMark = new BookMark(historyItem2D);
                        mAllItem.add(bookMark);
                    }

                }
                CreateShowMoreList(mAllItem);
                mAdapter = new BookMarkAdapter(this, mImageQueue, getContext(), mListIn, mMode,true,mAllItem);
                mAdapter.setRelevantAdapterListener(new RelevantListener());
                mAdapter.setRelevantListViewListener(mRelevantListener);
                mRelevantList.setAdapter(mAdapter);
                // Dividers are removed only in the 2D branch.
                mRelevantList.setDivider(null);
            }
        }
    }

    /**
     * Scrolls a list row from offset mStart toward mStart + mDiff with an ease-out curve, posting
     * each step to the list's UI thread.
     */
    private static class ScrollThread extends Thread {
        private final int mStart;
        private final int mDiff;
        private final ListView mList;
        private final int mPos;

        private int iterations = 30;

        public ScrollThread(ListView lv, int pos, int start, int diff) {
            mStart = start;
            mDiff = diff;
            mList = lv;
            mPos = pos;
        }

        @Override
        public void run() {
            super.run();

            // With 30 iterations each step adds 3 degrees. There are 31 updates from sin 0° to sin
            // 90°, so the last offset is exactly mStart + mDiff, reached after about 620 ms of 20
            // ms sleeps.
            float iterationStep = 90f / iterations;
            float y;
            for (int i = 0; i <= iterations; ++i) {
                y = mDiff * (float) Math.sin(Math.toRadians(i * iterationStep));

                final float finalY = 0f + y;
                // setSelectionFromTop must run on the UI thread, so each step is posted rather
                // than applied from this thread.
                mList.post(new Runnable() {
                    @Override
                    public void run() {
                        mList.setSelectionFromTop(mPos, (int) (mStart + finalY));
                    }
                });

                try {
                    Thread.sleep(20);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    // Sections with more than two items are collapsed to their first item followed by a "show more" row.
    public void CreateShowMoreList(ArrayList<BookMark> listAllItem){
        for (int i = 0; i < listAllItem.size() ; i++) {
            BookMark bookMark = listAllItem.get(i);
            if (bookMark.getType() == BookMark.RowType.sectionHeader) {

                // Requiring i + 3 < size keeps the three look-ahead reads in range; near the end
                // of the list the header and its items are copied unchanged. Example: [H, a, b, c,
                // H2, d] yields [H, a, more, H2, d], while [H, a, b, H2] keeps all four rows.
                if (i + 3 < listAllItem.size()){

                    if (listAllItem.get(i+1).getType() != BookMark.RowType.sectionHeader
                            && listAllItem.get(i+2).getType() != BookMark.RowType.sectionHeader
                            && listAllItem.get(i+3).getType() != BookMark.RowType.sectionHeader){
                        mListIn.add(bookMark);
                        mListIn.add(listAllItem.get(i+1));
                        // A BookMark built with no arguments stands for the show-more row.
                        BookMark afterTap = new BookMark();
                        mListIn.add(afterTap);

                        // skip the remaining items of this section
                        for (; i < listAllItem.size() -1; i++) {
                            if (listAllItem.get(i+1).getType() == BookMark.RowType.sectionHeader)
                                break;
                        }
                        continue;
                    }
                    mListIn.add(bookMark);
                }
                else
                    mListIn.add(bookMark);

            }
            else
                mListIn.add(bookMark);
        }
    }

    /**
     * Handles a tapped history row: it marks the matching displayed row open and the others
     * closed, then scrolls the tapped row toward the list's centre.
     */
    public class RelevantListener implements BookMarkAdapter.RelevantAdapterListener{
        @Override
        public void RelevantItemOpen(BookMark bookMark, int pos, int top) {
            for (int i = 0; i < mListIn.size() ; i++) {
                BookMark bookMark1 = mListIn.get(i);
                // Only history rows are compared; header and show-more rows keep their open state.
                if (bookMark1.getType() == BookMark.RowType.historyItem3D){
                    if (bookMark1.getHistoryItem3D().Compare(bookMark.getHistoryItem3D()))
                        bookMark1.setOpen(true);
                    else
                        bookMark1.setOpen(false);
                }
                else {
                    if (bookMark1.getType() == BookMark.RowType.historyItem2D){
                        if (bookMark1.getHistoryItem2D().Compare(bookMark.getHistoryItem2D()))
                            bookMark1.setOpen(true);
                        else
                            bookMark1.setOpen(false);
                    }
                }

            }
            mAdapter.notifyDataSetChanged();

            int openHeight = (int) getContext().getResources().getDimension(R.dimen.bookmark_item_open_height);
            int imageHeigh = (int) getContext().getResources().getDimension(R.dimen.bookmark_item_view_image_height);
            // The target top is half of what remains after the open item and image heights; diff
            // is the distance from the current top. Example: a list height of 1000, an open height
            // of 300 and an image height of 200 give a target of 250, so with top 600 the diff is
            // −350.
            int diff = (mRelevantList.getHeight() - openHeight - imageHeigh)/2 - top;
            new ScrollThread(mRelevantList, pos, top, diff).start();

        }
    }

    /**
     * Must be set before setupRelevantView; an adapter already built keeps the queue it was given.
     */
    public void setImageQueue(BIMxFilePreviewQueue imageQueue) {
        mImageQueue = imageQueue;
    }

    public BIMxFilePreviewQueue getImageQueue() {
        return  mImageQueue;
    }

    /**
     * Must be set before setupRelevantView, because the value is copied into each new adapter.
     */
    public void setRelevantListViewListener(RelevantListViewListener listener) {
        this.mRelevantListener = listener;
    }

    public RelevantListViewListener getRelevantListViewListener() {
        return mRelevantListener;
    }

    public interface RelevantListViewListener {
        void onRelevantSelected(BookMark item);
        void onRelevant3DSelected(BookMark item);
    }
}
