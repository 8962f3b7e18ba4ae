/*
 * History entry for a 2D view. It keeps the publisher address as a GUID string and rebuilds an
 * Address2D from it on demand, along with a zoom rectangle, a normalized zoom rectangle, a
 * thumbnail path, a scale and an optional ghost object. toJSON adds these fields and a Type of 1
 * to the base JSON, and the JSON constructor reads them back. createCopy makes its copy by
 * round-tripping through that JSON, so the sub path, the rectangle lists, the 3D flag, the
 * animation flag and the preview cell data are lost. Compare matches on GUID and the four zoom
 * values.
 */
package com.bellano.bimx.hm.documentnavigation.history;

import android.text.TextUtils;

import com.bellano.bimx.hm.documentnavigation.data.DocumentPreviewCellData;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.AddressACObj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryItem2D extends HistoryItem {

	/**
	 * Source of truth for the publisher item; getPublisherItem parses it on each call.
	 */
	private String 								mAddress2DGuidStr;
	private float[]								zoomrect;
	private boolean								CanShowIn3D;	
	private float[]								normZoomRect;
	private String 								thumbnailPath;
	private String								subPath;
	private float								scale = 1.0f;
	private ArrayList<float[]>					normZoomRects;
	private ArrayList<float[]>					zoomRects;
	private AddressACObj						mGhost;
	private boolean								mPlayAnimation;
	private boolean 							mPickAcObjectFromZoom;
	private DocumentPreviewCellData				mPreviewCellData;
	
	public 				static final	String	SCALE					= "scale";
	public				static final	String	THUMBPATH				= "thumbnail";
	private				static final	String	ZOOMRECT				= "zoomrect";
	private				static final	String	GHOST_PATH				= "GHOST_PATH";
	public 				static final	String	NORMALIZED_ZOOMRECT		= "normrect";
	/**
	 * JSON key for mAddress2DGuidStr, used by both toJSON and the JSON constructor.
	 */
	public 				static final	String  MGUIDSTRING				= "mGUIDStrin";
	
	/**
	 * Starts with a zeroed four-element zoom rectangle and the 3D flag off.
	 */
	public HistoryItem2D(Address2D publisherItem)
	{
		super();
		
		mAddress2DGuidStr = publisherItem.GuidString();
		this.zoomrect	= new float[4];
		this.CanShowIn3D = false;

	}
	
	/**
	 * Any failure, such as a missing GUID key or a rectangle array with fewer than four entries,
	 * is printed and stops the parsing. Every later field then keeps its default, for example
	 * scale stays 1.0.
	 */
	public HistoryItem2D(JSONObject json)
	{
		super(json);
		try
		{
			mAddress2DGuidStr	= json.getString(MGUIDSTRING);
			// The ghost is rebuilt from its saved GUID only when one was written.
			String ghostPath = json.optString(HistoryItem2D.GHOST_PATH);
			if(!TextUtils.isEmpty(ghostPath)) {
				this.mGhost = Address2D.FromString(ghostPath).PickACObjectFromZoom();
			}
			JSONArray zoomrectArray = json.optJSONArray(ZOOMRECT);
			if(zoomrectArray!=null)
			{
				// Only the first four entries are read. A two-entry array leaves the last two
				// values at zero before the exception ends parsing.
				zoomrect	= new float[4];
				for (int i = 0; i < 4; i++) {
					zoomrect[i] = (float) zoomrectArray.getDouble(i);
				}
			}
			thumbnailPath			= json.optString(THUMBPATH);
			scale					= (float)json.optDouble(SCALE, 1.0);
			
			JSONArray normZoomrectArray = json.optJSONArray(NORMALIZED_ZOOMRECT);
			if(normZoomrectArray!=null)
			{
				normZoomRect	= new float[4];
				for (int i = 0; i < 4; i++) {
					normZoomRect[i] = (float) normZoomrectArray.getDouble(i);
				}
			}
			
		} catch (Throwable e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns false when the other item has no publisher item. Otherwise it needs equal GUIDs and
	 * either both zoom rectangles null or both of length four with equal values; for example,
	 * {0,0,10,10} against {0,0,10,12} fails on the last value.
	 */
	public boolean Compare(HistoryItem2D item)
	{
		if( item.getPublisherItem() == null )
			return false;
		
		if( item.getPublisherItem().GuidString().equals(mAddress2DGuidStr)  == false )
			return false;
		
		if( zoomrect == null && item.zoomrect != null )
			return false;
		
		if( zoomrect != null && item.zoomrect == null )
			return false;
		
		if( zoomrect != null && item.zoomrect != null )
		{
			if( zoomrect.length != item.zoomrect.length )
				return false;
			
			// The lengths already match here, so any length other than four counts as unequal even
			// when the contents agree.
			if( zoomrect.length != 4 )
				return false;			
			else 
			if( zoomrect[0] != item.zoomrect[0] )
				return false;
			else 
			if( zoomrect[1] != item.zoomrect[1] )
				return false;
			else 
			if( zoomrect[2] != item.zoomrect[2] )
				return false;
			else
			if( zoomrect[3] != item.zoomrect[3] )
				return false;
		}
		
		return true;
	}
	
	/**
	 * Parses a new Address2D from the stored string on each call; returns null when no GUID is
	 * set.
	 */
	public Address2D getPublisherItem () {
		if(mAddress2DGuidStr != null) {
			return Address2D.FromString(mAddress2DGuidStr);
		} else {
			return null;
		}
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		try {

			json.put(MGUIDSTRING,mAddress2DGuidStr);
			// The ghost is saved by its GUID string, which the JSON constructor turns back into an
			// object.
			if(this.mGhost != null)
				json.put(HistoryItem2D.GHOST_PATH, this.mGhost.GuidString());
			// Adds a Type field of 1; the constructor in this class does not read it back.
			json.put("Type",1);
			
			if(zoomrect!=null)
			{
				JSONArray zoomrectArray = new JSONArray();
				// Writes every element, but the constructor reads back only four.
				for (int i = 0; i < zoomrect.length; i++) {
					zoomrectArray.put(zoomrect[i]);
				}
				json.put(ZOOMRECT,zoomrectArray);
			}
			json.put(THUMBPATH, thumbnailPath);
			json.put(SCALE, scale);
						
			if(normZoomRect!=null)
			{
				JSONArray normZoomrectArray = new JSONArray();
				for (int i = 0; i < normZoomRect.length; i++) {
					normZoomrectArray.put(normZoomRect[i]);
				}
				json.put(NORMALIZED_ZOOMRECT, normZoomrectArray);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Serializes and then parses, so only the fields that toJSON writes survive; the base name,
	 * visibility and zones flag come through the superclass.
	 */
	public HistoryItem2D createCopy ()
	{
		JSONObject json = toJSON();
		return new HistoryItem2D(json);
	}

	public float[] getZoomRect() {
		return zoomrect;
	}

	/**
	 * Stores the caller's array without copying it, unlike setNormalizedZoomRect.
	 */
	public void setZoomrect(float[] zoomRect) {
		zoomrect = zoomRect;
	}

	/**
	 * Always allocates a new four-element array and copies four values. A null argument leaves all
	 * zeros, and a shorter array throws.
	 */
	public void setNormalizedZoomRect(float[] normZoomRect) {
		this.normZoomRect = new float[4];
		if(normZoomRect!=null)
		{
			this.normZoomRect[0] = normZoomRect[0];
			this.normZoomRect[1] = normZoomRect[1];
			this.normZoomRect[2] = normZoomRect[2];
			this.normZoomRect[3] = normZoomRect[3];
		}
	}

	public boolean isCanShowIn3D() {
		return CanShowIn3D;
	}

	public void setCanShowIn3D(boolean canShowIn3D) {
		CanShowIn3D = canShowIn3D;
	}
	
	public String getThumbnailPath() {
		return this.thumbnailPath;
	}
	
	public void setThumbnailPath(String thumbnailPATH) {
		this.thumbnailPath = thumbnailPATH;
	}
	
	public float[] getNormalizedZoomrect()
	{
		return normZoomRect;
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}
	
	public float getScale() {
		return this.scale;
	}
	
	public void setNormZoomRects (ArrayList<float[]> normZoomRects ) {
		this.normZoomRects = normZoomRects;
	}
	
	public ArrayList<float[]> getNormZoomRects () {
		return normZoomRects;
	}
	
	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}
	
	public String getSubPath() {
		return subPath;
	}

	public void setZoomRects(ArrayList<float[]> zoomRects) {
		this.zoomRects = zoomRects;
	}
	
	public ArrayList<float[]> getZoomRects () {
		return this.zoomRects;
	}
	
	
	public void setGhost(AddressACObj ghost) {
		this.mGhost = ghost;
	}

	/**
	 * Reads this class's own mPlayAnimation, not the base class's playAnimation field.
	 */
	public boolean getPlayAnimation() {
		return this.mPlayAnimation;
	}

	/**
	 * Accepts any AddressACObj but keeps only its GUID string, which getPublisherItem later parses
	 * as an Address2D.
	 */
	public void setPublisherItem(AddressACObj np) {
		mAddress2DGuidStr = np.GuidString();
		
	}

	public void setPlayAnimation(boolean playAnimation) {
		mPlayAnimation = playAnimation;
	}
	
	public void setPreviewCellData(DocumentPreviewCellData cellData) {
		mPreviewCellData = cellData;
	}

	public DocumentPreviewCellData getPreviewCellData() {
		return mPreviewCellData;
	}
}
