/*
 * A LinearLayout that rebuilds its whole content on each setData call. That call inflates the
 * detail layout, shows the model name, adds a placeholder and a header cell as list headers, and
 * binds a ModelDetailAdapter of project info items. An inner class forwards adapter actions to the
 * ModelDetailViewListener, attaching the current model. The leave overlay flag outlives rebuilds
 * because setData reads it. Hyper models also fetch extension info items asynchronously, and that
 * result replaces the adapter only if the same model is still displayed.
 */
package com.bellano.bimx.hm.modelbrowser;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.extensions.ExtExtension;
import com.bellano.bimx.extensions.ExtensionManager;
import com.bellano.bimx.hm.modelmanager.BIMx3DModel;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelBase;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.UIUtils;

import java.util.ArrayList;

public class ModelDetailView extends LinearLayout
{
	private ModelDetailViewListener mListener;
	
	private ModelBase mModel;
	private ListView mModelInfoList;
	private ModelDetailAdapter mAdapter;
	private LinearLayout mModelLeaveInfo;
	private Button mButtonOpen;
	/**
	 * Survives setData rebuilds, so a re-inflated layout keeps the overlay in the state
	 * startShowLeave or hideLeaveOverLay last set.
	 */
	private boolean mShowLeaveOverLay;
	private Thread mLeaveThread;
	/**
	 * Assigned only in the HyperModel branch of setData, which is the only path that starts the
	 * fetch whose success callback reads it.
	 */
	private Context mContext;
	/**
	 * Host for the extension authentication alert; set through setActivity, separately from
	 * setData.
	 */
	private Activity mActivity;

	LayoutInflater mInflater;

	private ViewGroup root;
	private ModelCellView mHeader;
	private LinearLayout mDetailView;
	private TextView mTitleText;

	public interface ModelDetailViewListener
	{
		public void onModelDetailOpenAction(ModelBase aModel);
		public void onModelDetailLoginClick(ModelBase aModel);
		public void onModelDetailLogoutClick(ModelBase aModel);
		public void onModelDetailUpdateAction(ModelBase aModel);
		public void onModelDetailLongclickUpdateAction(ModelBase aModel);
		public void onModelDetailCancelAction();
		public void showServerDetails(ModelBase aModel);
		public void hideLeaveOverLay();
	}
	
	public ModelDetailView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		mShowLeaveOverLay = false;
		init();
	}

	public ModelDetailView(Context context)
	{
		super(context);
		mInflater = LayoutInflater.from(context);
		mShowLeaveOverLay = false;
		init();
	}
	
	public void setActivity(Activity aActivity)
	{
		mActivity = aActivity;
	}

	public void init()
	{}
	
	/**
	 * Asks ModelManager to refresh the current model by its ID, then rebuilds every view from it,
	 * so a model must already be set.
	 */
	public void refresh()
	{
		ModelManager.Get().DoRefreshModel(mModel.GetID(), false);
		setData(mModel);
	}

	public void setData(ModelBase aModel)
	{
		// Clears the previous root first, so repeated calls replace the content instead of
		// stacking layouts.
		removeAllViews();
		mModel = aModel;
		// Inflated without a parent, so the root's own layout attributes are not applied; on
		// tablets explicit match-parent params are set further down.
		root = (RelativeLayout) mInflater.inflate(R.layout.model_browser_detail_view, null);

		mModelLeaveInfo = (LinearLayout) root.findViewById(R.id.model_detail_tm_leave_overlay);
		if(mShowLeaveOverLay)
		{
			mModelLeaveInfo.setVisibility(View.VISIBLE);
		}
		else
		{
			mModelLeaveInfo.setVisibility(View.GONE);
		}
		
		mModelInfoList = (ListView) root.findViewById(R.id.model_info_list);
		
		mButtonOpen = (Button) root.findViewById(R.id.btn_model_detail_open);
		// A model with a format version error gets neither the open button nor its placeholder, so
		// it cannot be opened from this view.
		if ((mModel != null) && (mModel.HasFormatVersionError() == true)) {
			mButtonOpen.setVisibility(View.GONE);
			((Button) root.findViewById(R.id.btn_model_detail_open_placeholder)).setVisibility(View.GONE);
		}
		mButtonOpen.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mListener != null)
				{
					// The overlay is dismissed before the open is reported.
					mListener.hideLeaveOverLay();
					mListener.onModelDetailOpenAction(mModel);	
				}
			}
		});
		
		mTitleText = (TextView) root.findViewById(R.id.model_detail_title);
		mTitleText.setText(mModel.GetName());

		// A fresh header is made on every call, but only the two model branches below configure it
		// and add it to the list.
		mHeader = new ModelCellView(getContext());
		
		if (mModel instanceof HyperModel)
		{
			HyperModel model = (HyperModel) mModel;
			ArrayList<ProjectInfoItem> infos = model.GetProjectInfos();
			mContext = getContext();
			mAdapter = new ModelDetailAdapter(getContext(), infos, mModel);
			
			View placeHolder = mInflater.inflate(R.layout.model_detail_placeholder, null);
			mHeader.setupCellFromHyperModel(model);
			mHeader.hideInfoButton();
			mHeader.hideUpdateButton();
			
			// Headers are added before setAdapter, since older Android versions reject
			// addHeaderView once an adapter is set.
			mModelInfoList.addHeaderView(placeHolder);
			mModelInfoList.addHeaderView(mHeader);
			mAdapter.setListener(new ModelDetailAdapterImplement());
			mModelInfoList.setAdapter(mAdapter);
			// Only hyper models start the extension fetch; 3D models keep the adapter built here.
			fetchModelInfoItems(infos, mModel);
		}

		if (mModel instanceof BIMx3DModel)
		{
			BIMx3DModel model = (BIMx3DModel) mModel;
			ArrayList<ProjectInfoItem> infos = model.GetProjectInfos();
			mAdapter = new ModelDetailAdapter(getContext(), infos, mModel);
			
			View placeHolder = mInflater.inflate(R.layout.model_detail_placeholder, null);
			mHeader.setupCellFromBIMx3DModel(model);
			mHeader.hideInfoButton();
			mHeader.hideUpdateButton();
			
			mModelInfoList.addHeaderView(placeHolder);
			mModelInfoList.addHeaderView(mHeader);
			mAdapter.setListener(new ModelDetailAdapterImplement());
			mModelInfoList.setAdapter(mAdapter);
		}

		// On tablets the root fills its parent, and a tap on it hides the overlay and cancels the
		// detail view; phones get no such handler.
		if (UIUtils.isTablet(getContext())) {

			getContext().getResources().getDisplayMetrics();
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
			root.setLayoutParams(params);
	
			root.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					mListener.hideLeaveOverLay();
					mListener.onModelDetailCancelAction();
				}
			});
		}

		mHeader.disableBackgroundSelector();
		mHeader.setGradientInSidesOff();
		addView(root);
	}
	
	public ModelDetailViewListener getListener()
	{
		return mListener;
	}

	public void setListener(ModelDetailViewListener aListener)
	{
		mListener = aListener;
	}

	/**
	 * Each action is passed to mListener along with the model shown at that moment, except
	 * hideLeaveToast, which this view handles itself.
	 */
	public class ModelDetailAdapterImplement implements ModelDetailAdapter.ModelDetailAdapterListener {

		@Override
		public void loginToServer()
		{
			mListener.onModelDetailLoginClick(mModel);
		}

		@Override
		public void leaveFromServer()
		{
			mListener.onModelDetailLogoutClick(mModel);
		}
		
		@Override
		public void showServerDetails()
		{
			mListener.showServerDetails(mModel);
		}
		
		@Override
		public void hideLeaveToast()
		{
			hideLeaveOverLay();
		}
		
		@Override
		public void update()
		{
			mListener.onModelDetailUpdateAction(mModel);
		}
		
		@Override
		public void longclickUpdate()
		{
			mListener.onModelDetailLongclickUpdateAction(mModel);
		}
	}

	public ModelBase getData()
	{
		return mModel;
	}

	/**
	 * Must follow setData, which creates the overlay view. Each call starts a new worker thread
	 * that waits 7.5 seconds and then asks the listener to hide the overlay. That callback runs on
	 * the worker thread, not the UI thread.
	 */
	public void startShowLeave()
	{
		mShowLeaveOverLay = true;
		mModelLeaveInfo.setVisibility(View.VISIBLE);
		mLeaveThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(7500);
					mListener.hideLeaveOverLay();
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}

			}
		});
		mLeaveThread.start();
	}

	/**
	 * Clearing the flag keeps the overlay hidden in the next layout that setData builds.
	 */
	public void hideLeaveOverLay()
	{
		mShowLeaveOverLay = false;
		mModelLeaveInfo.setVisibility(View.GONE);
	}

	/**
	 * Acts only once setData has built an adapter and only for teamwork hyper models: it refreshes
	 * the model by ID, redraws the list and updates the header's unread messages.
	 */
	public void updateTWModelData()
	{
		if( mAdapter != null && mModel instanceof HyperModel )
		{
			if( ((HyperModel) mModel).IsTeamwork() )
			{
				ModelManager.Get().DoRefreshModel(mModel.GetID(), false);

				mAdapter.notifyDataSetChanged();

				mHeader.updateUnreadMsg((HyperModel)mModel);
			}
		}
	}

	/**
	 * Asks ExtensionManager for extra info items. On success, if the model passed in is still the
	 * displayed one, a new adapter over the same list replaces the current one; results for a
	 * model replaced by a later setData are dropped.
	 */
	private void fetchModelInfoItems(final ArrayList<ProjectInfoItem> infos, final ModelBase model)
	{
		ExtensionManager.getInstance().fetchModelInfoItems(new ExtExtension.FetchModelInfoItemsListener()
		{
			@Override
			public void onSuccess()
			{
				if (model != mModel)
				{
					return;
				}
				mAdapter = new ModelDetailAdapter(mContext, infos, model);
				mAdapter.setListener(new ModelDetailAdapterImplement());
				mModelInfoList.setAdapter(mAdapter);
			}

			@Override
			public void onUnauthorized(final ExtExtension ext)
			{
				// The alert's retry repeats the whole fetch with the same list and model; cancel
				// and errors leave the adapter from setData in place.
				ext.showAuthenticationAlert(mActivity, ext.getModelInfoUrlString(), R.string.extensions_retry, new ExtExtension.AuthenticationDialogListener()
				{
					@Override
					public void onRetry()
					{
						fetchModelInfoItems(infos, model);
					}

					@Override
					public void onCancel()
					{
					}
				});
			}

			@Override
			public void onError(Error error)
			{
			}
		});
	}
}
