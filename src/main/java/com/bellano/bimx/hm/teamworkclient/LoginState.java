/*
 * Login states; LoginProcess passes them as ordinals, so their order matters.
 */
package com.bellano.bimx.hm.teamworkclient;

public enum LoginState
{
	lsJoined,
	lsJoining,
	lsLeft,
	lsLeaving,
	lsAuthError,
	lsLicenseError,
	lsNetworkError,
	lsProjectNotFound
}
