/*
 * Turns a model's project-info entries into a flat list of typed rows for an Android list view,
 * adding teamwork, update and extension sections where they apply. The constructor runs init once,
 * which sorts the entries and appends ModelDetailItem rows in a fixed section order into
 * mInfoList. getCount, getItem and getView then read only that list. getItemViewType maps each row
 * type to a recycling bucket so that getView receives a convertView inflated from the same layout.
 * Clicks on teamwork, server and update rows are forwarded to the ModelDetailAdapterListener set
 * through setListener.
 */
package com.bellano.bimx.hm.modelbrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellano.bimx.BaseActivity;
import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.datadetector.LinkifyHelper;
import com.bellano.bimx.extensions.ExtModelInfoItem;
import com.bellano.bimx.extensions.ExtensionManager;
import com.bellano.bimx.hm.modelmanager.BIMx3DModel;
import com.bellano.bimx.hm.modelmanager.HMCloudUpdateInfo;
import com.bellano.bimx.hm.modelmanager.HMFileUpdateInfo;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelBase;
import com.bellano.bimx.hm.teamworkclient.LoginController;
import com.bellano.bimx.hm.teamworkclient.LoginProcess;
import com.bellano.bimx.hm.teamworkclient.LoginState;
import com.bellano.bxengine.utility.BXDateTime;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Each row's eTypes value decides both its layout in getView and its recycling bucket in
 * getItemViewType, so a new row type needs a branch in both methods.
 */
public class ModelDetailAdapter extends BaseAdapter {

    /**
     * Callbacks fired from getView's click handlers and from init. loginToServer or
     * leaveFromServer come from the teamwork row, showServerDetails from the server row, update
     * from the update row, longclickUpdate from a long press on update detail rows, and
     * hideLeaveToast from init when the project is already joined.
     */
    public interface ModelDetailAdapterListener {
        void loginToServer();
        void leaveFromServer();
        void showServerDetails();
        void hideLeaveToast();
        void update();
        void longclickUpdate();
    }

    /**
     * One row of the detail list. Which fields are filled depends on the constructor and the type:
     * header rows use mHeader, info rows use mProjectInfo, updateInfo rows use the title/value
     * pair, and the other text-bearing types keep their text in mContent.
     */
    public static class ModelDetailItem {

        public enum eTypes {
            info, header, content, updateInfo, update, teamwork, teamwork_info, teamwork_server
        }

        private String mHeader;
        private String mContent;
        private ProjectInfoItem mProjectInfo;
        private eTypes mType;
        private boolean isJoined;
        private String mLeftText;
        private String mUpdateTitle;
        private String mUpdateValue;
        /**
         * Marks rows that belong to the update section: its header, the update button and every
         * updateInfo row.
         */
        private boolean isUpdateItem;
        /**
         * Only teamwork rows read this, to decide whether getView attaches a click handler.
         */
        private boolean mClickable;

        public void setIsUpdateItem(boolean b) {
            isUpdateItem = b;

        }

        public void setClickable(boolean b) {
            mClickable = b;
        }

        public boolean isClickable(){
            return mClickable;
        }
        public boolean isUpdateItem() {
            return isUpdateItem;
        }

        public String getUpdateTitle() {
            return mUpdateTitle;
        }

        public void setUpdateTitle(String mUpdateTitle) {
            this.mUpdateTitle = mUpdateTitle;
        }

        public String getUpdateValue() {
            return mUpdateValue;
        }

        public void setUpdateValue(String mUpdateValue) {
            this.mUpdateValue = mUpdateValue;
        }

        /**
         * Used for short project-info rows (type info), whose name and value are read from the
         * ProjectInfoItem at display time.
         */
        public ModelDetailItem(ProjectInfoItem projectInfo, eTypes type) {
            mProjectInfo = projectInfo;
            mType = type;
        }

        /**
         * The text lands in mHeader only for the header type. For any other type, such as content,
         * teamwork or update, it lands in mContent, which is why getView reads those rows through
         * getContent.
         */
        public ModelDetailItem(String headerOrContent, eTypes type) {
            mType = type;
            if (type == eTypes.header)
                mHeader = headerOrContent;
            else
                mContent = headerOrContent;
        }

        /**
         * Used for updateInfo rows that show a title on the left and a value on the right.
         */
        public ModelDetailItem(String name, String value, eTypes type) {
            mType = type;
            mUpdateTitle = name;
            mUpdateValue = value;
        }

        /**
         * Used for the teamwork_server row, whose text is supplied afterwards through setLeftText.
         */
        public ModelDetailItem(eTypes type) {
            mType = type;
        }

        public String getHeader() {
            return mHeader;
        }

        public String getContent() {
            return mContent;
        }

        public eTypes getType() {
            return mType;
        }

        public ProjectInfoItem getProjectInfo() {
            return mProjectInfo;
        }

        public boolean isJoined() {
            return isJoined;
        }

        public void setJoined(boolean isJoined) {
            this.isJoined = isJoined;
        }

        public String getLeftText() {
            return mLeftText;
        }

        public void setLeftText(String mLeftText) {
            this.mLeftText = mLeftText;
        }
    }

    private final ModelBase mModel;
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Source entries given to the constructor; init reads them once and never modifies them.
     */
    private final ArrayList<ProjectInfoItem> mData;
    private ModelDetailAdapterListener mListener;

    /**
     * Flattened rows in display order; every position passed to getItem, getView and
     * getItemViewType indexes into this list.
     */
    private ArrayList<ModelDetailItem> mInfoList;

    /**
     * The row list is built once here. Later changes to data or to the model's teamwork or update
     * state do not show up until a new adapter is created.
     */
    public ModelDetailAdapter(Context context, ArrayList<ProjectInfoItem> data, ModelBase mModel) {
        mContext = context;
        mData = data;
        this.mModel = mModel;
        mInflater = LayoutInflater.from(mContext);

        init();
    }

    /**
     * Appends sections in this order: teamwork header, button, server and owner; update header,
     * button and details; project info header and short entries; long entries as header/content
     * pairs; extension items. A section is skipped when the model type or the data gives it
     * nothing to show.
     */
    private void init() {
        mInfoList = new ArrayList<ModelDetailItem>();

        ArrayList<ProjectInfoItem> tempInfoList = new ArrayList<ProjectInfoItem>();
        ArrayList<ProjectInfoItem> tempContentList = new ArrayList<ProjectInfoItem>();

        ProjectInfoItem notes = null;
        ProjectInfoItem keywords = null;

        // filtrating available parameters and sorting 
        for (int i = 0; i < mData.size(); i++) {
            ProjectInfoItem item = mData.get(i);

            if ("NOTES".equals(item.GetKey())) {
                notes = item;
            } else if ("KEYWORDS".equals(item.GetKey())) {
                keywords = item;
            } else if (item.GetValue().length() > 25) {
                tempContentList.add(item);
            } else {
                tempInfoList.add(item);
            }
        }

        // Notes and keywords are appended after the other long entries, notes first, so they
        // always close the content section.
        if (notes != null) {
            tempContentList.add(notes);
        }

        if (keywords != null) {
            tempContentList.add(keywords);
        }

        // Teamwork and update rows exist only for HyperModel instances; other models get just the
        // info, content and extension sections.
        if (mModel instanceof HyperModel) {
            HyperModel hModel = (HyperModel) mModel;

            if (hModel.IsTeamwork()) {
                //add teamwork related item to list if model is teamwork model
                ModelDetailItem teamworkProjectItem = new ModelDetailItem(mContext.getResources().getString(R.string.model_detail_teamworkproject).toUpperCase(), ModelDetailItem.eTypes.header);
                // The header text is already upper-cased here, and getView upper-cases every
                // header again with the default locale.
                mInfoList.add(teamworkProjectItem);

                LoginController ctrl = LoginController.getInstance();
                // A null process means no login state can be read, so no join/leave button is
                // added. The server and owner rows below are still added.
                LoginProcess process = ctrl.createLoginProcess(mModel.GetID());
                //check if login process can be created (return not null)
                if (process != null) {

                    // The integer state indexes LoginState by declaration order, so it must lie
                    // within the enum's range or the array access throws.
                    LoginState state = LoginState.values()[process.getLoginState()];
                    //set value of TeamworkLoignButton according to joining progress state
                    switch (state) {
                        case lsLeft:
                            // Left, project-not-found, license, network and auth errors all show
                            // the same join text as a clickable, not-joined row. A click then
                            // calls loginToServer.
                            ModelDetailItem joinItem = new ModelDetailItem(mContext.getResources().getString(R.string.model_detail_teamwork_join), ModelDetailItem.eTypes.teamwork);
                            joinItem.setJoined(false);
                            joinItem.setClickable(true);
                            mInfoList.add(joinItem);
                            break;
                        case lsJoined:
                            // Only this state marks the row as joined, which makes a click call
                            // leaveFromServer instead of loginToServer.
                            ModelDetailItem leaveItem = new ModelDetailItem(mContext.getResources().getString(R.string.model_detail_teamwork_leave), ModelDetailItem.eTypes.teamwork);
                            leaveItem.setJoined(true);
                            leaveItem.setClickable(true);
                            mInfoList.add(leaveItem);
                            if (mListener != null) {
                                mListener.hideLeaveToast();
                            }
                            break;
                        case lsJoining:
                            // While joining, the row shows the joining text but stays clickable
                            // and not joined, so a tap calls loginToServer again.
                            ModelDetailItem joiningItem = new ModelDetailItem(mContext.getResources().getString(R.string.model_cell_joining), ModelDetailItem.eTypes.teamwork);
                            joiningItem.setJoined(false);
                            joiningItem.setClickable(true);
                            mInfoList.add(joiningItem);
                            break;
                        case lsProjectNotFound:
                            ModelDetailItem notFoundItem = new ModelDetailItem(mContext.getResources().getString(R.string.model_detail_teamwork_join), ModelDetailItem.eTypes.teamwork);
                            notFoundItem.setJoined(false);
                            notFoundItem.setClickable(true);
                            mInfoList.add(notFoundItem);
                            break;
                        case lsLicenseError:
                            ModelDetailItem licenseItem = new ModelDetailItem(mContext.getResources().getString(R.string.model_detail_teamwork_join), ModelDetailItem.eTypes.teamwork);
                            licenseItem.setJoined(false);
                            licenseItem.setClickable(true);
                            mInfoList.add(licenseItem);
                            break;
                        case lsNetworkError:
                            ModelDetailItem networkItem = new ModelDetailItem(mContext.getResources().getString(R.string.model_detail_teamwork_join), ModelDetailItem.eTypes.teamwork);
                            networkItem.setJoined(false);
                            networkItem.setClickable(true);
                            mInfoList.add(networkItem);
                            break;
                        case lsAuthError:
                            ModelDetailItem authItem = new ModelDetailItem(mContext.getResources().getString(R.string.model_detail_teamwork_join), ModelDetailItem.eTypes.teamwork);
                            authItem.setJoined(false);
                            authItem.setClickable(true);
                            mInfoList.add(authItem);
                            break;
                        case lsLeaving:
                            // The leaving row is the only teamwork row built as not clickable;
                            // getView clears any click listener on it.
                            ModelDetailItem leavingItem = new ModelDetailItem(mContext.getResources().getString(R.string.model_cell_leaving), ModelDetailItem.eTypes.teamwork);
                            leavingItem.setJoined(false);
                            leavingItem.setClickable(false);
                            mInfoList.add(leavingItem);
                        default:
                            break;
                    }
                }
                //add server to list
                ModelDetailItem teamserver = new ModelDetailItem(ModelDetailItem.eTypes.teamwork_server);
                teamserver.setLeftText(((HyperModel) mModel).GetTeamworkFriendlyName());
                mInfoList.add(teamserver);

                //add project owner to list
                ModelDetailItem projectowner = new ModelDetailItem(((HyperModel) mModel).GetTeamworkPublisherFullName(), ModelDetailItem.eTypes.teamwork_info);
                projectowner.setLeftText(mContext.getResources().getString(R.string.model_detail_tmwork_publishedby));
                mInfoList.add(projectowner);
            }
            if(hModel.HasUpdate()){
                ArrayList<HMFileUpdateInfo> arrFileUpdates = hModel.GetFileUpdates();
                HMCloudUpdateInfo cloudUpdate = hModel.GetCloudUpdate();
                // File updates take precedence. The cloud update is used only when the file list
                // is non-null but empty, and nothing is added when the file list itself is null.
                if(arrFileUpdates != null && (arrFileUpdates.size() > 0 || cloudUpdate != null)){
                    ModelDetailItem updateHeader;
                    long updateSize = 0;
                    int updateCounter;
                    BXDateTime publishDate;
                    if(arrFileUpdates.size() > 0){
                        updateHeader = new ModelDetailItem(mContext.getString(R.string.model_detail_update_from_file_title), ModelDetailItem.eTypes.header);
                        mInfoList.add(updateHeader);
                        // Sizes of all file updates are summed, while the publish date comes from
                        // the first entry alone. For example, two updates of 10 and 20 bytes give
                        // a count of 2 and a size of 30.
                        for(int i = 0; i < arrFileUpdates.size(); i++){
                            updateSize += arrFileUpdates.get(i).GetSize();
                        }
                        publishDate = arrFileUpdates.get(0).GetPublishDate();
                        updateCounter = arrFileUpdates.size();
                    }
                    else {
                        updateHeader = new ModelDetailItem(mContext.getString(R.string.model_detail_update_from_cloud_title), ModelDetailItem.eTypes.header);
                        mInfoList.add( updateHeader);

                        updateSize = cloudUpdate.GetSize();
                        publishDate = cloudUpdate.GetPublishDate();
                        // A cloud update always counts as a single update with its own size and
                        // date.
                        updateCounter = 1;
                    }
                    updateHeader.setIsUpdateItem(true);
                    // The update button is built with the single-string constructor, so its label
                    // sits in mContent, where getView reads it.
                    ModelDetailItem updateButton = new ModelDetailItem(mContext.getString(R.string.hdbrowser_activity_start_update_dialog_pozitive), ModelDetailItem.eTypes.update);
                    mInfoList.add(updateButton);
                    updateButton.setIsUpdateItem(true);
                    ModelDetailItem updateCount = new ModelDetailItem(mContext.getString(R.string.model_detail_update_count_title), String.valueOf(updateCounter), ModelDetailItem.eTypes.updateInfo);
                    mInfoList.add(updateCount);
                    updateCount.setIsUpdateItem(true);
                    // The size row is added only for a positive total, so a zero size shows just
                    // the count and date rows. The updateCount variable is reused for this second
                    // row.
                    if(updateSize > 0){
                        updateCount = new ModelDetailItem(mContext.getString(R.string.model_detail_update_size_title), BaseActivity.fileSizeToString(mContext, updateSize), ModelDetailItem.eTypes.updateInfo);
                        mInfoList.add(updateCount);
                        updateCount.setIsUpdateItem(true);
                    }
                    ModelDetailItem updatePublishDate = new ModelDetailItem(mContext.getString(R.string.model_detail_update_published_title), publishDate.getLocalizedString(), ModelDetailItem.eTypes.updateInfo);
                    mInfoList.add(updatePublishDate);
                    updatePublishDate.setIsUpdateItem(true);
                }
            }
        }

        // Short entries get one shared header followed by one info row each, in the order they
        // appeared in data.
        if (!tempInfoList.isEmpty()) {
            // add general info items to list
            ModelDetailItem projectHeader = new ModelDetailItem(mContext.getString(R.string.model_detail_project_info_header), ModelDetailItem.eTypes.header);
            mInfoList.add(projectHeader);

            for (int i = 0; i < tempInfoList.size(); i++) {
                ModelDetailItem projectInfoItem = new ModelDetailItem(tempInfoList.get(i), ModelDetailItem.eTypes.info);
                mInfoList.add(projectInfoItem);
            }
        }

        if (!tempContentList.isEmpty()) {
            // add data items to list
            for (int i = 0; i < tempContentList.size(); i++) {
                ProjectInfoItem projectInfo = tempContentList.get(i);
                // 3D models label long entries by key; other models use the display name. The info
                // branch of getView makes the same choice for short rows.
                if (mModel instanceof BIMx3DModel) {
                    mInfoList.add(new ModelDetailItem(projectInfo.GetKey(), ModelDetailItem.eTypes.header));
                }
                else {
                    mInfoList.add(new ModelDetailItem(projectInfo.GetName(), ModelDetailItem.eTypes.header));
                }
                mInfoList.add(new ModelDetailItem(projectInfo.GetValue(), ModelDetailItem.eTypes.content));
            }
        }

        // add extension specific model items to list
        for (ExtModelInfoItem item : ExtensionManager.getInstance().getModelInfoItems()) {
            // Extension values have their variables substituted once, at build time. Each
            // extension item becomes a header row with its key followed by a content row.
            String itemValue = ExtensionManager.getInstance().stringBySubstitutingVariablesInString(item.getValue());
            mInfoList.add(new ModelDetailItem(item.getKey(), ModelDetailItem.eTypes.header));
            mInfoList.add(new ModelDetailItem(itemValue, ModelDetailItem.eTypes.content));
        }


    }


    @Override
    public int getCount() {
        return mInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id of 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each branch reuses convertView when one is supplied. This works only because
        // getItemViewType buckets types by the layout they inflate.
        final ModelDetailItem data = (ModelDetailItem) getItem(position);
        final View returnView;

        if (data.getType() == ModelDetailItem.eTypes.header) {
            ListHeader header = new ListHeader(data.getHeader());
            // A header uses the section-header layout with both side views hidden, leaving only
            // the title visible.
            returnView = (convertView == null) ? mInflater.inflate(R.layout.model_browser_sectionheader_view, null) : convertView;

            returnView.findViewById(R.id.model_browser_sectionheader_leftside).setVisibility(View.GONE);
            returnView.findViewById(R.id.model_browser_sectionheader_rightside).setVisibility(View.GONE);

            ((TextView) returnView.findViewById(R.id.header_title)).setText(header.getName().toUpperCase(Locale.getDefault()));
        } else if(data.getType() == ModelDetailItem.eTypes.content) {
            returnView = (convertView == null) ? mInflater.inflate(R.layout.model_detail_item_longcontent_view, null) : convertView;
            TextView tvValue = (TextView) returnView.findViewById(R.id.detail_item_longcontent);
            tvValue.setText(data.getContent());
            tvValue.setTextColor(BaseApplication.getInstance().getResources().getColor(R.color.model_detail_normalitem_value_tcolor));
            // Long content gets data detection and then markdown links, in that order, so links
            // from both sources end up on the same text view.
            LinkifyHelper.setupTextViewForDataDetection(tvValue);
            ExtensionManager.getInstance().addMarkdownLinks(tvValue);


        } else if(data.getType() == ModelDetailItem.eTypes.updateInfo) {
            returnView = (convertView == null) ? mInflater.inflate(R.layout.model_detail_item_normal_view, null) : convertView;
            TextView tvName = (TextView) returnView.findViewById(R.id.detail_item_name);
            TextView tvValue = (TextView) returnView.findViewById(R.id.detail_item_value);
            tvName.setText(data.getUpdateTitle());
            tvValue.setText(data.getUpdateValue());
            // Any long press on an update detail row calls longclickUpdate on the current
            // listener.
            returnView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mListener.longclickUpdate();
                    return true;
                }
            });

        } else  if(data.getType() == ModelDetailItem.eTypes.update) {
            // The update button reuses the teamwork login layout, but its view type (5) is kept
            // separate from the teamwork rows (3).
            returnView = (convertView == null) ? mInflater.inflate(R.layout.model_detail_login, null) : convertView;
            ((TextView) returnView.findViewById(R.id.model_detail_login_button)).setText(data.getContent());
            returnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.update();
                }
            });
        }else if (data.getType() == ModelDetailItem.eTypes.info) {
            returnView = (convertView == null) ? mInflater.inflate(R.layout.model_detail_item_normal_view, null) : convertView;

            ProjectInfoItem projectInfo = data.getProjectInfo();
            // The label choice between key and name mirrors the choice made for long entries in
            // init.
            String tvNameText =  (mModel instanceof BIMx3DModel) ? projectInfo.GetKey() : projectInfo.GetName();
            ((TextView) returnView.findViewById(R.id.detail_item_name)).setText(tvNameText);

            String projectData = projectInfo.GetValue();
            TextView projectDataView = (TextView) returnView.findViewById(R.id.detail_item_value);
            projectDataView.setText(projectData);
            // Short values also get data detection, but unlike content rows they get no markdown
            // links.
            projectDataView.setTextColor(BaseApplication.getInstance().getResources().getColor(R.color.model_detail_normalitem_value_tcolor));
            LinkifyHelper.setupTextViewForDataDetection(projectDataView);
        }else if (data.getType()==ModelDetailItem.eTypes.teamwork_info){
            returnView = (convertView == null) ? mInflater.inflate(R.layout.model_detail_item_normal_view, null) : convertView;
            TextView tvName = (TextView) returnView.findViewById(R.id.detail_item_name);
            TextView tvValue = (TextView) returnView.findViewById(R.id.detail_item_value);
            tvName.setText(data.getLeftText());
            tvValue.setText(data.getContent());
        } else if(data.getType() == ModelDetailItem.eTypes.teamwork_server){
            returnView = (convertView == null) ? mInflater.inflate(R.layout.model_detail_teamwork_server_view, null) : convertView;
            TextView tvServerName = (TextView) returnView.findViewById(R.id.teamwork_server_item_name);
            // The icon view is looked up but not changed here, so it keeps whatever the layout
            // defines.
            TextView tvServerIcon = (TextView) returnView.findViewById(R.id.teamwork_server_icon);
            tvServerName.setText(data.getLeftText());
            returnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.showServerDetails();
                }
            });
        }else if (data.getType()==ModelDetailItem.eTypes.teamwork){
            returnView = (convertView == null) ? mInflater.inflate(R.layout.model_detail_login, null) : convertView;
            ((TextView) returnView.findViewById(R.id.model_detail_login_button)).setText(data.getContent());
            // The joined flag is stored as the view's tag so it can be read from the view itself.
            returnView.setTag(Boolean.valueOf(data.isJoined()));
            if(data.isClickable()) {
                returnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isJoined is read when the click happens, from the row captured for this
                        // position.
                        if (data.isJoined()) {
                            mListener.leaveFromServer();
                        } else{
                            mListener.loginToServer();
                        }
                    }
                });
            } else {
                // Clearing the listener matters on recycled views: a convertView taken from a
                // clickable join row would otherwise keep firing loginToServer for the leaving
                // row.
                returnView.setOnClickListener(null);
            }
        } else {
            returnView = convertView;
        }
        return returnView;
    }

    public void setListener(ModelDetailAdapterListener listener) {
        mListener = listener;
    }



    /**
     * Bucket 2 is shared by info, teamwork_info and updateInfo rows because all three inflate
     * model_detail_item_normal_view. The other buckets each hold one type: 0 header, 1 content, 3
     * teamwork, 4 teamwork_server, 5 update.
     */
    @Override
    public int getItemViewType(int position) {

        if (((ModelDetailItem)getItem(position)).getType() == ModelDetailItem.eTypes.header) {
            return 0;
        } else if(((ModelDetailItem)getItem(position)).getType() == ModelDetailItem.eTypes.content) {
            return 1;
        } else if (((ModelDetailItem)getItem(position)).getType() == ModelDetailItem.eTypes.teamwork) {
            return 3;
        } else if(((ModelDetailItem)getItem(position)).getType() == ModelDetailItem.eTypes.teamwork_server) {
            return 4;
        } else  if(((ModelDetailItem)getItem(position)).getType() == ModelDetailItem.eTypes.update) {
            return 5;
        }else {
            return 2;
        }
    }

    /**
     * The count has to exceed the largest value getItemViewType returns (5), so that every bucket
     * index is valid for the list's recycler.
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }
}
