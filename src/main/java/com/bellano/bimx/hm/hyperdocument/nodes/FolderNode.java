/*
 * Index node subtype that adds no members beyond IndexNode.
 */
package com.bellano.bimx.hm.hyperdocument.nodes;

public class FolderNode extends IndexNode {
}
