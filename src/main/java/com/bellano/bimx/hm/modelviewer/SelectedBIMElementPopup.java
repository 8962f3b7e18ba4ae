/*
 * Shows a vertical popup with a list of the currently selected BIM elements and actions on them.
 * The list comes from SelectedElementsDataSource, built once at construction from the message
 * controller's selection. Tapping a row zooms to the element, and a long press asks before
 * deselecting it. The deselect-all, send-message and copy-hyperlink buttons act on the same
 * selection list. The constructor flags can hide the send and copy buttons together with their
 * separators. The surface, Viewer3D and activity setters must be called before the user interacts.
 */
package com.bellano.bimx.hm.modelviewer;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.ES2ViewerSurface;
import com.bellano.bimx.R;
import com.bellano.bimx.Viewer3D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.dialogs.BimElementAlert;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.hm.documentnavigation.DocumentNavigation;
import com.bellano.bimx.hm.documentnavigation.TransitionCommon;

/**
 * Custom popup view for selected BIM elements.
 */
public class SelectedBIMElementPopup extends LinearLayout {

    /**
     * Set through the setters below and used by the listeners without null checks.
     */
    private ES2ViewerSurface mSurface;
    private ViewerActivity mViewer;
    private Viewer3D mViewer3D;
    private View mCopyHyperlink;
    private ListView mTargetList;
    private View mDeselectAll;
    private View mSendMessage;

    /**
     * isAttachedSend and isAttachedCopy decide whether the send-message and copy-hyperlink buttons
     * are wired up or hidden together with their separators.
     */
    public SelectedBIMElementPopup(Context context, boolean isAttachedSend, boolean isAttachedCopy) {
        super(context);
        init(isAttachedSend, isAttachedCopy);
    }

    public SelectedBIMElementPopup(Context context, AttributeSet attrs, int defStyle, boolean isAttachedSend, boolean isAttachedCopy) {
        super(context, attrs, defStyle);
        init(isAttachedSend, isAttachedCopy);
    }

    public SelectedBIMElementPopup(Context context, AttributeSet attrs, boolean isAttachedSend, boolean isAttachedCopy) {
        super(context, attrs);
        init(isAttachedSend, isAttachedCopy);
    }

    public void setSurface(ES2ViewerSurface ES2ViewerSurface) {
        mSurface = ES2ViewerSurface;
    }

    public void setViewer3D(Viewer3D viewer3D) {
        mViewer3D = viewer3D;
    }

    public void setViewerActivity(ViewerActivity viewer) {
        mViewer = viewer;
    }

    private void init(boolean isAttachedSend, boolean isAttachedCopy) {
        // set orientation
        setOrientation(LinearLayout.VERTICAL);

        // inflate
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_selectedelement_popup, this);

        mTargetList = (ListView) findViewById(R.id.selectedelementview_selection_list);
        // The adapter reads the selection once, here, so later selection changes show up only in a
        // newly built popup.
        final SelectedElementsDataSource adapter = new SelectedElementsDataSource(getContext());

        mTargetList.setAdapter(adapter);

        // hide divider
        mTargetList.setDivider(null);

        // zoom on the clicked element
        mTargetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Zooms to the element with the guid stored in the tapped row.
                TransitionCommon.ZoomOnSelectedElement(adapter.getItem(index).itemGuid);
            }
        });

        // long click asks to deselect the element
        mTargetList.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            // Returning true consumes the long press, so the item click listener does not also
            // fire for it.
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final SelectedElementsDataSource.RowInfo item = adapter.getItem(position);
                if (item == null) {
                    return true;
                }

                FragmentManager fm = mViewer.getFragmentManager();

                BimElementAlert.Listener listener = new BimElementAlert.Listener() {
                    @Override
                    public void onItemSelected() {
                        // Runs once the user confirms. It deselects the element in navigation and
                        // removes its guid from the message controller's list, closes the popup,
                        // then reports the remaining count. A selection of 3 reports 2.
                        String itemGuid = item.itemGuid;
                        DocumentNavigation nav = BaseApplication.getInstance().getDocumentNavigation();
                        if (itemGuid != null) {
                            nav.deselectElement(itemGuid);
                            nav.getMessageController().getSelectedElements().remove(itemGuid);
                        }
                        mViewer3D.removeSelectedBimElementPopup();
                        int count = nav.getMessageController().getSelectedElements().size();
                        mViewer3D.bimElementSelectChanged(count);
                    }
                };

                BimElementAlert.Type type = BimElementAlert.Type.DeselectItem;

                BimElementAlert dlg = BimElementAlert.create(type, listener);
                dlg.show(fm, "dialog");

                return true;
            }
        });

        // setup listeners
        mDeselectAll = findViewById(R.id.selectedelementview_deselect);
        // The count is reported as 0 at once, while the actual clearing of the selection list and
        // the engine selection is queued on the surface and runs later.
        mDeselectAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // close this popup
                mViewer3D.removeSelectedBimElementPopup();

                // reset the selection count
                mViewer3D.bimElementSelectChanged(0);

                // deselect all
                mSurface.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        BaseApplication.getInstance().getDocumentNavigation().getMessageController()
                                .getSelectedElements().clear();
                        BIMxEngine.deselectAll();
                    }
                });
            }
        });

        // listen for send msg clicks
        mSendMessage = findViewById(R.id.selectedelementview_sendmessage);
        if (isAttachedSend) {
            mSendMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // close this popup
                    mViewer3D.removeSelectedBimElementPopup();
                    // The task goes through the surface queue and then back to the UI thread, so
                    // creating the message runs after events already queued on the surface, while
                    // the message popup is still shown from the UI thread.
                    mSurface.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            mViewer.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BaseApplication.getInstance().getDocumentNavigation()
                                            .getMessageController().createNewMessageWithAttachment();
                                    mViewer.showMessagePopup();
                                }
                            });
                        }
                    });
                }
            });
        } else {
            mSendMessage.setVisibility(View.GONE);
            View sep = findViewById(R.id.selectedelementview_separator);
            sep.setVisibility(View.GONE);
        }

        mCopyHyperlink = findViewById(R.id.selectedelementview_copyhyperlink);
        // Builds a link from the whole current selection. This popup stays open afterwards.
        if (isAttachedCopy) {
            mCopyHyperlink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // generate link
                    mViewer3D.generateLink(BaseApplication.getInstance().getDocumentNavigation()
                            .getMessageController().getSelectedElements());
                }
            });
        } else {
            mCopyHyperlink.setVisibility(View.GONE);
            View sep = findViewById(R.id.selectedelementview_separator2);
            sep.setVisibility(View.GONE);
        }
    }
}
