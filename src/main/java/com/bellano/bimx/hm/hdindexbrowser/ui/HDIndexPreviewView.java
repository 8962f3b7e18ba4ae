/*
 * Builds a preview panel inside this LinearLayout for whichever hyperdocument index entry is
 * chosen: a 3D model, a folder in its selected or deselected state, or a 2D publisher item in
 * either state. Each preview method first calls setData, which removes the current children,
 * inflates a fresh layout and rebinds every view field. It then fills titles, values and the
 * image, and finally adds the inflated layout back to this view, with MATCH_PARENT width in
 * landscape. One GSBitmap is held across calls and recycled before it is replaced and on detach.
 * Taps on the command row or image go to Listener.onDetailClick, while a tap on a folder panel
 * asks an HDPreviewListener to switch the folder's state.
 */
package com.bellano.bimx.hm.hdindexbrowser.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.hm.bitmap.BIMxFilePreviewQueue;
import com.bellano.bimx.hm.bitmap.BIMxTilesetRequest;
import com.bellano.bimx.hm.hdindexbrowser.HDBrowserCellData;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.Issue;
import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;
import com.bellano.bimx.hm.hyperdocument.PublisherItem3D;
import com.bellano.bimx.hm.hyperdocument.Revision;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.modelbrowser.UpdateStatus;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelBase;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.BIMxFile;
import com.bellano.bimx.utils.Base64;
import com.bellano.bimx.utils.FileSystem;
import com.bellano.bimx.utils.GSBitmap;
import com.bellano.bxengine.utility.BXGuid;
import com.bellano.bxengine.utility.BXHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Detail panel whose content is rebuilt from scratch on every preview call, so field values from
 * an earlier preview never leak into the next one.
 */
public class HDIndexPreviewView extends LinearLayout {

	/**
	 * Receives the tap on the command row or image of a 3D model or publisher item preview; the
	 * argument is mData at tap time, the data bound by the latest setData.
	 */
	public static interface Listener {

		public void onDetailClick(HDBrowserCellData data);
	}
	
	private static final String TAG = "HDIndexPreviewView";

	/** Inflater for the view construction */
	private final LayoutInflater mInflater;


	/** Data set for the reference. */
	private HDBrowserCellData mData;
	/**
	 * Bitmap currently shown in mPreviewImage; this view owns it and recycles it before replacing
	 * it, in clearBitmap and when detached.
	 */
	private GSBitmap mCurrentBitmap;
	private Listener mListener;
	/**
	 * Handles folder select and deselect requests from tapping a folder panel; while null those
	 * taps do nothing.
	 */
	private HDPreviewListener mListenerPreView;
	/**
	 * Root of the most recent inflation; every view field below points into this tree and is
	 * rebound by each setData call.
	 */
	private LinearLayout mPreviewView;
	private LinearLayout mPreviewDetails;
	private TextView mPreviewImageText;
	private TextView mPreviewTitle;
	private TextView mPreviewFirstTitle;
	private TextView mPreviewFirstValue;
	private TextView mPreviewSecondTitle;
	private TextView mPreviewSecondValue;
	private TextView mPreviewThirdTitle;
	private ImageView mPreviewImage;
	private TextView mPreviewThirdValue;
	private TextView mPreviewRevisionTitle;
	private TextView mPreviewRevisionIssueIdTitle;
	private TextView mPreviewRevisionIssueIdValue;
	private TextView mPreviewIssueDateTitle;
	private TextView mPreviewIssueDateValue;
	private TextView mPreviewUpdateComment;
	private LinearLayout mPreviewCommandLayout;
	private TextView mPreviewCommandText;
	private View mPreViewImageLayout;
	private View mPreviewPurchashedView;
	/**
	 * Folder where getPreviewPath writes scaled 3D thumbnails and from which preview3d decodes
	 * them by key.
	 */
	private static final String BIMX_3D_THUMBNAILS = BXHelper.GetPrivateDocumentsDirectory()
			+ "BIMx3DModelThumbnails";
	private TextView mMissingDocumentText;
	private LinearLayout mMissingDocumentView;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context reference
	 */
	public HDIndexPreviewView(final Context context) {
		super(context);
		// Kept so that setData can inflate a new layout on every preview call.
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context reference
	 * @param attrs
	 *            Attribute of this layout
	 */
	public HDIndexPreviewView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Getter for the data.
	 * 
	 * @return Returns the currently set data
	 */
	public HDBrowserCellData getData() {
		return mData;
	}

	/**
	 * Setter for the data; inflates a new preview layout and binds its views.
	 * 
	 * @param data
	 *            Cell data to preview
	 */
	public void setData(final HDBrowserCellData data) {
		// Leaves only one preview attached at a time; each preview method adds the new
		// mPreviewView back at its end, so a method that returns before that point leaves the
		// panel empty.
		this.removeAllViews();
		mData = data;

		// Inflated with no parent, so the root's own layout params are dropped; the preview
		// methods supply them when calling addView.
		mPreviewView = (LinearLayout) mInflater.inflate(R.layout.hd_index_preview_view, null);
		mPreviewDetails = (LinearLayout) mPreviewView.findViewById(R.id.hdindex_preview_details);
		mPreviewImage = (ImageView) mPreviewView.findViewById(R.id.preview_image);
		mPreviewImageText = (TextView) mPreviewView.findViewById(R.id.preview_image_text);
		mPreviewTitle = (TextView) mPreviewView.findViewById(R.id.preview_title);
		mPreviewFirstTitle = (TextView) mPreviewView.findViewById(R.id.first_title);
		mPreviewFirstValue = (TextView) mPreviewView.findViewById(R.id.first_value);
		mPreviewSecondTitle = (TextView) mPreviewView.findViewById(R.id.second_title);
		mPreviewSecondValue = (TextView) mPreviewView.findViewById(R.id.second_value);
		mPreviewThirdTitle = (TextView) mPreviewView.findViewById(R.id.third_title);
		mPreviewThirdValue = (TextView) mPreviewView.findViewById(R.id.third_value);
		mPreviewRevisionTitle = (TextView) mPreviewView
				.findViewById(R.id.preview_revision_title);
		mPreviewRevisionIssueIdTitle = (TextView) mPreviewView
				.findViewById(R.id.preview_revision_issue_id_title);
		mPreviewRevisionIssueIdValue = (TextView) mPreviewView
				.findViewById(R.id.preview_revision_issue_id_value);
		mPreviewIssueDateTitle = (TextView) mPreviewView
				.findViewById(R.id.preview_issue_date_title);
		mPreviewIssueDateValue = (TextView) mPreviewView
				.findViewById(R.id.preview_issue_date_value);
		mPreviewUpdateComment = (TextView) mPreviewView.findViewById(R.id.update_comment);
		mPreviewCommandLayout = (LinearLayout) mPreviewView
				.findViewById(R.id.preview_image_command_layout);
		mPreviewCommandText = (TextView) mPreviewView.findViewById(R.id.preview_image_command_text);
		mPreViewImageLayout = mPreviewView.findViewById(R.id.hdIndexPreViewImageLayout);
		mPreviewPurchashedView = mPreviewView.findViewById(R.id.hdindex_preview_purchased_fillview);
		mMissingDocumentText = (TextView) mPreviewView.findViewById(R.id.missing_document_text);
		mMissingDocumentView = (LinearLayout) mPreviewView.findViewById(R.id.missing_document_layout);

		// The update line starts blank; UpdateStatusText or the folder summary fills it later, and
		// the missing-document text only shows once a preview makes its layout visible.
		mPreviewUpdateComment.setText("");
		mMissingDocumentText.setText(getResources().getString(R.string.hdbrowser_preview_missing_document));
	}

	/**
	 * Looks the 3D item up in the current document by the node's object ID; a null node yields
	 * null without touching the document.
	 */
	public PublisherItem3D getPublisherItem3D(IndexNode node) {
		if (node == null)
			return null;
		return ModelManager.Get().GetCurrentDocument()
				.Get3DPublisherItem(node.GetObjectID());
	}

	/**
	 * Fills the panel for a 3D model, but only when the model base is a HyperModel; otherwise the
	 * freshly inflated layout is added with no content set. A missing hypermodel name or 3D item
	 * shows the missing-document panel in place of the details.
	 */
	public void preview3d(final HDBrowserCellData data) {
		setData(data);

		mPreviewImage.setVisibility(VISIBLE);

		// Freed before the new thumbnail is decoded so two preview bitmaps are not held at once.
		if (mCurrentBitmap != null) {
			mCurrentBitmap.recycle();
			mCurrentBitmap = null;
		}
		PublisherItem3D tileset3d;
		ModelManager modman = ModelManager.Get();
		ModelBase modbase = modman.getModelBase();
		if (modbase instanceof HyperModel) {
			HyperModel hmodel = (HyperModel) modbase;
			tileset3d = getPublisherItem3D(data.getIndexNode());
			if (data.getDescriptor().hypermodelName == null || tileset3d == null) {
				mMissingDocumentView.setVisibility(View.VISIBLE);
				mPreviewDetails.setVisibility(GONE);

			} else {

				String relPath = tileset3d.Get3DModel().GetPath();
				// getPreviewPath writes the scaled thumbnail under the returned key and the decode
				// reads that same file back; when the key is null or empty no file was written
				// under that name, and BitmapFactory.decodeFile returns null for a file it cannot
				// read.
				String PreviewPath = getPreviewPath(relPath, hmodel.GetName());
				mCurrentBitmap = new GSBitmap(BitmapFactory.decodeFile(BIMX_3D_THUMBNAILS + "/"
						+ PreviewPath), "HDBrowser preview3D");
				mPreviewImage.setImageBitmap(mCurrentBitmap.getBitmap());

				mPreviewTitle.setText(data.getDescriptor().hypermodelName);
			
				mPreviewFirstTitle.setText(getResources().getString(
						R.string.hdbrowser_preview_3dmodel_first_title));
				// The date is read through modman.getModelBase(), the same object checked here;
				// with no date the value stays blank.
				if (hmodel.GetPublishDate() != null)
					mPreviewFirstValue.setText(modman.getModelBase().GetPublishDate()
							.getLocalizedString());
				
				
				mPreviewSecondTitle.setText(getResources().getString(
						R.string.hdbrowser_preview_3dmodel_second_title));
				// Shown as the raw number from String.valueOf, with no unit formatting.
				mPreviewSecondValue.setText(String.valueOf(data.getDescriptor().size));
				// A 3D preview uses only two rows, so the third is blanked.
				mPreviewThirdTitle.setText("");
				mPreviewThirdValue.setText("");

				mPreviewCommandText.setText(getContext().getString(
						R.string.hdbrowser_preview_3dmodel_command));
				// Both the command row and the image open the detail; mListener is read at tap
				// time, so setListener may be called after the preview is built.
				mPreviewCommandLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View arg0) {
						if (mListener != null) {
							mListener.onDetailClick(mData);
						}
					}
				});
				mPreViewImageLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View arg0) {
						if (mListener != null) {
							mListener.onDetailClick(mData);
						}
					}
				});
				
				// The index node cannot be null here, because getPublisherItem3D returns null for
				// a null node and that case took the other branch.
				UpdateStatusText(data.getIndexNode().GetUpdateStatus());
			}

		}

		// In landscape the panel fills the width and wraps its height; otherwise addView uses this
		// LinearLayout's default layout params.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.addView(mPreviewView, params);
		} else {
			this.addView(mPreviewView);
		}

	}

	/**
	 * Returns a cache key, the MD5 of the model file path, after writing a scaled PNG thumbnail
	 * under that key into the thumbnail folder. It returns null with no SD card or if hashing
	 * fails, the key with nothing written if the folder cannot be found after creation, and an
	 * empty string if the output file cannot be opened. The thumbnail is rebuilt on each call.
	 */
	private String getPreviewPath(String modelpath, String hydermodelName) {
		File file = new File(modelpath);
		BIMxFile bimxFile = new BIMxFile(file);
		// Metadata is loaded up front but only used when no PNG lies beside the model.
		bimxFile.loadMetadataXML();
		Map<BIMxFile.Metadata, String> metaData = bimxFile.getMetadata();
		boolean CardPresent = FileSystem.isSDCardPresent();
		String filekey = null;
		if (CardPresent) {
			filekey = BIMxFilePreviewQueue.md5(file.toString());
			if (filekey == null) {
				return filekey;
			}
			BXHelper.CreateFolder(BIMX_3D_THUMBNAILS);
			Bitmap bitmap = null;
			File thumbnailFolder = new File(BIMX_3D_THUMBNAILS);
			if (!thumbnailFolder.exists()) {
				return filekey;
			}
			File thumbnailFile = new File(thumbnailFolder, filekey);

			// Prefer a PNG next to the model, otherwise use the thumbnail stored in the metadata
			String filepngPath = BXHelper.GetOnlyFileName(modelpath) + ".png";
			File png = new File(filepngPath);
			if (png.exists()) {
				bitmap = BitmapFactory.decodeFile(filepngPath);
			}

			else {
				// Decodes the thumbnail embedded in the metadata; a null array leaves bitmap null,
				// and then nothing is written and the key is still returned.
				byte[] tumarr = Base64.decode(metaData.get(BIMxFile.Metadata.data));
				if (tumarr != null) {
					bitmap = BitmapFactory.decodeByteArray(tumarr, 0, tumarr.length);
				}
			}
			if (bitmap != null) {
				try {
					// Target width comes from the layout dimension and is halved when above 800
					// px; height keeps the source aspect ratio. Example: a 1000 px dimension gives
					// 500, and a 400x300 source gives 300/400*500 = 375 px high. The float
					// division stops the ratio from truncating to zero.
					int reside = (int) getResources().getDimension(
							R.dimen.hdindex_preview_image_layout_width);
					if (reside > 800)
						reside = reside / 2;
					Bitmap imageScaled = Bitmap.createScaledBitmap(bitmap, reside,
							(int) (((float) bitmap.getHeight() / (float) bitmap.getWidth() * reside)),
							true);
					// createScaledBitmap can return the source itself when the size does not
					// change, and recycling it then would destroy the bitmap about to be written.
					if (bitmap != imageScaled) {
						bitmap.recycle();
					}
					// Opening the stream truncates any older thumbnail with this key; the image is
					// compressed into memory first and then written in one call.
					FileOutputStream ios = new FileOutputStream(thumbnailFile);
					ByteArrayOutputStream bios = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument has no effect for this format.
					imageScaled.compress(Bitmap.CompressFormat.PNG, 40, bios);
					ios.write(bios.toByteArray());
					ios.flush();
					ios.close();
					imageScaled.recycle();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// An empty key tells the caller that no thumbnail file could be created; an
					// IOException while writing keeps the key.
					filekey = "";
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return filekey;

	}

	/**
	 * Shows a folder in its open state: an icon glyph in place of the image, the counts, and an
	 * update summary built from the node's counts. Tapping anywhere on the panel asks the
	 * HDPreviewListener to deselect it.
	 */
	public void previewFolderSeleted(final HDBrowserCellData data) {
		final HDBrowserCellData referenceData = data;
		setData(data);

		mPreviewImage.setVisibility(GONE);

		int updatedCount = referenceData.getIndexNode().GetUpdateCount();
		// The glyph text switches to the update variant when the node reports any updates.
		if (updatedCount > 0) {
			mPreviewImageText.setText(R.string.ICON_TREE_PREVIEW_IMAGE_FOLDER_UPDATE_OPEN);
			mPreviewImageText.setVisibility(VISIBLE);
		} else {
			mPreviewImageText.setText(R.string.ICON_TREE_PREVIEW_IMAGE_FOLDER_OPEN_SEL);
			mPreviewImageText.setVisibility(VISIBLE);
		}

		mPreviewTitle.setText(referenceData.getTitle());
		// Counts are joined to the label inside the title views; the matching value views stay
		// empty.
		mPreviewFirstTitle.setText(referenceData.getIndexNode().GetSubFolderCount() + " "
				+ getContext().getString(R.string.hdbrowser_preview_folder_sel_first_title));

		mPreviewSecondTitle.setText(referenceData.getIndexNode().GetAllSubFolderCount()
				+ " "
				+ getContext().getString(R.string.hdbrowser_preview_folder_sel_second_title));

		mPreviewThirdTitle.setText(referenceData.getIndexNode().GetPublisherItemCount() + " "
				+ getContext().getString(R.string.hdbrowser_preview_folder_sel_third_title));

		// getData() is read at tap time, so it sees whatever data is bound then.
		mPreviewView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				onFolderDeselected(getData());
			}
		});

		mPreViewImageLayout.setVisibility(GONE);
		mPreviewCommandLayout.setVisibility(GONE);

		// Example: 5 updates with 2 deletions gives updates = 3 and "3 <new updates>( 3 <added>, 2
		// <deleted>)"; 2 updates with 2 deletions gives "0 <new updates>( 2 <deleted>)". With no
		// change the line stays blank from setData, and UpdateStatusText is not used here.
		if (referenceData.getIndexNode().GetUpdateStatus() != UpdateStatus.UpdateStatus_NoChange) {
			int updates = referenceData.getIndexNode().GetUpdateCount()
					- referenceData.getIndexNode().GetDeletedCount();
			String updatedComment = updates + " "
					+ getContext().getString(R.string.hdbrowser_preview_folder_newupdates);

			if (updates > 0) {
				updatedComment += "( " + updates + " "
						+ getContext().getString(R.string.hdbrowser_preview_folder_adddoc);
				if (referenceData.getIndexNode().GetDeletedCount() > 0) {
					updatedComment += ", " + referenceData.getIndexNode().GetDeletedCount() + " "
							+ getContext().getString(R.string.hdbrowser_preview_folder_deletedoc) + ")";
				} else {
					updatedComment += ")";
				}
			} else if (referenceData.getIndexNode().GetDeletedCount() > 0) {
				updatedComment += "( " + referenceData.getIndexNode().GetDeletedCount() + " "
						+ getContext().getString(R.string.hdbrowser_preview_folder_deletedoc) + ")";
			}

			mPreviewUpdateComment.setText(updatedComment);
		}
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.addView(mPreviewView, params);
		} else {
			this.addView(mPreviewView);
		}

	}

	/**
	 * Shows a folder in its closed state, with the same counts as the open state but using the
	 * deselect labels. Tapping the panel asks the HDPreviewListener to select it, and the update
	 * line comes from the node's status.
	 */
	public void previewFolderDeselected(final HDBrowserCellData data) {
		setData(data);

		mPreviewImage.setVisibility(GONE);

		int updatedCount = data.getIndexNode().GetUpdateCount();
		if (updatedCount > 0) {
			mPreviewImageText.setText(R.string.ICON_TREE_PREVIEW_IMAGE_FOLDER_UPDATE);
			mPreviewImageText.setVisibility(VISIBLE);
		} else {
			mPreviewImageText.setText(R.string.ICON_TREE_PREVIEW_IMAGE_FOLDER_SEL);
			mPreviewImageText.setVisibility(VISIBLE);
		}

		mPreviewTitle.setText(data.getTitle());

		mPreviewFirstTitle.setText(data.getIndexNode().GetSubFolderCount() + " "
				+ getContext().getString(R.string.hdbrowser_preview_folder_desel_first_title));

		mPreviewSecondTitle.setText(data.getIndexNode().GetAllSubFolderCount()
				+ " "
				+ getContext().getString(R.string.hdbrowser_preview_folder_desel_second_title));

		mPreviewThirdTitle.setText(data.getIndexNode().GetPublisherItemCount() + " "
				+ getContext().getString(R.string.hdbrowser_preview_folder_desel_third_title));

		mPreviewView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				onFolderSelected(getData());
			}
		});

		mPreViewImageLayout.setVisibility(GONE);
		mPreviewCommandLayout.setVisibility(GONE);

		UpdateStatusText(data.getIndexNode().GetUpdateStatus());

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.addView(mPreviewView, params);
		} else {
			this.addView(mPreviewView);
		}
	}

	/**
	 * Shows a 2D publisher item with its rendered preview, number, scale, date and latest
	 * revision. If no document is open it returns before re-adding the layout, leaving this view
	 * with no children.
	 */
	public void previewPublisherItemSelected(final HDBrowserCellData data) {

		setData(data);

		mPreviewImage.setVisibility(VISIBLE);

		ModelManager manager = ModelManager.Get();
		if (!manager.IsDocumentOpened()) {
			return;
		}
		final HyperDocument hyperDocument = manager.GetCurrentDocument();

		PublisherItem2D item = hyperDocument.Get2DPublisherItem(data.getIndexNode()
				.GetObjectID());
		if (mCurrentBitmap != null) {
			mCurrentBitmap.recycle();
			mCurrentBitmap = null;
		}
		if (item != null) {

			item.GetTileset();
			manager.getModelBase();

			// A queue is made for this call only; its result is used only when
			// handleTilesetRequest reports success, and otherwise the image stays blank.
			BIMxFilePreviewQueue queue = new BIMxFilePreviewQueue(getContext());
			BIMxTilesetRequest request = new BIMxTilesetRequest(item, null);

			if (queue.handleTilesetRequest(request)) {
				mCurrentBitmap = request.getResult();
				mPreviewImage.setImageBitmap(request.getResult().getBitmap());
			}
			queue.setContext(null); // clear it to release the Context

			mPreviewTitle.setText(item.GetTitle());

			mPreviewFirstTitle.setText(getContext().getString(
					R.string.hdbrowser_preview_publisher_sel_first_title));

			mPreviewFirstValue.setText(item.GetNumber());

			// TextUtils.isEmpty covers both null and "", and both hide the scale row; a scale of
			// "100" is shown as "1:100".
			if (TextUtils.isEmpty(item.GetScale())) {
				mPreviewSecondTitle.setVisibility(GONE);
				mPreviewSecondValue.setVisibility(GONE);
			} else {
				mPreviewSecondTitle.setText(getContext().getString(
						R.string.hdbrowser_preview_publisher_sel_second_title));
				mPreviewSecondValue.setText("1:" + item.GetScale());
				mPreviewSecondTitle.setVisibility(VISIBLE);
				mPreviewSecondValue.setVisibility(VISIBLE);
			}

			mPreviewThirdTitle.setText(getContext().getString(
					R.string.hdbrowser_preview_publisher_sel_third_title));
			// The item's own date wins, then the model base's date, and with neither the value
			// stays blank.
			if (item.GetPublishDate() != null) {
				mPreviewThirdValue.setText(item.GetPublishDate().getLocalizedString());
			} else if (manager.getModelBase().GetPublishDate() != null) {
				mPreviewThirdValue.setText(manager.getModelBase().GetPublishDate()
						.getLocalizedString());
			}

			// Picks one revision and issue to show. Revisions are walked in order, and for each
			// one the document's issue list is scanned for issues whose ID it references. The
			// first unissued match ends both loops at once. Otherwise the issued match whose date
			// string is greatest by String.compareTo is kept, and ties keep the earlier match.
			// Example: if R1 links issued date d1 and R2 links issued date d2, R2 wins only when
			// d1.compareTo(d2) < 0, but an unissued issue on R2 wins whatever R1 has.
			List<Revision> revisions = item.GetRevisions();
			if (revisions.size() > 0) {
				Revision biggestRevision = null;
				Issue mostRecentIssue = null;
				List<Issue> allIssues = hyperDocument.GetIndex().GetIssues();
				// Marks the first matched issue across all revisions, which seeds the comparison
				// so mostRecentIssue is never null when compareTo runs.
				boolean first = true;
				// An unissued issue wins immediately; otherwise the most recent issued one
				for (Revision revision : revisions) {
					List<BXGuid> rvissues = revision.GetIssueIDs();
					boolean unissuedFound = false;
					for (Issue issue : allIssues) {
						if (rvissues.contains(issue.GetID())) {
							if (!issue.IsIssued()) {
								biggestRevision = revision;
								mostRecentIssue = issue;
								unissuedFound = true;
								break;
							}
							if (first) {
								biggestRevision = revision;
								mostRecentIssue = issue;
								first = false;
							} else if (mostRecentIssue.GetDate().getString()
									.compareTo(issue.GetDate().getString()) < 0) {
								biggestRevision = revision;
								mostRecentIssue = issue;
							}
						}
					}
					if (unissuedFound)
						break;
				}

				if (biggestRevision != null) {
					mPreviewRevisionTitle.setText("Revision");
					mPreviewRevisionIssueIdTitle.setText("Rev. ID / Issue ID");
					mPreviewRevisionIssueIdValue.setText(biggestRevision.GetID() + " / "
							+ mostRecentIssue.GetIssueID());

					// An unissued issue has no issue date to show, so the date rows stay blank.
					if (mostRecentIssue.IsIssued()) {
						mPreviewIssueDateTitle.setText("Issue Date");
						mPreviewIssueDateValue.setText(mostRecentIssue.GetDate()
								.getLocalizedString());
					}
				}
			}

			mPreviewCommandText.setText(getContext().getString(
					R.string.hdbrowser_preview_publisher_sel_command));
			mPreviewCommandLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View arg0) {
					if (mListener != null) {
						mListener.onDetailClick(mData);
					}
				}


			});
			mPreViewImageLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View arg0) {
					if (mListener != null) {
						mListener.onDetailClick(mData);
					}
				}


			});

			UpdateStatusText(data.getIndexNode().GetUpdateStatus());

	} else {
		// With no 2D item for this node, the missing-document panel replaces the details, though
		// the layout is still added below.
		mMissingDocumentView.setVisibility(View.VISIBLE);
		mPreviewDetails.setVisibility(GONE);

	}
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.addView(mPreviewView, params);
		} else {
			this.addView(mPreviewView);
		}

	}

	/**
	 * Decodes the model's own preview image; the cast requires the current model base to be a
	 * HyperModel and throws ClassCastException otherwise.
	 */
	public GSBitmap getPreviewGSBitmap() {
		ModelBase mbase = ModelManager.Get().getModelBase();
		HyperModel model = (HyperModel) mbase;
		String file = model.GetPreviewPath();
		return new GSBitmap(BitmapFactory.decodeFile(file), "HDBrowser preview bitmap");
	}

	/**
	 * Safe to call repeatedly: nulling the field makes later calls no-ops, and the preview methods
	 * call the same logic before loading a new bitmap.
	 */
	public void clearBitmap() {
		if (mCurrentBitmap != null) {
			mCurrentBitmap.recycle();
			mCurrentBitmap = null;
		}
	}

	/**
	 * Frees the bitmap once the view leaves the window, so a detached preview does not keep image
	 * memory.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		clearBitmap();
	}

	/**
	 * Shows a model-level summary when no publisher item is selected: the model preview image and
	 * name, plus the counts and update status of the root of the index tree.
	 */
	public void previewPublisherItemDeselected(final HDBrowserCellData data) {
		setData(data);

		mPreviewImage.setVisibility(VISIBLE);

		HDBrowserCellData topdata = data;
		// Walks parent links up to the root; each non-root cell must have a parent, or this loop
		// dereferences null.
		while (!topdata.isRoot())
			topdata = topdata.getParent();

		ModelManager manager = ModelManager.Get();

		if (mCurrentBitmap != null) {
			mCurrentBitmap.recycle();
			mCurrentBitmap = null;
		}

		// A fresh bitmap is decoded on every call; the previous one was recycled just above.
		mCurrentBitmap = this.getPreviewGSBitmap();

		mPreviewImage.setImageBitmap(mCurrentBitmap.getBitmap());
		mPreviewTitle.setText(manager.getModelBase().GetName());

		mPreviewFirstTitle.setText(topdata.getIndexNode().GetSubFolderCount() + " "
				+ getContext().getString(R.string.hdbrowser_preview_publisher_desel_first_title));

		mPreviewSecondTitle.setText(topdata.getIndexNode().GetAllSubFolderCount()
				+ " "
				+ getContext().getString(R.string.hdbrowser_preview_publisher_desel_second_title));

		mPreviewThirdTitle.setText(topdata.getIndexNode().GetPublisherItemCount() + " "
				+ getContext().getString(R.string.hdbrowser_preview_publisher_desel_third_title));

		mPreViewImageLayout.setVisibility(GONE);
		mPreviewCommandLayout.setVisibility(GONE);

		UpdateStatusText(topdata.getIndexNode().GetUpdateStatus());

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.addView(mPreviewView, params);
		} else {
			this.addView(mPreviewView);
		}
	}

	/**
	 * Joins the outdated prefix and the status-specific text with no separator; any other status,
	 * including no change, blanks the line. Example: Modified gives outdated text followed by
	 * modified text.
	 */
	private void UpdateStatusText(UpdateStatus status) {
		String updateStatus = getContext().getString(
				R.string.hdbrowser_preview_update_text_outdated);
		if (status == UpdateStatus.UpdateStatus_Added) {
			updateStatus += getContext().getString(R.string.hdbrowser_preview_update_text_added);
		} else if (status == UpdateStatus.UpdateStatus_Modified) {
			updateStatus += getContext().getString(R.string.hdbrowser_preview_update_text_modified);
		} else if (status == UpdateStatus.UpdateStatus_Deleted) {
			updateStatus += getContext().getString(R.string.hdbrowser_preview_update_text_deleted);
		} else {
			updateStatus = "";
		}

		mPreviewUpdateComment.setText(updateStatus);

	}

	/**
	 * Overloaded with the HDPreviewListener setter, so passing a bare null does not compile
	 * without a cast; a null listener disables detail taps.
	 */
	public void setListener(Listener listener) {
		mListener = listener;

	}
	public void setListener(HDPreviewListener listener){
		mListenerPreView=listener;
	}

	/**
	 * Only forwards the request; this view is rebuilt only if the listener calls back into one of
	 * the preview methods.
	 */
	public void onFolderSelected(HDBrowserCellData data) {
		if(mListenerPreView==null) return;
		mListenerPreView.onFolderSelected(data);
		
	}

	public void onFolderDeselected(HDBrowserCellData data) {
		if(mListenerPreView==null) return;
		mListenerPreView.onFolderDeselected(data);
	}

}
