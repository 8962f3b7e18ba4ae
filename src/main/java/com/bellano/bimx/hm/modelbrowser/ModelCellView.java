/*
 * Fills a recycled row from one of four model kinds: every setup calls setupCommon first, which
 * resets the texts, buttons, preview and the cancel flag, then adds what that kind can show.
 * showState sets mCancelsDownload, and that flag decides both the update button's label and what
 * clickUpdateInfo does. The HyperModel setup checks for updates only after showState, so a busy
 * model keeps its Cancel button instead of Update. The preview is decoded from file on the thread
 * that does the setup.
 */
package com.bellano.bimx.hm.modelbrowser;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellano.bimx.BaseActivity;
import com.bellano.bimx.R;
import com.bellano.bimx.hm.modelmanager.BIMx3DModel;
import com.bellano.bimx.hm.modelmanager.BIMxPackage;
import com.bellano.bimx.hm.modelmanager.CompatBIMx3DModel;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelBase;
import com.bellano.bimx.hm.teamworkclient.TWMailCache;

/**
 * One model row of the model list, also the header of the model details: preview, name, size or
 * state with its progress, the unread message count of a teamwork project, and the update and
 * info buttons. The buttons are not clickable views: the list hit-tests them (isInfoTouched,
 * isUpdateInfoTouched) with its own touch coordinates and calls clickInfo / clickUpdateInfo.
 * While the model downloads or updates, the update button cancels that.
 */
public class ModelCellView extends FrameLayout
{
	private ModelBrowserAdapter.ModelCellListener mListener;
	private ModelBase mModel;

	private ImageView mPreview;
	private TextView mName;
	private TextView mDetails;
	private ProgressBarView mProgress;
	private TextView mUnreadMsg;
	private TextView mUpdateButton;
	private TextView mInfoButton;
	private View mLeftSide;
	private View mRightSide;

	/**
	 * True while the model waits, downloads or updates; the update button then reads Cancel and
	 * clickUpdateInfo cancels instead of showing details.
	 */
	private boolean mCancelsDownload;

	public ModelCellView(Context context)
	{
		super(context);

		LayoutInflater.from(context).inflate(R.layout.model_cell_view, this, true);
		mPreview = (ImageView) findViewById(R.id.model_cell_preview);
		mName = (TextView) findViewById(R.id.model_cell_name);
		mDetails = (TextView) findViewById(R.id.model_cell_details);
		mProgress = (ProgressBarView) findViewById(R.id.model_cell_progress);
		mUnreadMsg = (TextView) findViewById(R.id.model_cell_unread_msg);
		mUpdateButton = (TextView) findViewById(R.id.model_cell_update_button);
		mInfoButton = (TextView) findViewById(R.id.model_cell_info_button);
		mLeftSide = findViewById(R.id.model_cell_leftside);
		mRightSide = findViewById(R.id.model_cell_rightside);

		// drawn over the row, so the pressed state shows above the row's opaque background
		setForeground(getResources().getDrawable(R.drawable.model_cell_view_selector));
	}

	public void setListener(ModelBrowserAdapter.ModelCellListener listener)
	{
		mListener = listener;
	}

	public void setupCellFromHyperModel(HyperModel model)
	{
		setupCommon(model, model.GetName(), model.GetSize(), model.GetPreviewPath());
		showState(model);
		mInfoButton.setVisibility(model.HasInfo() ? View.VISIBLE : View.GONE);
		// Update is offered only when showState found nothing to cancel; otherwise the Cancel
		// label it set stays.
		if (!mCancelsDownload && model.HasUpdate()) {
			mUpdateButton.setText(R.string.model_cell_view_update);
			mUpdateButton.setVisibility(View.VISIBLE);
		}
		updateUnreadMsg(model);
	}

	public void setupCellFromBIMxPackage(BIMxPackage model)
	{
		setupCommon(model, model.GetName(), model.GetSize(), null);
		showState(model);
		if (model.IsUnpackError()) {
			// Set after showState, so the unpack error replaces any state text.
			mDetails.setText(R.string.model_cell_view_unpack_error);
		}
	}

	public void setupCellFromBIMx3DModel(BIMx3DModel model)
	{
		setupCommon(model, model.GetName(), model.GetSize(), model.GetPreviewPath());
		showState(model);
		mInfoButton.setVisibility(model.HasInfo() ? View.VISIBLE : View.GONE);
	}

	/**
	 * A model still to be imported from the storage: only its name and size are known.
	 */
	public void setupCellFromCompatBIMx3DModel(CompatBIMx3DModel model)
	{
		// No showState here, so the row only shows name and size, with no progress or buttons.
		setupCommon(model, model.GetName(), model.GetSize(), null);
	}

	/**
	 * Resets everything a recycled row may still show from its previous model.
	 */
	private void setupCommon(ModelBase model, String name, long size, String previewPath)
	{
		mModel = model;
		// Cleared before showState runs, so a recycled row never keeps the previous model's Cancel
		// role.
		mCancelsDownload = false;

		mName.setText(name);
		mDetails.setText(BaseActivity.fileSizeToString(getContext(), size));
		mProgress.setVisibility(View.GONE);
		mUnreadMsg.setVisibility(View.GONE);
		mUpdateButton.setVisibility(View.GONE);
		mInfoButton.setVisibility(View.GONE);

		if (!TextUtils.isEmpty(previewPath)) {
			// Decoded synchronously from the file at full size on every setup; a file that can't
			// be decoded leaves the preview empty.
			mPreview.setImageBitmap(BitmapFactory.decodeFile(previewPath));
		} else {
			mPreview.setImageDrawable(null);
		}
	}

	/**
	 * State text and progress (GetProgress runs from 0 to 1) while the model is busy; a download
	 * or update can be cancelled with the update button.
	 */
	private void showState(ModelBase model)
	{
		// GetProgress runs from 0 to 1, so 0.437 gives 43; the cast truncates rather than rounds.
		int percent = (int) (model.GetProgress() * 100.0);
		ModelBase.eState state = model.GetState();
		if (state == null) {
			// No state leaves the size text from setupCommon, with no progress bar.
			return;
		}

		switch (state) {
			case Waiting:
				mDetails.setText(R.string.model_cell_view_waiting);
				mCancelsDownload = true;
				break;
			case Downloading:
				mDetails.setText(getContext().getString(R.string.model_cell_view_downloading, percent));
				mCancelsDownload = true;
				break;
			case CheckingUpdate:
				mDetails.setText(R.string.model_cell_view_checking_update);
				break;
			case Updating:
				mDetails.setText(getContext().getString(R.string.model_cell_view_updating, percent));
				mCancelsDownload = true;
				break;
			case Unpacking:
				mDetails.setText(getContext().getString(R.string.model_cell_view_unpacking, percent));
				break;
			case Deleting:
				mDetails.setText(R.string.model_cell_view_deleting);
				break;
			default:
				// Any state not listed keeps the size text and shows no progress bar.
				return;
		}

		// value is a plain field, so invalidate is needed for the bar to redraw with it.
		mProgress.value = percent;
		mProgress.setVisibility(View.VISIBLE);
		mProgress.invalidate();

		// Checking for updates, unpacking and deleting show progress but offer no Cancel.
		if (mCancelsDownload) {
			mUpdateButton.setText(R.string.model_cell_view_cancel);
			mUpdateButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the number of unread messages of a teamwork project, nothing when there are none.
	 */
	public void updateUnreadMsg(HyperModel model)
	{
		int unread = 0;
		if (model.IsTeamwork()) {
			// The model ID is looked up as a portal server URL; -1 means no server matches and the
			// count stays 0.
			int portalServerIndex = TWMailCache.FindPortalServerByURL(model.GetID());
			if (portalServerIndex != -1) {
				unread = TWMailCache.unreadMailCount(portalServerIndex);
			}
		}

		if (unread > 0) {
			mUnreadMsg.setText(String.valueOf(unread));
			mUnreadMsg.setVisibility(View.VISIBLE);
		} else {
			mUnreadMsg.setVisibility(View.GONE);
		}
	}

	/**
	 * x, y are in the coordinates of the list holding this row.
	 */
	public boolean isInfoTouched(int x, int y)
	{
		return isTouched(mInfoButton, x, y);
	}

	public boolean isUpdateInfoTouched(int x, int y)
	{
		return isTouched(mUpdateButton, x, y);
	}

	private boolean isTouched(View button, int x, int y)
	{
		// A hidden or gone button never counts as touched, even if its last bounds contain the
		// point.
		if (button.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect rect = new Rect(0, 0, button.getWidth(), button.getHeight());
		offsetDescendantRectToMyCoords(button, rect);
		// The rect starts as the button's own bounds, is moved into this row's coordinates, then
		// by the row's left and top into the list's; e.g. a button at y 10 in a row whose top is
		// 120 covers y 130 upward.
		rect.offset(getLeft(), getTop());
		return rect.contains(x, y);
	}

	public void clickInfo()
	{
		if (mListener != null) {
			mListener.showModelDetail(mModel);
		}
	}

	public void clickUpdateInfo()
	{
		if (mListener != null) {
			// The same button either cancels a running download or update, or opens the details.
			if (mCancelsDownload) {
				mListener.cancelDownloading(mModel);
			} else {
				mListener.showModelDetail(mModel);
			}
		}
	}

	/**
	 * Hiding a button also stops isTouched from reporting it.
	 */
	public void hideInfoButton()
	{
		mInfoButton.setVisibility(View.GONE);
	}

	public void hideUpdateButton()
	{
		mUpdateButton.setVisibility(View.GONE);
	}

	/**
	 * Removes the pressed-state foreground set in the constructor.
	 */
	public void disableBackgroundSelector()
	{
		setForeground(null);
	}

	public void setGradientInSidesOff()
	{
		mLeftSide.setVisibility(View.GONE);
		mRightSide.setVisibility(View.GONE);
	}
}
