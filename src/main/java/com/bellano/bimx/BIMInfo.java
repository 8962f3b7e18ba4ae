/*
 * Manages the floating info button beside a selected model element in the 3D viewer and shows that
 * element's details. The selected element's header and property list come from native methods and
 * are cached in two volatile fields by showInfoButton or collectInfoData; showInfo later reads
 * that cache on the UI thread. setInfoButton must run before any method that touches the button,
 * because show, hide, adjust and destroy all use it directly. On tablets the details appear as a
 * popup inside ViewerActivity, elsewhere as a separate BIMInfoActivity; both fill their views
 * through the static setupInfoScreen.
 */
package com.bellano.bimx;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellano.bimx.hm.modelviewer.PlaneButton;
import com.bellano.bimx.utils.Strings;
import com.bellano.bimx.utils.UIUtils;

import java.util.ArrayList;

public class BIMInfo
{

    private ViewerActivity mActivity;
    private View mInfoButton;
    /**
     * Gap in pixels between the tracked screen point and the button, from 16dp; at density 2 it is
     * 32.
     */
    private int mDistanceFromObject;
    /**
     * Side length of the square info button in pixels, from 48dp; the bounds checks in
     * adjustInfoButton also add it as a margin.
     */
    private int mDip48;
    private PlaneButton mBimElementButton;
    /**
     * Cached header and list of the selected element, written by showInfoButton or collectInfoData
     * and read by showInfo inside a UI-thread runnable; volatile makes those writes visible to
     * that thread. Both stay null until one of the two methods has run.
     */
    private volatile BIMInfoHeader mInfoHeader;
    private volatile ArrayList<BIMInfoElement> mInfoList;

    public BIMInfo(ViewerActivity activity)
    {
        mActivity = activity;
        // Both sizes are converted once here using the display density, and the int cast drops any
        // fraction.
        mDistanceFromObject = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.f, activity.getResources().getDisplayMetrics());
        mDip48 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.f, mActivity.getResources().getDisplayMetrics());
    }

    public void destroy()
    {
        // Only hides the button; the posted runnable still needs mInfoButton to have been set.
        hideInfoButton();
    }

    public void showInfoButton()
    {
        // The data is fetched on the calling thread before the visibility change is posted, so a
        // later tap shows the element that was selected when this was called.
        mInfoHeader = getSelectedInfoHeader();
        mInfoList = getSelectedElementInfo();
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mInfoButton.getVisibility() == View.VISIBLE)
                {
                    return;
                }
                mInfoButton.setVisibility(View.VISIBLE);
            }
        });
    }

    public void collectInfoData()
    {
        mInfoHeader = getSelectedInfoHeader();
        mInfoList = getSelectedElementInfo();
    }

    public void hideInfoButton()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mInfoButton.getVisibility() == View.GONE)
                {
                    return;
                }
                mInfoButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Moves the button next to the screen point (xpos, ypos) of the selected element, flipping it
     * to the other side on any axis where it would run past the surface edge plus a 20px margin.
     * Example at density 2 (offset 32, button 96) on a 1080px-wide surface with xpos 1000:
     * 1000+32+96+20 = 1148 exceeds 1080, so offsetX becomes -148.
     */
    public void adjustInfoButton(final float xpos, final float ypos)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int offsetX = mDistanceFromObject;
                int offsetY = mDistanceFromObject;

                if (mActivity.getViewer3D().getSurfaceWidth() < xpos + offsetX + mDip48 + 20)
                {
                    offsetX = -offsetX - mDip48 - 20;
                }
                if (mActivity.getViewer3D().getSurfaceHeight() < ypos + offsetY + mDip48 + 20)
                {
                    offsetY = -offsetY - mDip48 - 20;
                }
                // After any flip the position is checked again on both axes; if it still does not
                // fit, as when the point lies off the surface, the button is hidden and the call
                // ends. Nothing in this method makes it visible again.
                if (mActivity.getViewer3D().getSurfaceHeight() < ypos + offsetY + mDip48 + 20
                    || mActivity.getViewer3D().getSurfaceWidth() < xpos + offsetX + mDip48 + 20 || 0 > ypos + offsetY + mDip48 + 20
                    || 0 > xpos + offsetX + mDip48 + 20)
                {
                    mInfoButton.setVisibility(View.GONE);
                    return;
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mInfoButton.getLayoutParams();
                // Half the button size is added to the offset, so with offset 32 and button 96 the
                // left edge sits 80px right of the point; in the flipped example above it becomes
                // 1000-148+48 = 900.
                params.leftMargin = (int) xpos + offsetX + mDip48 / 2;
                params.topMargin = (int) ypos + offsetY + mDip48 / 2;

                // Check for collisions with joystick
                JoystickWidget joystickWidget = mActivity.getViewer3D().getJoystick();
                Rect buttonRect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + mDip48, params.topMargin + mDip48);
                Rect joyRect = joystickWidget.getBounds();

                if (Rect.intersects(buttonRect, joyRect))
                {
                    // On overlap the button is lifted so its bottom edge is 10px above the
                    // joystick's top; the horizontal position is kept and the new spot is not
                    // checked against the surface bounds again.
                    params.topMargin = joyRect.top - mDip48 - 10;
                }

                mInfoButton.setLayoutParams(params);
            }
        });

    }

    /**
     * Must be called before showInfoButton, hideInfoButton, adjustInfoButton or destroy, which use
     * this view without a null check; tapping it opens the details through showInfo.
     */
    public void setInfoButton(View infoButton)
    {
        mInfoButton = infoButton;
        mInfoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showInfo();
            }
        });
    }

    public void setBimElementButton(PlaneButton infoButton)
    {
        // Stored only to be handed to ViewerActivity.showBimInfo when the tablet popup opens.
        mBimElementButton = infoButton;
    }

    /**
     * Native lookups with no Java implementation: two for the current selection and two keyed by a
     * GUID string.
     */
    native public static BIMInfoHeader getSelectedInfoHeader();

    native public static ArrayList<BIMInfoElement> getSelectedElementInfo();

    native public static BIMInfoHeader getElementInfoHeaderByGuid(String guid);

    native public static ArrayList<BIMInfoElement> getElementInfoByGuid(String guid);

    /**
     * Fills the header views and the list of an infopopup-based layout, and is shared by the
     * tablet popup and BIMInfoActivity. It reorders the passed list in place, so the caller's list
     * ends with the first element whose key is exactly "Description", while any later ones stay
     * where they are. A null icon name throws NullPointerException at toLowerCase.
     */
    public static void setupInfoScreen(ViewGroup container, BIMInfoHeader header, ArrayList<BIMInfoElement> list)
    {
        ImageView headerIcon = (ImageView) container.findViewById(R.id.infopopup_icon);
        TextView headerLabel = (TextView) container.findViewById(R.id.infopopup_label);
        TextView headerName = (TextView) container.findViewById(R.id.infopopup_name);
        ListView listView = (ListView) container.findViewById(R.id.infopopup_list);

        // Set up header data
        String headerIconName = "drawable/bim_" + header.getIconName().toLowerCase();
        // getIdentifier returns 0 when no drawable of that name exists in the app package.
        int iconId = container.getResources().getIdentifier(headerIconName, null, container.getContext().getPackageName());
        headerIcon.setImageResource(iconId);
        headerLabel.setText(header.getLabel());
        headerName.setText(header.getName());

        // Find description parameter if exists
        BIMInfoElement found = null;
        for (BIMInfoElement elem : list)
        {
            if (elem.getKey().equals("Description"))
            {
                found = elem;
                break;
            }
        }

        // If exists, move it at the end of the list
        if (found != null)
        {
            // Removing and then adding keeps the order of the other elements while putting this
            // one last.
            list.remove(found);
            list.add(found);
        }

        // The description is displayed without label by the adapter
        ArrayAdapter<BIMInfoElement> adapter = new BIMInfoAdapter(container.getContext(), list);

        listView.setAdapter(adapter);
    }

    /**
     * Renders each element as a label and value row, except Description elements, which get their
     * own layout showing only the value.
     */
    private static class BIMInfoAdapter extends ArrayAdapter<BIMInfoElement>
    {

        /**
         * Turns the slant, pitch or angle text into a label by appending a colon.
         */
        private static final String SLANT_PITCH_ANGLE_KEY = "%s:";
        private String mSlantText;
        private String mPitchText;
        private String mAngleText;

        private LayoutInflater mInflater;

        public BIMInfoAdapter(Context context, ArrayList<BIMInfoElement> objects)
        {
            super(context, R.layout.biminfo_list_item, R.id.biminfoitem_label, objects);

            // Localized prefixes, read once; keys that start with one of them carry their number
            // inside the key itself.
            mSlantText = context.getString(R.string.biminfo_list_slant);
            mPitchText = context.getString(R.string.biminfo_list_pitch);
            mAngleText = context.getString(R.string.biminfo_list_angle);

            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertItemView, ViewGroup parent)
        {
            // Get the data item for this position
            BIMInfoElement e = getItem(position);
            ViewGroup itemView = null;
            TextView itemLabel = null;
            TextView itemValue = null;

            // The key match is exact and case-sensitive, the same as in setupInfoScreen.
            boolean isDescription = e.getKey().equals("Description");

            // Check if an existing view is being reused, otherwise inflate the view
            if (isDescription)
            {
                if (convertItemView != null && convertItemView.getId() == R.layout.biminfo_desc_item)
                {
                    itemView = (ViewGroup) convertItemView;
                } else
                {
                    // Inflated without a parent, so the inflater does not apply the root layout
                    // parameters from the XML.
                    itemView = (ViewGroup) mInflater.inflate(R.layout.biminfo_desc_item, null);
                }

                // Populate the data into the template view using the data object
                itemValue = (TextView) itemView.findViewById(R.id.biminfodesc_value);

                String value = Strings.isNullOrWhitespace(e.getValue()) ? "" : e.getValue();
                itemValue.setText(value);
            } else
            {
                if (convertItemView != null && (convertItemView == null || convertItemView.getId() == R.layout.biminfo_list_item))
                {
                    itemView = (ViewGroup) convertItemView;
                } else
                {
                    itemView = (ViewGroup) mInflater.inflate(R.layout.biminfo_list_item, null);
                }

                // Populate the data into the template view using the data object
                itemLabel = (TextView) itemView.findViewById(R.id.biminfoitem_label);
                itemValue = (TextView) itemView.findViewById(R.id.biminfoitem_value);

                // A colon is appended only when the value has non-whitespace text; a blank or null
                // value shows the bare key next to an empty value.
                String labelString = Strings.isNullOrWhitespace(e.getValue()) ? e.getKey() : e.getKey() + ":";
                String valueString = Strings.isNullOrWhitespace(e.getValue()) ? "" : e.getValue();

                // Slant, pitch and angle carry their value inside the key
                if (labelString.startsWith(mSlantText))
                {
                    // Example: with a nonblank value and a key made of the slant text followed by
                    // 12, labelString is that key plus ":", so the substring drops both the prefix
                    // and the colon, valueString becomes "12" and the label becomes the slant text
                    // plus ":". The element's own value is not shown. With a blank value there is
                    // no colon to drop.
                    valueString = labelString.substring(mSlantText.length(), labelString.endsWith(":") ? labelString.length() - 1 : labelString.length());
                    labelString = String.format(SLANT_PITCH_ANGLE_KEY, mSlantText);
                } else if (labelString.startsWith(mPitchText))
                {
                    valueString = labelString.substring(mPitchText.length(), labelString.endsWith(":") ? labelString.length() - 1 : labelString.length());
                    labelString = String.format(SLANT_PITCH_ANGLE_KEY, mPitchText);
                } else if (labelString.startsWith(mAngleText))
                {
                    valueString = labelString.substring(mAngleText.length(), labelString.endsWith(":") ? labelString.length() - 1 : labelString.length());
                    labelString = String.format(SLANT_PITCH_ANGLE_KEY, mAngleText);
                }

                itemLabel.setText(labelString);
                itemValue.setText(valueString);
            }

            // Return the completed view to render on screen
            return itemView;
        }
    }

    /**
     * Inflates the popup layout at a fixed 300dp square (600px at density 2), fills it and lets
     * ViewerActivity display it.
     */
    private void showPopup(BIMInfoHeader header, ArrayList<BIMInfoElement> list)
    {
        ViewGroup container = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.infopopup, null);

        int dimensions = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300.f, mActivity.getResources().getDisplayMetrics());
        container.setLayoutParams(new LinearLayout.LayoutParams(dimensions, dimensions));

        setupInfoScreen(container, header, list);
        mActivity.showBimInfo(container, mBimElementButton);
    }

    /**
     * The header and list travel as intent extras under the two keys that BIMInfoActivity
     * requires; it rejects a launch that lacks either one.
     */
    private void showActivity(BIMInfoHeader header, ArrayList<BIMInfoElement> list)
    {
        Intent intent = new Intent();
        intent.setClass(mActivity, BIMInfoActivity.class);
        intent.putExtra(BIMInfoActivity.KEY_INFO_HEADER, header);
        intent.putExtra(BIMInfoActivity.KEY_INFO_ELEMENTS, list);
        // The request code identifies this launch in the activity's onActivityResult.
        mActivity.startActivityForResult(intent, ViewerActivity.REQUEST_SHOW_BIMINFO_SEPARATE_ACTIVITY);
    }

    public boolean isShowing()
    {
        return mActivity.isBimInfoPopupOn();
    }

    public void hidePopup()
    {
        // The check makes a call with no popup open do nothing.
        if (mActivity.isBimInfoPopupOn())
        {
            mActivity.removeBimInfoPopup();
        }
    }

    /**
     * Picks the display by device type at the moment of the tap and uses whatever header and list
     * were cached last; if neither showInfoButton nor collectInfoData has run, both are null.
     */
    public void showInfo()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (UIUtils.isTablet(mActivity))
                {
                    showPopup(mInfoHeader, mInfoList);
                } else
                {
                    showActivity(mInfoHeader, mInfoList);
                }
            }
        });
    }
}
