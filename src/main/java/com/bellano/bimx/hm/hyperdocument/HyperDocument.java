/*
 * Native-backed handle to an opened document. It returns the document's index, finds index nodes
 * by GUID, maps a node to its address, lists 2D and 3D publisher items, and steps to the previous
 * or next 2D address. It can also load everything and refresh from the model registry. Its only
 * Java-side state is a private model ID.
 */
package com.bellano.bimx.hm.hyperdocument;

import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;

public class HyperDocument {
	private int mModelID;
	
	native public HyperDocumentIndex GetIndex();

	native public IndexNode FindObject(BXGuid playlistGuid);
	
	native public String GetDetailPageUrl();
	native public ArrayList<Address3D> Get3DPublisherItems();
	native public Address GetAddressFromIndexNode(IndexNode selectedNode);
	
	native public void LoadAll();
		
	native public ArrayList<Address2D> GetPublisherItems();
	
	native public Address2D GetPrevious(Address2D address);
	native public Address2D GetNext(Address2D address);

    native public void UpdateFromModelRegistry();

    native public PublisherItem2D Get2DPublisherItem(BXGuid photoGUID);

    native public PublisherItem3D Get3DPublisherItem(BXGuid item3dGuid);
}
