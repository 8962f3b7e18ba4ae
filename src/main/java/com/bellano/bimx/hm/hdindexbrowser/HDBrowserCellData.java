/*
 * Holds one row of the hyper-document index browser and, through its children, the whole tree
 * below that row. The constructor mirrors the open document's index tree recursively and reads
 * favourite and licence state for each node. Recursive methods spread selection, refresh, purchase
 * state and the browser view through that tree. Row counting walks opened folders in display order
 * so the browser view can work out where a matching item sits on screen. A row's view is built
 * lazily by getView and can be dropped again with clearView.
 */
package com.bellano.bimx.hm.hdindexbrowser;

import android.content.Context;

import com.bellano.bimx.LicenseManager;
import com.bellano.bimx.hm.documentnavigation.BookmarkManager;
import com.bellano.bimx.hm.hdindexbrowser.ui.HDIndexBrowserView;
import com.bellano.bimx.hm.hdindexbrowser.ui.cells.HDBrowserCellView;
import com.bellano.bimx.hm.hdindexbrowser.ui.cells.HDIndexFolderView;
import com.bellano.bimx.hm.hdindexbrowser.ui.cells.HDIndexPublisherItemView;
import com.bellano.bimx.hm.hyperdocument.HD3dModellDescriptor;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.hyperdocument.nodes.PublisherItemNode;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bxengine.utility.BXGuid;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Both view references are transient, so after deserialization they are null until getView or
 * setBrowserView runs again.
 */
public class HDBrowserCellData implements Serializable {

    private transient HDBrowserCellView mView;

    private boolean mIsRoot;
    private boolean mIsFolder;
    private boolean mIsFavorite;
    private boolean mCanBeFavorite;
    private boolean mIsPurchased;
    private boolean mIsSelected;
    private boolean mIsOpened;
    private boolean mIs3DObject;

    private HD3dModellDescriptor descriptor;

    /**
     * Depth in the tree: each child built by the constructor gets its parent's level plus one.
     */
    private int mLevel;

    private String mTitle;

    private ArrayList<HDBrowserCellData> mChildren;

    private HDBrowserCellData mParent;

    private IndexNode mNode;

    private String mStatusIconName;

    private transient HDIndexBrowserView browserView;

    /**
     * Builds this node and its whole subtree depth first. If no document is open it returns at
     * once and leaves every field at its default, including a null node.
     */
    public HDBrowserCellData(IndexNode node, int level, BookmarkManager bookmarks) {

        final ModelManager modelManager = ModelManager.Get();

        if (!modelManager.IsDocumentOpened()) {
            //we need to have an opened document
            return;
        }

        mNode = node;
        mLevel = level;

        if(node instanceof PublisherItemNode) {
            PublisherItemNode pNode = (PublisherItemNode) node;
            if (pNode.GetNodeType() == PublisherItemNode.eNodeTypes.eNodeTypes_3D) {
                mIs3DObject = true;
                descriptor = new HD3dModellDescriptor(
                        pNode.GetPhysicalPath());
            }
        }

        // Each child index node becomes a child cell, which in turn builds its own children.
        ArrayList<IndexNode> children = modelManager.GetCurrentDocument().GetIndex().GetTree().getChildNodes(mNode);
        for (int i = 0; i < children.size(); i++) {
            HDBrowserCellData child = new HDBrowserCellData(children.get(i), this.getLevel() + 1, bookmarks);
            child.setParent(this);
            addChild(child);
        }

        setTitle(mNode.GetCaption());

        if (mNode.IsCompound()) {
            setFolder(true);
        } else {
            setFolder(false);
        }

        // A node counts as a favourite when the bookmark manager finds it, which means the
        // returned index is zero or more.
        int index = bookmarks.indexOfFavorite(node);
        if(index >= 0) {
            mIsFavorite = true;
        }

        // 3D objects are always marked purchased. Every other node takes the licence state of the
        // current hyper model, so all such nodes in one tree get the same value.
        if(isIs3DObject()){
          setIsPurchased(true);
        }else{
            int currmodelGUID = modelManager.GetCurrentHyperModelID();
            setIsPurchased(LicenseManager.getInstance().isModelLicensed(currmodelGUID));
        }
    }

    public HDBrowserCellView getMView(){
        return mView;
    }

    public IndexNode getIndexNode(){
        return mNode;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public int getLevel() {
        return mLevel;
    }

    public boolean isRoot() {
        return mIsRoot;
    }

    public void setRoot(boolean mIsRoot) {
        this.mIsRoot = mIsRoot;
    }

    public boolean isFolder() {
        return mIsFolder;
    }

    public void setFolder(boolean mIsFolder) {
        this.mIsFolder = mIsFolder;
    }

    public void setIsCanBeFavorite(boolean canBeFavorite) {
        mCanBeFavorite = canBeFavorite;
    }

    public boolean isCanBeFavorite() {
        return mCanBeFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        mIsFavorite = isFavorite;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public void setIsPurchased(boolean isPurchased) {
        mIsPurchased = isPurchased;
    }

    public boolean isPurchased() {
        return mIsPurchased;
    }

    /**
     * Selecting a row also selects every ancestor, one call per level up to the root. Deselecting
     * touches only this row.
     */
    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;

        if (isSelected) {
            if (getParent() != null) {
                getParent().setSelected(true);
            }

            if(mView != null){
                mView.setSelecteds();
            }

        } else {

            if(mView != null){
                mView.clearSelecteds();
            }
        }
    }

    /**
     * Calls straight into the row view, so getView must already have created it.
     */
    public void setBackground(boolean selected){
        mView.setBackgroundColor(selected);
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Creates the view once, a folder view or an item view chosen by isFolder, binds it to this
     * cell, and returns the same instance on later calls until clearView resets it.
     */
    public HDBrowserCellView getView(Context context) {
        if (mView == null) {
            if (isFolder()) {
                mView = new HDIndexFolderView(context);
            } else {
                mView = new HDIndexPublisherItemView(context);
            }

            mView.setData(this);
        }

        return mView;
    }

    public boolean isCellHasView(){
        if(mView != null){
            return true;
        }

        return false;
    }

    public int childrenCount() {
        int children = 0;
        if (mChildren != null) {
            children = mChildren.size();
        }

        return children;
    }


    /**
     * Sets the child's parent and returns the new child's position in the list, for example 0 for
     * the first child.
     */
    public int addChild(HDBrowserCellData child) {
        if (mChildren == null) {
            mChildren = new ArrayList<HDBrowserCellData>();
        }
        child.setParent(this);
        mChildren.add(child);
        return mChildren.size() - 1;
    }

    public HDBrowserCellData childAtIndex(int index) {
        return mChildren.get(index);
    }

    public ArrayList<HDBrowserCellData> children() {
        return mChildren;
    }

    public HDBrowserCellData getParent(){
        return mParent;
    }

    public void setParent(HDBrowserCellData parent){
        mParent = parent;
    }

    public boolean isOpened(){
        return  mIsOpened;
    }

    public void setIsOpened(boolean isOpened){
        mIsOpened = isOpened;
    }

    /**
     * Clears the whole subtree depth first, children before this row.
     */
    public void clearSelected() {
        for (int i = 0; i < childrenCount(); i++) {
            childAtIndex(i).clearSelected();
        }

        setSelected(false);

        if (mView != null) {
            mView.clearSelecteds();
        }
    }

    /**
     * Stores the browser view on this cell and on every descendant, which scrollToItem needs
     * before it can call back into the view.
     */
    public void setBrowserView (HDIndexBrowserView browserView){
        this.browserView = browserView;
        if(children() != null && childrenCount() > 0){
            final int size = mChildren.size();
            for(int i = 0; i < size; i++){
                mChildren.get(i).setBrowserView(browserView);
            }
        }
    }

    public boolean hasSelectedChild(){
        for (int i = 0; i < childrenCount(); i++) {
            HDBrowserCellData child = childAtIndex(i);
            if(child.isSelected()){
                return true;
            }
        }
        return false;
    }

    public void clearView(){
        mView = null;
        for (int i = 0; i < this.childrenCount(); i++) {
            HDBrowserCellData child = this.childAtIndex(i);
            child.clearView();
        }
    }


    public HDIndexBrowserView getBrowserView(){
        return browserView;
    }

    /**
     * Opens or closes the list display of every descendant and then of this row.
     */
    public void setChildrenSelected(boolean select){
        for(int i = 0; i < childrenCount(); i++){
            childAtIndex(i).mView.openList(select);
            childAtIndex(i).setChildrenSelected(select);
        }

        if(mView != null){
            mView.openList(select);
        }
    }

    public boolean isIs3DObject() {
        return mIs3DObject;
    }

    public HD3dModellDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(HD3dModellDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Re-reads the favourite state from the bookmark manager and redraws this row and then each
     * descendant.
     */
    public void refresh(){
        int favIndex = ModelManager.Get().getBookmarkManager().indexOfFavorite(mNode);
        setFavorite(favIndex >= 0);

        if(mView != null){
            mView.refresh();
        }

        final int childCount = childrenCount();
        if(childCount > 0){
            for(int i = 0; i < childCount; i++){
                childAtIndex(i).refresh();
            }
        }
    }


    public void setPurchasedWithChidrens(boolean b) {
        mIsPurchased = b;
        for(int i = 0; i < childrenCount(); i++){
            childAtIndex(i).setPurchasedWithChidrens(b);
        }
    }

    /**
     * Matches when the node's object ID equals the destination either in string form or through
     * equals.
     */
    public boolean compare(final BXGuid destination){

        if(mNode.GetObjectID().ToString().equals(destination.ToString())){
            return true;
        }

       if(mNode.GetObjectID().equals(destination)){
           return true;
       }

        return false;
    }

    /**
     * Counts the rows this cell takes on screen. A closed folder or a plain item counts 1. An
     * opened folder counts only its children, so an opened folder holding one item, one closed
     * folder and an opened folder with two items gives 1 + 1 + 2 = 4. An opened empty folder gives
     * 0.
     */
    public int getVisibleItem(){
        int result = 1;

        if(isFolder() && isOpened()){

            result = 0;
            final int childCount = childrenCount();
            for(int i = 0; i < childCount; i++){
                result += childAtIndex(i).getVisibleItem();
            }
        }

        return result;
    }

    /**
     * Returns 0 when this cell is the target, and then marks it selected and highlighted.
     * Otherwise it adds up the rows from children in display order and returns early when a child
     * gives no extra rows and the target lies in that child's subtree.
     */
    public int getLowerLevelOpenItem(HDBrowserCellData cellData){
        int result = 1;

        if(cellData.equals(this)){
            setSelected(true);
            setBackground(true);
            return 0;
        }

        if(isFolder() && isOpened()){

            result = 0;
            final int childCount = childrenCount();
            int computed;

            for(int i = 0; i < childCount; i++){
                computed = childAtIndex(i).getLowerLevelOpenItem(cellData);
                computed += result;
                if(result == computed && isInSubtree(childAtIndex(i), cellData)) {
                    return computed;
                }

                result = computed;
            }
        }

        return result;
    }

    /**
     * Walks up from cellData through its parents and reports whether root is one of them, counting
     * cellData itself.
     */
    private static boolean isInSubtree(HDBrowserCellData root, HDBrowserCellData cellData){
        for(HDBrowserCellData c = cellData; c != null; c = c.getParent()){
            if(c.equals(root)){
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers the visible rows from 1 in display order, stepping into opened folders. With
     * top-level rows A and an opened folder B holding C and D, D gets 4. Each match is passed with
     * its number to the browser view, so setBrowserView must have run first.
     */
    public void scrollToItem(BXGuid destination){

        int searchCounter = 0;

        for(int i = 0; i < childrenCount(); i++){
            searchCounter++;

            if(childAtIndex(i).compare(destination)){
                browserView.scrollDownToItemByCount(searchCounter, childAtIndex(i));
            }

            if(childAtIndex(i).isFolder() && childAtIndex(i).isOpened()){
                searchCounter = scrollToItemInFolder(childAtIndex(i), destination, searchCounter);
            }
        }

    }

    /**
     * Continues the row numbering inside one opened folder, stops at the first match within it,
     * and returns the counter so the caller keeps numbering from there.
     */
    private int scrollToItemInFolder( HDBrowserCellData browserCellData, BXGuid destination, int searchCounter){

        for(int i = 0; i < browserCellData.childrenCount(); i++){
            searchCounter++;

            if(browserCellData.childAtIndex(i).compare(destination)){
                browserView.scrollDownToItemByCount(searchCounter, browserCellData.childAtIndex(i));
                break;
            }

            if(browserCellData.childAtIndex(i).isFolder() && browserCellData.childAtIndex(i).isOpened()){
                searchCounter = scrollToItemInFolder(browserCellData.childAtIndex(i), destination, searchCounter);
            }
        }

        return searchCounter;
    }
}
