/*
 * Binds a list of ContactDisplay entries to rows that show a colour icon or photo, the contact's
 * name and an online marker, and lets the user toggle each row's selection. The adapter keeps the
 * caller's list by reference, so a click changes selection state in the caller's ContactDisplay
 * objects. A ContactSelectorListener must be set through setContactSelectorListener before any row
 * is clicked, because the click handler calls it without a null check.
 */
package com.bellano.bimx.hm.messaging.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.hm.messaging.ContactDisplay;

import java.util.ArrayList;

public class ContactsAdapter extends BaseAdapter {

	private ArrayList<ContactDisplay> mContacts;
	private Context mContext;
	private LayoutInflater mInflater;

	private ContactSelectorView.ContactSelectorListener mListener;

	public ContactsAdapter(Context context, ArrayList<ContactDisplay> contacts) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mContacts = contacts;
	}

	@Override
	public int getCount() {
		return mContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return mContacts.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A recycled row still shows the previous contact, so every visible property below is set
		// on each call, including a null photo and the name colour.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_selector_item, null);
		}

		TextView name = (TextView) convertView.findViewById(R.id.contact_name);

		final ContactDisplay contactDisplay = mContacts.get(position);

		ContactDrawView contactDrawView = (ContactDrawView) convertView.findViewById(R.id.contac_icon);
		contactDrawView.setData(contactDisplay.getColor());
		contactDrawView.invalidate();

		// decodeFile reads the image from local storage on every bind and returns null if the file
		// cannot be decoded, which clears the photo just as the else branch does.
		if (contactDisplay.getContact().getImageUrl() != null) {
			Bitmap photo = BitmapFactory.decodeFile(contactDisplay.getContact().getImageUrl());
			contactDrawView.setPhoto(photo);
		} else {
			contactDrawView.setPhoto(null);
		}

		name.setText(contactDisplay.getName());
		if (contactDisplay.isState()) {
			name.setTextColor(mContext.getResources().getColor(R.color.contactselector_selected));
		}
		else {
			name.setTextColor(mContext.getResources().getColor(R.color.contactselector_contact));
		}

		TextView isOnline = (TextView) convertView.findViewById(R.id.contact_isonline);

		if (contactDisplay.getContact().isOnline()) {
			isOnline.setVisibility(View.VISIBLE);
		}
		else {
			isOnline.setVisibility(View.GONE);
		}

		// The click handler only receives the row, so the name view is stored on the row as a tag
		// for it to recolour.
		convertView.setTag(R.id.contactitem_name_text_id, name);

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView name = (TextView) v.getTag(R.id.contactitem_name_text_id);
				// The colour flips from the state before the toggle, and the listener also
				// receives that old state, because the toggle runs last. A selected contact
				// therefore reports true on the click that deselects it.
				if (mContacts.get(position).isState()) {
					name.setTextColor(mContext.getResources().getColor(R.color.contactselector_contact));
				}
				else {
					name.setTextColor(mContext.getResources().getColor(R.color.contactselector_selected));
				}
				mListener.onItemClick(mContacts.get(position).getContact(), mContacts.get(position).isState());
				mContacts.get(position).setState(!mContacts.get(position).isState());
			}
		});

		return convertView;
	}

	public void setContactSelectorListener(ContactSelectorView.ContactSelectorListener listener) {
		mListener = listener;
	}
}
