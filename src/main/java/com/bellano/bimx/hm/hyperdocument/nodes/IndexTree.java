/*
 * Native-backed tree of index nodes with root, parent and child lookups, plus a search for a node
 * by GUID.
 */
package com.bellano.bimx.hm.hyperdocument.nodes;

import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;

public class IndexTree {
    private int mModelID;

    native public ArrayList<IndexNode> getChildNodes(IndexNode node);
    native public IndexNode FindNode(BXGuid guid);
    native public IndexNode getRoot();
    native public IndexNode getParent(IndexNode node);
}
