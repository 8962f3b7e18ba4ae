/*
 * Abstract layout that leaves the list to subclasses and frees the preview bitmaps held by the
 * rows currently attached to that list. Subclasses supply the ListView through getListView, and
 * cleanBitmaps reads each row's preview image and the bitmap tag stored on it.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.hm.bitmap.BitmapTag;

public abstract class BaseDocumentListView extends LinearLayout {

    public BaseDocumentListView(Context context) {
        super(context);
    }

    public BaseDocumentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseDocumentListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract ListView getListView();
    
    /**
     * Walks only the list's current child views, so rows not attached as children keep their
     * bitmaps.
     */
    public void cleanBitmaps() {
        for (int i = 0; i < getListView().getChildCount(); ++i) {
        	ImageView imageView = (ImageView)getListView().getChildAt(i).findViewById(R.id.bookmark_list_preview_image);
            // Rows without a preview image view or without a tag under bitmap_tag_id are skipped.
            if (imageView != null && imageView.getTag(R.id.bitmap_tag_id) != null) {
                BitmapTag bitmapTag = (BitmapTag)imageView.getTag(R.id.bitmap_tag_id);
                if (bitmapTag.mBitmap != null) {
                    // The application counter drops only when a bitmap is actually held, and the
                    // view is cleared before the bitmap is recycled so it no longer displays it.
                    BaseApplication.decreaseAdapterBitmapCount();
                    imageView.setImageBitmap(null);
                    bitmapTag.mBitmap.recycle();
                    bitmapTag.mBitmap = null;
                }
                imageView.setTag(null);
            }
        }
    }
}
