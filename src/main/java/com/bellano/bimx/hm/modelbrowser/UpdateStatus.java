/*
 * Four states for how an item changed: none, added, modified or deleted.
 */
package com.bellano.bimx.hm.modelbrowser;

public enum UpdateStatus
{
	UpdateStatus_NoChange,
	UpdateStatus_Added,
	UpdateStatus_Modified,
	UpdateStatus_Deleted,
}
