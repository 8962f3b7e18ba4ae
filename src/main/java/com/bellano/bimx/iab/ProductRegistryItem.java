/*
 * Holds one licensed model in the registry: its name, its purchase date in the seconds format made
 * by BXHelper, and its license string. ProductRegistry creates these entries, finds them with
 * isName and writes their fields out to JSON.
 */
package com.bellano.bimx.iab;

import com.bellano.bxengine.utility.BXHelper;

import java.util.Date;

public class ProductRegistryItem
{
	private String mName;
	private String mHash;
	private double mDateInNSSeconds;
	
	/*
	 * Public methods.
	 */		
	public ProductRegistryItem (String name, double dateInNSSeconds, String hash)
	{
		super();
		mName = name;
		mHash = hash;
		mDateInNSSeconds = dateInNSSeconds;
	}
	
	public boolean isName (String checkedName)
	{
		// Exact, case-sensitive match; a null name stored in the entry would throw here.
		return mName.equals(checkedName);
	}
	
	public void setName(String name)
	{
		mName = name;
	}
	
	public String getName ()
	{
		return mName;
	}
	
	public void setPurchaseDateInNSSeconds(double date)
	{
		mDateInNSSeconds = date;
	}
	
	public double getDateInNSSeconds ()
	{
		return mDateInNSSeconds;
	}
	
	public boolean isHash (String checkedHash)
	{
		// Returns false when either side is null instead of treating two nulls as equal.
		if (mHash != null && checkedHash != null)
		{
			return mHash.contentEquals(checkedHash);
		}
		return false;
	}	
	
	public void setHash(String hash)
	{
		mHash = hash;
	}
	
	public String getHash ()
	{
		return mHash;
	}
	
	public String toString ()
	{
		// Converts back to a Date for display only; the license string is left out of this text.
		Date purchaseDate = BXHelper.NSDateSecondsToDate(mDateInNSSeconds);
		return "["+mName+"]"+"["+purchaseDate+"]";
	}
}
