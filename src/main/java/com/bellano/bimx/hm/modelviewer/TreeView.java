/*
 * Hosts the hyper-document index tree and its preview pane inside the viewer activity. init()
 * inflates the layout, then fills the browser either from a saved Bundle, restoring the previewed
 * item, or from the open document's index, expanding and selecting a default 2D or 3D entry.
 * TreeListener turns browser taps into selection, preview, favourite or purchase actions, and
 * PreViewListener mirrors folder taps in the preview back into the tree. Opening an item updates
 * the bookmark history index and hands a 2D or 3D history item to the activity's navigation.
 * getState() strips views from the cell data before storing it, and the fields are set to null
 * once the view is detached.
 */
package com.bellano.bimx.hm.modelviewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.bellano.bimx.LicenseManager;
import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.documentnavigation.BookmarkManager;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.hdindexbrowser.HDBrowserCellData;
import com.bellano.bimx.hm.hdindexbrowser.ui.HDIndexBrowserListener;
import com.bellano.bimx.hm.hdindexbrowser.ui.HDIndexBrowserView;
import com.bellano.bimx.hm.hdindexbrowser.ui.HDIndexPreviewView;
import com.bellano.bimx.hm.hdindexbrowser.ui.HDPreviewListener;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.HyperDocumentIndex;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexTree;
import com.bellano.bimx.hm.hyperdocument.nodes.PublisherItemNode;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bxengine.utility.BXGuid;

/**
 * Handles activities when the tree view is shown.
 */
public class TreeView extends LinearLayout implements HDIndexPreviewView.Listener {

	@SuppressWarnings("unused")
	private static final String TAG = "HDBrowserActivity";
	private HDIndexBrowserView mIndexBrowserView;
	private HDIndexPreviewView mIndexPreviewView;
    private ViewerActivity mActivity;
    
	public TreeView(ViewerActivity activity) {
		super(activity);
        mActivity = activity;
	}
	
	/**
	 * Must be called before the other public methods, since the browser and preview fields are
	 * only assigned here. Removing the children first lets init run again without stacking a
	 * second copy of the layout.
	 */
	public void init(Bundle savedInstanceState) {

        ModelManager mModelManager;

		this.setBackgroundColor(Color.WHITE);
		this.removeAllViews();
		
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.hd_browser_activity, this);
        
        mIndexBrowserView = (HDIndexBrowserView) this.findViewById(R.id.hdIndexBrowser);
        mIndexPreviewView = (HDIndexPreviewView) this.findViewById(R.id.hdIndexPreview);

        mModelManager = ModelManager.Get();

        // State is restored only when both "data" and "detailView" are present; a Bundle with just
        // one of them falls through to rebuilding from the document.
        if (savedInstanceState != null && savedInstanceState.getSerializable("data") != null
                && savedInstanceState.getSerializable("detailView") != null) {

			mIndexBrowserView.setData((HDBrowserCellData) savedInstanceState.getSerializable("data"));
			HDBrowserCellData detailData = (HDBrowserCellData) savedInstanceState.getSerializable("detailView");

			// Exactly one preview is chosen. A 3D object wins outright; otherwise folder versus
			// item and selected versus not pick one of four preview methods.
			if (detailData.isIs3DObject()) {
                mIndexPreviewView.preview3d(detailData);
            } else if (detailData.isFolder() && detailData.isSelected()) {
                mIndexPreviewView.previewFolderSeleted(detailData);
            } else if (detailData.isFolder() && !detailData.isSelected()) {
                mIndexPreviewView.previewFolderDeselected(detailData);
            } else if (!detailData.isFolder() && detailData.isSelected()) {
                mIndexPreviewView.previewPublisherItemSelected(detailData);
            } else if (!detailData.isFolder() && !detailData.isSelected()) {
                mIndexPreviewView.previewPublisherItemDeselected(detailData);
            }

        } else if (mModelManager.IsDocumentOpened()) {
            HyperDocumentIndex documentIndex = mModelManager.GetCurrentDocument().GetIndex();
            IndexTree indexTree = documentIndex.GetTree();
            // On a fresh start the index tree root is wrapped in cell data (given -1 and the
            // bookmark manager) and marked as root, which is where the parent-walking loops in
            // this class stop.
            HDBrowserCellData rootNode = new HDBrowserCellData(indexTree.getRoot(), -1, mModelManager.getBookmarkManager());
            rootNode.setRoot(true);
            
            // init the first view
            mIndexBrowserView.setData(rootNode);
        	
            OpenInFirstView(documentIndex, rootNode);
        }
        
        // Listeners are attached on every path, including when no document is open and nothing was
        // restored, in which case the browser holds no data.
        mIndexBrowserView.setListener(new TreeListener());
        mIndexPreviewView.setListener(this);
        mIndexPreviewView.setListener(new PreViewListener());
        
	}

	/**
	 * Expands the ancestor folders of the first 2D and the first 3D publisher item found in the
	 * index, then selects, highlights and previews one of them. If the 3D node exists in the index
	 * but is not found in the cell tree, the else branch is skipped and neither item is selected.
	 */
	private void OpenInFirstView(HyperDocumentIndex documentIndex, HDBrowserCellData rootNode) {
		// If there is both a 2D and a 3D default item, the 3D one is selected

        IndexNode firstFaD2Node = documentIndex.FindFirstItemWithType(PublisherItemNode.eNodeTypes.eNodeTypes_2D);
        IndexNode firstFaD3Node = documentIndex.FindFirstItemWithType(PublisherItemNode.eNodeTypes.eNodeTypes_3D);
        HDBrowserCellData firstFor2DPositioning = null;

        if (firstFaD2Node != null) {
        	firstFor2DPositioning = FindIndexNode(rootNode, firstFaD2Node.GetObjectID());
        	if (firstFor2DPositioning != null) {
        		// Walks from the item's parent up to, but not including, the root, creating a cell
        		// view where it is missing so openList can be called on it. For example, an item
        		// nested in folders f1/f2/f3 opens f3, then f2, then f1.
        		HDBrowserCellData parent = firstFor2DPositioning .getParent();
    			while (!parent.isRoot()){
				    if (!parent.isCellHasView()) {
				    	parent.getView(getContext());
                    }
				    parent.getMView().openList(true);
				    parent = parent.getParent();
				}
			}
        }

        if (firstFaD3Node != null) {
                HDBrowserCellData firstfor3DPositioning = FindIndexNode(rootNode, firstFaD3Node.GetObjectID());
        	    if(firstfor3DPositioning != null) {
                    HDBrowserCellData parent = firstfor3DPositioning.getParent();
                    while (!parent.isRoot()) {
                        if (!parent.isCellHasView()) {
                            parent.getView(getContext());
                        }
                        parent.getMView().openList(true);
                        parent = parent.getParent();
                    }
                    firstfor3DPositioning.setSelected(true);
                    mIndexPreviewView.preview3d(firstfor3DPositioning);
                    firstfor3DPositioning.setBackground(true);
                }
        } else if (firstFor2DPositioning != null) {
            firstFor2DPositioning.setSelected(true);
            mIndexPreviewView.previewPublisherItemSelected(firstFor2DPositioning);
            firstFor2DPositioning.setBackground(true);
        }
	}

	/**
	 * Searches depth-first: each child is compared by object GUID before the search descends into
	 * it if it is a folder, so the first match in pre-order is returned. Returns null when nothing
	 * matches at any depth; the parent passed in is never compared itself.
	 */
	private HDBrowserCellData FindIndexNode(HDBrowserCellData parent, BXGuid compGUID) {
		for (int i = 0; i < parent.childrenCount(); i++) {
			if (parent.childAtIndex(i).getIndexNode().GetObjectID().isEqual(compGUID)) {
				return parent.childAtIndex(i);
			}
			
			if(parent.childAtIndex(i).isFolder()){
				HDBrowserCellData firstfor2DPositioning = FindIndexNode(parent.childAtIndex(i), compGUID);
				if (firstfor2DPositioning != null) {
					return firstfor2DPositioning;
				}
			}
		}
		
		return null;
	}

	/**
	 * Views are cleared from the browser data and from the previewed item before they are stored,
	 * so the saved objects hold no view references. The preview data may be null, and init() then
	 * treats the Bundle as having no saved state.
	 */
	public Bundle getState() {
        Bundle sis = new Bundle();
        
        mIndexBrowserView.getData().clearView();
        
        if (mIndexPreviewView.getData() != null) {
        	mIndexPreviewView.getData().clearView();
        }

        sis.putSerializable("data", mIndexBrowserView.getData());
        sis.putSerializable("detailView", mIndexPreviewView.getData());
        return sis;
	}
	
	@Override
	public void onDetailClick(HDBrowserCellData item) {
		// Routes by the item's 3D flag; any item not flagged 3D takes the 2D path.
		if (item.isIs3DObject()) {
			open3DItem(item);
			
		} else {
			open2DItem(item);
		}
	}
	
    /**
     * Drops the references to the activity and the child views once detached; any later call that
     * uses these fields finds null.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.mActivity = null;
        this.mIndexPreviewView = null;
        this.mIndexBrowserView = null;
    }
    
    /**
     * Open a 2D item based on a tree node
     */
	private void open2DItem(HDBrowserCellData indexNodeData) {

        ModelManager mModelManager = ModelManager.Get();
        
        // Does nothing when no document is open.
        if (mModelManager.IsDocumentOpened() == false) {
            return;
        }
        
        HyperDocument hyperDocument = mModelManager.GetCurrentDocument();
        BookmarkManager bookmarkManager = mModelManager.getBookmarkManager();
        bookmarkManager.setHistoryIndex(bookmarkManager.getLastHistoryItem());
        // The cast expects the node to resolve to a 2D address; a null address skips navigation.
        Address2D address2d = (Address2D) hyperDocument.GetAddressFromIndexNode(indexNodeData.getIndexNode());
        
        if (address2d != null) {
        	HistoryItem2D History2d;
        	History2d = new HistoryItem2D(address2d);
        	mActivity.getNavigation().openHistoryItem(History2d, null, false);
        }
	}
	
	/**
	 * Called on resume after a purchase. It marks the whole tree as purchased, drops the cached
	 * views and sets the data again so the browser rebuilds its cells.
	 */
	public void modelPurchaseOnResume() {
		purchaseModel();
	}
	
    private void purchaseModel() {
    	HDBrowserCellData data = mIndexBrowserView.getData();
    	data.setPurchasedWithChidrens(true);
    	data.clearView();
    	mIndexBrowserView.setData(data);
    	
    	
    }

    /**
     * Open a 3D item based on a tree node
     */
	private void open3DItem(HDBrowserCellData indexNodeData) {
        ModelManager mModelManager = ModelManager.Get();
        
        // Returns early when no document is open, as in the 2D path.
        if (mModelManager.IsDocumentOpened() == false) {
            return;
        }
        
        HyperDocument hyperDocument = mModelManager.GetCurrentDocument();
        Address3D address3d = (Address3D) hyperDocument.GetAddressFromIndexNode(indexNodeData.getIndexNode());
        
        mModelManager.getBookmarkManager().setHistoryIndex(mModelManager.getBookmarkManager().getLastHistoryItem());
        
        // The 3D address is passed on without a null check, unlike the 2D path.
        HistoryItem3D History3D= new HistoryItem3D(address3d);
        mActivity.getNavigation().openHistoryItem(History3D, null, false);
        
	}

    /**
     * Returns the index browser view 
     */
	public HDIndexBrowserView getIndexBrowserView() {
		return mIndexBrowserView;
	}

    /**
     * The rendered bitmap of the preview
     */
	public Bitmap getPreviewBitmap() {
		return mIndexPreviewView.getPreviewGSBitmap().getBitmap();
	}


    public void refresh() {
    	mIndexBrowserView.refresh();
	}
	
    /**
     * Each selection callback first clears the existing selection under the browser data, then
     * marks and highlights the tapped cell and shows the matching preview. Deselection resets only
     * the tapped cell.
     */
    private class TreeListener implements HDIndexBrowserListener {

        @Override
        public void onPublisherItemSelected(HDBrowserCellData indexBrowserCellData) {
            mIndexBrowserView.getData().clearSelected();
            indexBrowserCellData.setSelected(true);
            indexBrowserCellData.setBackground(true);
            mIndexPreviewView.previewPublisherItemSelected(indexBrowserCellData);
        }

        @Override
        public void onPublisherItemDeselected(HDBrowserCellData indexBrowserCellData) {
            indexBrowserCellData.setSelected(false);
            indexBrowserCellData.setBackground(false);
            mIndexPreviewView.previewPublisherItemDeselected(indexBrowserCellData);
            
        }


        @Override
        public void onFolderSelected(HDBrowserCellData indexBrowserCellData) {

            mIndexBrowserView.getData().clearSelected();
            indexBrowserCellData.setSelected(true);
            indexBrowserCellData.setBackground(true);
            mIndexPreviewView.previewFolderSeleted(indexBrowserCellData);
        }

        @Override
        public void onFolderDeselected(
                        HDBrowserCellData indexBrowserCellData) {
            indexBrowserCellData.setSelected(false);
            indexBrowserCellData.setBackground(false);
            mIndexPreviewView.previewPublisherItemDeselected(indexBrowserCellData);
        }

        @Override
        public void on3DObjectSelected(HDBrowserCellData indexBrowserCellData) {
            mIndexBrowserView.getData().clearSelected();
            indexBrowserCellData.setSelected(true);
            indexBrowserCellData.setBackground(true);
            mIndexPreviewView.preview3d(indexBrowserCellData);

        }

        /**
         * A locked favourite does not change bookmarks; it asks the license manager to show its
         * purchase alert for the current model.
         */
        @Override
        public void onLockedFavouriteSelected(
                        HDBrowserCellData indexBrowserCellData) {
            ModelManager manager = ModelManager.Get();
            LicenseManager licenseManager = LicenseManager.getInstance();
            licenseManager.purchaseAlert(manager.GetCurrentHyperModelID(),
                            LicenseManager.PurchaseAlertCause.Favorite, mActivity.getFragmentManager());
            
        }

        @Override
        public void onFavouriteDeselected(
                        HDBrowserCellData indexBrowserCellData) {
            ModelManager mModelManager = ModelManager.Get();
            BookmarkManager bookmarkManager = mModelManager.getBookmarkManager();
            // Removes the favourite by its index node, without checking that the node is a
            // publisher item.
            bookmarkManager.removeFromFavorites(indexBrowserCellData.getIndexNode());

        }

        @Override
        public void onPublisherItemOpen(HDBrowserCellData indexBrowserCellData) {
            TreeView.this.onDetailClick(indexBrowserCellData);
        }

        /**
         * Only publisher items that resolve to a 2D address become favourites. Other node types,
         * non-2D addresses, or no open document are ignored without feedback. The stored entry is
         * named after the 2D publisher item's title.
         */
        @Override
        public void onFavouriteSelected(HDBrowserCellData indexBrowserCellData) {

            IndexNode node = indexBrowserCellData.getIndexNode();
            
            if (node instanceof PublisherItemNode) {
                ModelManager modelManager =  ModelManager.Get();
                HyperDocument hyperDocument = modelManager.GetCurrentDocument();
                if (hyperDocument != null) {
                    Object found = hyperDocument.GetAddressFromIndexNode(node);
                    Address2D address = found instanceof Address2D ? (Address2D) found : null;
                    if (address != null) {
                        HistoryItem2D history2d = new HistoryItem2D(address);
                        String title = hyperDocument.Get2DPublisherItem(node.GetObjectID()).GetTitle();
                        history2d.setName(title);
                        modelManager.getBookmarkManager().addToFavorites(history2d);
                    }
                }
            }
            
        }
    }


    /**
     * Folder taps in the preview pane update the tree selection the same way the browser does and
     * also expand or collapse the folder's list. getMView() is used without creating a view, so
     * the folder's cell view must already exist.
     */
    private class PreViewListener implements HDPreviewListener {

        @Override
        public void onFolderSelected(HDBrowserCellData detailData) {

            mIndexBrowserView.getData().clearSelected();
            detailData.setSelected(true);
            detailData.setBackground(true);
            mIndexPreviewView.previewFolderSeleted(detailData);
            detailData.getMView().openList(true);
            
        }

        @Override
        public void onFolderDeselected(HDBrowserCellData detailData) {

        	detailData.setSelected(false);
        	detailData.setBackground(false);
            mIndexPreviewView.previewFolderDeselected(detailData);
        	detailData.getMView().openList(false);
            
        }
        
    }
	
	/**
	 * Every ancestor folder of the matching cell is expanded before the browser reselects the
	 * GUID, creating views as needed. If no cell matches, the browser is still asked to select the
	 * GUID.
	 */
	public void setSelectBackByBXGuid(BXGuid guid){
		HDBrowserCellData data = FindIndexNode(mIndexBrowserView.getData(), guid);
		if(data != null){
			HDBrowserCellData parent = data.getParent();
			while(!parent.isRoot()){
			    if (!parent.isCellHasView()) {
			    	parent.getView(getContext());
                }
				parent.getMView().openList(true);
			    parent = parent.getParent();
			}
		} 
		mIndexBrowserView.setSelectBackByBXGuid(guid);
	}
	
}
