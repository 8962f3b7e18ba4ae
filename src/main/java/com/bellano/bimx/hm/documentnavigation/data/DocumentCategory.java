/*
 * A titled group of document preview cell data entries.
 */
package com.bellano.bimx.hm.documentnavigation.data;

import java.util.ArrayList;

public class DocumentCategory {

	private String mTitle;
	private ArrayList<DocumentPreviewCellData> mCellDatas;

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Returns the list itself, so changes made by callers show up here.
	 */
	public ArrayList<DocumentPreviewCellData> getCellDatas() {
		return mCellDatas;
	}
	

}
