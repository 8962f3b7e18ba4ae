/*
 * Read-only, index-based view over a list of document categories and the preview cell data each
 * holds. A bad index throws from the underlying list lookup.
 */
package com.bellano.bimx.hm.documentnavigation.data;

import java.util.ArrayList;

public class CategorizedDocuments {

	private ArrayList<DocumentCategory> mCategories;
	
	public String getTitle(int categoryIndex) {
		return mCategories.get(categoryIndex).getTitle();
	}

	/**
	 * Two-level lookup: the category first, then the cell within that category's list.
	 */
	public DocumentPreviewCellData getCellData(int categoryIndex, int cellIndex) {
		return mCategories.get(categoryIndex).getCellDatas().get(cellIndex);
	}
	
	public int getNumberOfCellDatas(int categoryIndex) {
		return mCategories.get(categoryIndex).getCellDatas().size();
	}
	
	public int getNumberOfCategories() {
		return mCategories.size();
	}
	
}
