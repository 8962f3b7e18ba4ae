package com.bellano.bimx.utils;

import android.util.Log;

import com.bellano.bimx.BIMInfo;
import com.bellano.bimx.BIMInfoHeader;
import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.hm.elementinfo.ElementPropertiesData;
import com.bellano.bimx.hm.elementinfo.ElementProperty;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bxengine.utility.BXGuid;

/**
 * 
 *	Helper class for getting element properties from BimInfo 
 *
 */
public class ElementHelper
{
    private static String TAG = "ElementHelper";

	
	/**
	 * Returns the "id" property, falling back to the older header name.
	 */
	public static String getElementName( String idElem )
	{
		return getPropertyForKey( idElem, "id" );
	}

	/**
	 * Unlike getElementName, there is no fallback to the older header here.
	 */
	public static String getZoneID( String idElem )
	{
		String id = null;
		ElementPropertiesData propsData = getPropertiesData( idElem );
		if( propsData == null ) {
			Log.w( TAG, "failed to get properties data; elementId=" + idElem );
			return null;
		}

		String ret = getPropertyValue( propsData, "id" );
		if( ret == null )
			return null;
		else
			id = ret;

		return id;
	}
	
	public static String getPropertyForKey( String idElem, String key )
	{
		// try to get from bimInfo
		String value = null;
		ElementPropertiesData propsData = getPropertiesData( idElem );

		if( propsData != null ) {
			value = getPropertyValue( propsData, key );
			if( value != null ) {
				// value is available
				return value;
			}
		}

		// try to get value from old bimInfo
		if( value == null ) {
			// The older header only gives a name, so the fallback applies only to the "id" key,
			// compared case-insensitively.
			if( key.equalsIgnoreCase( "id" ) ) {
				// try to get value from old bimInfo
				BIMInfoHeader bimInfoHdr = BIMInfo.getElementInfoHeaderByGuid( idElem );
				if( bimInfoHdr != null ) {
					value = bimInfoHdr.getName();
				}
			}
		}

		return value;

	}

	/**
	 * Returns null for an empty ID, when there is no current 3D publisher item, or when init
	 * fails.
	 */
	private static ElementPropertiesData getPropertiesData( String idElem )
	{
		if( idElem == null || idElem.length() == 0 ) {
			// parameter is invalid (empty)
			Log.w( TAG, "invalid elementId parameter" );
			return null;
		}
		// get publisher item guid
		String pubItemGuidStr = null;
		Address3D addr = BaseApplication.getInstance().getDocumentNavigation().getCurrentPublisherItem3D();
		if( addr == null ) {
			// no publisher item; it means that the current 3D model has no publisher items (e.g. obsolete 3D
			// models)
			return null;
		} else {
			// get publisher item guid as a string
			pubItemGuidStr = addr.GuidString();
		}
		// Removes everything from the first '?' on, so that only the GUID is parsed.
		if( pubItemGuidStr.contains( "?" ) ) {
			// remove additional data associated with COs, e.g. occluded ID, material ID, etc... 
			int idxQuestionMark = pubItemGuidStr.indexOf( '?' );
			pubItemGuidStr = pubItemGuidStr.substring( 0, idxQuestionMark );
		}
		// create BXGuid instances
		BXGuid idEntity = BXGuid.fromString( idElem );
		BXGuid idOwnerPubItem = BXGuid.fromString( pubItemGuidStr );
		// The repository item is taken to be the same as the owner publisher item.
		BXGuid idRepositoryPubItemOfElement = idOwnerPubItem;
		// get properties data
		ElementPropertiesData propsData = new ElementPropertiesData();
		if( propsData.init( idEntity, idOwnerPubItem, idRepositoryPubItemOfElement ) ) {
			// use this element properties object
		} else {
			propsData = null;
		}
		return propsData;
	}
	
	/**
	 * Returns the value of the first property whose key matches, ignoring case, searching blocks
	 * in order; returns null if none does.
	 */
	private static String getPropertyValue( ElementPropertiesData propsData, String key )
	{
		String value = null;
		if( propsData == null ) {
			Log.w( TAG, "parameter propsData is null" );
			return value;
		}
		if( key == null || key.length() == 0 ) {
			// parameter is invalid (empty)
			Log.w( TAG, "parameter key is null" );
			return value;
		}
		// get owner publisher item index
		int idxPubItem = propsData.getInfoSourcePubItem3dIndex();
		// A negative index means no source publisher item, so the search is skipped.
		if( idxPubItem >= 0 ) {
			// get group (block) count
			int cntBlocks = propsData.getBlockCount( idxPubItem );
			for( int idxBlock = 0; idxBlock < cntBlocks; ++idxBlock ) {
				// get property count in the current group (block)
				int cnt = propsData.getPropertyCount( idxPubItem, idxBlock );
				for( int idx = 0; idx < cnt; ++idx ) {
					ElementProperty prop = propsData.getProperty( idxPubItem, idxBlock, idx );
					if( prop.getKey().equalsIgnoreCase( key ) ) {
						// get value
						return prop.getValue();
					}
				}
			}
		}

		if( value == null ) {
			Log.w( TAG, "value is missing for key=[" + key + "]" );
		}

		return value;
	}
	
}
