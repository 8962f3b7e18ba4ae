/*
 * A ModelBase built from plain Java values: its overrides return the path, name and size stored by
 * the constructor instead of deferring to ModelBase.
 */
package com.bellano.bimx.hm.modelmanager;

import android.text.TextUtils;

import com.bellano.bxengine.utility.BXHelper;

public class CompatBIMx3DModel extends ModelBase
{
	private final long mSize;
	private final String mPath, mName;

	public CompatBIMx3DModel(String path, String name, long size)
	{
		super();
		this.mPath = path;
		// A null or empty name falls back to one derived by BXHelper from the path's last
		// component.
		this.mName = TextUtils.isEmpty(name) ? BXHelper.GetOnlyFileName(BXHelper.GetPathLastComponent(mPath)) : name;
		this.mSize = size;
	}

	@Override
	public String GetPath()
	{
		return mPath;
	}

	@Override
	public String GetName()
	{
		return mName;
	}

	@Override
	public long GetSize()
	{
		return mSize;
	}
}
