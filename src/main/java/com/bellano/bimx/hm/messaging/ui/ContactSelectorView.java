/*
 * Full-screen picker of message recipients. It lists every known contact except the current user,
 * marks those already chosen, shows the chosen names in a "to" line, and hands the selection back
 * to a NewMessageView listener when the back action is pressed. The adapter reports taps through
 * ContactSelectorImplement, which edits mSelected and refreshes the "to" line.
 * setNewMessageListener must be called before the back action is used.
 */
package com.bellano.bimx.hm.messaging.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.hm.messaging.ContactDisplay;
import com.bellano.bimx.hm.teamworkclient.Contact;

import java.util.ArrayList;

public class ContactSelectorView extends LinearLayout{

	private Context mContext;
	private LayoutInflater mInflater;
	private LinearLayout mBackAction;
	private TextView mBack, mBackText, mToList;
	private ListView mContactList;
	private ContactsAdapter mAdapter;
	private ArrayList<Contact> mSelected;
	private ArrayList<ContactDisplay> mList;
	private NewMessageView.NewMessageListener mListener;
	
	public ContactSelectorView(Context context) {
		super(context);
		
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// Builds with no selection yet; setData rebuilds it with one.
		init();
	}
		
	/**
	 * A null selection becomes an empty list. The layout the constructor made is replaced by a
	 * fresh one built for this selection.
	 */
	public void setData(ArrayList<Contact> selectedContacts){
		if(selectedContacts != null) {
			// Keeps the caller's list, so taps later add to and remove from that same list.
			mSelected = selectedContacts;
		}
		else {
			mSelected = new ArrayList<Contact>();
		}
		
		// Without removing the views first, init would inflate a second copy of the layout into
		// this view.
		removeAllViews();
		init();
	}
	
	private void init(){
		//inflate layout
		mInflater.inflate(R.layout.contact_selector_view, this);
		
		//init action bar
		mBackAction = (LinearLayout) findViewById(R.id.contactselector_left_actions);
		mBack = (TextView) findViewById(R.id.contactselector_back);
		mBackText = (TextView) findViewById(R.id.contactselector_back_text);
		mBackText.setText(getResources().getString(R.string.contactselector_actionbar_leftbutton_text));
		// Hands the current selection to the listener before popping this view off the message
		// controller's widget stack.
		mBackAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.refreshContacts(mSelected);
				BaseApplication.getInstance().getDocumentNavigation().getMessageController().getMessageControllerView().popTopWidget();
			}
		});
		
		//set actual contact -->> TO: 
		mToList = (TextView) findViewById(R.id.contactselector_to_list);
		mToList.setText(getContactString());
		
		mContactList = (ListView) findViewById(R.id.contactselector_list);
		
       	//fill adapter with contacts
        ArrayList<Contact> contacts = BaseApplication.getInstance().getDocumentNavigation().getMessageController().getContacts();
        mList = new ArrayList<ContactDisplay>();
        if(contacts != null){
        	Contact me = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController().getCurrentUser();
        	
            for(int i = 0; i < contacts.size(); i++){
            	Contact c = contacts.get(i);
            	if(c != null){
            		
            		// The current user is left out by comparing user IDs.
            		if(me.getUserID() != c.getUserID()){
                    	ContactDisplay cd = new ContactDisplay();
                    	cd.setName(contacts.get(i).getName());
                    	cd.setContact(contacts.get(i));
                    	
                    	if(mSelected != null) {
                    		for (int j = 0; j < mSelected.size(); j++) {
                        		// Preselection matches by name, so two contacts with the same name
                        		// are both marked.
                        		if(mSelected.get(j).getName().equals(contacts.get(i).getName())){
                        			cd.setState(true);
                        		}
                			}
                    	}
                    	
                        mList.add(cd);
                    }
            	}
            }
        }		
     
        mAdapter = new ContactsAdapter(getContext(), mList);
        // Taps in the adapter come back through onItemClick below.
        mAdapter.setContactSelectorListener(new ContactSelectorImplement());
        mContactList.setAdapter(mAdapter);
        mContactList.setDivider(null);
	}
	
	private String getContactString(){
		// A single space is shown when nothing is selected; otherwise names are joined with ", "
		// in selection order, e.g. "Ann, Bo".
		String result = " ";
		
		//fill TO field
		if(mSelected != null && mSelected.size() > 0){
		result = mSelected.get(0).getName();
			if(mSelected.size() > 1){
				for(int i = 1; i < mSelected.size(); i++){
					result += ", " + mSelected.get(i).getName();
				}
			}
		}
		
		return result;
	}
	
	public interface ContactSelectorListener{
		void onItemClick(Contact contact, boolean needRemove);
	}
	
	public class ContactSelectorImplement implements ContactSelectorListener{

		@Override
		public void onItemClick(Contact c, boolean needRemove) {
			// Removal drops only the first selected contact with the same name.
			if(needRemove){
				for (int i = 0; i < mSelected.size(); i++) {
            		if(mSelected.get(i).getName().equals(c.getName())){
            			mSelected.remove(i);
            			break;
            		}
				}
			}
			else {
				if(mSelected == null) {
					mSelected = new ArrayList<Contact>();
				}

				// Adding does not check whether the contact is already in the list.
				mSelected.add(c);				
			}
			
			// The "to" line is rebuilt after every change; the list rows are not touched here.
			mToList.setText(getContactString());
		}
		
	}
	
	public void setNewMessageListener(NewMessageView.NewMessageListener l){
		mListener = l;
	}
}
