/*
 * Describes one row of a bookmark list, which is a section header, a 2D or 3D history entry, a
 * show-more row or a command. Each constructor sets the row type and only the payload matching it,
 * so getters for other payloads return null; callers branch on getType. The open flag is separate
 * mutable state.
 */
package com.bellano.bimx.hm.documentnavigation;

import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;

public class BookMark {
	/**
	 * Chooses which payload getter holds the row's data.
	 */
	public enum RowType {
		sectionHeader,
		historyItem2D,
		historyItem3D,
		showMore,
		command
	}
	public enum commandType {
		fitToScreen,
		homeView,
		actualSize
	}
	
	/**
	 * Starts false and changes only through setOpen.
	 */
	private boolean mOpen;
	private String sectionHeader;
	private HistoryItem2D mHistoryItem2D;
	private HistoryItem3D mHistoryItem3D;
	private commandType mComType;
	private RowType mType;
	
	public boolean isOpen() {
		return mOpen;
	}
	
	public void setOpen(boolean open) {
		mOpen = open;
	}
	
	public commandType getCommandType() {
		return mComType;
	}
	
	public String getSectionHeader() {
		return sectionHeader;
	}

	public HistoryItem2D getHistoryItem2D() {
		return mHistoryItem2D;
	}

	public HistoryItem3D getHistoryItem3D() {
		return mHistoryItem3D;
	}

	public RowType getType() {
		return mType;
	}

	/**
	 * A row built without arguments is the show-more row.
	 */
	public BookMark() {
		mType = RowType.showMore;
	}
	
	public BookMark(String header) {
		sectionHeader = header;
		mType = RowType.sectionHeader;
	}
	
	public BookMark(HistoryItem3D item) {
		mHistoryItem3D = item;
		mType = RowType.historyItem3D;
	}
	
	public BookMark(HistoryItem2D item) {
		mHistoryItem2D = item;
		mType = RowType.historyItem2D;
	}
	
	/**
	 * Command rows carry only the command kind.
	 */
	public BookMark(commandType type) {
		mComType = type;
		mType = RowType.command;
	}
	
}
