/*
 * Builds the popup that shows the properties of a model element or a drawing zone, with a cropped
 * snapshot of the surrounding view above a list of properties. setupElementPropertiesController is
 * the entry point. It fills mPropsData, either from an explicit element and zone id or by finding
 * the most relevant 3D item for mZoneStamp, and attaches list adapters built from it. The snapshot
 * is cropped synchronously from the 2D view's drawing cache, or requested from the 3D renderer and
 * finished in on3DScreenshotReady. prepareSnapshotRect sizes the crop in both modes. Row clicks
 * can drill into detail lists, navigate to 3D items, or follow custom-scheme URLs, and initBack
 * restores the top-level list.
 */
package com.bellano.bimx.hm.elementinfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.Viewer2D;
import com.bellano.bimx.Viewer3D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.datadetector.DataDetectorUIHelper;
import com.bellano.bimx.datadetector.DataDetectorUtils;
import com.bellano.bimx.datadetector.DetectedDataType;
import com.bellano.bimx.extensions.ExtExtension;
import com.bellano.bimx.extensions.ExtensionManager;
import com.bellano.bimx.hm.bitmap.BIMxFilePreviewQueue;
import com.bellano.bimx.hm.documentnavigation.BaseDocumentListView;
import com.bellano.bimx.hm.documentnavigation.BookMark;
import com.bellano.bimx.hm.documentnavigation.GSViewPager;
import com.bellano.bimx.hm.documentnavigation.marker.DisplayedZoneStamp;
import com.bellano.bimx.hm.documentnavigation.tileview.GSTilingView;
import com.bellano.bimx.hm.hyperdocument.Address;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexTree;
import com.bellano.bimx.hm.hyperdocument.nodes.PublisherItemNode;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.modelviewer.ElemInfoHelper;
import com.bellano.bimx.utils.BitmapHelper;
import com.bellano.bimx.utils.Create3DScreenshotTask;
import com.bellano.bimx.utils.ElementHelper;
import com.bellano.bimx.utils.Screenshot;
import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A LinearLayout whose children come from inflating the element_properties_controller layout into
 * itself. It also receives the 3D screenshot callback.
 */
public class ElementPropertiesController extends BaseDocumentListView implements Create3DScreenshotTask.Create3DScreenshotTaskListener {
    private static final String TAG = "ElementPropController";

    /**
     * The user data passed to Create3DScreenshotTask.
     */
    private class Create3DScreenshotTaskUserData
    {
        /// The rectangle around the source object
        public RectF objectRect;
        /// The target width
        public float targetW;
    }
    
    /**
     * Used only as the host for the authentication alert in fetchElemInfoItems, so setActivity
     * must be called before a fetch can report an unauthorized extension.
     */
    private Activity mActivity;
    private LayoutInflater mInflater;
    private Context mContext;
    private LinearLayout mContainer;
    /**
     * The ListView that shows both the top-level property list and the drilled-in detail list; its
     * adapter is swapped in place.
     */
    private ArrayList<BookMark> mListIn;
    private ListView mTargetList;

    /**
     * Started in both constructors and stopped in onDetachedFromWindow.
     */
    private BIMxFilePreviewQueue mQueue;

    /**
     * Selects the 2D or 3D snapshot path and decides whether the 3D icon is shown and how
     * navigation to an element happens.
     */
    private ViewerActivity.MODE mMode;
    /**
     * In 2D mode this must be a Viewer2D and in 3D mode a Viewer3D;
     * setupElementPropertiesController and the snapshot code cast it without checking.
     */
    private View mSourceView;
    /**
     * Only set by the second constructor; the 2D snapshot path and showZoneInfo depend on it.
     */
    private DisplayedZoneStamp mZoneStamp;

    /**
     * Written on the background thread in the 3D path and read on the UI thread when restoring the
     * top-level list.
     */
    private Bitmap mSnapshot;

    /**
     * Built by displayInfoOfElement or showZoneInfo; every ElementPropertiesDataSource and detail
     * source is created from it.
     */
    private ElementPropertiesData mPropsData;
    /**
     * Only assigned inside showZoneInfo, after its null check on mZoneStamp, so mZoneStamp is
     * non-null whenever this is set.
     */
    private Address3D mMostRelevant3d;
    
    /**
     * Heights in density-independent units; they are multiplied by the display density before use,
     * e.g. 140 becomes 280 px at density 2.
     */
    private static final float SNAPSHOT_MIN_TARGET_HEIGHT = 140;
    private static final float SNAPSHOT_MAX_TARGET_HEIGHT = 150;
    
    private static final int DURATION = 200;
    
    /**
     * Creates a controller without a zone stamp, so this instance cannot take the 2D snapshot path
     * or resolve zone info.
     */
    public ElementPropertiesController(Context context, View sourceView, ViewerActivity.MODE mode) {
        super(context);
        mInflater = LayoutInflater.from(context);
        
        mMode = mode;
        mContext = context;
        mSourceView = sourceView;
        
        // The queue runs from construction until the view is detached.
        mQueue = new BIMxFilePreviewQueue(getContext());
        mQueue.start();
    }
    
    /**
     * Creates a controller tied to a zone stamp, which the 2D snapshot path and zone-info lookup
     * read.
     */
    public ElementPropertiesController(Context context, View sourceView, DisplayedZoneStamp zoneStamp, ViewerActivity.MODE mode) {
        super(context);
        mInflater = LayoutInflater.from(context);
        
        mZoneStamp = zoneStamp;
        mMode = mode;
        mContext = context;
        mSourceView = sourceView;
        
        mQueue = new BIMxFilePreviewQueue(getContext());
        mQueue.start();
    }
    
    public void setActivity(Activity activity) {
        mActivity = activity;
    }
    
    /**
     * Depth-first walk of the index tree that appends the 3D address of each publisher item, in
     * pre-order. It recurses into every child, including publisher items themselves, so nested
     * items are found too. A null child list ends that branch.
     */
    private void getListOf3DItems(HyperDocument doc, IndexTree tree, IndexNode node, ArrayList<Address3D> out) {
        ArrayList<IndexNode> list = tree.getChildNodes(node);
        if (list == null) return;
        
        Iterator<IndexNode> iterator = list.iterator();
        while (iterator.hasNext()) {
            IndexNode curr = iterator.next();
            if (curr instanceof PublisherItemNode) {
                // Only publisher items whose address resolves to a 3D address are collected; 2D
                // items are skipped.
                Address address = doc.GetAddressFromIndexNode(curr);
                if (address instanceof Address3D) {
                    Address3D a3d = (Address3D) address;
                    out.add(a3d);
                }
            }
            getListOf3DItems(doc, tree, curr, out);
        }
    }
    
    /**
     * Picks the 3D item whose info is shown for the current zone stamp and builds mPropsData for
     * it. Returns false, leaving mPropsData untouched, when there is no stamp, no open document,
     * or no item with info.
     */
    private boolean showZoneInfo() {
        if (mZoneStamp == null || mZoneStamp.referencedZone == null) {
            return false;
        }
        
        BaseApplication app = BaseApplication.getInstance();

        ModelManager mm = ModelManager.Get();
        if (!mm.IsDocumentOpened()) return false;
        
        HyperDocument doc = mm.GetCurrentDocument();
        String zoneId = mZoneStamp.referencedZone.getZoneId();
        // The zone frame is placed on the 2D address of the page currently shown, so the relevance
        // search works on that page.
        Address2D address2D = Address2D.CreateAddress2D(ViewerActivity.mViewerActivity.getViewer2D().getCurrentPublisherItemPage().getAddress2D(), mZoneStamp.referencedZone.getZoneFrame());
        IndexTree tree = doc.GetIndex().GetTree();
        IndexNode node = tree.getRoot();
        ArrayList<Address3D> list = new ArrayList<Address3D>();
        getListOf3DItems(doc, tree, node, list);
        
        // Keeps only the 3D items that have custom info for this zone; these are the fallback
        // candidates.
        ArrayList<Address3D> matches = new ArrayList<Address3D>();
        int i;
        for (i = 0; i < list.size(); i++) {
            Address3D one = list.get(i);
            if (ElemInfoHelper.HasCustomInfoIn(zoneId, one.GuidString())) {
                matches.add(one);
            }
        }
        
        if (matches.size() == 0) {
            Log.e(TAG, "No info source for this element!");
            return false;
        }
        
        Address3D currElement = app.getDocumentNavigation().getCurrentPublisherItem3D();
        // The element currently navigated to counts as a hint only if it has custom info for this
        // zone; otherwise null is passed as the hint.
        currElement = currElement != null && ElemInfoHelper.HasCustomInfoIn(zoneId, currElement.GuidString()) ?
            currElement : null;
        
        mMostRelevant3d = app.getDocumentNavigation().FindMostRelevant3D(address2D, currElement);
        
        if (mMostRelevant3d == null) {
            // With no relevant item found, the first matching item from the tree walk is used.
            mMostRelevant3d = matches.get(0);
        }
        
        // The chosen item may come from FindMostRelevant3D rather than from the matches, so its
        // info is checked again, accepting legacy info as well.
        if (ElemInfoHelper.HasCustomInfoIn(zoneId, mMostRelevant3d.GuidString()) || ElemInfoHelper.HasLegacyInfoIn(mMostRelevant3d.GuidString())) {
            BXGuid zoneGuid = BXGuid.fromString(zoneId),
               srcElementGuid = BXGuid.fromString(mMostRelevant3d.GuidString()),
               currElementGuid = BXGuid.fromString("");
            mPropsData = new ElementPropertiesData();
            mPropsData.init(zoneGuid, srcElementGuid, currElementGuid);
            
        } else {
            return false;
        }
        
        return true;
    }
    
    /**
     * Builds mPropsData for an explicitly given element, using it as both source and current
     * element. Returns false without touching mPropsData when the element has neither custom info
     * in the zone nor legacy info.
     */
    private boolean displayInfoOfElement(String element3DId, String zoneId) {
        
        if (!ElemInfoHelper.HasCustomInfoIn(zoneId, element3DId) && !ElemInfoHelper.HasLegacyInfoIn(element3DId)) {
            return false;
        }
        
        BXGuid zoneGuid = BXGuid.fromString(zoneId),
               elementGuid = BXGuid.fromString(element3DId);
        mPropsData = new ElementPropertiesData();
        mPropsData.init(zoneGuid, elementGuid, elementGuid);
        
        return true;
    }

    /**
     * Action of the 3D icon in 2D mode. It does nothing until showZoneInfo has picked an item.
     * Otherwise it closes the zone popup, records history, moves to 3D, and after the move fits
     * the view to the zone through the native call.
     */
    private void goTo3DAndFitZone() {
        if (mMostRelevant3d != null) {
            ViewerActivity.mViewerActivity.removeZonePopup();
            ViewerActivity.mViewerActivity.addCurrentDocumentToHistory();
            ViewerActivity.mViewerActivity.getViewer2D().goWithCurrentCameraTo3d(mMostRelevant3d, null, new Runnable() {
                @Override
                public void run() {
                    completeAnimationWithFitToZone(mZoneStamp.referencedZone.getZoneId());
                }
            });
        }
    }
    
    /**
     * Navigates to the publisher item whose GUID string equals the given GUID, using a linear
     * search of all 3D items. In 2D mode it moves from the 2D camera; otherwise it goes to the
     * element in the 3D viewer.
     */
    private void goWithCurrentCameraTo3d(BXGuid guid) {
        ModelManager mm = ModelManager.Get();
        if (!mm.IsDocumentOpened()) return;
        
        HyperDocument doc = mm.GetCurrentDocument();
        IndexTree tree = doc.GetIndex().GetTree();
        IndexNode node = tree.getRoot();
        ArrayList<Address3D> list = new ArrayList<Address3D>();
        getListOf3DItems(doc, tree, node, list);
        
        Address3D a3d = null;
        String guidString = guid.ToString();
        
        int i;
        for (i = 0; i < list.size(); i++) {
            a3d = list.get(i);
            String pubItemGuidString = a3d.GuidString();
            if (pubItemGuidString != null && pubItemGuidString.equals(guidString)) {
                break;
            }
        }
        // No matching publisher item found
        if (i >= list.size()) {
            a3d = null;
        }
        if (a3d != null) {
            ViewerActivity.mViewerActivity.removeZonePopup();
            if (ViewerActivity.MODE.MODE_2D.equals(mMode)) {
                ViewerActivity.mViewerActivity.getViewer2D().goWithCurrentCameraTo3d(a3d, null, null);
            } else {
                ViewerActivity.mViewerActivity.getViewer3D().goToElementIn3d(a3d);
            }
        }
    }
    
    /**
     * Switches the header between the detail state (on) and the top level (off). In detail state
     * the back row is shown and its click restores the top-level list. At top level the back row
     * is hidden and, in 2D only, the 3D icon is shown and wired to goTo3DAndFitZone.
     */
    private void initBack(boolean on) {
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.element_properties_list_leftaction);
        final TextView title3dIcon = (TextView)findViewById(R.id.element_properties_title3d_icon);
        TextView leftIcon = (TextView)findViewById(R.id.element_properties_lefticon);
        linearLayout.setBackgroundResource(R.drawable.model_cell_background_selector);
        TextView leftButton = (TextView)findViewById(R.id.element_properties_list_leftbutton);
        leftButton.setText(getResources().getString(R.string.element_info_title_text));
        
        if (on) {
            final TextView headerText = (TextView)findViewById(R.id.element_properties_title);
            final ImageView snapshotView = (ImageView)findViewById(R.id.element_properties_snapshot);
            final View snapshotViewBorder = findViewById(R.id.element_properties_snapshot_bottom_border);
            
            // Hide 3D icon
            title3dIcon.setVisibility(View.GONE);
            
            linearLayout.setVisibility(View.VISIBLE);
            linearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restores the generic title; a zone-id title set at setup is not brought
                    // back.
                    headerText.setText(getResources().getString(R.string.element_info_title_text));
                    initBack(false);
                    initDone();
                    // The top-level snapshot reappears only if one was produced; in 3D it may
                    // still be pending, in which case it stays hidden.
                    if (mSnapshot != null) {
                        snapshotView.setVisibility(View.VISIBLE);
                        snapshotView.setImageBitmap(mSnapshot);
                        snapshotViewBorder.setVisibility(View.VISIBLE);
                    } else {
                        snapshotView.setVisibility(View.GONE);
                        snapshotViewBorder.setVisibility(View.GONE);
                    }

                    // A fresh adapter is built from mPropsData, and the click handler must be
                    // attached again because the detail view replaced it.
                    ElementPropertiesDataSource adapter = new ElementPropertiesDataSource(getContext(), mPropsData);
                    mTargetList.setAdapter(adapter);
                    setupPropertyListOnItemClickListener(adapter, mTargetList);
                }
                
            });
        } else {
            linearLayout.setVisibility(View.GONE);
            // Replaces the back handler with one that does nothing, so a hidden back row no longer
            // restores the list.
            linearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                }
                
            });
            if (ViewerActivity.MODE.MODE_2D.equals(mMode)) {
                title3dIcon.setVisibility(VISIBLE);
                title3dIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {  
                        goTo3DAndFitZone();
                    }
                    
                });
            } else {
                title3dIcon.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Hides the right-hand header button in every state.
     */
    private void initDone() {
        TextView rightButton = (TextView)findViewById(R.id.element_properties_list_rightbutton);
        rightButton.setVisibility(View.GONE);
    }

    /**
     * Handles clicks on top-level property rows; only rows of type item react. Rows with more info
     * switch the list to a detail list. Rows without it act on their value: bimxapplication URLs
     * open elements, other detected data goes to DataDetectorUIHelper.
     */
    public void setupPropertyListOnItemClickListener(final ElementPropertiesDataSource adapter, ListView listView) {
        final TextView headerText = (TextView)findViewById(R.id.element_properties_title);
        final ImageView snapshotView = (ImageView)findViewById(R.id.element_properties_snapshot);
        final View snapshotViewBorder = findViewById(R.id.element_properties_snapshot_bottom_border);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                ElementPropertiesDataSource.RowInfo info = adapter.getItem(position);
                if (info != null && info.type == ElementPropertiesDataSource.RowType.item) {
                    ListView listView = (ListView)adapterView;
                    // Drilling in replaces both the adapter and this click listener on the same
                    // ListView; initBack(true) provides the way back.
                    if (info.hasMoreInfo) {
                        headerText.setText(info.label);
                        initBack(true);
                        initDone();
                        
                        snapshotView.setVisibility(View.GONE);
                        snapshotViewBorder.setVisibility(View.GONE);
                        
                        final ElementPropertyDetailsDataSource source = new ElementPropertyDetailsDataSource(getContext(), info.label, mPropsData);
                        listView.setAdapter(source);
                        // Detail rows navigate only when they carry a 3D target; other detail rows
                        // ignore clicks.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                ElementPropertyDetailsDataSource.RowInfo info = source.getItem(position);
                                if (info != null && info.type == ElementPropertyDetailsDataSource.RowType.item) {
                                    if (info.hasGoto3D) {
                                        goWithCurrentCameraTo3d(info.pubItemId);
                                    }
                                }
                            }
                        });
                    } else {
                        DetectedDataType detectedDataType = DataDetectorUtils.detectDataType(info.value);
                        // A URL that does not use the bimxapplication scheme or a supported host
                        // is not acted on here. Only non-URL values reach the generic handler.
                        boolean isUrl = detectedDataType == DetectedDataType.URL;
                        if (isUrl)
                        {
                            final Uri uri = Uri.parse(info.value);
                        
                            // getScheme and getHost may return null for a value without a scheme
                            // or host, so the comparisons are made on the constant strings.
                            if ( "bimxapplication".equalsIgnoreCase(uri.getScheme()) &&
                                 ViewerActivity.mViewerActivity != null)
                            {
                                final String host = uri.getHost();
                                if( "showElementIn3dContext".equalsIgnoreCase(host) ||
                                    "showHypermodelContents".equalsIgnoreCase(host)) 
                                {
                                    final String hypermodelName = uri.getQueryParameter("hypermodel");
                                    final String elementGuidsParam = uri.getQueryParameter("element_guids");
                                    // element_guids is a comma-separated list, e.g. "a,b" gives
                                    // two GUIDs. A missing parameter gives an empty array, not
                                    // null.
                                    final String elementGuids[] = elementGuidsParam != null ? TextUtils.split(elementGuidsParam, ",") : new String[0];     
                                    
                                    final ModelManager modelManager = ModelManager.Get();
                                    final int hypermodelID = modelManager.FindHyperModelWithName(hypermodelName);
                                    
                                    // Elements are opened only when the named hypermodel is the
                                    // one currently loaded; otherwise the click has no effect.
                                    if (modelManager.GetCurrentHyperModelID() == hypermodelID)
                                    {
                                        final boolean success = ViewerActivity.mViewerActivity.openAndShowElements(elementGuids, false, null, true, null, null);
                                        // The popups are closed only after the elements were
                                        // shown, so a failed attempt keeps the info visible.
                                        if (success)
                                        {
                                            ViewerActivity.mViewerActivity.removeBimInfoPopup();
                                            ViewerActivity.mViewerActivity.removeZonePopup();
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            DataDetectorUIHelper.handleDetectedDataTypeSpecificAction(mContext, info.value);
                        }
                    }
                }
            }
        });
    }

    public enum HeaderTextType {
        kZoneInfo, kElementInfo
    }

    /**
     * Sets up for the element-info header with no explicit element, so the data comes from
     * showZoneInfo.
     */
    public void setupElementPropertiesController() {
        setupElementPropertiesController(null, null, HeaderTextType.kElementInfo);
    }
    
    /**
     * Main setup, to be called once after construction and after ViewerActivity.mViewerActivity
     * exists. It inflates the layout, sets the header, starts the 2D or 3D snapshot, builds
     * mPropsData, sizes and fills the list, then starts fetching extension info. An explicit
     * element is used only when both GUID and zone id strings are given; otherwise the zone stamp
     * decides.
     */
    public void setupElementPropertiesController(String guidStringValue, String zoneIdStringValue, HeaderTextType headerTextType) {
        setOrientation(VERTICAL);
        LinearLayout root = (LinearLayout) mInflater.inflate(R.layout.element_properties_controller, this);
        
        // Extract the zone ID if required
        String zoneId = null;
        if (headerTextType == HeaderTextType.kZoneInfo) {
            zoneId = ElementHelper.getZoneID(zoneIdStringValue);
        }

        // The header defaults to the extracted zone id. The generic title replaces it for element
        // info, or when no zone id could be extracted.
        String headerText = zoneId;
        if ((headerTextType == HeaderTextType.kZoneInfo && zoneId == null) ||
            (headerTextType == HeaderTextType.kElementInfo)) {
            headerText = getResources().getString(R.string.element_info_title_text);
        } else {
            Log.w(TAG, "setupElementPropertiesController: unprocessed type=" + headerTextType);
        }

        TextView title = (TextView)findViewById(R.id.element_properties_title);
        title.setText(headerText);
        // Starts in the top-level state with the back row hidden.
        initBack(false);
        initDone();
        
        // Reset so the back handler cannot show a snapshot from an earlier setup before the new
        // one exists.
        mSnapshot = null;
        final ImageView snapshotView = (ImageView)findViewById(R.id.element_properties_snapshot);
        final View snapshotViewBorder = findViewById(R.id.element_properties_snapshot_bottom_border);
        final View snapshotProgressBar = findViewById(R.id.element_properties_snapshot_progress_bar);
        
        // The popup width in pixels is the width the snapshot is scaled to in both modes.
        final float targetW = ViewerActivity.mViewerActivity.getZoneStampPopupWidthInPx(Viewer3D.isTablet());
        
        if (ViewerActivity.MODE.MODE_2D.equals(mMode)) {
            float stampFrame[] = mZoneStamp.referencedZone.getStampFrame();
            float zoneFrame[] = mZoneStamp.referencedZone.getZoneFrame();
            
            // Swap the Y coordinates of the zone frame
            float coordFixedTmp = zoneFrame[1];
            zoneFrame[1] = zoneFrame[3];
            zoneFrame[3] = coordFixedTmp;
            
            // The stamp frame is given as origin plus size, while the swapped zone frame is used
            // as edges. Their union is the area the snapshot must contain.
            RectF zoneRect = new RectF(stampFrame[0], stampFrame[1], stampFrame[0] + stampFrame[2], stampFrame[1] + stampFrame[3]);
            zoneRect.union(new RectF(zoneFrame[0], zoneFrame[1], zoneFrame[2], zoneFrame[3]));
            
            Viewer2D viewer2d = (Viewer2D) mSourceView;
            
            /// Disable paging while the zone popup is open
            viewer2d.getPager().setPagingEnabled(false);
            
            // The zoom rect of the current page is read as left, top, right, bottom in page-image
            // coordinates, matching the indexes used for the scale below.
            float currRect[] = viewer2d.getCurrentZoomRect(viewer2d.getCurrentIndex());
            
            // Offset of the current tiling view within the source view
            GSViewPager pager = viewer2d.getPager();
            GSTilingView view = pager.findTilingView(pager.getCurrentItem());
            float offsetX = view.getGlobalOffsetX();
            float offsetY = view.getGlobalOffsetY();

            float pageW = mSourceView.getWidth();
            float pageH = mSourceView.getHeight();

            // We recalculate the scale between original image and current visible page size
            float scale;
            // A non-positive horizontal offset is taken to mean the page spans the full width, so
            // width sets the scale; otherwise height does. Example: a 1000 px wide view over a
            // zoom rect 2000 units wide gives scale 0.5.
            if (offsetX <= 0) {
                scale = pageW / (currRect[2] - currRect[0]);
            } else {
                scale = pageH / (currRect[3] - currRect[1]);
            }

            // Get zone stamp rectangle scaled to current page coordinate system, and calculate its context
            zoneRect.left = zoneRect.left * scale;
            zoneRect.top = zoneRect.top * scale;
            zoneRect.right = zoneRect.right * scale;
            zoneRect.bottom = zoneRect.bottom * scale;
            // Shifts the scaled rect by the tiling view's offset so it is in the source view's
            // pixels, which is what the drawing-cache crop uses.
            zoneRect.offset(offsetX, offsetY);
            
            snapshotProgressBar.setVisibility(View.GONE); /// No wait for the 2D snapshot
            
            // Get a copy of the screenshot, cropped to the context of the zone
            Bitmap snapshot2d = contextOf2DZoneStamp(mSourceView, zoneRect, targetW);
            mSnapshot = snapshot2d;
            if (mSnapshot != null) {
                snapshotView.setImageBitmap(mSnapshot);
                snapshotView.setVisibility(View.VISIBLE);
            } else {
                snapshotView.setVisibility(View.INVISIBLE);
                Log.e(TAG, "failed to get snapshot from contextOf2DZoneStamp");
            }
        } else if (ViewerActivity.MODE.MODE_3D.equals(mMode)) {
            final Viewer3D viewer3d = (Viewer3D) mSourceView;
            // Touch is disabled on the 3D view while the popup waits for and shows the snapshot.
            viewer3d.getTouchInterceptor().setEnabled(false);
            
            /// Prepare the screenshot task
            Create3DScreenshotTaskUserData userData = new Create3DScreenshotTaskUserData();
            // In this path the zoneIdStringValue argument is passed to rectOfElement; a null
            // result falls back to the whole surface below.
            userData.objectRect = viewer3d.rectOfElement(zoneIdStringValue);

            userData.targetW = targetW;
            
            final int textureW = viewer3d.getES2Surface().getWidth(),
                textureH = viewer3d.getES2Surface().getHeight();
            
            if (userData.objectRect == null) {
                Log.e(TAG, "setupElementPropertiesController: failed to get rect");
                userData.objectRect = new RectF(0, 0, textureW, textureH);
            }
            
            Create3DScreenshotTask renderTask = new Create3DScreenshotTask(textureW, textureH, this, userData);
            
            // The crop rect is computed now only to size the placeholders; the same calculation is
            // repeated in on3DScreenshotReady on the actual screenshot.
            RectF contextRect = calculate3DElementContextRect(viewer3d, userData.objectRect, targetW);
            
            float contextH = contextRect == null ? userData.objectRect.height() : contextRect.height();
            float targetH = getResources().getDisplayMetrics().density * SNAPSHOT_MAX_TARGET_HEIGHT;
            
            // On tablets the height is capped at the maximum snapshot height. Example: density 2
            // gives a 300 px cap, so a 400 px context becomes 300; on phones the context height is
            // used as is.
            int imageViewH = Viewer3D.isTablet() && contextH > targetH ? (int)targetH : (int)contextH;
            
            /// Apply the required height
            ViewGroup.LayoutParams args = snapshotProgressBar.getLayoutParams();
            args.height = imageViewH;
            // The progress bar takes the snapshot's height and stays visible until
            // on3DScreenshotReady replaces it.
            snapshotProgressBar.setVisibility(View.VISIBLE);
            
            args = snapshotView.getLayoutParams();
            args.height = imageViewH;
            
            snapshotView.setVisibility(View.GONE);

            /// Waiting for the screenshot to be rendered
            ViewerActivity.mViewerActivity.getViewer3D().queueEvent(renderTask);
        }
        
        mTargetList = (ListView)findViewById(R.id.element_properties_list);

        /// Update data pool source
        if (guidStringValue != null && zoneIdStringValue != null) {
            displayInfoOfElement(guidStringValue, zoneIdStringValue);
        } else {
            showZoneInfo();
        }
        
        ElementPropertiesDataSource adapter = new ElementPropertiesDataSource(getContext(), mPropsData);
        /// Recalculate required list view size
        int iListViewH, i;
        // The list height is fixed to the sum of its rows' measured heights plus one divider
        // height per row, so the list shows every row without its own scrolling. Measuring with 0,
        // 0 uses unspecified size specs.
        for (i = iListViewH = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, mTargetList);
            view.measure(0, 0);
            iListViewH += view.getMeasuredHeight() + mTargetList.getDividerHeight();
        }
        LinearLayout.LayoutParams args = (LinearLayout.LayoutParams) mTargetList.getLayoutParams();
        args.height = iListViewH;
        mTargetList.setLayoutParams(args);
        
        mTargetList.setAdapter(adapter);
        mTargetList.setDivider(null);
        setupPropertyListOnItemClickListener(adapter, mTargetList);

        // Starts the asynchronous fetch; on success the list is rebuilt from mPropsData.
        fetchElemInfoItems();

    }

    @Override
    public ListView getListView() {
        return mTargetList;
    }
    
    /**
     * Stops the preview queue started in the constructor.
     */
    @Override
    protected void onDetachedFromWindow() {        
        super.onDetachedFromWindow();
        
        mQueue.clearQueue();
        mQueue.cancel();
    }
    
    /*
     * Note: getDrawingCache returns a reference, Bitmap.createBitmap makes a copy of it,
     * so the copy stays valid after the drawing cache is disabled.
     */
    private Bitmap contextOf2DZoneStamp(View view, RectF objectRect, float targetW) {
        // Crops the 2D view's current rendering to the context rect of the zone and scales it to
        // the target width, keeping aspect ratio. Returns null when no usable rect exists.
        RectF rectSC = prepareSnapshotRect(view, objectRect, targetW);
        if (rectSC == null) {
            return null;
        }
                
        view.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        
        RectF rectBitmapPosSize = new RectF(rectSC);

        /// Crop the image to the required size
        Bitmap resultUnscaled = Bitmap.createBitmap(b, (int)rectBitmapPosSize.left, (int)rectBitmapPosSize.top, (int)rectBitmapPosSize.width(), (int)rectBitmapPosSize.height());
        
        /// Prepare to scale
        float scaleRatio = targetW / resultUnscaled.getWidth();
        
        Bitmap retFinal = Bitmap.createScaledBitmap(resultUnscaled, (int)(resultUnscaled.getWidth() * scaleRatio), (int)(resultUnscaled.getHeight() * scaleRatio), false);
        
        return retFinal;
    }

    @Override
    public void on3DScreenshotReady(final Screenshot screenshot, Object userData) {
        if (!(userData instanceof Create3DScreenshotTaskUserData)) {
            // Any other user-data type means the task was not started by
            // setupElementPropertiesController.
            throw new IllegalArgumentException("Create3DScreenshotTask user data");
        }

        final Create3DScreenshotTaskUserData targetUserData = (Create3DScreenshotTaskUserData) userData;

        /// Background thread
        if (screenshot == null) {
            Log.d(TAG, "Failed to capture screenshot!");
            return;
        }

        // Uses the object rect and width captured when the task was queued, not the current viewer
        // state.
        mSnapshot = contextOf3DElement((Viewer3D) mSourceView, targetUserData.objectRect, targetUserData.targetW, screenshot);
        
        /// Get back to the UI thread
        ViewerActivity.mViewerActivity.runOnUiThread(new Runnable() {
            public void run() {
                ImageView snapshotView = (ImageView) findViewById(R.id.element_properties_snapshot);
                View snapshotProgressBar = findViewById(R.id.element_properties_snapshot_progress_bar);

                if (mSnapshot != null) {
                    snapshotView.setVisibility(View.VISIBLE);
                    snapshotView.setImageBitmap(mSnapshot);
                    snapshotProgressBar.setVisibility(View.GONE);
                } else {
                    snapshotView.setVisibility(View.GONE);
                    snapshotProgressBar.setVisibility(View.VISIBLE);
                    Log.e(TAG, "failed to create snapshot (separate thread)");
                }
            };
        });
    }
    
    /**
     * Returns a copy of the snapshot context rect for a 3D view, or null when none can be made. It
     * is used both to size the placeholder and to crop the screenshot.
     */
    private RectF calculate3DElementContextRect(Viewer3D viewer3d, RectF objectRect, float targetW) {
        RectF rectSC = prepareSnapshotRect(viewer3d, objectRect, targetW);
        if (rectSC == null) {
            Log.e(TAG, "calculate3DElementContextRect: failed to prepare snapshot rect");
            return null;
        }
                
        RectF rectBitmapPosSize = new RectF(rectSC);
        return rectBitmapPosSize;
    }
    
    /**
     * Converts the raw GL screenshot buffer to a bitmap, crops it to the context rect and scales
     * it to the target width. Returns null if the rect or the conversion fails.
     */
    private Bitmap contextOf3DElement(Viewer3D viewer3d, RectF objectRect, float targetW, final Screenshot screenshot) {
        Bitmap b;
        RectF rectSC = calculate3DElementContextRect(viewer3d, objectRect, targetW);
        if (rectSC == null) {
            return null;
        }

        b = BitmapHelper.preProcessedRawGLBufferToBitmap(screenshot.getImageData(), screenshot.getWidth(), screenshot.getHeight());
        if(b == null)
        {
            return null;
        }
        /// Crop the image to the required size
        Bitmap resultUnscaled = Bitmap.createBitmap(b, (int)rectSC.left, (int)rectSC.top, (int)rectSC.width(), (int)rectSC.height());
        // The identity checks keep the bitmap that is still in use from being recycled when the
        // library hands back the same object.
        if (resultUnscaled != b) {
            b.recycle(); /// Recycle the original image, as it's never used again
        }

        /// Prepare to scale
        float scaleRatio = targetW / resultUnscaled.getWidth();
        
        Bitmap retFinal = Bitmap.createScaledBitmap(resultUnscaled, (int)(resultUnscaled.getWidth() * scaleRatio), (int)(resultUnscaled.getHeight() * scaleRatio), false);
        /// Recycle the resultUnscaled image, as it's never used again
        if (retFinal != resultUnscaled) {
            resultUnscaled.recycle();
        }
        
        return retFinal;
    }
    
    /**
     * Prepare the rectangle of the context for the object
     * @param mainView the view the snapshot is taken from
     * @param objectRect the rectangle that contains the object
     * @param targetW the final required width of the snapshot, it suggests the required aspect ratio
     * @return the rectangle of the context, if it is invalid or too small, returns null 
     */
    private RectF prepareSnapshotRect(View mainView, RectF objectRect, float targetW) {
        if (objectRect == null) {
            return null;
        }
        
        /// Prepare for scaling
        final float targetHMin = getResources().getDisplayMetrics().density * SNAPSHOT_MIN_TARGET_HEIGHT;
        final float targetHMax = getResources().getDisplayMetrics().density * SNAPSHOT_MAX_TARGET_HEIGHT;
        
        RectF ret, mainViewRect = new RectF(mainView.getLeft(), mainView.getTop(), mainView.getLeft() + mainView.getWidth(), mainView.getTop() + mainView.getHeight());

        final float mainViewLeftAbs = mainViewRect.left,
            mainViewTopAbs = mainViewRect.top,
            mainViewW = mainViewRect.width(),
            mainViewH = mainViewRect.height();

        /// Note: Intersect IS necessary, as the view can be clipped (zoom in 2D)
        ret = new RectF(objectRect);
        // Only the visible part of the object is kept; a rect with near-zero area then yields
        // null.
        ret.intersect(mainViewRect);
        final float retArea = ret.width() * ret.height();

        if (retArea < 0.000001f) {
            return null;
        }
        
        /// Horizontal padding: extend to the target width, or add a small padding
        final float minLeftRightPadding = Math.min(20.0f, (mainViewW - ret.width()) * 0.5f);
        final float horizontalPadding = ret.width() + minLeftRightPadding * 2 < targetW ? (targetW - ret.width()) * 0.5f : minLeftRightPadding;
        ret.inset(-horizontalPadding, 0);
        
        /// ret could be ouside the main view now, so offset it back to get ret inside
        if (ret.left < mainViewLeftAbs) {
            ret.offset(mainViewLeftAbs - ret.left, 0);
        } else if (ret.right > mainViewLeftAbs + mainViewW) {
            ret.offset(mainViewLeftAbs + mainViewW - ret.right, 0);
        }
        
        /// Vertical padding
        final float paddingPercentage = 0.25f;
        // Vertical padding defaults to a quarter of the current height on each side.
        float topPadding = ret.height() * paddingPercentage;
        
        /// Minimal height for the current width
        float targetHCalculated = Math.max(1.0f, ret.width() / targetW) * targetHMin;
        
        /// Make sure we get a minimal height snapshot, but no higher than the main view
        float minVerticalInset = ret.height() + topPadding * 2 < targetHCalculated ? (targetHCalculated - ret.height()) * 0.5f : topPadding;
        
        // The vertical growth is limited so the height never exceeds the view's height.
        ret.inset(0, -Math.min(minVerticalInset, (mainViewH - ret.height()) * 0.5f));

        /// Put this rectangle inside the main view vertically
        if (ret.top < mainViewTopAbs) {
            ret.offset(0, mainViewTopAbs - ret.top);
        } else if (ret.bottom > mainViewTopAbs + mainViewH) {
            ret.offset(0, mainViewTopAbs + mainViewH - ret.bottom);
        }

        /// If height > max, widen to keep the aspect ratio
        if (ret.height() > targetHMax) {
            float oldW = ret.width();
            // The widening factor is the height's excess over the maximum, limited so the rect
            // does not get wider than the view. Example: 200×300 with max 150 gives factor 2 and a
            // width of 400.
            float maxViewMult = Math.min(ret.height() / targetHMax, mainViewW / oldW); /// So the snapshot still fits into the screen
            
            ret.inset(-(oldW * (maxViewMult - 1) / 2), 0);
        }
        
        /// ret could be ouside the main view AGAIN, so offset it back to get ret inside
        if (ret.left < mainViewLeftAbs) {
            ret.offset(mainViewLeftAbs - ret.left, 0);
        } else if (ret.right > mainViewLeftAbs + mainViewW) {
            ret.offset(mainViewLeftAbs + mainViewW - ret.right, 0);
        }
        
        /// Vertical aspect ratio fix - keep focus on the object
        if (ret.height() > targetHMax) {
            // Trims a too-tall rect symmetrically to the maximum height, keeping the object
            // centred.
            ret.inset(0, (ret.height() - targetHMax) * 0.5f);
        } else if (ret.height() < targetHMin) {
            ret.inset(0, (ret.height() - targetHMax) * (-0.5f));
        }
        
        /// On a tablet, make it higher
        if (Viewer3D.isTablet()) {
            // On tablets the height grows, centred, to at least half the width.
            if (ret.width() / 2 > ret.height()) {
                ret.inset(0, (ret.width() / 2 - ret.height()) * (-0.5f));
            }
        }

        // Final clamp against the view's own height: the rect is shifted up or down, keeping its
        // height where it fits.
        if (ret.bottom > mainView.getHeight()) {
            ret.top -= ret.bottom - mainView.getHeight();
            ret.bottom = mainView.getHeight();
        } else if (ret.top < 0) {
            ret.bottom += ret.top * -1;
            ret.top = 0;
        }
        
        RectF rectSC = new RectF(ret);
        
        return rectSC;
    }
 
    /**
     * Asks the extension manager for element-info items and rebuilds the top-level list on
     * success. An unauthorized extension shows an alert hosted by mActivity, and its retry starts
     * the whole fetch again.
     */
    private void fetchElemInfoItems()
    {
        ExtensionManager.getInstance().fetchElemInfoItems(new ExtExtension.FetchElemInfoItemsListener() {
            
            @Override
            public void onSuccess()
            {
                ElementPropertiesDataSource adapter = new ElementPropertiesDataSource(getContext(), mPropsData);
                // Rebuilding the list resets any drilled-in detail view to the top level.
                mTargetList.setAdapter(adapter);
                setupPropertyListOnItemClickListener(adapter, mTargetList);
            }

            @Override
            public void onUnauthorized(final ExtExtension extension)
            {
                extension.showAuthenticationAlert(mActivity, extension.getElemInfoUrlString(), R.string.extensions_retry, new ExtExtension.AuthenticationDialogListener() {

                    @Override
                    public void onCancel()
                    {
                        
                    }

                    @Override
                    public void onRetry()
                    {
                        fetchElemInfoItems();
                    }
                });
            }

            @Override
            public void onError(Error error)
            {
            }
        });
    }
    
    /**
     * Implemented in native code; called after the move to 3D to fit the view to the given zone.
     */
    private native void completeAnimationWithFitToZone(String zoneId);

}
