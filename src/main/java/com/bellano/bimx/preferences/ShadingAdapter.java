/*
 * Fills a list with shading mode rows, taking each label from the model settings at the same
 * position and graying out positions 0 and 4 when the settings report no realistic rendering.
 */
package com.bellano.bimx.preferences;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.engine.Settings;

import java.util.List;

public class ShadingAdapter extends ArrayAdapter<CharSequence> {

    private LayoutInflater mInflater;
    private Settings.ModelDependentSettings mSettings;

    public ShadingAdapter(Context context, int resource, List<CharSequence> modes, Settings.ModelDependentSettings settings) {
        super(context, resource, modes);
        mSettings = settings;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so the recycled convertView is never used.
        View root = mInflater.inflate(R.layout.shading_listitem, null);

        TextView titleLabel = ((TextView)root.findViewById(R.id.text));
        // The text comes from the settings' label list, not from the modes list given to the
        // adapter, so that list must have an entry for every adapter position.
        titleLabel.setText(mSettings.getSupportedShadingModesLabel().get(position));
        if ((position == 0 || position == 4) && !mSettings.isRealisticRender()) {
            titleLabel.setTextColor(Color.GRAY);
        } else {
            titleLabel.setTextColor(Color.BLACK);
        }

        return root;
    }
}
