/*
 * A Runnable that queries RelevantDataSource for the 3D categorized documents and hands the result
 * to a listener. The callback runs on the same thread as run(), straight after the query returns.
 */
package com.bellano.bimx.hm.documentnavigation.data;

import com.bellano.bimx.hm.documentnavigation.RelevantDataSource;

public class GetRelevantDataSourceTask implements Runnable{
	
	public interface GetRelevantDataSourceTaskListener {
		void 	GetRelevant3D(CategorizedDocuments catDoc3D);
	}
	
	CategorizedDocuments				mCatDoc;
	private final GetRelevantDataSourceTaskListener mCallback;

	public GetRelevantDataSourceTask(GetRelevantDataSourceTaskListener callback ) {
		mCallback = callback;
	}

	@Override
	public void run() {
		mCatDoc = RelevantDataSource.queryDataSource3D();
		// A null listener is allowed; the result then stays only in mCatDoc.
		if(mCallback != null) {
			mCallback.GetRelevant3D(mCatDoc);
		}    	
    	
	}

}
