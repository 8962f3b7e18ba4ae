/*
 * A preference row that shows a glyph in the icon typeface at its end. onCreateView adds a
 * TextView in that typeface to the standard row's widget frame. onBindView then puts mIconText
 * into it on each bind. setIconText calls notifyChanged, so a shown row is bound again with the
 * new text.
 */
package com.bellano.bimx.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellano.bimx.BaseApplication;

/**
 * Preference that shows an icon-font glyph at the end of its row, as utils/IconTextView does for
 * a TextView.
 */
public class BIMxPreference extends Preference {

	private String mIconText;

	public BIMxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The text is drawn in the icon font, so it is one of the ICON_* glyph strings.
	 */
	public void setIconText(String iconText) {
		mIconText = iconText;
		notifyChanged();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		// A layout without a widget frame gets no icon; onBindView then finds no child and sets no
		// text.
		if (widgetFrame != null) {
			TextView iconView = new TextView(getContext());
			iconView.setTypeface(BaseApplication.getInstance().getIcons());
			widgetFrame.addView(iconView);
			// The base class hides the widget frame when no widget layout is set, so it is made
			// visible here.
			widgetFrame.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		// Takes the icon to be child 0, which holds when the preference has no widget layout of
		// its own.
		if (widgetFrame != null && widgetFrame.getChildCount() > 0) {
			((TextView) widgetFrame.getChildAt(0)).setText(mIconText);
		}
	}
}
