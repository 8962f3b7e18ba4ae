/*
 * Renders one debug row for a tiling page: a label, a colored icon and a details line. update
 * reads the TileQueue's state to color the label and icon. It then writes the queue length, the
 * in-memory tile count and the in-memory byte size into the details line, with readableFileSize
 * turning the byte count into a short unit string.
 */
package com.bellano.bimx.hm.documentnavigation.tileview.debug;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.hm.documentnavigation.tileview.GSTilingView;
import com.bellano.bimx.hm.documentnavigation.tileview.TileQueue;

import java.text.DecimalFormat;

public class TilingViewStatView extends LinearLayout {

	private TextView mStatLabel;
	private View mStatIcon;
	private TextView mStatDetails;

	private static final int RED   = 0xFFFF5454;
    private static final int GREEN = 0xFF5FFF5F;
    private static final int ORANGE = 0xFFFF9600;

	public TilingViewStatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	public TilingViewStatView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public TilingViewStatView(Context context) {
		super(context);

		init();
	}

	private void init() {
        setOrientation(HORIZONTAL);
        // Inflating with this as root attaches the layout's views directly, so the findViewById
        // calls below resolve against this row.
        LayoutInflater.from(getContext()).inflate(R.layout.view_tilingstatview, this);

        mStatLabel = (TextView)findViewById(R.id.stat_label);
        mStatIcon = findViewById(R.id.stat_icon);
        mStatDetails = (TextView)findViewById(R.id.stat_details);

	}

	public void setStatName(String statName) {
		mStatLabel.setText(statName);
	}

	/**
	 * The label text and the icon background always share one color, so the state reads the same
	 * in both.
	 */
	public void setColor(int color) {
		mStatLabel.setTextColor(color);
		mStatIcon.setBackgroundColor(color);
	}

	public void setStatDetails(String statDetails) {
		mStatDetails.setText(statDetails);
	}

	public void update(GSTilingView tilingView, TileQueue tileQueue) {
		// A state not matched here keeps whatever color was set last.
		switch(tileQueue.getState()) {
			case STOPPED:
				setColor(RED);
				break;
			case RUNNING:
				setColor(GREEN);
				break;
			case PAUSED:
				setColor(ORANGE);
				break;
		}

		int queueSize = tileQueue.getQueueSize();
		int tilesInMem = tileQueue.getCountInMemory();
		long bytesInMem = tileQueue.getBytesInMemory();

		// For a queue of 4 with 12 tiles using 1,536,000 bytes, this shows "[4] (12, 1.5 MB)".
		mStatDetails.setText("["+queueSize+"] ("+tilesInMem+", " + readableFileSize(bytesInMem)+")");
	}

	/**
	 * Converts a size in bytes into a size in easier to read form.
	 * 
	 * @param size Size in Bytes
	 * @return Size in easier to read decimal format.
	 */
	public static String readableFileSize(long size) {
	    // Zero or negative sizes return "0" with no unit.
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    // digitGroups is the base-1024 exponent. 1,536,000 gives about 2.05, which truncates to 2,
	    // so the size is divided by 1024 squared and tagged MB as "1.5". 1023 gives 0 and prints
	    // "1,023 B", and 1024 gives exactly 1 and prints "1 KB".
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
}
