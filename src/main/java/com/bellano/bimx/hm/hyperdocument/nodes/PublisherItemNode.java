/*
 * Index node for a publisher item that reports its 2D or 3D type and its physical path.
 */
package com.bellano.bimx.hm.hyperdocument.nodes;

public class PublisherItemNode extends IndexNode {

	public enum eNodeTypes {
		eNodeTypes_2D,
		eNodeTypes_3D
	}

	native public String GetPhysicalPath();

	native public eNodeTypes GetNodeType();
}
