/*
 * Which screen VRHUD.showMenu opens, with None as an explicit value.
 */
package com.bellano.bimx.engine;

public enum VRMenuScreenType {
	None,
	Main,
	ExploreMode,
	Favorites,
	Gallery
}
