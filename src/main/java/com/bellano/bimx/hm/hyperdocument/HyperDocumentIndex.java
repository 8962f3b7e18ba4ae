/*
 * Native-backed document index that exposes its node tree, its list of issues, and a lookup of the
 * first node with a given 2D or 3D type.
 */
package com.bellano.bimx.hm.hyperdocument;

import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexTree;
import com.bellano.bimx.hm.hyperdocument.nodes.PublisherItemNode;

import java.util.List;

public class HyperDocumentIndex {
	private int mModelID;
	
	native public IndexTree GetTree();
	native public List<Issue> GetIssues(); 
	
	native public IndexNode FindFirstItemWithType(PublisherItemNode.eNodeTypes nodeType);
}
