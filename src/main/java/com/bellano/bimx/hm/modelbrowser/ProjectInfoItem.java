/*
 * Read-only holder of a name, key and value for one project info entry.
 */
package com.bellano.bimx.hm.modelbrowser;

public class ProjectInfoItem
{
	private String mName;
	private String mKey;
	private String mValue;
	
	public String GetName()
	{
		return mName;
	}
	
	public String GetKey()
	{
		return mKey;
	}
	
	public String GetValue()
	{
		return mValue;
	}
}
