/*
 * Native-backed tile pyramid for the pages of one 2D publisher item. Each page has a number of
 * resolutions from GetNumberOfResolutions, and each resolution is a grid of rows by columns. Tiles
 * in that grid are fetched as byte arrays by page, resolution and x/y index, and share one tile
 * width and height for the whole set. ScaleToIndex maps a scale to a resolution index. Paper size,
 * pixel size, thumbnail and maximum DPI are also queried per page.
 */
package com.bellano.bimx.hm.hyperdocument;

import com.bellano.bxengine.utility.BXGuid;

public class TileSet {
	private int mModelID;
	private BXGuid mPublisherItem2DID;
    
	native public int 	GetNumberOfResolutions	(int pageIndex);
	native public int 	GetNumberOfRows			(int pageIndex, int resolutionIndex);
	native public int 	GetNumberOfColumns		(int pageIndex, int resolutionIndex);
	native public int 	GetTileWidth			();
	native public int 	GetTileHeight			();
	native public int	ScaleToIndex			(double scale);
	native public float	GetPaperHeight			(int pageIndex);
	native public float	GetPaperWidth			(int pageIndex);
	native public int	GetWidth				(int pageIndex,	int resIndex);
	native public int	GetHeight				(int pageIndex, int resIndex);
	native public float	GetAbsolutePaperWidth	(int pageIndex);
	native public float	GetAbsolutePaperHeight	(int pageIndex);
	native public byte[] GetTile				(int pageIndex, int resIndex, int xIndex, int yIndex);
	native public byte[] GetThumbnail			(int pageIndex);
	native public int 	GetMaxDPI				(int pageIndex);
}
