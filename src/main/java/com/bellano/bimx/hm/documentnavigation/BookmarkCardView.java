/*
 * A sliding card that lists favorites, gallery images and navigation history. The user can open,
 * rename, hide, reorder and delete these items, and the card also hosts a toolbar of view
 * commands. init() turns dimension resources into pixel heights and wires every control. setMode
 * and setViewType both end in setupViewTypeSpecificList, which rebuilds either the normal ListView
 * adapter or the drag-list edit adapter for the current view type. HistoryPreviewImageStore
 * renders thumbnails on a worker thread while list rows poll it. Height changes from setCardState,
 * title-bar drags and snapping all rerun updateCardHeightDependentControlVisibilities, and
 * closeCard either hands the image store off or releases it.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.LicenseManager;
import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.gallery.GalleryController;
import com.bellano.bimx.gallery.view.GalleryImage;
import com.bellano.bimx.hm.bitmap.BIMxFilePreviewQueue;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;
import com.bellano.bimx.hm.hyperdocument.TileSet;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.GSBitmap;
import com.bellano.bimx.utils.IconTextView;
import com.bellano.bimx.utils.UIUtils;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Built from a ViewerActivity, a popup flag and a listener. User choices leave the card only
 * through BookmarkCardViewEventListener, except closing, which calls hideBookmarkCardView on the
 * activity directly.
 */
public class BookmarkCardView extends RelativeLayout {
    private static final String LOG_TAG = BookmarkCardView.class.getSimpleName();
    /**
     * Duration of the preview-image grow or shrink when a normal-list row is expanded or
     * collapsed; shared by both normal-list adapters through
     * toggleBookmarkItemExpandedStateWithAnimation.
     */
    private static final int ITEM_TOGGLE_HEIGHT_ANIMATION_LENGTH_MS = 300;
    /**
     * Delay between polls in loadHistoryPreviewImage while a thumbnail has not yet been generated
     * by the store's worker thread.
     */
    private static final int BOOKMARK_PREVIEW_IMAGE_UPDATE_WAIT_TIME_MS = 50;
    /**
     * Child indices of the title ViewSwitcher in the edit-list row layout: child 0 is the plain
     * TextView and child 1 the EditText used while renaming a favorite.
     */
    private static final int EDIT_ITEM_VIEW_SWITCHER_TEXTVIEW_CHILD_INDEX = 0;
    private static final int EDIT_ITEM_VIEW_SWITCHER_EDITVIEW_CHILD_INDEX = 1;
    /**
     * Fade length used with setVisibilityWithAnimation for controls that appear or disappear when
     * the mode or card height changes.
     */
    private static final long NORMAL_EDIT_VIEW_FADE_DURATION_MS = 200L;
    /**
     * Opening and closing slide durations; the closing one applies to both the bottom height
     * collapse and the sidebar slide-out.
     */
    private static final long CARD_OPENING_ANIMATION_LENGTH_MS = 300L;
    private static final long CARD_CLOSING_ANIMATION_LENGTH_MS = 300L;
    private static final boolean PHONE_LANDSCAPE_FULL_WIDTH = true;
    /**
     * Duration of height animations started by setCardHeight and by the snap after a title-bar
     * drag.
     */
    private static final int CARD_HEIGHT_SNAPPING_ANIMATION_LENGTH_MS = 300;
    /**
     * Fraction of the full preview height that a collapsed row shows; with a full preview height
     * of 200 px a collapsed row's image and its container are 100 px tall.
     */
    private static final float BOOKMARK_ITEM_PREVIEW_IMAGE_COLLAPSED_HEIGHT = 0.5f;
    /**
     * How long a toolbar button keeps its pressed drawable after the finger lifts, so even a very
     * short tap shows feedback.
     */
    private static final int TOOLBAR_BUTTON_PRESSED_STATE_LENGTH_MS = 120;
    /**
     * Minimum shrink speed of the card height, in pixels per second, for a released title-bar drag
     * to close the card instead of snapping to a rest height.
     */
    private static final int DOWNWARD_SWIPE_CLOSE_MINIMUM_SPEED = 1800;

    /**
     * Callbacks the card raises toward its host; every call site checks mListener for null first,
     * so a card without a listener simply performs no host actions.
     */
    public interface BookmarkCardViewEventListener {
        void onHomeViewClicked();
        void onFitToScreenClicked();
        void onActualSizeClicked();
        /**
         * itemCount counts visible non-video items and videoCount visible videos; for favorites
         * videoCount is always 0 because only the gallery branch separates videos.
         */
        void onStartPresentation(PresentationController.BookmarkItemType bookmarkItemType, int itemCount, int videoCount);
        /**
         * Receives the entered name, or "Favorite N" with N one more than the current favorite
         * count when the field is blank. Favorite creation stays disabled until the host calls
         * onFavoriteCreationFinished.
         */
        void createNewFavorite(String name);
        void onAllFavoriteItemsDeleted();
        void onFavoriteItemDeleted(HistoryItem historyItem);
        void onFavoriteItemSelected(HistoryItem historyItem);
        void onHistoryItemSelected(HistoryItem historyItem);
        void onGalleryItemSelected(int galleryItemIndex);
    }

    /**
     * Minimized and NavigationMode correspond to fixed snap heights. setCardHeight itself records
     * only Minimized or FreeSizing, and PartiallyCovered is only an input to setCardState, which
     * gives it the same height as FreeSizing.
     */
    public enum CardState {
        Minimized,
        NavigationMode,
        PartiallyCovered,
        FreeSizing
    }

    /**
     * Normal shows the read-only ListView of rows; Edit swaps in the drag list with delete, rename
     * and visibility controls and hides the view selector.
     */
    public enum Mode {
        Normal,
        Edit
    }

    public enum ViewType {
        Favorite,
        Gallery,
        History
    }

    /**
     * Base of the rows fed to HistoryBookmarkAdapter; the row type decides which layout is
     * inflated and which of the adapter's two view types is reported for recycling.
     */
    public static abstract class BookmarkRow {
        public enum RowType {
            SectionHeader,
            Bookmark
        }

        private RowType mRowType;

        protected BookmarkRow(RowType rowType) {
            mRowType = rowType;
        }

        public RowType getRowType() {
            return mRowType;
        }
    }

    public static class BookmarkSectionHeader extends BookmarkRow {
        private String mTitle;

        public BookmarkSectionHeader(String title) {
            super(RowType.SectionHeader);
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * Carries the expanded flag on the data row so it survives ListView recycling;
     * HistoryBookmarkAdapter reads it on every getView to size the preview.
     */
    public static abstract class BookmarkItemBase extends BookmarkRow {
        private boolean mExpanded = false;

        public BookmarkItemBase() {
            super(RowType.Bookmark);
        }

        public boolean isExpanded() {
            return mExpanded;
        }

        public void setExpanded(boolean expanded) {
            mExpanded = expanded;
        }
    }

    /**
     * One row for a favorite, a history entry or a gallery image. The two constructors enforce
     * that Favorite and History rows carry a HistoryItem and Gallery rows a gallery index.
     */
    public static class BookmarkItem extends BookmarkItemBase {
        public enum ItemType {
            Favorite,
            Gallery,
            History
        }

        private ItemType mType;
        private HistoryItem mHistoryItem = null;
        /**
         * Stays -1 for Favorite and History rows, which are built with the HistoryItem
         * constructor.
         */
        private int mGalleryItemIndex = -1;
        /**
         * Filled by addHistoryItemPreviewImagesToQueue before the row is shown; getView passes it
         * to loadHistoryPreviewImage as the key into HistoryPreviewImageStore.
         */
        private String mPreviewImageId = null;

        public BookmarkItem(ItemType type, HistoryItem historyItem) {
            // Any other type, including null, fails fast with a RuntimeException, so a Gallery row
            // can never hold a HistoryItem.
            if (type != ItemType.Favorite && type != ItemType.History) {
                throw new RuntimeException("Invalid bookmark item type");
            }

            mType = type;
            mHistoryItem = historyItem;
        }

        public BookmarkItem(ItemType type, int galleryItemIndex) {
            // Only Gallery rows may be built from an index; Favorite, History or null fail here.
            if (type != ItemType.Gallery) {
                throw new RuntimeException("Invalid bookmark item type");
            }

            mType = type;
            mGalleryItemIndex = galleryItemIndex;
        }

        public ItemType getType() {
            return mType;
        }

        public HistoryItem getHistoryItem() {
            return mHistoryItem;
        }

        public int getGalleryItemIndex() {
            return mGalleryItemIndex;
        }

        public String getPreviewImageId() {
            return mPreviewImageId;
        }

        public void setPreviewImageId(String previewImageId) {
            mPreviewImageId = previewImageId;
        }
    }

    /**
     * Events raised by HistoryBookmarkAdapter rows; the card's own implementation forwards only
     * activations to its host.
     */
    public interface BookmarkItemEventListener {
        void onBookmarkItemActivated(BookmarkItem bookmarkItem);
        void showIn3D(BookmarkItem bookmarkItem);
        void onBookmarkItemExpandedStateChanged(BookmarkItemBase bookmarkItem);
        /**
         * intendedItemHeightInPx is the preview container's layout height at each animation frame,
         * and position is the row's adapter position.
         */
        void onBookmarkItemHeightChanged(BookmarkItemBase bookmarkItem, int position, int intendedItemHeightInPx);
    }

    /**
     * Tablets slide the card in from the right as a fixed-width sidebar; phones slide it up from
     * the bottom, where the user can also drag its height.
     */
    private enum SlideInDirection {
        Bottom,
        Right
    }

    /**
     * Wraps a toolbar ImageView with enabled, disabled and pressed drawables and swaps them by
     * state. The touch listener only drives the visuals, while the OnClickListener set on the
     * ImageView performs the action.
     */
    private class ToolBarButton {
        private ImageView mImageView;
        private int mDrawableEnabledResId;
        private int mDrawableDisabledResId;
        private int mDrawablePressedResId;
        /**
         * True from touch down until the delayed return runnable of the latest tap runs.
         */
        private boolean mPressed;
        /**
         * Counts completed taps so that a delayed unpress queued by an earlier tap can see it has
         * been superseded by a newer one.
         */
        private int mTapCount;
        private boolean mEnabled;

        public ToolBarButton(ImageView imageView, int drawableEnabledResId, int drawableDisabledResId, int drawablePressedResId) {
            mImageView = imageView;
            mDrawableEnabledResId = drawableEnabledResId;
            mDrawableDisabledResId = drawableDisabledResId;
            mDrawablePressedResId = drawablePressedResId;
            mPressed = false;
            mTapCount = 0;

            mImageView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A disabled button consumes the touch outright, so neither the pressed image
                    // nor the ImageView's OnClickListener ever fires.
                    if (!mEnabled) {
                        return true;
                    }

                    // Returning false leaves the event to the ImageView's own handling, which is
                    // what delivers the click to the OnClickListener set by init.
                    boolean consumed = false;

                    int eventAction = event.getAction();
                    switch (eventAction & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            // Stops ancestors from intercepting the gesture while the pressed
                            // image is showing; released again on ACTION_UP.
                            getParent().requestDisallowInterceptTouchEvent(true);

                            onTapStarted();
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            getParent().requestDisallowInterceptTouchEvent(false);

                            onTapReleased();

                            break;
                        }
                    }

                    return consumed;
                }
            });

            // Sets mEnabled and draws the initial drawable; mEnabled is false until this call, so
            // the touch listener ignores events before it.
            setEnabled(true);
        }

        public ImageView getImageView() {
            return mImageView;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        /**
         * Changing the enabled state redraws at once, unless the button is pressed, in which case
         * the pressed drawable stays until the delayed unpress.
         */
        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
            updateVisualState();
        }

        private void onTapStarted() {
            mPressed = true;

            updateVisualState();
        }

        private void onTapReleased() {
            // The unpress is delayed by TOOLBAR_BUTTON_PRESSED_STATE_LENGTH_MS instead of running
            // now, and the runnable carries this tap's zero-based index, which is the count before
            // incrementing.
            mTapCount++;

            postDelayed(new ReturnToNormalStateRunnable(mTapCount - 1), TOOLBAR_BUTTON_PRESSED_STATE_LENGTH_MS);
        }

        /**
         * The pressed state wins over the enabled state; otherwise the enabled or disabled
         * drawable is chosen.
         */
        private void updateVisualState() {
            if (mPressed) {
                mImageView.setImageDrawable(getResources().getDrawable(mDrawablePressedResId));
            } else {
                mImageView.setImageDrawable(getResources().getDrawable(mEnabled ? mDrawableEnabledResId : mDrawableDisabledResId));
            }
        }

        private class ReturnToNormalStateRunnable implements Runnable {
            private int mTapIndex;

            public ReturnToNormalStateRunnable(int mTapIndex) {
                this.mTapIndex = mTapIndex;
            }

            @Override
            public void run() {
                // Only the latest tap clears the press. Example: tap 1 released sets mTapCount to
                // 1 and posts index 0. Tap 2, released within 120 ms, sets it to 2 and posts index
                // 1. The first runnable sees 0 != 1 and does nothing, and the second clears the
                // press.
                if (mTapIndex == mTapCount - 1) {
                    mPressed = false;

                    updateVisualState();
                }
            }
        }
    }

    /**
     * Edit-mode adapter on the drag list for favorites or history. Each element pairs an Integer
     * with its HistoryItem, and that Integer doubles as the stable item id the drag list uses to
     * follow rows while they move.
     */
    private class DraggableListViewHistoryItemAdapter extends DragItemAdapter<Pair<Integer, HistoryItem>, DraggableListViewHistoryItemAdapter.ViewHolder> {
        private ViewType mViewType;
        private int mListItemLayoutId;
        private int mGrabHandleId;
        private boolean mDragOnLongPress;

        /**
         * Queues a thumbnail request for every item at construction, keyed by
         * getHistoryPreviewImageId, so rows bound later can find or poll for their image.
         */
        public DraggableListViewHistoryItemAdapter(ViewType viewType,
                ArrayList<Pair<Integer, HistoryItem>> itemList,
                int listItemLayoutId,
                int grabHandleId,
                boolean dragOnLongPress) {
            mViewType = viewType;

            mListItemLayoutId = listItemLayoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;

            // Stable ids are required for drag reordering; getUniqueItemId supplies them from each
            // pair's first value.
            setHasStableIds(true);
            setItemList(itemList);

            for (int i = 0; i < itemList.size(); i++) {
                HistoryItem historyItem = itemList.get(i).second;

                // Uses the card's shared store, so edit rows reuse thumbnails already generated
                // for the normal list; addRequest skips ids that are queued or finished.
                addPreviewImageRequestForHistoryItem(mHistoryPreviewImageStore, historyItem, i);
            }
        }

        @Override
        public long getUniqueItemId(int position) {
            // Ids must be unique within the list; both edit-list builders number items by their
            // index in the collected list, which guarantees that.
            return mItemList.get(position).first;
        }

        /**
         * Holds one edit row. The itemView tag stores the row's adapter position. It is null while
         * onBindViewHolder rebinds the row, and every handler returns early on null, so changes
         * made during binding are not written back.
         */
        public class ViewHolder extends DragItemAdapter.ViewHolder {
            /**
             * Re-entrancy guard for saveFavoriteItemTitle: clearing focus inside the save fires
             * the focus listener, which would otherwise start a second save.
             */
            private boolean mSavingTitleText = false;
            private IconTextView mDeleteButton;
            private ZoomRectImageView mPreviewImage;
            private View mPreviewImageBrightnessLayer;
            private ViewSwitcher mTitleViewSwitcher;
            private TextView mTitle;
            private EditText mTitleEditBox;
            private ImageSwitchView mVisibilityToggleButton;
            private IconTextView mDragHandle;

            public ViewHolder(final View itemView) {
                super(itemView, mGrabHandleId, mDragOnLongPress);

                mDeleteButton = (IconTextView) itemView.findViewById(R.id.delete_button);
                // Delete asks for confirmation first; the row is removed from both the bookmark
                // manager and this adapter only after the positive button is tapped.
                mDeleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null tag means the row is being rebound, so the tap is ignored.
                        if (itemView.getTag() == null) {
                            return;
                        }

                        final Integer positionIndex = (Integer) itemView.getTag();
                        final Integer bookmarkIndex = mItemList.get(positionIndex).first;
                        final HistoryItem historyItem = mItemList.get(positionIndex).second;

                        // The dialog message is a format string filled with the item's name.
                        String dialogMessage = String.format(getResources().getString(R.string.bookmark_card_view_delete_item_dialog_message),
                                historyItem.getName());

                        // The builder's button handlers are empty. The real delete handler is
                        // attached to the positive button after show(), and replacing that
                        // listener keeps the dialog from dismissing itself until the handler calls
                        // dismiss().
                        final AlertDialog alertDialog = new AlertDialog.Builder(mViewerActivity)
                                .setTitle(R.string.bookmark_card_view_delete_item_dialog_title)
                                .setMessage(dialogMessage)
                                .setPositiveButton(R.string.bookmark_card_view_delete_item_dialog_delete_button_text, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .setNegativeButton(R.string.bookmark_card_view_delete_item_dialog_cancel_button_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .create();

                        alertDialog.show();

                        // getButton only returns a button once show() has created the dialog's
                        // views, which is why the listener is set after show().
                        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view1) {
                                ModelManager modelManager = ModelManager.Get();
                                // Favorites and history delete through separate manager calls; any
                                // other view type removes nothing in the manager but still removes
                                // the row below.
                                switch (mViewType) {
                                    case Favorite: {
                                        modelManager.getBookmarkManager().removeFromFavorites(positionIndex);
                                    } break;

                                    case History: {
                                        modelManager.getBookmarkManager().removeHistoryItem(positionIndex);
                                    } break;

                                    default: {
                                    } break;
                                }

                                // Removes the row from the drag list and refreshes it, so the
                                // positions stored in row tags are rebound to the shortened list.
                                mHistoryEditListAdapter.removeItem(positionIndex);
                                mHistoryEditListAdapter.notifyDataSetChanged();

                                alertDialog.dismiss();

                                // Recomputes the Delete All button, which disappears once the list
                                // is empty.
                                updateDeleteAllButtonVisibility(true);

                                // Only favorite deletions are reported to the host; history
                                // deletions stay internal.
                                if (mListener != null && mViewType == ViewType.Favorite) {
                                    mListener.onFavoriteItemDeleted(historyItem);
                                }
                                // Drops back to normal mode when the last item is gone, then
                                // refreshes the edit-mode button.
                                onAfterBookmarkItemsDeleted();
                            }
                        });

                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {

                            }
                        });
                    }
                });

                mPreviewImage = (ZoomRectImageView) itemView.findViewById(R.id.preview_image);
                mPreviewImageBrightnessLayer = itemView.findViewById(R.id.preview_image_brightness_layer);

                mTitleViewSwitcher = (ViewSwitcher) itemView.findViewById(R.id.item_title_view_switcher);
                mTitleViewSwitcher.setClickable(true);
                mTitleViewSwitcher.setFocusable(true);
                mTitleViewSwitcher.setFocusableInTouchMode(true);
                
                mTitle = (TextView) itemView.findViewById(R.id.item_title);
                // Tapping a favorite's title swaps the row to an edit box prefilled with the
                // current title and asks for the soft keyboard; titles of history rows stay
                // read-only.
                mTitle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemView.getTag() == null) {
                            return;
                        }

                        if (mViewType == ViewType.Favorite) {
                            // Remembered so that exitBookmarkItemTitleEditMode, called on taps
                            // elsewhere in the card or on the model, can save this row.
                            mEditedFavoriteItemViewHolder = ViewHolder.this;

                            mTitleEditBox.setText(mTitle.getText());

                            mTitleViewSwitcher.setDisplayedChild(EDIT_ITEM_VIEW_SWITCHER_EDITVIEW_CHILD_INDEX);

                            mTitleEditBox.requestFocus();

                            InputMethodManager imm = (InputMethodManager) mViewerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mTitleEditBox, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });

                mTitleEditBox = (EditText) itemView.findViewById(R.id.item_title_edit_box);
                // The keyboard's Done action saves the title; other actions are left unconsumed
                // for their default handling.
                mTitleEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        boolean eventConsumed = false;

                        if (mViewType == ViewType.Favorite && actionId == EditorInfo.IME_ACTION_DONE) {
                            eventConsumed = true;

                            saveFavoriteItemTitle(ViewHolder.this);
                        }

                        return eventConsumed;
                    }
                });
                // Losing focus also saves, so moving to anything else commits the edit without
                // pressing Done.
                mTitleEditBox.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (itemView.getTag() == null) {
                            return;
                        }

                        if (mViewType == ViewType.Favorite && !hasFocus) {
                            saveFavoriteItemTitle(ViewHolder.this);
                        }
                    }
                });

                mVisibilityToggleButton = (ImageSwitchView) itemView.findViewById(R.id.visibility_toggle_button);
                // For favorites, the toggle writes the item's visibility to the bookmark manager
                // and regrays the row; hidden favorites are then left out of the normal list and
                // the presentation count.
                mVisibilityToggleButton.setOnCheckedChangeListener(new ImageSwitchView.OnCheckedChangeListener() {
                    @Override
                    public void onCheckChanged(boolean checked) {
                        if (itemView.getTag() == null) {
                            return;
                        }

                        if (mViewType == ViewType.Favorite) {
                            Integer positionIndex = (Integer) itemView.getTag();
                            final Integer bookmarkIndex = positionIndex;
                            final HistoryItem historyItem = mItemList.get(positionIndex).second;

                            ModelManager modelManager = ModelManager.Get();
                            modelManager.getBookmarkManager().setFavoriteItemVisible(bookmarkIndex, checked);

                            setupVisibilityDependentControlColors();
                        }
                    }
                });
                // The toggle exists only on favorite rows; history rows have nothing to hide.
                mVisibilityToggleButton.setVisibility(mViewType == ViewType.Favorite ? View.VISIBLE : View.GONE);

                // Favorite rows show the drag handle and its separator; history rows hide both,
                // which leaves them without a visible grab point.
                boolean dragVisualSupported = mViewType == ViewType.Favorite;

                mDragHandle = (IconTextView) itemView.findViewById(R.id.drag_handle);
                mDragHandle.setVisibility(dragVisualSupported ? View.VISIBLE : View.GONE);

                View dragHandleLeftSeparator = itemView.findViewById(R.id.drag_handle_left_separator);
                dragHandleLeftSeparator.setVisibility(dragVisualSupported ? View.VISIBLE : View.GONE);

                // Re-anchors the title: favorites end left of the visibility toggle, others
                // stretch to the parent's right edge because the toggle is gone. Both rules are
                // removed first so exactly one applies, whatever the layout file set.
                RelativeLayout.LayoutParams titleViewSwitcherLayoutParams = (LayoutParams) mTitleViewSwitcher.getLayoutParams();
                titleViewSwitcherLayoutParams.removeRule(RelativeLayout.LEFT_OF);
                titleViewSwitcherLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                if (mViewType == ViewType.Favorite) {
                    titleViewSwitcherLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.visibility_toggle_button);
                } else {
                    titleViewSwitcherLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            }

            @Override
            public void onItemClicked(View view) {

            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Returning true claims long presses so they trigger nothing else on the row.
                return true;
            }

            /**
             * Hidden items get a zero-saturation color filter on the preview, a visible brightness
             * overlay and the disabled title color; visible items have all three reset. The tag
             * must already hold a position, so binding calls this last.
             */
            public void setupVisibilityDependentControlColors() {
                Integer positionIndex = (Integer) itemView.getTag();
                Integer bookmarkIndex = mItemList.get(positionIndex).first;
                boolean visible = mItemList.get(positionIndex).second.isVisible();

                if (visible) {
                    mPreviewImage.setColorFilter(null);
                } else {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);

                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    mPreviewImage.setColorFilter(filter);
                }

                mPreviewImageBrightnessLayer.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

                mTitle.setTextColor(getResources().getColor(visible ?
                        R.color.bookmark_card_view_edit_list_item_title_text_color_normal :
                        R.color.bookmark_card_view_edit_list_item_title_text_color_disabled));
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the parent for layout params but without attaching, as RecyclerView
            // requires for item views.
            View view = LayoutInflater.from(parent.getContext()).inflate(mListItemLayoutId, parent, false);
            ViewHolder vh = new ViewHolder(view);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The tag is cleared first, so the toggle listener fired by setChecked below sees null
            // and does not write the value back to the bookmark manager; the position is stored at
            // the end.
            super.onBindViewHolder(holder, position);

            View itemView = holder.itemView;

            itemView.setTag(null);

            Integer bookmarkIndex = mItemList.get(position).first;
            HistoryItem historyItem = mItemList.get(position).second;

            holder.mVisibilityToggleButton.setChecked(historyItem.isVisible());

            String title = null;

            // Favorites show their stored name. History entries take the caption of their 2D or 3D
            // target's node in the open document's index tree, and stay null when no document is
            // open or the entry has no address.
            switch (mViewType) {
                case Favorite: {
                    title = historyItem.getName();
                } break;

                case History: {
                    ModelManager modelManager = ModelManager.Get();

                    if (modelManager.IsDocumentOpened()) {
                        HyperDocument document = modelManager.GetCurrentDocument();

                        if (historyItem instanceof HistoryItem2D) {
                            HistoryItem2D historyItem2D = (HistoryItem2D) historyItem;
                            Address2D address2D = historyItem2D.getPublisherItem();

                            if (address2D != null) {
                                title = document.GetIndex().GetTree().FindNode(address2D.GetPublisherItem2D().GetObjectID()).GetCaption();
                            }
                        } else if (historyItem instanceof HistoryItem3D) {
                            HistoryItem3D historyItem3D = (HistoryItem3D) historyItem;
                            Address3D address3D = historyItem3D.getPublisherItem();

                            if (address3D != null) {
                                title = document.GetIndex().GetTree().FindNode(address3D.GetPublisherItem3D().GetObjectID()).GetCaption();
                            }
                        }
                    }
                } break;

                default: {
                } break;
            }

            // Blank titles fall back to a numbered label; e.g. a history entry paired with index 3
            // and no caption shows "Item #3".
            title = title != null ? title.trim() : "";

            if (title.trim().isEmpty()) {
                title = "Item #" + bookmarkIndex;
            }

            holder.mTitle.setText(title);

            // Recomputed from the HistoryItem because edit items carry no stored id; it matches
            // the id the constructor queued.
            String previewImageId = getHistoryPreviewImageId(historyItem);

            loadHistoryPreviewImage(holder.mPreviewImage, mHistoryPreviewImageStore, previewImageId);

            // Set last, so the handlers react only once the row is fully bound and
            // setupVisibilityDependentControlColors can read its position.
            holder.itemView.setTag(position);
            holder.setupVisibilityDependentControlColors();
        }
    }

    /**
     * Edit-mode adapter for gallery images. It offers no delete, rename or drag, only a per-image
     * visibility toggle, which is stored per 3D model id.
     */
    private class DraggableListViewGalleryItemAdapter extends DragItemAdapter<Pair<Integer, GalleryImage>, DraggableListViewGalleryItemAdapter.ViewHolder> {
        private int mListItemLayoutId;
        private int mGrabHandleId;
        private boolean mDragOnLongPress;

        public DraggableListViewGalleryItemAdapter(ArrayList<Pair<Integer, GalleryImage>> itemList,
                 int listItemLayoutId,
                 int grabHandleId,
                 boolean dragOnLongPress) {
            mListItemLayoutId = listItemLayoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;

            // Stable ids come from each pair's first value, the image's index in the full gallery
            // list.
            setHasStableIds(true);
            setItemList(itemList);
        }

        @Override
        public long getUniqueItemId(int position) {
            return mItemList.get(position).first;
        }

        public class ViewHolder extends DragItemAdapter.ViewHolder {
            private IconTextView mDeleteButton;
            private ZoomRectImageView mPreviewImage;
            private View mPreviewImageBrightnessLayer;
            private ViewSwitcher mTitleViewSwitcher;
            private TextView mTitle;
            private EditText mTitleEditBox;
            private ImageSwitchView mVisibilityToggleButton;
            private IconTextView mDragHandle;

            public ViewHolder(final View itemView) {
                super(itemView, mGrabHandleId, mDragOnLongPress);

                // The shared row layout is trimmed for gallery rows: the delete button is hidden
                // with its listener cleared, and the preview moves to the left margin used when no
                // delete button is present.
                mDeleteButton = (IconTextView) itemView.findViewById(R.id.delete_button);
                mDeleteButton.setVisibility(View.GONE);
                mDeleteButton.setOnClickListener(null);

                mPreviewImage = (ZoomRectImageView) itemView.findViewById(R.id.preview_image);
                mPreviewImageBrightnessLayer = itemView.findViewById(R.id.preview_image_brightness_layer);

                {
                    RelativeLayout.LayoutParams previewImageLayoutParams = (RelativeLayout.LayoutParams) mPreviewImage.getLayoutParams();
                    previewImageLayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.bookmark_item_edit_view_preview_image_margin_left_no_delete_button);
                    mPreviewImage.setLayoutParams(previewImageLayoutParams);
                }
                
                mTitleViewSwitcher = (ViewSwitcher) itemView.findViewById(R.id.item_title_view_switcher);
                mTitleViewSwitcher.setClickable(true);
                mTitleViewSwitcher.setFocusable(true);
                mTitleViewSwitcher.setFocusableInTouchMode(true);

                mTitle = (TextView) itemView.findViewById(R.id.item_title);
                // Gallery titles are not editable, so every title click, editor and focus listener
                // is cleared.
                mTitle.setOnClickListener(null);

                mTitleEditBox = (EditText) itemView.findViewById(R.id.item_title_edit_box);
                mTitleEditBox.setOnEditorActionListener(null);
                mTitleEditBox.setOnFocusChangeListener(null);

                mVisibilityToggleButton = (ImageSwitchView) itemView.findViewById(R.id.visibility_toggle_button);
                mVisibilityToggleButton.setOnCheckedChangeListener(new ImageSwitchView.OnCheckedChangeListener() {
                    @Override
                    public void onCheckChanged(boolean checked) {
                        if (itemView.getTag() == null) {
                            return;
                        }

                        Integer positionIndex = (Integer) itemView.getTag();
                        Integer bookmarkIndex = mItemList.get(positionIndex).first;
                        final GalleryImage image = mItemList.get(positionIndex).second;

                        // Visibility is keyed by the current 3D model's GUID; with no current 3D
                        // item nothing is stored, but the row is still regrayed.
                        String model3dId = getCurrentModel3dId();

                        if (model3dId != null) {
                            ModelManager modelManager = ModelManager.Get();
                            modelManager.getBookmarkManager().setGalleryItemVisible(model3dId, bookmarkIndex, checked);
                        }

                        setupVisibilityDependentControlColors();
                    }
                });
                mVisibilityToggleButton.setVisibility(View.VISIBLE);

                // Gallery rows never show the drag handle or its separator.
                boolean dragVisualSupported = false;

                mDragHandle = (IconTextView) itemView.findViewById(R.id.drag_handle);
                mDragHandle.setVisibility(dragVisualSupported ? View.VISIBLE : View.GONE);

                View dragHandleLeftSeparator = itemView.findViewById(R.id.drag_handle_left_separator);
                dragHandleLeftSeparator.setVisibility(dragVisualSupported ? View.VISIBLE : View.GONE);

                // The toggle is re-anchored to the parent's right edge, with the margin for the
                // no-handle case, because the handle and separator that normally sit beside it are
                // gone.
                RelativeLayout.LayoutParams visibilityToggleButtonLayoutParams = (LayoutParams) mVisibilityToggleButton.getLayoutParams();
                visibilityToggleButtonLayoutParams.removeRule(RelativeLayout.LEFT_OF);
                visibilityToggleButtonLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                visibilityToggleButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                visibilityToggleButtonLayoutParams.rightMargin = (int) getResources().getDimension(R.dimen.bookmark_item_edit_view_visibility_toggle_button_margin_right_no_drag_handle);
                mVisibilityToggleButton.setLayoutParams(visibilityToggleButtonLayoutParams);
            }

            @Override
            public void onItemClicked(View view) {

            }

            @Override
            public boolean onItemLongClicked(View view) {
                return true;
            }

            /**
             * Reads visibility from the bookmark manager rather than the image, defaulting to
             * visible when there is no manager.
             */
            public void setupVisibilityDependentControlColors() {
                Integer positionIndex = (Integer) itemView.getTag();
                Integer bookmarkIndex = mItemList.get(positionIndex).first;
                final GalleryImage galleryImage = mItemList.get(positionIndex).second;

                boolean visible = true;

                String model3dId = getCurrentModel3dId();
                BookmarkManager bookmarkManager = ModelManager.Get().getBookmarkManager();

                if (bookmarkManager != null) {
                    visible = bookmarkManager.isGalleryItemVisible(model3dId, bookmarkIndex);
                }

                if (visible) {
                    mPreviewImage.setColorFilter(null);
                } else {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);

                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    mPreviewImage.setColorFilter(filter);
                }

                mPreviewImageBrightnessLayer.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

                mTitle.setTextColor(getResources().getColor(visible ?
                        R.color.bookmark_card_view_edit_list_item_title_text_color_normal :
                        R.color.bookmark_card_view_edit_list_item_title_text_color_disabled));
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mListItemLayoutId, parent, false);
            ViewHolder vh = new ViewHolder(view);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // As in the history adapter, the tag is null while setChecked runs, so the toggle
            // listener does not store the bound value.
            super.onBindViewHolder(holder, position);

            View itemView = holder.itemView;

            itemView.setTag(null);

            Integer bookmarkIndex = mItemList.get(position).first;
            GalleryImage galleryImage = mItemList.get(position).second;

            // The image data is treated as raw RGB_565 pixels of the stated size and copied
            // straight into a new bitmap. copyPixelsFromBuffer throws when the buffer holds fewer
            // than width * height * 2 bytes.
            byte[] imageData = galleryImage.getImageData();
            Bitmap bitmap = Bitmap.createBitmap(galleryImage.getWidth(), galleryImage.getHeight(), Bitmap.Config.RGB_565);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(imageData));
            holder.mPreviewImage.setImageBitmap(bitmap);
            holder.mPreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            String title = galleryImage.getLabel();

            // Blank labels become "Gallery item #N", where N is the image's index in the full
            // gallery list.
            if (title == null || title.trim().isEmpty()) {
                title = "Gallery item #" + bookmarkIndex;
            }

            holder.mTitle.setText(title);

            String model3dId = getCurrentModel3dId();
            BookmarkManager bookmarkManager = ModelManager.Get().getBookmarkManager();
            boolean visible = true;

            if (bookmarkManager != null) {
                visible = bookmarkManager.isGalleryItemVisible(model3dId, bookmarkIndex);
            }

            // Checked before the tag is set, so the listener ignores this programmatic change.
            holder.mVisibilityToggleButton.setChecked(visible);

            holder.itemView.setTag(position);
            holder.setupVisibilityDependentControlColors();
        }
    }

    /**
     * Normal-mode ListView adapter for gallery images. Expanded flags live in a parallel list
     * indexed by position because GalleryImage carries no such flag.
     */
    private class GalleryBookmarkAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<GalleryImage> mGalleryImages;
        private ArrayList<Boolean> mItemExpandedStates;

        public GalleryBookmarkAdapter(Context context, ArrayList<GalleryImage> galleryImages) {
            mContext = context;
            mGalleryImages = galleryImages;

            mItemExpandedStates = new ArrayList<>();

            // One collapsed flag per image; the flag list must stay the same length as
            // mGalleryImages for the position lookups in getView.
            for (int i = 0; i < mGalleryImages.size(); i++) {
                mItemExpandedStates.add(false);
            }
        }

        @Override
        public int getCount() {
            return mGalleryImages.size();
        }

        @Override
        public Object getItem(int position) {
            return mGalleryImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because the list does not change while this adapter is
            // installed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final GalleryImage galleryImage = mGalleryImages.get(position);

            View itemView;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);

                // Rows are inflated without a parent, so the root's own layout attributes are not
                // applied.
                itemView = inflater.inflate(R.layout.bookmark_card_item_view, null);
            } else {
                itemView = convertView;
            }

            itemView.setTag(itemView);

            final int fullPreviewImageHeightInPx = getPreviewImageHeight(mViewerActivity);

            final FrameLayout previewImageViewContainer = (FrameLayout) itemView.findViewById(R.id.preview_image_container);
            final ZoomRectImageView previewImageView = (ZoomRectImageView) itemView.findViewById(R.id.preview_image);

            TextView show3dButton = (TextView) itemView.findViewById(R.id.show_in_3d_button);
            // Gallery rows never show the 3D button; INVISIBLE rather than GONE keeps its space in
            // the layout.
            show3dButton.setVisibility(View.INVISIBLE);

            final RelativeLayout infoBarView = (RelativeLayout) itemView.findViewById(R.id.info_bar);
            final IconTextView showMoreButtonView = (IconTextView) itemView.findViewById(R.id.show_more_button);

            final LinearLayout commandBarView = (LinearLayout) itemView.findViewById(R.id.command_bar);
            // The command bar is unused for gallery rows. Its empty click handler makes it
            // clickable, so taps on it are consumed rather than passed on.
            commandBarView.setVisibility(View.GONE);
            commandBarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            // Tapping the info bar toggles expansion of this row.
            OnClickListener toggleListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleExpandedState(position, showMoreButtonView, previewImageView, fullPreviewImageHeightInPx, previewImageViewContainer, infoBarView);
                }
            };

            infoBarView.setOnClickListener(toggleListener);
            // With no command bar, the info bar stays aligned to the bottom of the preview
            // container.
            updateInfoBarViewMainRelativeLayoutParams(infoBarView, null);

            String title = galleryImage.getLabel();

            // Blank labels show as empty text; unlike edit rows, there is no numbered fallback.
            if (title == null || title.trim().isEmpty()) {
                title = "";
            }

            TextView titleView = (TextView) itemView.findViewById(R.id.item_title);
            titleView.setText(title);

            byte[] imageData = galleryImage.getImageData();
            Bitmap bitmap = Bitmap.createBitmap(galleryImage.getWidth(), galleryImage.getHeight(), Bitmap.Config.RGB_565);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(imageData));
            previewImageView.setImageBitmap(bitmap);
            previewImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            {
                // The height comes from the stored expanded flag, full or half. The first row gets
                // no top margin so the list starts flush with its top.
                int previewImageHeight = (int) (fullPreviewImageHeightInPx * (mItemExpandedStates.get(position) ? 1.0f : BOOKMARK_ITEM_PREVIEW_IMAGE_COLLAPSED_HEIGHT));

                RelativeLayout.LayoutParams previewImageViewContainerLayoutParams = (RelativeLayout.LayoutParams) previewImageViewContainer.getLayoutParams();
                previewImageViewContainerLayoutParams.topMargin = position == 0 ? 0 : mContext.getResources().getDimensionPixelSize(R.dimen.bookmark_item_view_preview_image_margin_top);
                previewImageViewContainerLayoutParams.height = previewImageHeight;
                previewImageViewContainer.setLayoutParams(previewImageViewContainerLayoutParams);

                FrameLayout.LayoutParams previewImageViewLayoutParams = (FrameLayout.LayoutParams) previewImageView.getLayoutParams();
                previewImageViewLayoutParams.height = previewImageHeight;
                previewImageView.setLayoutParams(previewImageViewLayoutParams);
            }

            // Tapping the image opens the gallery item.
            previewImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openItem(position);
                }
            });

            showMoreButtonView.setText(mContext.getResources().getString(mItemExpandedStates.get(position) ? R.string.ICON_CHEVRON_UP : R.string.ICON_CHEVRON_DOWN));

            TextView openButton = (TextView) itemView.findViewById(R.id.open_button);
            openButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            // The open button fills the bar because the 3D button beside it is never shown here.
            LinearLayout.LayoutParams openButtonLayoutParams = (LinearLayout.LayoutParams) openButton.getLayoutParams();
            openButtonLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            openButton.setLayoutParams(openButtonLayoutParams);

            show3dButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            return itemView;
        }

        /**
         * Reports the image's own index rather than the row position, because hidden images are
         * filtered out and positions shift; then shrinks the card to navigation height. Does
         * nothing without a listener.
         */
        private void openItem(int position) {
            if (mListener != null) {
                GalleryImage galleryImage = mGalleryImages.get(position);

                mListener.onGalleryItemSelected(galleryImage.getIndex());

                setCardState(CardState.NavigationMode, true);
            }
        }

        private void toggleExpandedState(final int position, final IconTextView showMoreView, final ImageView previewImageView,
                                         final int fullPreviewImageHeightInPx, final FrameLayout previewImageViewContainer,
                                         final RelativeLayout infoBarView) {
            // The flag is flipped only when the animation ends or is cancelled, so a getView
            // during the animation still sees the old state.
            final boolean isItemCurrentlyExpanded = mItemExpandedStates.get(position);

            toggleBookmarkItemExpandedStateWithAnimation(mContext, isItemCurrentlyExpanded, showMoreView, previewImageView,
                    fullPreviewImageHeightInPx, previewImageViewContainer, infoBarView, null, null, new Runnable() {
                        @Override
                        public void run() {
                            mItemExpandedStates.set(position, !isItemCurrentlyExpanded);
                        }
                    });
        }
    }

    /**
     * Public static adapter for favorite and history rows, with optional section headers; the card
     * is passed in as an explicit, possibly null, reference. MarkerPopup style adds a command bar
     * with Open and Show-in-3D buttons on expanded rows and smaller top margins.
     */
    public static class HistoryBookmarkAdapter extends BaseAdapter {
        public enum ItemVisualStyle {
            Normal,
            MarkerPopup
        }

        private BookmarkCardView mBookmarkCardView;
        private Context mContext;
        private ViewType mViewType;
        private ArrayList<BookmarkRow> mItems;
        private HistoryPreviewImageStore mPreviewImageStore;
        private int mPreviewImageHeightInPx;
        private ItemVisualStyle mItemVisualStyle;
        private BookmarkItemEventListener mListener;

        public HistoryBookmarkAdapter(ViewType viewType,
                Context context,
                ArrayList<BookmarkRow> rows,
                HistoryPreviewImageStore previewImageStore,
                BookmarkItemEventListener listener,
                int previewImageHeightInPx,
                ItemVisualStyle itemVisualStyle,
                BookmarkCardView bookmarkCardView) {
            // The only two styles pass this check; a null style is rejected too.
            if (itemVisualStyle != ItemVisualStyle.Normal && itemVisualStyle != ItemVisualStyle.MarkerPopup) {
                throw new RuntimeException("Invalid item visual style!");
            }

            mBookmarkCardView = bookmarkCardView;
            mViewType = viewType;
            mContext = context;
            mItemVisualStyle = itemVisualStyle;
            mPreviewImageHeightInPx = previewImageHeightInPx;
            mItems = rows;
            mPreviewImageStore = previewImageStore;
            mListener = listener;

            // Assigns each BookmarkItem its preview id and queues its thumbnail during
            // construction, so getView only has to look the id up.
            addHistoryItemPreviewImagesToQueue(mPreviewImageStore, mItems);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two view types let ListView recycle header views and item views separately, so
         * convertView always has the layout matching the row type.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Header rows are type 0 and bookmark rows type 1; the values must stay below
            // getViewTypeCount.
            return mItems.get(position).getRowType() == BookmarkRow.RowType.SectionHeader ? 0 : 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BookmarkRow row = mItems.get(position);

            View itemView;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);

                if (row.getRowType() == BookmarkRow.RowType.SectionHeader) {
                    itemView = inflater.inflate(R.layout.bookmark_card_item_section_header, null);
                } else {
                    itemView = inflater.inflate(R.layout.bookmark_card_item_view, null);
                }
            } else {
                itemView = convertView;
            }

            itemView.setTag(itemView);

            if (row.getRowType() == BookmarkRow.RowType.SectionHeader) {
                BookmarkSectionHeader sectionHeader = (BookmarkSectionHeader) row;

                String title = sectionHeader.getTitle();

                if (title != null) {
                    title = title.trim();
                } else {
                    title = "";
                }

                TextView titleView = (TextView) itemView.findViewById(R.id.title);
                titleView.setText(title);

                RelativeLayout innerContainer = (RelativeLayout) itemView.findViewById(R.id.inner_container);

                // The first header gets its own, separate top spacing;
                // getBookmarkItemSectionHeaderHeight applies the same rule.
                int topMarginInPx = mContext.getResources().getDimensionPixelSize(position > 0 ?
                        R.dimen.bookmark_card_item_section_header_title_spacing_margin_top_normal :
                        R.dimen.bookmark_card_item_section_header_title_spacing_margin_top_first);
                LinearLayout.LayoutParams innerContainerLayoutParams = (LinearLayout.LayoutParams) innerContainer.getLayoutParams();
                innerContainerLayoutParams.topMargin = topMarginInPx;
                innerContainer.setLayoutParams(innerContainerLayoutParams);
            } else {
                // Both casts refer to the same row: BookmarkItemBase gives the expanded flag,
                // BookmarkItem the history data and preview id.
                final BookmarkItemBase bookmarkItemBase = (BookmarkItemBase) row;
                final BookmarkItem bookmarkItem = (BookmarkItem) row;
                final HistoryItem historyItem = bookmarkItem.getHistoryItem();

                final int fullPreviewImageHeightInPx = mPreviewImageHeightInPx;
                final int previewImageHeightInPx = (int) (fullPreviewImageHeightInPx * (bookmarkItemBase.isExpanded() ? 1.0f : BOOKMARK_ITEM_PREVIEW_IMAGE_COLLAPSED_HEIGHT));

                final FrameLayout previewImageViewContainer = (FrameLayout) itemView.findViewById(R.id.preview_image_container);
                final ZoomRectImageView previewImageView = (ZoomRectImageView) itemView.findViewById(R.id.preview_image);

                final RelativeLayout infoBarView = (RelativeLayout) itemView.findViewById(R.id.info_bar);
                final TextView titleView = (TextView) itemView.findViewById(R.id.item_title);

                final IconTextView showMoreButtonView = (IconTextView) itemView.findViewById(R.id.show_more_button);

                final LinearLayout commandBarView = (LinearLayout) itemView.findViewById(R.id.command_bar);

                final TextView openButton = (TextView) itemView.findViewById(R.id.open_button);
                final TextView show3dButton = (TextView) itemView.findViewById(R.id.show_in_3d_button);

                // Only MarkerPopup rows use the command bar. It is visible at full height only
                // while expanded, otherwise GONE with height 0, so the toggle animation can grow
                // it from zero.
                final boolean commandBarIsUsed = mItemVisualStyle == ItemVisualStyle.MarkerPopup;

                commandBarView.setVisibility((commandBarIsUsed && bookmarkItemBase.isExpanded()) ? View.VISIBLE : View.GONE);
                RelativeLayout.LayoutParams commandBarLayoutParams = (RelativeLayout.LayoutParams) commandBarView.getLayoutParams();
                commandBarLayoutParams.height = (commandBarIsUsed && bookmarkItemBase.isExpanded()) ?
                        mContext.getResources().getDimensionPixelOffset(R.dimen.bookmark_item_view_command_bar_height) : 0;
                commandBarView.setLayoutParams(commandBarLayoutParams);
                commandBarView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                OnClickListener toggleListener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleExpandedState(position, bookmarkItemBase, showMoreButtonView, previewImageView,
                                fullPreviewImageHeightInPx, previewImageViewContainer, infoBarView, commandBarIsUsed ? commandBarView : null);
                    }
                };

                infoBarView.setOnClickListener(toggleListener);
                // Anchors the info bar above the command bar when that bar is visible, otherwise
                // to the bottom of the preview.
                updateInfoBarViewMainRelativeLayoutParams(infoBarView, commandBarIsUsed ? commandBarView : null);

                {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewImageViewContainer.getLayoutParams();
                    // The first row has no top margin; MarkerPopup rows use the smaller spacing.
                    layoutParams.topMargin = position == 0 ? 0 : mContext.getResources().getDimensionPixelSize(mItemVisualStyle == ItemVisualStyle.MarkerPopup ?
                            R.dimen.bookmark_item_view_preview_image_margin_top_small :
                            R.dimen.bookmark_item_view_preview_image_margin_top);
                    layoutParams.height = previewImageHeightInPx;
                    previewImageViewContainer.setLayoutParams(layoutParams);

                    FrameLayout.LayoutParams previewImageViewLayoutParams = (FrameLayout.LayoutParams) previewImageView.getLayoutParams();
                    previewImageViewLayoutParams.height = previewImageHeightInPx;
                    previewImageView.setLayoutParams(previewImageViewLayoutParams);
                }

                showMoreButtonView.setText(mContext.getResources().getString(bookmarkItemBase.isExpanded() ? R.string.ICON_CHEVRON_UP : R.string.ICON_CHEVRON_DOWN));

                String title = null;

                // Same title rule as the edit adapter, but blank titles stay empty here instead of
                // receiving a numbered fallback.
                switch (mViewType) {
                    case Favorite: {
                        title = historyItem.getName();
                    } break;

                    case History: {
                        ModelManager modelManager = ModelManager.Get();

                        if (modelManager.IsDocumentOpened()) {
                            HyperDocument document = modelManager.GetCurrentDocument();

                            if (historyItem instanceof HistoryItem2D) {
                                HistoryItem2D historyItem2D = (HistoryItem2D) historyItem;
                                Address2D address2D = historyItem2D.getPublisherItem();

                                if (address2D != null) {
                                    title = document.GetIndex().GetTree().FindNode(address2D.GetPublisherItem2D().GetObjectID()).GetCaption();
                                }
                            } else if (historyItem instanceof HistoryItem3D) {
                                HistoryItem3D historyItem3D = (HistoryItem3D) historyItem;
                                Address3D address3D = historyItem3D.getPublisherItem();

                                if (address3D != null) {
                                    title = document.GetIndex().GetTree().FindNode(address3D.GetPublisherItem3D().GetObjectID()).GetCaption();
                                }
                            }
                        }
                    } break;

                    default: {
                    } break;
                }

                titleView.setText(title != null ? title.trim() : "");

                // Uses the id set by addHistoryItemPreviewImagesToQueue in the constructor.
                loadHistoryPreviewImage(previewImageView, mPreviewImageStore, bookmarkItem.getPreviewImageId());

                previewImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openItem(bookmarkItem);
                    }
                });

                openButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openItem(bookmarkItem);
                    }
                });

                // The 3D button appears only in MarkerPopup style for 2D entries that report they
                // can be shown in 3D; otherwise the Open button takes the full width.
                boolean show3dButtonVisible = mItemVisualStyle == ItemVisualStyle.MarkerPopup && historyItem instanceof HistoryItem2D &&
                        ((HistoryItem2D) historyItem).isCanShowIn3D();

                if (!show3dButtonVisible) {
                    LinearLayout.LayoutParams openButtonLayoutParams = (LinearLayout.LayoutParams) openButton.getLayoutParams();
                    openButtonLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    openButton.setLayoutParams(openButtonLayoutParams);
                }

                if (show3dButtonVisible) {
                    show3dButton.setVisibility(View.VISIBLE);
                    show3dButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mListener != null) {
                                mListener.showIn3D(bookmarkItem);
                            }
                        }
                    });
                } else {
                    show3dButton.setVisibility(View.GONE);
                    show3dButton.setOnClickListener(null);
                }
            }

            return itemView;
        }

        /**
         * Informs the listener first, then collapses the card to navigation height through the
         * back-reference when one is set.
         */
        private void openItem(BookmarkItem bookmarkItem) {
            if (mListener != null) {
                mListener.onBookmarkItemActivated(bookmarkItem);
            }

            if (mBookmarkCardView != null) {
                mBookmarkCardView.setCardState(CardState.NavigationMode, true);
            }
        }

        private void toggleExpandedState(final int position, final BookmarkItemBase bookmarkItemBase,
                                         final IconTextView showMoreView, final ZoomRectImageView previewImageView,
                                         final int fullPreviewImageHeightInPx, final FrameLayout previewImageViewContainer,
                                         final RelativeLayout infoBarView, final LinearLayout commandBarView) {
            // Reports the container height on every frame and flips the stored flag only at the
            // end or on cancel, then notifies the listener of the new state.
            final boolean isItemCurrentlyExpanded = bookmarkItemBase.isExpanded();

            toggleBookmarkItemExpandedStateWithAnimation(mContext, isItemCurrentlyExpanded, showMoreView, previewImageView,
                    fullPreviewImageHeightInPx, previewImageViewContainer, infoBarView, commandBarView, new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewImageViewContainer.getLayoutParams();
                                mListener.onBookmarkItemHeightChanged(bookmarkItemBase, position, layoutParams.height);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            bookmarkItemBase.setExpanded(!isItemCurrentlyExpanded);

                            if (mListener != null) {
                                mListener.onBookmarkItemExpandedStateChanged(bookmarkItemBase);
                            }
                        }
                    });
        }
    }

    /**
     * A queued unit of work for the store's worker thread: the image id that keys the result, and
     * generateImage, which runs on that thread and returns the finished image or null.
     */
    private static abstract class HistoryPreviewImageRequest {
        private String mImageId;
        private int mAdapterIndex;

        public HistoryPreviewImageRequest(String imageId, int adapterIndex) {
            mImageId = imageId;
            mAdapterIndex = adapterIndex;
        }

        public String getImageId() {
            return mImageId;
        }

        public int getAdapterIndex() {
            return mAdapterIndex;
        }

        public abstract HistoryPreviewImage generateImage(Context context, HistoryPreviewImageStore previewImageStore);
    }

    /**
     * Builds a 2D thumbnail from the item's tile set and carries the zoom rectangles in absolute
     * and normalized paper units, with the paper sizes for both.
     */
    private static class History2DPreviewImageRequest extends HistoryPreviewImageRequest {
        private HistoryItem2D mHistoryItem2D;
        private ArrayList<float[]> mAbsoluteZoomRects;
        private ArrayList<float[]> mNormalizedZoomRects;
        private float mAbsolutePaperWidth;
        private float mAbsolutePaperHeight;
        private float mNormalizedPaperWidth;
        private float mNormalizedPaperHeight;

        public History2DPreviewImageRequest(String imageId, HistoryItem2D historyItem2D, ArrayList<float[]> absoluteZoomRects, ArrayList<float[]> normalizedZoomRects, float absolutePaperWidth, float absolutePaperHeight, float normalizedPaperWidth, float normalizedPaperHeight, int adapterIndex) {
            super(imageId, adapterIndex);

            mHistoryItem2D = historyItem2D;
            mAbsoluteZoomRects = absoluteZoomRects;
            mNormalizedZoomRects = normalizedZoomRects;
            mAbsolutePaperWidth = absolutePaperWidth;
            mAbsolutePaperHeight = absolutePaperHeight;
            mNormalizedPaperWidth = normalizedPaperWidth;
            mNormalizedPaperHeight = normalizedPaperHeight;
        }

        public ArrayList<float[]> getAbsoluteZoomRects() {
            return mAbsoluteZoomRects;
        }

        public ArrayList<float[]> getNormalizedZoomRects() {
            return mNormalizedZoomRects;
        }

        public float getAbsolutePaperWidth() {
            return mAbsolutePaperWidth;
        }

        public float getAbsolutePaperHeight() {
            return mAbsolutePaperHeight;
        }

        public float getNormalizedPaperWidth() {
            return mNormalizedPaperWidth;
        }

        public float getNormalizedPaperHeight() {
            return mNormalizedPaperHeight;
        }

        @Override
        public HistoryPreviewImage generateImage(Context context, HistoryPreviewImageStore previewImageStore) {
            // Relies on the item having an address; addPreviewImageRequestForHistoryItem queues 2D
            // requests only when getPublisherItem is non-null.
            PublisherItem2D publisherItem2D = mHistoryItem2D.getPublisherItem().GetPublisherItem2D();
            String bitmapPath = mHistoryItem2D.getThumbnailPath();

            // Bitmaps are cached by thumbnail path, separate from image ids, so entries on the
            // same sheet with different zoom rects share one decoded bitmap.
            GSBitmap bitmap = previewImageStore.getBitmap(bitmapPath);

            if (bitmap == null) {
                byte[] tilesetThumbnail = publisherItem2D.GetTileset().GetThumbnail(1);

                Bitmap decoded = BitmapFactory.decodeByteArray(tilesetThumbnail, 0, tilesetThumbnail.length);
                // Undecodable thumbnail bytes yield a null image, and nothing is cached for the
                // path.
                if (decoded == null) {
                    return null;
                }
                bitmap = new GSBitmap(decoded, "Tileset orig");

                float widthOrig = bitmap.getBitmap().getWidth();
                // Scales to 300 dp wide while keeping the aspect ratio; e.g. at a density of 2, a
                // 1200x800 thumbnail becomes 600x400 px.
                float widthNew = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, context.getResources().getDisplayMetrics());
                float heightNew = (((float) bitmap.getBitmap().getHeight()) / bitmap.getBitmap().getWidth()) * widthNew;

                if (widthOrig != widthNew) {
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap.getBitmap(), (int)widthNew, (int)heightNew, true);
                    // createScaledBitmap may return the source bitmap itself when no scaling is
                    // needed, so the old bitmap is recycled only when a new one replaced it.
                    if (!scaled.equals(bitmap.getBitmap())) {
                        bitmap.recycle();
                        bitmap.setBitmap(scaled);
                    }
                }

                // Cached for later requests on the same sheet; setBitmap also counts it in
                // BaseApplication.
                previewImageStore.setBitmap(bitmapPath, bitmap);
            }

            return new History2DPreviewImage(getImageId(),
                    bitmap,
                    publisherItem2D,
                    mAbsoluteZoomRects,
                    mNormalizedZoomRects,
                    mAbsolutePaperWidth,
                    mAbsolutePaperHeight,
                    mNormalizedPaperWidth,
                    mNormalizedPaperHeight);
        }
    }

    /**
     * Loads the preview image file saved for a 3D history entry.
     */
    private static class History3DPreviewImageRequest extends HistoryPreviewImageRequest {
        private HistoryItem3D mHistoryItem3D;
        private String mImagePath;

        public History3DPreviewImageRequest(String imageId, HistoryItem3D historyItem3D, String imagePath, int adapterIndex) {
            super(imageId, adapterIndex);

            mHistoryItem3D = historyItem3D;
            mImagePath = imagePath;
        }

        @Override
        public HistoryPreviewImage generateImage(Context context, HistoryPreviewImageStore previewImageStore) {
            GSBitmap bitmap = new GSBitmap(BitmapFactory.decodeFile(mImagePath), "BitmapReq" + mImagePath);

            // BitmapFactory.decodeFile returns null for a missing or unreadable file; in that case
            // a 1x1 red bitmap is used so the row still gets an image.
            if (bitmap.getBitmap() == null) {
                Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                b.setPixel(0, 0, Color.RED);

                bitmap.setBitmap(b);
            }

            // Cached under the image id, whereas 2D bitmaps are keyed by thumbnail path.
            previewImageStore.setBitmap(getImageId(), bitmap);

            return new History3DPreviewImage(getImageId(), bitmap);
        }
    }

    /**
     * The generated result handed to rows: its id and the bitmap they display.
     */
    public static abstract class HistoryPreviewImage {
        private String mImageId;
        private GSBitmap mBitmap;

        public HistoryPreviewImage(String imageId, GSBitmap bitmap) {
            mImageId = imageId;
            mBitmap = bitmap;
        }

        public String getImageId() {
            return mImageId;
        }

        public GSBitmap getBitmap() {
            return mBitmap;
        }
    }

    /**
     * Adds the publisher item and zoom data that setZoomRectsOnImage needs to draw the rectangles
     * over the thumbnail.
     */
    private static class History2DPreviewImage extends HistoryPreviewImage {
        private PublisherItem2D mPublisherItem;
        private ArrayList<float[]> mAbsoluteZoomRects;
        private ArrayList<float[]> mNormalizedZoomRects;
        private float mAbsolutePaperWidth;
        private float mAbsolutePaperHeight;
        private float mNormalizedPaperWidth;
        private float mNormalizedPaperHeight;

        public History2DPreviewImage(String imageId, GSBitmap bitmap, PublisherItem2D publisherItem, ArrayList<float[]> absoluteZoomRects, ArrayList<float[]> normalizedZoomRects, float absolutePaperWidth, float absolutePaperHeight, float normalizedPaperWidth, float normalizedPaperHeight) {
            super(imageId, bitmap);

            mPublisherItem = publisherItem;
            mAbsoluteZoomRects = absoluteZoomRects;
            mNormalizedZoomRects = normalizedZoomRects;
            mAbsolutePaperWidth = absolutePaperWidth;
            mAbsolutePaperHeight = absolutePaperHeight;
            mNormalizedPaperWidth = normalizedPaperWidth;
            mNormalizedPaperHeight = normalizedPaperHeight;
        }

        public PublisherItem2D getPublisherItem() {
            return mPublisherItem;
        }

        public ArrayList<float[]> getAbsoluteZoomRects() {
            return mAbsoluteZoomRects;
        }

        public ArrayList<float[]> getNormalizedZoomRects() {
            return mNormalizedZoomRects;
        }

        public float getAbsolutePaperWidth() {
            return mAbsolutePaperWidth;
        }

        public float getAbsolutePaperHeight() {
            return mAbsolutePaperHeight;
        }

        public float getNormalizedPaperWidth() {
            return mNormalizedPaperWidth;
        }

        public float getNormalizedPaperHeight() {
            return mNormalizedPaperHeight;
        }
    }

    private static class History3DPreviewImage extends HistoryPreviewImage {
        public History3DPreviewImage(String imageId, GSBitmap bitmap) {
            super(imageId, bitmap);
        }
    }

    /**
     * Cache and work queue shared between threads. UI-thread callers add requests and read
     * finished images, while one worker thread generates them. Map and queue access is
     * synchronized on the store instance.
     */
    public static class HistoryPreviewImageStore {
        private Context mContext;
        private ImageThread mThread = null;
        private boolean mStopRequested = false;
        /**
         * Whether the worker frees every bitmap when it exits; closeCard sets it false when
         * handing the store to a PreviewImageResources holder.
         */
        private boolean mReleaseBitmapsOnThreadFinish = true;
        private ArrayList<HistoryPreviewImageRequest> mRequests = new ArrayList<>();
        /**
         * Decoded bitmaps by path or id; each entry is counted once in BaseApplication's adapter
         * bitmap counter.
         */
        private HashMap<String, GSBitmap> mBitmaps = new HashMap<>();
        /**
         * Finished images by id, read by loadHistoryPreviewImage and its polling runnable.
         */
        private HashMap<String, HistoryPreviewImage> mImages = new HashMap<>();

        public HistoryPreviewImageStore(Context context) {
            mContext = context;
        }

        /**
         * Skips ids that are already queued or already generated, so building adapters repeatedly
         * does not redo work.
         */
        public void addRequest(HistoryPreviewImageRequest request) {
            synchronized (this) {
                String previewImageId = request.getImageId();

                boolean alreadyInQueue = false;

                for (int i = 0; i < mRequests.size(); i++) {
                    if (previewImageId.equals(mRequests.get(i).getImageId())) {
                        alreadyInQueue = true;
                        break;
                    }
                }

                if (alreadyInQueue) {
                    return;
                }

                if (mImages.containsKey(previewImageId)) {
                    return;
                }

                mRequests.add(request);
            }
        }

        public HistoryPreviewImage getImage(String previewImageId) {
            synchronized (this) {
                if (mImages.containsKey(previewImageId)) {
                    return mImages.get(previewImageId);
                } else {
                    return null;
                }
            }
        }

        /**
         * One worker per store; starting a second while one runs throws. Minimum priority lets
         * thumbnail work yield to the UI thread.
         */
        public void startImageThread() {
            if (mThread != null) {
                throw new RuntimeException("Image queue thread already started.");
            }

            mStopRequested = false;

            mThread = new ImageThread();
            mThread.setPriority(Thread.MIN_PRIORITY);
            mThread.start();
        }

        /**
         * Only sets flags. The worker notices on its next loop pass, after the current request or
         * an idle wait, and then exits and clears mThread.
         */
        public void requestImageThreadStop(boolean releaseBitmapsOnThreadFinish) {
            mReleaseBitmapsOnThreadFinish = releaseBitmapsOnThreadFinish;

            mStopRequested = true;
        }

        /**
         * Stays true until the worker has actually exited, not merely been asked to stop.
         */
        public boolean isImageThreadRunning() {
            return mThread != null;
        }

        public GSBitmap getBitmap(String bitmapPath) {
            synchronized (this) {
                if (mBitmaps.containsKey(bitmapPath)) {
                    return mBitmaps.get(bitmapPath);
                } else {
                    return null;
                }
            }
        }

        /**
         * Replacing an entry recycles the old bitmap and decrements the counter before the new one
         * is stored and counted, so the counter tracks the number of entries.
         */
        public void setBitmap(String bitmapPath, GSBitmap bitmap) {
            synchronized (this) {
                if (mBitmaps.containsKey(bitmapPath)) {
                    mBitmaps.get(bitmapPath).recycle();
                    mBitmaps.remove(bitmapPath);

                    BaseApplication.decreaseAdapterBitmapCount();
                }

                mBitmaps.put(bitmapPath, bitmap);

                BaseApplication.increaseAdapterBitmapCount();
            }
        }

        /**
         * Recycles every cached bitmap and decrements the counter once per entry, then empties
         * both maps.
         */
        public void releaseBitmaps() {
            synchronized (this) {
                mImages.clear();

                for (Map.Entry<String, GSBitmap> e : mBitmaps.entrySet()) {
                    BaseApplication.decreaseAdapterBitmapCount();

                    e.getValue().getBitmap().recycle();
                }

                mBitmaps.clear();
            }
        }

        /**
         * Takes the most recently queued request first, so the rows queued last are rendered
         * first.
         */
        private class ImageThread extends Thread {
            @Override
            public void run() {
                super.run();

                while (!mStopRequested) {
                    HistoryPreviewImageRequest request = null;

                    synchronized (HistoryPreviewImageStore.this) {
                        if (!mRequests.isEmpty()) {
                            request = mRequests.remove(mRequests.size() - 1);
                        }
                    }

                    if (request == null) {
                        // When idle it waits 20 ms on the thread object itself, which nothing in
                        // this class notifies, so the wait acts as a pause between polls.
                        synchronized (this) {
                            try {
                                wait(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            continue;
                        }
                    }

                    // Generation runs outside the store lock, so UI-thread reads are not blocked
                    // while images are decoded and scaled.
                    HistoryPreviewImage image = request.generateImage(mContext, HistoryPreviewImageStore.this);

                    synchronized (HistoryPreviewImageStore.this) {
                        mImages.put(request.getImageId(), image);
                    }
                }

                // Clearing mThread and the stop flag allows startImageThread to be called again on
                // this store.
                mThread = null;
                mStopRequested = false;

                if (mReleaseBitmapsOnThreadFinish) {
                    releaseBitmaps();
                }
            }
        }
    }

    /**
     * Holder a caller passes to closeCard. closeCard moves the image store and gallery list into
     * it instead of freeing them, and release() frees the store's bitmaps later.
     */
    public static class PreviewImageResources {
        public HistoryPreviewImageStore historyPreviewImageStore = null;
        public ArrayList<GalleryImage> galleryImageList = null;

        public void release() {
            if (historyPreviewImageStore != null) {
                historyPreviewImageStore.releaseBitmaps();
            }
        }
    }

    private ViewerActivity mViewerActivity;
    private BookmarkCardViewEventListener mListener;
    private CardView mCardView;

    private ImageView mPopupArrow;
    private RelativeLayout mBookmarkCardMainContainer;
    private RelativeLayout mTitleBarView;
    private TextView mTitleTextView;
    private IconTextView mCloseButton;
    private IconTextView mSwitchToEditModeButton;
    private TextView mCloseEditModeButton;
    private RelativeLayout mToolBarView;
    private ToolBarButton mToolBarButtonAddFavorite;
    private ToolBarButton mToolBarButtonHomeView;
    private ToolBarButton mToolBarButtonFitToScreen;
    private ToolBarButton mToolBarButtonActualSize;
    private ToolBarButton mToolBarButtonStartPresentation;
    private ListView mBookmarkNormalListView;
    private LinearLayout mBookmarkEditListContainerView;
    private BookmarkCardDragListView mBookmarkEditListView;
    private TextView mEmptyListInfoLabelTextView;
    private RelativeLayout mBottomBarView;
    private LinearLayout mBottomBarViewSelectorContainer;
    private IconTextView mBottomBarButtonFavorite;
    private IconTextView mBottomBarButtonGallery;
    private IconTextView mBottomBarButtonHistory;
    private TextView mDeleteAllButton;

    private BookmarkItemEventListener mItemEventListener;
    private DraggableListViewHistoryItemAdapter mHistoryEditListAdapter;
    private DraggableListViewGalleryItemAdapter mGalleryEditListAdapter;
    /**
     * Row whose title is being edited, or null; setMode, setViewType and saveFavoriteItemTitle all
     * clear it.
     */
    private DraggableListViewHistoryItemAdapter.ViewHolder mEditedFavoriteItemViewHolder;

    private HistoryPreviewImageStore mHistoryPreviewImageStore;
    private ArrayList<GalleryImage> mGalleryImageList;

    private boolean mInPopupMode;
    private SlideInDirection mSlideInDirection;
    /**
     * True only for a bottom-sliding, non-popup card; setCardState and setCardHeight do nothing
     * otherwise.
     */
    private boolean mUserCanAdjustHeight;

    /**
     * Pixel heights computed once in init from dimension resources; the mode heights below are
     * sums of these.
     */
    private int mTitleBarHeightInPx;
    private int mToolBarHeightInPx;
    private int mMinBookmarkListHeightInPx;
    private int mEditCommandBarHeightInPx;
    private int mBottomBarHeightInPx;
    /**
     * Strip of the card kept below the screen edge. For a bottom card it equals the card's corner
     * radius and is 0 otherwise; it is matched by the container's bottom margin and the card's
     * translationY.
     */
    private int mCardViewBottomHiddenSpaceInPx;
    private int mMinCardHeightInPx;
    private int mNavigationModeHeightInPx;
    private int mPartiallyCoveredModeHeightInPx;

    private Mode mMode;
    private ViewType mCurrentViewType;
    private CardState mCardState;
    /**
     * The height last requested of setCardHeight before clamping; on drag release it is compared
     * with the height at drag start to detect a downward swipe.
     */
    private int mLastIntendedCardHeightInPx = 0;
    private boolean mIsClosing = false;
    private boolean mCreatingFavoriteItem = false;
    /**
     * Visibility the empty-list label should have whenever the active list is showing; set by
     * showEmptyListInfoLabel and hideEmptyListInfoLabel.
     */
    private int mEmptyListInfoLabelTextViewIntendedVisibility = View.GONE;

    /**
     * Touch and card positions captured on ACTION_DOWN of a title-bar drag; only the Y values are
     * used to compute heights.
     */
    private int mHandleTouch_DragStartTouchX;
    private int mHandleTouch_DragStartTouchY;
    private float mHandleTouch_ViewStartPosX;
    private float mHandleTouch_ViewStartPosY;

    /**
     * Card layout height and timestamp at drag start, used for the swipe-speed check on release.
     */
    private int mDragStartCardHeightInPx;
    private long mDragStartTime;

    public BookmarkCardView(ViewerActivity viewerActivity, boolean inPopupMode, BookmarkCardViewEventListener listener, boolean animateOpening) {
        super(viewerActivity);

        mViewerActivity = viewerActivity;
        mInPopupMode = inPopupMode;
        mListener = listener;

        init(animateOpening);
    }

    private void init(boolean animateOpening) {
        mMode = Mode.Normal;
        // Tablets slide in from the right; only bottom, non-popup cards allow the height to be
        // dragged.
        mSlideInDirection = UIUtils.isTablet(getContext()) ? SlideInDirection.Right : SlideInDirection.Bottom;
        mUserCanAdjustHeight = !mInPopupMode && mSlideInDirection == SlideInDirection.Bottom;
        // Picks up a favorite creation already pending in the activity, so the add button stays
        // disabled.
        mCreatingFavoriteItem = mViewerActivity.isCreatingFavoriteItem();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        boolean landscape = displayMetrics.widthPixels > displayMetrics.heightPixels;

        LayoutInflater.from(getContext()).inflate(R.layout.bookmark_card_view, this);

        mPopupArrow = (ImageView) findViewById(R.id.bookmark_card_popup_arrow);
        mPopupArrow.setVisibility(mInPopupMode ? View.VISIBLE : View.GONE);

        mCardView = (CardView) findViewById(R.id.bookmark_card_cardview);
        {
            // Popup cards hang below the arrow at a fixed width; others align left. Bottom and
            // right margins are the popup margin in popup mode and 0 otherwise.
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) mCardView.getLayoutParams();

            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);

            if (mInPopupMode) {
                layoutParams.addRule(RelativeLayout.BELOW, R.id.bookmark_card_popup_arrow);
                layoutParams.width = (int) getResources().getDimension(R.dimen.bookmark_card_view_popup_width);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            int cardViewMarginInPx = getCardViewMarginInPx();

            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = cardViewMarginInPx;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = cardViewMarginInPx;

            mCardView.setLayoutParams(layoutParams);
        }

        mBookmarkCardMainContainer = (RelativeLayout) findViewById(R.id.bookmark_card_main_container);

        // Claims every touch on the card body so it does not reach the view behind; a touch down
        // also commits any title edit in progress.
        mBookmarkCardMainContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int eventAction = event.getAction();

                switch (eventAction & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        exitBookmarkItemTitleEditMode();
                    } break;
                }

                return true;
            }
        });

        mCardViewBottomHiddenSpaceInPx = (!mInPopupMode && mSlideInDirection == SlideInDirection.Bottom) ?
                getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_corner_round_radius_card) : 0;

        {
            FrameLayout.LayoutParams mainContainerLayoutParams = (FrameLayout.LayoutParams) mBookmarkCardMainContainer.getLayoutParams();
            // The bottom margin keeps the content above the strip hidden below the screen edge.
            mainContainerLayoutParams.bottomMargin = mCardViewBottomHiddenSpaceInPx;
            mBookmarkCardMainContainer.setLayoutParams(mainContainerLayoutParams);
        }

        // Minimum title bar height is the taller of its text and icon, plus vertical padding on
        // both sides and the top margin. E.g. text 20, icon 24, padding 8 and margin 4 give 24 +
        // 16 + 4 = 44 px.
        int titleBarTextHeightInPx = getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_title_bar_text_size);
        int titleBarIconButtonHeightInPx = getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_title_bar_icon_button_size);
        int titleBarMinHeightInPx = titleBarTextHeightInPx > titleBarIconButtonHeightInPx ? titleBarTextHeightInPx : titleBarIconButtonHeightInPx;
        titleBarMinHeightInPx += 2 * getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_title_bar_padding_vertical);
        titleBarMinHeightInPx += getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_title_bar_margin_top);

        // The full title bar height adds the bottom margin; the minimized card uses the smaller
        // value without it.
        mTitleBarHeightInPx = titleBarMinHeightInPx + getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_title_bar_margin_bottom);

        mTitleTextView = (TextView) findViewById(R.id.title_text);

        mTitleBarView = (RelativeLayout) findViewById(R.id.title_bar);
        mTitleBarView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Cards that cannot be resized only use the title bar to commit pending title
                // edits.
                if (!mUserCanAdjustHeight) {
                    int eventAction = event.getAction();

                    switch (eventAction & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            exitBookmarkItemTitleEditMode();
                        } break;
                    }
                } else {
                    // Raw screen coordinates keep the reference frame fixed while the card moves
                    // under the finger.
                    int touchX = (int) event.getRawX();
                    int touchY = (int) event.getRawY();

                    int eventAction = event.getAction();

                    switch (eventAction & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            getParent().requestDisallowInterceptTouchEvent(true);

                            mHandleTouch_ViewStartPosX = mCardView.getX();
                            mHandleTouch_ViewStartPosY = mCardView.getY();

                            mHandleTouch_DragStartTouchX = touchX;
                            mHandleTouch_DragStartTouchY = touchY;

                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCardView.getLayoutParams();
                            // Starting height and time feed the speed check on release;
                            // mLastIntendedCardHeightInPx starts equal, so a tap without movement
                            // never counts as a swipe.
                            mDragStartCardHeightInPx = layoutParams.height;
                            mLastIntendedCardHeightInPx = mDragStartCardHeightInPx;
                            mDragStartTime = System.nanoTime();

                            exitBookmarkItemTitleEditMode();

                        } break;

                        case MotionEvent.ACTION_UP: {
                            getParent().requestDisallowInterceptTouchEvent(false);

                            boolean doFallbackCardHeightAnimation = true;

                            // A release after shrinking checks the speed in px/s. E.g. 300 px of
                            // shrink in 0.1 s gives 3000 px/s, above 1800, so the card closes
                            // without animation; slower drags or growth snap instead.
                            if (mLastIntendedCardHeightInPx < mDragStartCardHeightInPx) {
                                long timeDiffInNs = System.nanoTime() - mDragStartTime;
                                double timeDiffInS = ((double) timeDiffInNs) / 1000000000.0;
                                double swipeSpeed = (mDragStartCardHeightInPx - mLastIntendedCardHeightInPx) / timeDiffInS;

                                if (swipeSpeed > (double) DOWNWARD_SWIPE_CLOSE_MINIMUM_SPEED) {
                                    doFallbackCardHeightAnimation = false;

                                    closeCard(false, null, null);
                                }
                            }

                            if (doFallbackCardHeightAnimation) {
                                animateHeightToSnapPositions();
                            }
                        } break;

                        case MotionEvent.ACTION_MOVE: {
                            // Height is the distance from the finger-adjusted card top to this
                            // view's bottom. E.g. with the view 1000 px tall and the card top at
                            // 600, moving the finger up 100 px gives 1000 - 500 = 500 px;
                            // setCardHeight then clamps it.
                            int dragDistanceInPx = (touchY - mHandleTouch_DragStartTouchY);

                            int cardHeightInPx = (int) (getHeight() - (mHandleTouch_ViewStartPosY + dragDistanceInPx));

                            setCardHeight(cardHeightInPx, false);
                        } break;
                    }
                }

                // Every title-bar touch is consumed so later events of the gesture keep arriving
                // here.
                return true;
            }
        });

        mCloseButton = (IconTextView) findViewById(R.id.close_button);

        if (!mInPopupMode) {
            // Tablets show a right chevron matching the sidebar slide-out; phones show the card
            // close icon.
            mCloseButton.setText(getResources().getString(UIUtils.isTablet(getContext()) ? R.string.ICON_CHEVRON_RIGHT : R.string.ICON_BOOKMARK_CARD_CLOSE));

            mCloseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeCard(true, null, null);
                }
            });
        } else {
            // Popup cards hide the close button but keep its space in the title bar.
            mCloseButton.setVisibility(View.INVISIBLE);
        }

        mSwitchToEditModeButton = (IconTextView) findViewById(R.id.switch_to_edit_mode_button);
        mSwitchToEditModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit mode is blocked while a favorite is being created.
                if (mCreatingFavoriteItem) {
                    return;
                }

                setMode(Mode.Edit);
            }
        });
        updateEditModeButtonVisibleState();

        mCloseEditModeButton = (TextView) findViewById(R.id.close_edit_mode_button);
        mCloseEditModeButton.setVisibility(mMode == Mode.Edit ? View.VISIBLE : View.GONE);
        mCloseEditModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                exitBookmarkItemTitleEditMode();

                setMode(Mode.Normal);
            }
        });

        // Toolbar height is the button size plus vertical padding on both sides and the top and
        // bottom margins.
        mToolBarHeightInPx = getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_tool_bar_margin_top) +
                getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_tool_bar_button_size) +
                2 * getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_tool_bar_padding_vertical) +
                getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_tool_bar_margin_bottom);

        mToolBarView = (RelativeLayout) findViewById(R.id.tool_bar);

        mToolBarButtonAddFavorite = new ToolBarButton((ImageView) findViewById(R.id.tool_bar_button_add_favorite),
                R.drawable.ic_create_favorite_normal, R.drawable.ic_create_favorite_disabled, R.drawable.ic_create_favorite_pressed);
        mToolBarButtonAddFavorite.getImageView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener == null) {
                    return;
                }

                // A second creation is refused while one is pending.
                if (mCreatingFavoriteItem) {
                    return;
                }

                ModelManager modelManager = ModelManager.Get();
                final int modelId = modelManager.GetCurrentHyperModelID();

                LicenseManager licenseManager = LicenseManager.getInstance();

                // Unlicensed models get a purchase prompt instead of the name dialog.
                if (!licenseManager.isModelLicensed(modelId)) {
                    licenseManager.purchaseAlert(modelId, LicenseManager.PurchaseAlertCause.Bookmarking,
                            mViewerActivity.getFragmentManager());
                } else {
                    // A single-line name field wrapped in a FrameLayout and used as the dialog's
                    // content view.
                    final EditText itemNameEditTextView = new EditText(mViewerActivity);
                    itemNameEditTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                    itemNameEditTextView.setHint(R.string.add_favorite_dialog_edit_box_hint);
                    itemNameEditTextView.setText("");
                    itemNameEditTextView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                    FrameLayout frameLayout = new FrameLayout(mViewerActivity);
                    frameLayout.addView(itemNameEditTextView);

                    // The builder's handlers are empty; the save handler is attached to the
                    // positive button after show(), so the dialog closes only when that handler
                    // calls dismiss().
                    final AlertDialog alertDialog = new AlertDialog.Builder(mViewerActivity)
                            .setTitle(R.string.add_favorite_dialog_title)
                            .setView(frameLayout)
                            .setPositiveButton(R.string.add_favorite_dialog_save_button_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setNegativeButton(R.string.add_favorite_dialog_cancel_button_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create();

                    alertDialog.show();

                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Marks creation as pending, which disables the add and presentation
                            // buttons until onFavoriteCreationFinished.
                            mCreatingFavoriteItem = true;

                            updateToolBarButtonVisualStates();

                            Editable nameTextEditable = itemNameEditTextView.getText();

                            String nameText = nameTextEditable != null ? nameTextEditable.toString() : null;

                            if (nameText == null || nameText.trim().isEmpty()) {
                                // A blank name is replaced by a numbered one; with 4 favorites
                                // saved, the new one is named "Favorite 5".
                                nameText = "Favorite " + (modelManager.getBookmarkManager().GetFavoriteList().size() + 1);
                            }

                            mListener.createNewFavorite(nameText);

                            alertDialog.dismiss();

                            // Shrinks the card to navigation height; this does nothing when the
                            // user cannot adjust the height.
                            setCardState(CardState.NavigationMode, true);
                        }
                    });

                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                        }
                    });

                    // Focuses the field and forces the soft keyboard open so the user can type at
                    // once.
                    itemNameEditTextView.requestFocus();

                    InputMethodManager imm = (InputMethodManager) mViewerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });

        mToolBarButtonHomeView = new ToolBarButton((ImageView) findViewById(R.id.tool_bar_button_home_view),
                R.drawable.ic_home_normal, R.drawable.ic_home_disabled, R.drawable.ic_home_pressed);
        // Home, fit and actual size each first shrink the card to navigation height, then forward
        // the command to the listener.
        mToolBarButtonHomeView.getImageView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setCardState(CardState.NavigationMode, true);

                if (mListener != null) {
                    mListener.onHomeViewClicked();
                }
            }
        });

        mToolBarButtonFitToScreen = new ToolBarButton((ImageView) findViewById(R.id.tool_bar_button_fit_to_screen),
                R.drawable.ic_fit_to_screen_normal, R.drawable.ic_fit_to_screen_disabled, R.drawable.ic_fit_to_screen_pressed);
        mToolBarButtonFitToScreen.getImageView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setCardState(CardState.NavigationMode, true);

                if (mListener != null) {
                    mListener.onFitToScreenClicked();
                }
            }
        });

        mToolBarButtonActualSize = new ToolBarButton((ImageView) findViewById(R.id.tool_bar_button_actual_size),
                R.drawable.ic_actual_size_normal, R.drawable.ic_actual_size_disabled, R.drawable.ic_actual_size_pressed);
        mToolBarButtonActualSize.getImageView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setCardState(CardState.NavigationMode, true);

                if (mListener != null) {
                    mListener.onActualSizeClicked();
                }
            }
        });

        mToolBarButtonStartPresentation = new ToolBarButton((ImageView) findViewById(R.id.tool_bar_button_start_presentation),
                R.drawable.ic_start_presentation_mode_normal, R.drawable.ic_start_presentation_mode_disabled, R.drawable.ic_start_presentation_mode_pressed);
        // Counts the items a presentation would show for the current view type; History is not a
        // valid source, so nothing is sent for it.
        mToolBarButtonStartPresentation.getImageView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    ModelManager modelManager = ModelManager.Get();
                    BookmarkManager bookmarkManager = modelManager.getBookmarkManager();
                    boolean validViewMode = false;
                    PresentationController.BookmarkItemType bookmarkItemType = null;
                    int itemCount = 0;
                    int videoCount = 0;

                    switch (mCurrentViewType) {
                        case Favorite: {
                            bookmarkItemType = PresentationController.BookmarkItemType.Favorite;

                            if (bookmarkManager != null) {
                                validViewMode = true;

                                ArrayList<HistoryItem> favoriteItems = bookmarkManager.GetFavoriteList();

                                // Hidden favorites are not counted.
                                for (int i = 0; i < favoriteItems.size(); i++) {
                                    HistoryItem historyItem = favoriteItems.get(i);

                                    if (historyItem.isVisible()) {
                                        itemCount++;
                                    }
                                }
                            }
                        } break;

                        case Gallery: {
                            bookmarkItemType = PresentationController.BookmarkItemType.Gallery;

                            validViewMode = true;

                            // Gallery counts need a current 3D model id; without one both counts
                            // stay 0, but the presentation is still requested.
                            String modelId = getCurrentModel3dId();

                            if (modelId != null) {
                                for (int i = 0; i < mGalleryImageList.size(); i++) {
                                    GalleryImage galleryImage = mGalleryImageList.get(i);

                                    // With no bookmark manager every image counts as visible;
                                    // videos and still images are counted separately.
                                    if (bookmarkManager == null || bookmarkManager.isGalleryItemVisible(modelId, i)) {
                                        if (galleryImage.isIsVideo()) {
                                            videoCount++;
                                        } else {
                                            itemCount++;
                                        }
                                    }
                                }
                            }
                        } break;

                        default: {
                        } break;
                    }

                    if (validViewMode) {
                        mListener.onStartPresentation(bookmarkItemType, itemCount, videoCount);
                    }
                }
            }
        });

        int toolbarButtonHorizontalGapInPx;

        // Landscape phone cards outside popup mode spread the buttons by 8% of the screen width,
        // e.g. 0.08 * 2000 px = 160 px; all other cases use the fixed gap dimension.
        if (mInPopupMode || UIUtils.isTablet(getContext()) || !landscape) {
            toolbarButtonHorizontalGapInPx = getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_tool_bar_button_horizontal_gap);
        } else {
            float percent = 0.08f;

            toolbarButtonHorizontalGapInPx = (int) (percent * displayMetrics.widthPixels);
        }

        // The last button, start presentation, keeps its layout margin.
        setMarginRight(mToolBarButtonAddFavorite.getImageView(), toolbarButtonHorizontalGapInPx);
        setMarginRight(mToolBarButtonHomeView.getImageView(), toolbarButtonHorizontalGapInPx);
        setMarginRight(mToolBarButtonFitToScreen.getImageView(), toolbarButtonHorizontalGapInPx);
        setMarginRight(mToolBarButtonActualSize.getImageView(), toolbarButtonHorizontalGapInPx);

        // Reserve for the list below the toolbar: twice the toolbar height, used in the minimum
        // height of non-draggable cards and in the initial partially-covered height.
        mMinBookmarkListHeightInPx = 2 * mToolBarHeightInPx;

        mBookmarkNormalListView = (ListView) findViewById(R.id.bookmark_normal_list);
        mBookmarkNormalListView.setDivider(null);

        mBookmarkEditListContainerView = (LinearLayout) findViewById(R.id.bookmark_edit_list_container);

        mBookmarkEditListView = (BookmarkCardDragListView) findViewById(R.id.bookmark_edit_list);
        // Dragging is vertical only; the adapters pass dragOnLongPress false, so rows move only by
        // their grab handle.
        mBookmarkEditListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        mBookmarkEditListView.setCanDragHorizontally(false);
        mBookmarkEditListView.setDragEnabled(true);
        // Empty listener until setupFavoriteView installs one that writes moves to the bookmark
        // manager; the gallery and history edit lists clear it.
        mBookmarkEditListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {

            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {

            }
        });
        // A tap on the drag list commits any title edit in progress.
        mBookmarkEditListView.setOnTapListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                exitBookmarkItemTitleEditMode();
            }
        });

        mEmptyListInfoLabelTextView = (TextView) findViewById(R.id.empty_list_info_label);

        int bottomBarNonMarginHeightInPx;

        {
            // Button height is the text size plus padding on both sides. The bar adds vertical
            // padding twice and its bottom margin, and the top margin is added only to the full
            // height, so the minimized card can leave it out.
            int textHeightInPx = getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_bottom_bar_button_text_size);
            int paddingInPx = getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_bottom_bar_button_padding);
            int buttonHeightInPx = textHeightInPx + 2 * paddingInPx;
            int paddingVerticalInPx = getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_bottom_bar_padding_vertical);
            bottomBarNonMarginHeightInPx = buttonHeightInPx + 2 * paddingVerticalInPx + getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_bottom_bar_margin_bottom);

            mBottomBarHeightInPx = getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_bottom_bar_margin_top) + bottomBarNonMarginHeightInPx;

            mBottomBarView = (RelativeLayout) findViewById(R.id.bottom_bar);

            mBottomBarViewSelectorContainer = (LinearLayout) findViewById(R.id.bottom_bar_view_selector_container);

            mBottomBarButtonFavorite = (IconTextView) findViewById(R.id.bottom_bar_button_favorite);
            // The bottom-bar buttons switch the view type, which rebuilds the list for the current
            // mode.
            mBottomBarButtonFavorite.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setViewType(ViewType.Favorite);
                }
            });

            mBottomBarButtonGallery = (IconTextView) findViewById(R.id.bottom_bar_button_gallery);
            mBottomBarButtonGallery.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setViewType(ViewType.Gallery);
                }
            });

            mBottomBarButtonHistory = (IconTextView) findViewById(R.id.bottom_bar_button_history);
            mBottomBarButtonHistory.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setViewType(ViewType.History);
                }
            });
        }

        {
            int textHeightInPx = getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_delete_all_button_text_size);
            int paddingVerticalInPx = getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_edit_command_bar_padding_vertical);
            int editCommandBarNonMarginHeightInPx = textHeightInPx + 2 * paddingVerticalInPx;

            mEditCommandBarHeightInPx = getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_edit_command_bar_margin_top) + editCommandBarNonMarginHeightInPx +
                    getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_edit_command_bar_margin_bottom);

            mDeleteAllButton = (TextView) findViewById(R.id.delete_all_button);
            mDeleteAllButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Bulk clearing exists only for favorites and history, and only when the edit
                    // list has items.
                    if (mCurrentViewType != ViewType.Favorite && mCurrentViewType != ViewType.History) {
                        return;
                    }

                    final ModelManager modelManager = ModelManager.Get();

                    if (mBookmarkEditListView.getAdapter() == null || mBookmarkEditListView.getAdapter().getItemCount() <= 0) {
                        return;
                    }

                    final AlertDialog alertDialog = new AlertDialog.Builder(mViewerActivity)
                            .setTitle(R.string.bookmark_delete_all_title)
                            .setPositiveButton(R.string.bookmark_manager_favorite_delete_all, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setNegativeButton(R.string.bookmark_manager_favorite_delete_all_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create();

                    alertDialog.show();

                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // After clearing, the list is rebuilt empty; the favorite callback and
                    // onAfterBookmarkItemsDeleted then return the card to normal mode.
                    positiveButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mCurrentViewType == ViewType.Favorite || mCurrentViewType == ViewType.History) {
                                switch (mCurrentViewType) {
                                    case Favorite:
                                        modelManager.getBookmarkManager().removeAllFavorites();
                                        break;

                                    case History:
                                        modelManager.getBookmarkManager().removeAllHistory();
                                        break;

                                    default:
                                        break;
                                }

                                updateCurrentBookmarkList();
                            }

                            alertDialog.dismiss();

                            if (mListener != null && mCurrentViewType == ViewType.Favorite) {
                                mListener.onAllFavoriteItemsDeleted();
                            }

                            onAfterBookmarkItemsDeleted();
                        }
                    });

                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                        }
                    });
                }
            });
        }

        // Navigation height fits the title bar, toolbar and bottom bar with no room for the list;
        // e.g. 44 + 60 + 56 + 12 hidden = 172 px.
        mNavigationModeHeightInPx = mTitleBarHeightInPx + mToolBarHeightInPx + mBottomBarHeightInPx + mCardViewBottomHiddenSpaceInPx;
        mPartiallyCoveredModeHeightInPx = mTitleBarHeightInPx + mToolBarHeightInPx + mMinBookmarkListHeightInPx +
                mBottomBarHeightInPx + mCardViewBottomHiddenSpaceInPx;

        // When the screen height is known, the partially-covered height becomes 60% of it, e.g.
        // 1152 px on a 1920 px tall screen, replacing the sum above.
        if (displayMetrics.heightPixels > 0) {
            float portion = 0.6f;
            mPartiallyCoveredModeHeightInPx = (int) (portion * displayMetrics.heightPixels);
        }

        // Routes row activations to the host by item type; the 3D, expansion and height callbacks
        // have empty bodies in this card.
        mItemEventListener = new BookmarkItemEventListener() {
            @Override
            public void onBookmarkItemActivated(BookmarkItem bookmarkItem) {
                if (mListener != null) {
                    switch (bookmarkItem.getType()) {
                        case Favorite: {
                            mListener.onFavoriteItemSelected(bookmarkItem.getHistoryItem());
                        } break;

                        case Gallery: {
                            mListener.onGalleryItemSelected(bookmarkItem.getGalleryItemIndex());
                        } break;

                        case History: {
                            mListener.onHistoryItemSelected(bookmarkItem.getHistoryItem());
                        } break;

                        default: {

                        } break;
                    }
                }
            }

            @Override
            public void showIn3D(BookmarkItem bookmarkItem) {
            }

            @Override
            public void onBookmarkItemExpandedStateChanged(BookmarkItemBase bookmarkItemBase) {

            }

            @Override
            public void onBookmarkItemHeightChanged(BookmarkItemBase bookmarkItemBase, int position, int intendedItemHeightInPx) {

            }
        };

        // Each card owns a store and starts its worker at once; closeCard and onDetachedFromWindow
        // stop it.
        mHistoryPreviewImageStore = new HistoryPreviewImageStore(getContext());
        mHistoryPreviewImageStore.startImageThread();

        // A draggable card can shrink to just the title bar without its bottom margin plus the
        // bottom bar without its top margin; other cards keep the toolbar and the minimum list
        // space.
        if (!mInPopupMode && mSlideInDirection == SlideInDirection.Bottom) {
            mMinCardHeightInPx = titleBarMinHeightInPx + bottomBarNonMarginHeightInPx;
        } else {
            mMinCardHeightInPx = mTitleBarHeightInPx + mToolBarHeightInPx + mMinBookmarkListHeightInPx + mBottomBarHeightInPx;
        }

        // The hidden strip is part of the card's height, so the visible part keeps the minimum
        // size.
        mMinCardHeightInPx += mCardViewBottomHiddenSpaceInPx;

        if (!mInPopupMode) {
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) mCardView.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);

            int cardViewTopMarginInPx = 0;
            int cardViewBottomMarginInPx = 0;
            int cardRoundRadiusResId = 0;

            // A bottom card is left-aligned with the card corner radius. A sidebar card is
            // top-aligned at the popup width, with vertical margins and the sidebar radius.
            switch (mSlideInDirection) {
                case Bottom: {
                    layoutParams.addRule(landscape ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_LEFT);

                    cardRoundRadiusResId = R.dimen.bookmark_card_view_corner_round_radius_card;
                } break;

                case Right: {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.width = (int) getResources().getDimension(R.dimen.bookmark_card_view_popup_width);

                    cardViewTopMarginInPx = getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_sidebar_mode_margin_top);
                    cardViewBottomMarginInPx = getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_sidebar_mode_margin_bottom);
                    cardRoundRadiusResId = R.dimen.bookmark_card_view_corner_round_radius_sidebar;
                } break;
            }

            layoutParams.topMargin = cardViewTopMarginInPx;
            layoutParams.bottomMargin = cardViewBottomMarginInPx;

            mCardView.setLayoutParams(layoutParams);
            mCardView.setRadius(getResources().getDimensionPixelSize(cardRoundRadiusResId));

            mBookmarkCardMainContainer.setBackgroundResource(
                    mSlideInDirection == SlideInDirection.Right ? R.drawable.bookmark_card_view_background_sidebar : R.drawable.bookmark_card_view_background_card);

            mTitleBarView.setBackgroundResource(
                    mSlideInDirection == SlideInDirection.Right ? R.drawable.bookmark_card_view_title_bar_background_sidebar : R.drawable.bookmark_card_view_title_bar_background_card);

            int mainContainerRightPaddingInPx = 0;

            // Bottom cards start at navigation height; sidebar cards are FreeSizing and get right
            // padding equal to their corner radius.
            switch (mSlideInDirection) {
                case Bottom: {
                    setCardState(CardState.NavigationMode, false);

                } break;

                case Right: {
                    mCardState = CardState.FreeSizing;

                    // The right padding, matched by an equal translationX below, keeps the
                    // sidebar's right-side strip past the screen edge.
                    mainContainerRightPaddingInPx = getResources().getDimensionPixelSize(R.dimen.bookmark_card_view_corner_round_radius_sidebar);
                } break;
            }

            mBookmarkCardMainContainer.setPadding(0, 0, mainContainerRightPaddingInPx, 0);

            // Slide-in. A bottom card starts one card height down and rises to rest at the
            // hidden-strip offset, e.g. height 172 and strip 12 move from 172 to 12. A sidebar
            // card does the same horizontally.
            if (animateOpening) {
                RelativeLayout.LayoutParams cardViewLayoutParams = (LayoutParams) mCardView.getLayoutParams();

                switch (mSlideInDirection) {
                    case Bottom: {
                        int cardViewHeight = cardViewLayoutParams.height;

                        mCardView.setTranslationY(cardViewHeight);

                        mCardView.animate()
                                .translationYBy(-(cardViewHeight - mCardViewBottomHiddenSpaceInPx))
                                .setDuration(CARD_OPENING_ANIMATION_LENGTH_MS)
                                .setInterpolator(new DecelerateInterpolator())
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The end action pins the exact resting offset after the
                                        // relative translation.
                                        mCardView.setTranslationY(mCardViewBottomHiddenSpaceInPx);
                                    }
                                })
                                .start();
                    } break;

                    case Right: {
                        int cardViewWidth = cardViewLayoutParams.width;

                        int paddingRight = mBookmarkCardMainContainer.getPaddingRight();

                        mCardView.setTranslationX(cardViewWidth);

                        mCardView.animate()
                                .translationXBy(-(cardViewWidth - mBookmarkCardMainContainer.getPaddingRight()))
                                .setDuration(CARD_OPENING_ANIMATION_LENGTH_MS)
                                .setInterpolator(new DecelerateInterpolator())
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCardView.setTranslationX(mBookmarkCardMainContainer.getPaddingRight());
                                    }
                                })
                                .start();
                    } break;
                }
            } else {
                // Without animation, the card is placed directly at its resting offset.
                switch (mSlideInDirection) {
                    case Bottom: {
                        mCardView.setTranslationY(mCardViewBottomHiddenSpaceInPx);
                    } break;

                    case Right: {
                        mCardView.setTranslationX(mBookmarkCardMainContainer.getPaddingRight());
                    } break;
                }
            }
        }

        // setMode first builds the list for no view type, then setViewType picks favorites for
        // hyper models and gallery otherwise and rebuilds it.
        setMode(Mode.Normal);

        updateViewTypeSelectorButtonEnabledVisibleStates();

        setViewType(isHyperModel() ? ViewType.Favorite : ViewType.Gallery);

        // Deferred until after layout, because the card's measured height is 0 before then.
        post(new Runnable() {
            @Override
            public void run() {
                updateCardHeightDependentControlVisibilities(false);
            }
        });
    }

    /**
     * Points the popup arrow at the anchor's horizontal middle; rightMargin runs from the card's
     * right edge to the arrow's right edge. E.g. holder 0 to 1000, margin 16, anchor middle 820
     * and arrow 24 give 1000 - 16 - 820 - 12 = 152 px. The anchor's parent is taken as the card
     * holder.
     */
    public void setPopupAnchorView(View view) {
        if (!mInPopupMode) {
            return;
        }

        int[] coords = new int[2];
        view.getLocationOnScreen(coords);
        int musThingMidX = coords[0] + view.getWidth()/2;

        int[] cardHolderCoords = new int[2];
        View cardHolder = (View) view.getParent();
        cardHolder.getLocationOnScreen(cardHolderCoords);
        int musCardHolderMaxX = cardHolderCoords[0] + cardHolder.getWidth();

        int arrowSize = (int) getResources().getDimension(R.dimen.bookmark_card_view_popup_arrow_size);
        int rightMargin = (musCardHolderMaxX - getCardViewMarginInPx()) - musThingMidX - arrowSize/2;

        RelativeLayout.LayoutParams layoutParams = (LayoutParams) mPopupArrow.getLayoutParams();
        layoutParams.rightMargin = rightMargin;
        mPopupArrow.setLayoutParams(layoutParams);
        mPopupArrow.bringToFront();

        cardHolder.requestLayout();
        cardHolder.invalidate();
    }

    private int getCardViewMarginInPx() {
        return mInPopupMode ? (int) getResources().getDimension(R.dimen.bookmark_card_view_popup_margin) : 0;
    }

    /**
     * With animation (non-popup only), the card collapses or slides out and then calls itself
     * without animation. The non-animated path hands resources off or releases them, hides the
     * card in the activity and runs onCompletion.
     */
    public void closeCard(boolean animate, final PreviewImageResources previewImageResourcesForReowning, final Runnable onCompletion) {
        mIsClosing = true;

        if (animate && !mInPopupMode) {
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) mCardView.getLayoutParams();

            switch (mSlideInDirection) {
                case Bottom: {
                    // A bottom card shrinks its height to 0, refreshing bar visibilities each
                    // frame; ending and cancelling both finish the close.
                    final ValueAnimator heightAnimator = ValueAnimator.ofInt(layoutParams.height, 0);
                    heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int cardHeight = (Integer) animation.getAnimatedValue();

                            RelativeLayout.LayoutParams layoutParams = (LayoutParams) mCardView.getLayoutParams();
                            layoutParams.height = cardHeight;
                            mCardView.setLayoutParams(layoutParams);

                            updateCardHeightDependentControlVisibilities(false);
                        }
                    });

                    heightAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);

                            closeCard(false, previewImageResourcesForReowning, onCompletion);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            closeCard(false, previewImageResourcesForReowning, onCompletion);
                        }
                    });

                    heightAnimator.setDuration(CARD_CLOSING_ANIMATION_LENGTH_MS);
                    heightAnimator.setInterpolator(new DecelerateInterpolator());
                    heightAnimator.start();
                } break;

                case Right: {
                    final int cardWidth = layoutParams.width;

                    // A sidebar slides right by its width before finishing the close.
                    mCardView.animate()
                            .translationXBy(cardWidth)
                            .setDuration(CARD_CLOSING_ANIMATION_LENGTH_MS)
                            .setInterpolator(new DecelerateInterpolator())
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    mCardView.setTranslationX(cardWidth);

                                    closeCard(false, previewImageResourcesForReowning, onCompletion);
                                }
                            })
                            .start();
                } break;
            }
        } else {
            // Stops the worker without freeing bitmaps and moves the store and gallery list to the
            // holder, nulling the fields so later releaseResources calls leave them alone.
            if (previewImageResourcesForReowning != null) {
                if (mHistoryPreviewImageStore != null) {
                    mHistoryPreviewImageStore.requestImageThreadStop(false);

                    previewImageResourcesForReowning.historyPreviewImageStore = mHistoryPreviewImageStore;
                    mHistoryPreviewImageStore = null;
                }

                previewImageResourcesForReowning.galleryImageList = mGalleryImageList;
                mGalleryImageList = null;
            } else {
                releaseResources();
            }

            mViewerActivity.hideBookmarkCardView(false, null);

            if (onCompletion != null) {
                onCompletion.run();
            }
        }
    }

    /**
     * Stops the worker and frees all bitmaps once it exits; after a handoff the store field is
     * null and this does nothing.
     */
    public void releaseResources() {
        if (mHistoryPreviewImageStore != null) {
            mHistoryPreviewImageStore.requestImageThreadStop(true);
        }
    }

    public CardState getCardState() {
        return mCardState;
    }

    /**
     * Maps a state to one of three fixed heights; PartiallyCovered and FreeSizing share a height.
     * setCardHeight then records the state, so requesting NavigationMode stores FreeSizing unless
     * the height is raised to the minimum.
     */
    public void setCardState(CardState cardState, boolean animate) {
        if (mUserCanAdjustHeight) {
            switch (cardState) {
                case Minimized: {
                    setCardHeight(mMinCardHeightInPx, animate);
                } break;

                case NavigationMode: {
                    setCardHeight(mNavigationModeHeightInPx, animate);
                } break;

                case PartiallyCovered:
                case FreeSizing: {
                    setCardHeight(mPartiallyCoveredModeHeightInPx, animate);
                } break;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Leaving the window stops the worker and frees bitmaps unless closeCard already handed
        // the store off.
        releaseResources();
    }

    public void onConfigurationChanged() {
        updateCardHeightDependentControlVisibilities(false);
    }

    public void onViewModeChanged() {
        updateToolBarButtonVisualStates();
    }

    /**
     * Returns true when a title edit was active, so the caller can treat the tap as handled.
     * runOnUiThread runs the save at once on the UI thread and posts it otherwise.
     */
    public boolean onModelTapped() {
        if (mEditedFavoriteItemViewHolder != null) {
            mViewerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exitBookmarkItemTitleEditMode();
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Re-enables creation and the toolbar, and reloads the favorites list so the new item appears.
     */
    public void onFavoriteCreationFinished() {
        mCreatingFavoriteItem = false;

        updateToolBarButtonVisualStates();

        if (mCurrentViewType == ViewType.Favorite) {
            reloadCurrentView();
        }
    }

    /**
     * Called back by the gallery controller after the loadImages started in setupGalleryView; it
     * replaces the image list and rebuilds the gallery list.
     */
    public void onGalleryImageGenerationFinished(ArrayList<GalleryImage> galleryImages) {
        hideEmptyListInfoLabel();

        mGalleryImageList = galleryImages;

        fillGalleryItemList();
    }

    /**
     * Leaves edit mode once the edit list is empty, then refreshes whether the edit button is
     * enabled.
     */
    private void onAfterBookmarkItemsDeleted() {
        if (mBookmarkEditListView != null && mBookmarkEditListView.getAdapter() != null) {
            if (mBookmarkEditListView.getAdapter().getItemCount() == 0) {
                setMode(Mode.Normal);
            }
        }

        updateEditModeButtonEnabledState();
    }

    /**
     * Clamps the height to between mMinCardHeightInPx and 99% of this view's height and records
     * the state. E.g. with the view 1000 px tall, a request of 1200 becomes 990. The upper bound
     * is skipped while the view is unmeasured (height 0).
     */
    private void setCardHeight(int cardHeightInPx, boolean animate) {
        if (!mUserCanAdjustHeight) {
            return;
        }

        mLastIntendedCardHeightInPx = cardHeightInPx;

        int maxHeightInPx = (int) (0.99f * getHeight());

        if (cardHeightInPx < mMinCardHeightInPx) {
            mCardState = CardState.Minimized;

            cardHeightInPx = mMinCardHeightInPx;
        } else if (maxHeightInPx > 0 && cardHeightInPx > maxHeightInPx) {
            mCardState = CardState.FreeSizing;

            cardHeightInPx = maxHeightInPx;
        } else {
            mCardState = CardState.FreeSizing;
        }

        if (animate) {
            // Animates from the current layout height, refreshing the bar visibilities on each
            // frame.
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) mCardView.getLayoutParams();
            int oldCardHeight = layoutParams.height;

            final ValueAnimator heightAnimator = ValueAnimator.ofInt(oldCardHeight, cardHeightInPx);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int cardHeight = (Integer) animation.getAnimatedValue();

                    RelativeLayout.LayoutParams layoutParams = (LayoutParams) mCardView.getLayoutParams();
                    layoutParams.height = cardHeight;
                    mCardView.setLayoutParams(layoutParams);

                    updateCardHeightDependentControlVisibilities(false);
                }
            });

            heightAnimator.setDuration(CARD_HEIGHT_SNAPPING_ANIMATION_LENGTH_MS);
            heightAnimator.setInterpolator(new DecelerateInterpolator());
            heightAnimator.start();
        } else {
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) mCardView.getLayoutParams();
            layoutParams.height = cardHeightInPx;

            mCardView.setLayoutParams(layoutParams);

            updateCardHeightDependentControlVisibilities(false);
        }
    }

    /**
     * Below navigation height, the card snaps to whichever of the navigation or minimized heights
     * is nearer, with ties going to minimized. E.g. nav 400, min 150 and current 300 give
     * distances 100 and 150, so it snaps to 400. At or above navigation height it stays as
     * FreeSizing.
     */
    private void animateHeightToSnapPositions() {
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) mCardView.getLayoutParams();
        int oldCardHeight = layoutParams.height;
        int newCardHeight = oldCardHeight;

        if (oldCardHeight < mNavigationModeHeightInPx) {
            int navigationModeDiff = mNavigationModeHeightInPx - oldCardHeight;
            int minimizedModeDiff = oldCardHeight - mMinCardHeightInPx;

            if (navigationModeDiff < minimizedModeDiff) {
                newCardHeight = mNavigationModeHeightInPx;

                mCardState = CardState.NavigationMode;
            } else {
                newCardHeight = mMinCardHeightInPx;

                mCardState = CardState.Minimized;
            }
        } else {
            mCardState = CardState.FreeSizing;
        }

        if (newCardHeight != oldCardHeight) {
            final ValueAnimator heightAnimator = ValueAnimator.ofInt(oldCardHeight, newCardHeight);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int cardHeight = (Integer) animation.getAnimatedValue();

                    RelativeLayout.LayoutParams layoutParams = (LayoutParams) mCardView.getLayoutParams();
                    layoutParams.height = cardHeight;
                    mCardView.setLayoutParams(layoutParams);

                    updateCardHeightDependentControlVisibilities(false);
                }
            });

            heightAnimator.setDuration(CARD_HEIGHT_SNAPPING_ANIMATION_LENGTH_MS);
            heightAnimator.setInterpolator(new DecelerateInterpolator());
            heightAnimator.start();
        }
    }

    /**
     * Fits the controls to the card's measured height, e.g. 300 px minus 172 px of bars leaves 128
     * px. Non-draggable cards always show the toolbar and list; draggable ones hide the toolbar
     * below zero leftover space and both lists at zero or less.
     */
    private void updateCardHeightDependentControlVisibilities(boolean animate) {
        int cardViewHeightInPx = mCardView.getHeight();

        mTitleBarView.setVisibility(View.VISIBLE);

        int spaceUnderToolBarInPx = cardViewHeightInPx - (mTitleBarHeightInPx + mToolBarHeightInPx + mBottomBarHeightInPx + mCardViewBottomHiddenSpaceInPx);

        int toolBarVisibility = mUserCanAdjustHeight && spaceUnderToolBarInPx < 0 ? View.GONE : View.VISIBLE;

        if (animate) {
            setVisibilityWithAnimation(mToolBarView, toolBarVisibility, 200L);
        } else {
            mToolBarView.clearAnimation();
            mToolBarView.setVisibility(toolBarVisibility);
        }

        int viewSelectorVisibility = isViewSelectorButtonBarVisible() ? View.VISIBLE : View.GONE;

        if (animate) {
            setVisibilityWithAnimation(mBottomBarViewSelectorContainer, viewSelectorVisibility, NORMAL_EDIT_VIEW_FADE_DURATION_MS);
        } else {
            mBottomBarViewSelectorContainer.clearAnimation();
            mBottomBarViewSelectorContainer.setVisibility(viewSelectorVisibility);
        }

        updateDeleteAllButtonVisibility(animate);

        int normalListVisibility = mMode == Mode.Normal ? View.VISIBLE : View.GONE;

        if (mUserCanAdjustHeight && spaceUnderToolBarInPx <= 0) {
            normalListVisibility = View.GONE;

        }

        if (animate) {
            setVisibilityWithAnimation(mBookmarkNormalListView, normalListVisibility, NORMAL_EDIT_VIEW_FADE_DURATION_MS);
        } else {
            mBookmarkNormalListView.clearAnimation();
            mBookmarkNormalListView.setVisibility(normalListVisibility);
        }

        int editListVisibility = mMode == Mode.Edit ? View.VISIBLE : View.GONE;

        if (mUserCanAdjustHeight && spaceUnderToolBarInPx <= 0) {
            editListVisibility = View.GONE;
        }

        if (animate) {
            setVisibilityWithAnimation(mBookmarkEditListContainerView, editListVisibility, NORMAL_EDIT_VIEW_FADE_DURATION_MS);
        } else {
            mBookmarkEditListContainerView.clearAnimation();
            mBookmarkEditListContainerView.setVisibility(editListVisibility);
        }

        // The visible edit list is sized to exactly the leftover space below the toolbar, never
        // negative.
        if (editListVisibility == View.VISIBLE) {
            int editListHeightInPx = spaceUnderToolBarInPx >= 0 ? spaceUnderToolBarInPx : 0;

            LinearLayout.LayoutParams bookmarkItemHolderLayoutParams = (LinearLayout.LayoutParams) mBookmarkEditListView.getLayoutParams();
            bookmarkItemHolderLayoutParams.height = editListHeightInPx;
            mBookmarkEditListView.setLayoutParams(bookmarkItemHolderLayoutParams);
        }

        updateEmptyListInfoLabelVisibility(animate);
    }

    /**
     * Non-hyper models keep the edit button's space but never show it; otherwise it shows only in
     * Normal mode.
     */
    private void updateEditModeButtonVisibleState() {
        mSwitchToEditModeButton.setVisibility(isHyperModel() ?
                (mMode == Mode.Normal ? View.VISIBLE : View.GONE) : View.INVISIBLE);
    }

    private boolean isViewSelectorButtonBarVisible() {
        return mMode == Mode.Normal;
    }

    private void updateDeleteAllButtonVisibility(boolean animate) {
        boolean viewSelectorButtonBarVisible = isViewSelectorButtonBarVisible();

        // Shown only in Edit mode for favorites or history with items. Otherwise it is GONE when
        // the selector bar shows (Normal mode) and INVISIBLE in Edit mode, keeping the bottom
        // bar's height.
        boolean deleteAllButtonApplicable = (mMode == Mode.Edit) && (mCurrentViewType == ViewType.Favorite || mCurrentViewType == ViewType.History) &&
                (mBookmarkEditListView.getAdapter() != null && mBookmarkEditListView.getAdapter().getItemCount() > 0);

        int deleteAllVisibility = deleteAllButtonApplicable ? View.VISIBLE : (viewSelectorButtonBarVisible ? View.GONE : View.INVISIBLE);

        if (animate) {
            setVisibilityWithAnimation(mDeleteAllButton, deleteAllVisibility, NORMAL_EDIT_VIEW_FADE_DURATION_MS);
        } else {
            mDeleteAllButton.clearAnimation();
            mDeleteAllButton.setVisibility(deleteAllVisibility);
        }
    }

    /**
     * The label is hidden whenever the active list is hidden; otherwise it moves to the intended
     * visibility, changing only when that differs.
     */
    private void updateEmptyListInfoLabelVisibility(boolean animate) {
        View bookmarkList = mMode == Mode.Normal ? mBookmarkNormalListView : mBookmarkEditListContainerView;
        int visibility = bookmarkList.getVisibility();

        if (visibility != View.VISIBLE) {
            if (animate) {
                setVisibilityWithAnimation(mEmptyListInfoLabelTextView, View.GONE, NORMAL_EDIT_VIEW_FADE_DURATION_MS);
            } else {
                mEmptyListInfoLabelTextView.clearAnimation();
                mEmptyListInfoLabelTextView.setVisibility(View.GONE);
            }
        } else {
            if (mEmptyListInfoLabelTextView.getVisibility() != mEmptyListInfoLabelTextViewIntendedVisibility) {
                if (animate) {
                    setVisibilityWithAnimation(mEmptyListInfoLabelTextView, mEmptyListInfoLabelTextViewIntendedVisibility, NORMAL_EDIT_VIEW_FADE_DURATION_MS);
                } else {
                    mEmptyListInfoLabelTextView.clearAnimation();
                    mEmptyListInfoLabelTextView.setVisibility(mEmptyListInfoLabelTextViewIntendedVisibility);
                }
            }
        }
    }

    /**
     * Fades only when crossing to or from VISIBLE. Hiding fades alpha to 0 and applies GONE or
     * INVISIBLE at the end, and showing restarts from alpha 0. A switch between GONE and INVISIBLE
     * is applied at once.
     */
    private void setVisibilityWithAnimation(final View view, final int visibility, long animationDurationInMs) {
        boolean visibleBefore = view.getVisibility() == View.VISIBLE;
        boolean visibleAfter = visibility == View.VISIBLE;

        if (visibleBefore != visibleAfter) {
            view.clearAnimation();

            if (visibleAfter) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(0.0f);
                view.animate().alpha(1.0f).setDuration(animationDurationInMs).start();
            } else {
                view.setAlpha(1.0f);
                view.animate().alpha(0.0f).setDuration(animationDurationInMs).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(visibility);
                    }
                }).start();
            }
        } else {
            if (!visibleAfter && view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Order matters: the mode and title are updated before setupViewTypeSpecificList builds the
     * list for the new mode, and visibilities are refreshed last, once the right list exists.
     * Leaving edit mode hides the keyboard.
     */
    private void setMode(Mode mode) {
        mEditedFavoriteItemViewHolder = null;

        if (mMode == Mode.Edit && mode != Mode.Edit) {
            InputMethodManager imm = (InputMethodManager) mViewerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }

        mMode = mode;

        setVisibilityWithAnimation(mCloseButton, !mInPopupMode && mMode == Mode.Normal ? View.VISIBLE : View.GONE, NORMAL_EDIT_VIEW_FADE_DURATION_MS);
        mCloseEditModeButton.setText(mode == Mode.Normal ? R.string.bookmark_card_view_edit_button_text : R.string.bookmark_card_view_done_button_text);
        updateEditModeButtonVisibleState();
        mCloseEditModeButton.setVisibility(mode == Mode.Edit ? View.VISIBLE : View.GONE);

        updateTitleText();

        switch (mMode) {
            case Edit: {
                int orientation = LinearLayoutManager.VERTICAL;
                boolean reverseLayout = false;
                // Edit mode gets a fresh vertical layout manager each time it is entered.
                mBookmarkEditListView.setLayoutManager(new LinearLayoutManager(mViewerActivity, orientation, reverseLayout));

                // Hidden until the list setup below calls updateDeleteAllButtonVisibility with the
                // new adapter.
                mDeleteAllButton.setVisibility(View.INVISIBLE);
            } break;
            default:
                break;
        }

        setupViewTypeSpecificList();

        updateCardHeightDependentControlVisibilities(true);
    }

    /**
     * The title is chosen by view type and mode; it is empty when no view type is set yet, as
     * during init's first setMode.
     */
    private void updateTitleText() {
        int textId = 0;

        if (mCurrentViewType != null) {
            switch (mCurrentViewType) {
                case Favorite: {
                    textId = mMode == Mode.Edit ? R.string.bookmark_card_view_title_favorite_edit : R.string.bookmark_card_view_title_favorite_normal;
                } break;

                case Gallery: {
                    textId = mMode == Mode.Edit ? R.string.bookmark_card_view_title_gallery_edit : R.string.bookmark_card_view_title_gallery_normal;
                } break;

                case History: {
                    textId = mMode == Mode.Edit ? R.string.bookmark_card_view_title_history_edit : R.string.bookmark_card_view_title_history_normal;
                } break;
            }
        }

        String title = textId == 0 ? "" : getResources().getString(textId);
        mTitleTextView.setText(title);
    }

    public ViewType getViewType() {
        return mCurrentViewType;
    }

    /**
     * Updates the title, toolbar and bottom-bar highlight, then rebuilds the list;
     * reloadCurrentView calls this with the same type to refresh.
     */
    public void setViewType(ViewType viewType) {
        mCurrentViewType = viewType;

        mEditedFavoriteItemViewHolder = null;

        updateTitleText();

        updateToolBarButtonVisualStates();

        int normalColor = getResources().getColor(R.color.bookmark_card_view_bottom_bar_button_normal_text_color);
        int selectedColor = getResources().getColor(R.color.bookmark_card_view_bottom_bar_button_selected_text_color);

        mBottomBarButtonFavorite.setTextColor(viewType == ViewType.Favorite ? selectedColor : normalColor);
        mBottomBarButtonGallery.setTextColor(viewType == ViewType.Gallery ? selectedColor : normalColor);
        mBottomBarButtonHistory.setTextColor(viewType == ViewType.History ? selectedColor : normalColor);

        Drawable selectedDrawable = getResources().getDrawable(R.drawable.bookmark_card_view_bottom_bar_selected_button_background);

        mBottomBarButtonFavorite.setBackground(viewType == ViewType.Favorite ? selectedDrawable : null);
        mBottomBarButtonGallery.setBackground(viewType == ViewType.Gallery ? selectedDrawable : null);
        mBottomBarButtonHistory.setBackground(viewType == ViewType.History ? selectedDrawable : null);

        setupViewTypeSpecificList();
    }

    /**
     * Add favorite works only on the favorites view with no creation pending; home works only in
     * 3D, actual size only in 2D. Presentation needs a non-empty normal list on favorites or
     * gallery, so this is rerun after each adapter change.
     */
    private void updateToolBarButtonVisualStates() {
        mToolBarButtonAddFavorite.setEnabled(mCurrentViewType == ViewType.Favorite && !mCreatingFavoriteItem);
        mToolBarButtonHomeView.setEnabled(mViewerActivity.getMode() == ViewerActivity.MODE.MODE_3D);
        mToolBarButtonFitToScreen.setEnabled(true);
        mToolBarButtonActualSize.setEnabled(mViewerActivity.getMode() == ViewerActivity.MODE.MODE_2D);
        mToolBarButtonStartPresentation.setEnabled(mCurrentViewType != ViewType.History && mBookmarkNormalListView.getAdapter() != null &&
                !mBookmarkNormalListView.getAdapter().isEmpty() && !mCreatingFavoriteItem);
    }

    /**
     * Non-hyper models offer only the gallery; the other two buttons are disabled and INVISIBLE so
     * the gallery button keeps its position.
     */
    private void updateViewTypeSelectorButtonEnabledVisibleStates() {
        boolean isHyperModel = isHyperModel();

        if (isHyperModel) {
            mBottomBarButtonFavorite.setEnabled(true);
            mBottomBarButtonFavorite.setVisibility(View.VISIBLE);
        } else {
            mBottomBarButtonFavorite.setEnabled(false);
            mBottomBarButtonFavorite.setVisibility(View.INVISIBLE);
        }

        mBottomBarButtonGallery.setEnabled(true);
        mBottomBarButtonGallery.setVisibility(View.VISIBLE);

        if (isHyperModel) {
            mBottomBarButtonHistory.setEnabled(true);
            mBottomBarButtonHistory.setVisibility(View.VISIBLE);
        } else {
            mBottomBarButtonHistory.setEnabled(false);
            mBottomBarButtonHistory.setVisibility(View.INVISIBLE);
        }
    }

    private void updateCurrentBookmarkList() {
        setupViewTypeSpecificList();
    }

    /**
     * In Normal mode the old adapter is removed first, so the toolbar and edit button see an empty
     * list until the per-type setup installs the new one. In Edit mode the normal list keeps its
     * adapter, which the edit button state still reads.
     */
    private void setupViewTypeSpecificList() {
        if (mMode == Mode.Normal) {
            mBookmarkNormalListView.setAdapter(null);

            updateToolBarButtonVisualStates();
        }

        hideEmptyListInfoLabel();

        if (mCurrentViewType != null) {
            switch (mCurrentViewType) {
                case Favorite: {
                    setupFavoriteView();
                } break;

                case Gallery: {
                    setupGalleryView();
                } break;

                case History: {
                    setupHistoryView();
                } break;
            }
        }

        updateEditModeButtonEnabledState();
    }

    public void reloadCurrentView() {
        setViewType(mCurrentViewType);
    }

    /**
     * In Normal mode hidden favorites are skipped; in Edit mode every favorite is kept. Returns an
     * empty list without a bookmark manager or for non-hyper models.
     */
    private ArrayList<BookmarkRow> collectFavoriteItemsForNormalList() {
        ArrayList<BookmarkRow> itemList = new ArrayList<>();

        ModelManager modelManager = ModelManager.Get();
        BookmarkManager bookmarkManager = modelManager.getBookmarkManager();

        if (bookmarkManager != null && isHyperModel()) {
            ArrayList<HistoryItem> favoriteItems = bookmarkManager.GetFavoriteList();

            for (int i = 0; i < favoriteItems.size(); i++) {
                HistoryItem historyItem = favoriteItems.get(i);

                if (mMode == Mode.Normal && !historyItem.isVisible()) {
                    continue;
                }

                itemList.add(new BookmarkItem(BookmarkItem.ItemType.Favorite, historyItem));
            }
        }

        return itemList;
    }

    /**
     * Pairs each favorite with its index in the collected list; in Edit mode nothing is skipped,
     * so that is also its index in the manager's favorite list.
     */
    private ArrayList<Pair<Integer, HistoryItem>> collectFavoriteItemsForEditList() {
        ArrayList<BookmarkRow> itemList = collectFavoriteItemsForNormalList();

        ArrayList<Pair<Integer, HistoryItem>> editItemList = new ArrayList<>();

        for (int i = 0; i < itemList.size(); i++) {
            BookmarkRow row = itemList.get(i);

            if (row.getRowType() == BookmarkRow.RowType.Bookmark) {
                BookmarkItem bookmarkItem = (BookmarkItem) row;
                HistoryItem historyItem = bookmarkItem.getHistoryItem();

                editItemList.add(new Pair<Integer, HistoryItem>(i, historyItem));
            }
        }

        return editItemList;
    }

    /**
     * Normal mode lists visible favorites in a HistoryBookmarkAdapter. Edit mode lists all
     * favorites on the drag list and forwards each finished drag to moveFavoriteItem with its from
     * and to positions.
     */
    private void setupFavoriteView() {
        if (mMode == Mode.Normal) {
            ArrayList<BookmarkRow> bookmarkRows = collectFavoriteItemsForNormalList();
            int previewImageHeightInPx = getPreviewImageHeight(mViewerActivity);

            mBookmarkNormalListView.setAdapter(new HistoryBookmarkAdapter(ViewType.Favorite, getContext(), bookmarkRows,
                    mHistoryPreviewImageStore, mItemEventListener, previewImageHeightInPx, HistoryBookmarkAdapter.ItemVisualStyle.Normal, this));

            updateToolBarButtonVisualStates();

            if (bookmarkRows.isEmpty()) {
                showEmptyListInfoLabel(getResources().getString(R.string.favorite_list_is_empty));
            }
        } else if (mMode == Mode.Edit) {
            ArrayList<Pair<Integer, HistoryItem>> editItemList = collectFavoriteItemsForEditList();

            mHistoryEditListAdapter = new DraggableListViewHistoryItemAdapter(ViewType.Favorite, editItemList,
                    R.layout.bookmark_card_edit_list_item, R.id.drag_handle, false);
            mBookmarkEditListView.setAdapter(mHistoryEditListAdapter, true);
            mBookmarkEditListView.setCustomDragItem(null);
            mBookmarkEditListView.setDragListListener(new DragListView.DragListListener() {
                @Override
                public void onItemDragStarted(int position) {

                }

                @Override
                public void onItemDragging(int itemPosition, float x, float y) {

                }

                @Override
                public void onItemDragEnded(int fromPosition, int toPosition) {
                    ModelManager modelManager = ModelManager.Get();
                    modelManager.getBookmarkManager().moveFavoriteItem(fromPosition, toPosition);
                }
            });

            updateDeleteAllButtonVisibility(true);
        }
    }

    private void exitBookmarkItemTitleEditMode() {
        // Does nothing when no title is being edited.
        if (mEditedFavoriteItemViewHolder != null) {
            saveFavoriteItemTitle(mEditedFavoriteItemViewHolder);
        }
    }

    /**
     * Writes a non-blank title to the bookmark manager and shows it; a blank entry keeps the old
     * title. Clearing focus fires the focus listener again, which the mSavingTitleText guard turns
     * into a no-op.
     */
    private void saveFavoriteItemTitle(DraggableListViewHistoryItemAdapter.ViewHolder vh) {
        if (mCurrentViewType != ViewType.Favorite) {
            return;
        }

        if (vh.itemView.getTag() == null) {
            return;
        }

        if (vh.mSavingTitleText) {
            return;
        }

        vh.mSavingTitleText = true;

        Integer positionIndex = (Integer) vh.itemView.getTag();
        // The list position follows drag-reorders, so it identifies the favorite to rename.
        Integer bookmarkIndex = positionIndex;

        Editable titleTextEditable = vh.mTitleEditBox.getText();

        String titleText = titleTextEditable != null ? titleTextEditable.toString() : null;
        boolean applyNewName = titleText != null && !titleText.trim().isEmpty();

        if (applyNewName) {
            ModelManager modelManager = ModelManager.Get();
            modelManager.getBookmarkManager().setFavoriteItemName(bookmarkIndex, titleText);
        }

        vh.mTitleEditBox.clearFocus();

        InputMethodManager imm = (InputMethodManager) mViewerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(vh.mTitleEditBox.getWindowToken(), 0);

        if (applyNewName) {
            vh.mTitle.setText(titleText);
        }

        // Switches back to the TextView whether or not a new name was applied.
        vh.mTitleViewSwitcher.setDisplayedChild(EDIT_ITEM_VIEW_SWITCHER_TEXTVIEW_CHILD_INDEX);

        vh.mSavingTitleText = false;

        mEditedFavoriteItemViewHolder = null;
    }

    /**
     * With a current 3D model, or any non-hyper model, and an unrestricted controller, this either
     * starts a reload that later calls onGalleryImageGenerationFinished or fills from the existing
     * list when not loading. Otherwise, or while loading, the list is reset to empty.
     */
    private void setupGalleryView() {
        String modelId = getCurrentModel3dId();

        boolean needToGenerateGalleryImageList = false;

        if (modelId != null || !isHyperModel()) {
            GalleryController galleryController = mViewerActivity.getViewer3D().getGalleryController();

            if (galleryController == null || galleryController.isRestricted()) {
                needToGenerateGalleryImageList = true;
            } else {
                if (galleryController.isReloadNeeded()) {
                    // Shows a progress message until the controller calls back with the images.
                    showEmptyListInfoLabel(getResources().getString(R.string.generating_gallery_item_thumbnails));

                    galleryController.setBookmarkCardView(this);
                    galleryController.setImageSizes();
                    galleryController.loadImages();
                    galleryController.setReloadNeeded(false);
                } else {
                    if (!galleryController.isLoadingImages()) {
                        fillGalleryItemList();
                    } else {
                        needToGenerateGalleryImageList = true;
                    }
                }
            }
        } else {
            needToGenerateGalleryImageList = true;
        }

        if (needToGenerateGalleryImageList) {
            mGalleryImageList = new ArrayList<>();

            fillGalleryItemList();
        }
    }

    /**
     * Normal mode lists only images the bookmark manager marks visible for the current 3D model;
     * Edit mode lists all of them, paired with their index, for the visibility toggles.
     */
    private void fillGalleryItemList() {
        if (mMode == Mode.Normal) {
            ModelManager modelManager = ModelManager.Get();
            BookmarkManager bookmarkManager = modelManager.getBookmarkManager();

            ArrayList<GalleryImage> galleryImages = new ArrayList<>();

            String modelId = getCurrentModel3dId();

            if (modelId != null || !isHyperModel()) {
                for (int i = 0; i < mGalleryImageList.size(); i++) {
                    GalleryImage galleryImage = mGalleryImageList.get(i);

                    if (bookmarkManager == null || bookmarkManager.isGalleryItemVisible(modelId, i)) {
                        galleryImages.add(galleryImage);
                    }
                }
            }

            mBookmarkNormalListView.setAdapter(new GalleryBookmarkAdapter(getContext(), galleryImages));

            updateToolBarButtonVisualStates();

            // The empty check looks at the full list, so when every image is hidden the list is
            // empty but shows no message. Hyper models without a current 3D item are told to
            // switch to 3D.
            if (mGalleryImageList.isEmpty()) {
                if (modelId == null && isHyperModel()) {
                    showEmptyListInfoLabel(getResources().getString(R.string.switch_to_3d_to_see_gallery_items));
                } else {
                    showEmptyListInfoLabel(getResources().getString(R.string.gallery_list_is_empty));
                }
            }
        } else if (mMode == Mode.Edit) {
            ArrayList<Pair<Integer, GalleryImage>> itemList = new ArrayList<>();

            for (int i = 0; i < mGalleryImageList.size(); i++) {
                GalleryImage galleryImage = mGalleryImageList.get(i);

                itemList.add(new Pair<>(i, galleryImage));
            }

            mGalleryEditListAdapter = new DraggableListViewGalleryItemAdapter(itemList, R.layout.bookmark_card_edit_list_item, R.id.drag_handle, false);
            mBookmarkEditListView.setAdapter(mGalleryEditListAdapter, true);
            mBookmarkEditListView.setCustomDragItem(null);
            mBookmarkEditListView.setDragListListener(null);
        }

        updateEditModeButtonEnabledState();
    }

    private void setupHistoryView() {
        ArrayList<BookmarkRow> bookmarkRows = new ArrayList<>();

        ModelManager modelManager = ModelManager.Get();
        BookmarkManager bookmarkManager = modelManager.getBookmarkManager();

        if (bookmarkManager != null && isHyperModel()) {
            ArrayList<HistoryItem> historyItems = bookmarkManager.GetHistoryList();

            // History is shown newest first by walking the manager's list backwards.
            for (int i = historyItems.size() - 1; i >= 0; i--) {
                HistoryItem historyItem = historyItems.get(i);

                bookmarkRows.add(new BookmarkItem(BookmarkItem.ItemType.History, historyItem));
            }
        }

        if (mMode == Mode.Normal) {
            int previewImageHeightInPx = getPreviewImageHeight(mViewerActivity);

            mBookmarkNormalListView.setAdapter(new HistoryBookmarkAdapter(ViewType.History, getContext(), bookmarkRows,
                    mHistoryPreviewImageStore, mItemEventListener, previewImageHeightInPx, HistoryBookmarkAdapter.ItemVisualStyle.Normal, this));

            updateToolBarButtonVisualStates();

            if (bookmarkRows.isEmpty()) {
                showEmptyListInfoLabel(getResources().getString(R.string.history_list_is_empty));
            }
        } else if (mMode == Mode.Edit) {
            ArrayList<Pair<Integer, HistoryItem>> editItemList = new ArrayList<>();

            for (int i = 0; i < bookmarkRows.size(); i++) {
                BookmarkRow row = bookmarkRows.get(i);

                if (row.getRowType() == BookmarkRow.RowType.Bookmark) {
                    BookmarkItem bookmarkItem = (BookmarkItem) row;
                    HistoryItem historyItem = bookmarkItem.getHistoryItem();

                    // Pairs keep each entry's index in the manager's list: the row at position i
                    // came from index size - 1 - i, e.g. with 5 entries row 0 maps to 4.
                    editItemList.add(new Pair<Integer, HistoryItem>(bookmarkRows.size() - 1 - i, historyItem));
                }
            }

            mHistoryEditListAdapter = new DraggableListViewHistoryItemAdapter(ViewType.History, editItemList,
                    R.layout.bookmark_card_edit_list_item, R.id.drag_handle, false);
            mBookmarkEditListView.setAdapter(mHistoryEditListAdapter, true);
            mBookmarkEditListView.setCustomDragItem(null);
            mBookmarkEditListView.setDragListListener(null);
        }
    }

    /**
     * Shows a ready thumbnail at once; otherwise it clears the view and polls every 50 ms. The
     * view's bitmap tag holds the current polling runnable, so rebinding the view replaces or
     * clears the tag and ends older polls.
     */
    public static void loadHistoryPreviewImage(final ZoomRectImageView previewImageView, final HistoryPreviewImageStore previewImageStore, final String previewImageId) {
        // Clearing the tag first stops any poll left over from this view's previous binding.
        previewImageView.setTag(R.id.bitmap_tag_id, null);

        HistoryPreviewImage historyPreviewImage = previewImageStore.getImage(previewImageId);

        if (historyPreviewImage != null) {
            previewImageView.setImageBitmap(historyPreviewImage.getBitmap().getBitmap());

            if (historyPreviewImage instanceof History2DPreviewImage) {
                History2DPreviewImage history2DPreviewImage = (History2DPreviewImage) historyPreviewImage;

                setZoomRectsOnImage(previewImageView, history2DPreviewImage);
            } else if (historyPreviewImage instanceof History3DPreviewImage) {
                History3DPreviewImage history3DPreviewImage = (History3DPreviewImage) historyPreviewImage;

                // 3D previews have no zoom rectangles, so any from a previous binding are cleared.
                previewImageView.setZoomRects(null, null, -1f, -1f);
            }
        } else {
            previewImageView.setZoomRects(null, null, -1f, -1f);
            previewImageView.setImageBitmap(null);

            // Polls the store until the image is generated, as long as the view is still bound to this request
            Runnable checkForThumbnailRunnable = new Runnable() {
                @Override
                public void run() {
                    // Another binding owns this view now, so the poll ends without rescheduling.
                    if (previewImageView.getTag(R.id.bitmap_tag_id) != this) {
                        return;
                    }

                    HistoryPreviewImage historyPreviewImage = previewImageStore.getImage(previewImageId);

                    if (historyPreviewImage != null) {
                        GSBitmap bitmap = historyPreviewImage.getBitmap();
                        previewImageView.setImageBitmap(bitmap.getBitmap());

                        if (historyPreviewImage instanceof History2DPreviewImage) {
                            History2DPreviewImage history2DPreviewImage = (History2DPreviewImage) historyPreviewImage;

                            setZoomRectsOnImage(previewImageView, history2DPreviewImage);
                        } else if (historyPreviewImage instanceof History3DPreviewImage) {
                            History3DPreviewImage history3DPreviewImage = (History3DPreviewImage) historyPreviewImage;

                            previewImageView.setZoomRects(null, null, -1f, -1f);
                        }
                    } else {
                        previewImageView.postDelayed(this, BOOKMARK_PREVIEW_IMAGE_UPDATE_WAIT_TIME_MS);
                    }
                }
            };

            previewImageView.setTag(R.id.bitmap_tag_id, checkForThumbnailRunnable);
            previewImageView.post(checkForThumbnailRunnable);
        }
    }

    /**
     * Null rect lists count as empty. When the absolute and normalized lists differ in length they
     * cannot be paired, so all normalized rects are drawn unfiltered; otherwise a pair is kept
     * only if the publisher item reports its absolute rect visible.
     */
    private static void setZoomRectsOnImage(ZoomRectImageView previewImageView, History2DPreviewImage history2DPreviewImage) {
        ArrayList<float[]> absoluteZoomRects = history2DPreviewImage.getAbsoluteZoomRects();

        if (absoluteZoomRects == null) {
            absoluteZoomRects = new ArrayList<>();
        }

        ArrayList<float[]> normalizedZoomRects = history2DPreviewImage.getNormalizedZoomRects();

        if (normalizedZoomRects == null) {
            normalizedZoomRects = new ArrayList<>();
        }

        if (normalizedZoomRects.size() != absoluteZoomRects.size()) {
            previewImageView.setZoomRects(history2DPreviewImage.getBitmap(), history2DPreviewImage.getNormalizedZoomRects(),
                    history2DPreviewImage.getNormalizedPaperWidth(), history2DPreviewImage.getNormalizedPaperHeight());
        } else {
            ArrayList<float[]> filteredZoomRects = new ArrayList<>();

            PublisherItem2D publisherItem2D = history2DPreviewImage.getPublisherItem();

            int zoomCount = normalizedZoomRects.size();

            for (int i = 0; i < zoomCount; i++) {
                float[] absoluteZoomRect = absoluteZoomRects.get(i);
                float[] normalizedZoomRect = normalizedZoomRects.get(i);

                float x1 = absoluteZoomRect[0];
                float y1 = absoluteZoomRect[1];
                float x2 = absoluteZoomRect[2];
                float y2 = absoluteZoomRect[3];

                // The rect is passed to the visibility check in x1, y2, x2, y1 order.
                float[] zoomRectPoints = {x1, y2, x2, y1};
                if (publisherItem2D.isZoomRectVisible(zoomRectPoints)) {
                    filteredZoomRects.add(normalizedZoomRect);
                }
            }

            previewImageView.setZoomRects(history2DPreviewImage.getBitmap(), filteredZoomRects,
                    history2DPreviewImage.getNormalizedPaperWidth(), history2DPreviewImage.getNormalizedPaperHeight());
        }
    }

    /**
     * Only bookmark rows get an id and a request; the row's position is passed along as the
     * adapter index.
     */
    private static void addHistoryItemPreviewImagesToQueue(HistoryPreviewImageStore previewImageStore, ArrayList<BookmarkRow> bookmarkRows) {
        for (int i = 0; i < bookmarkRows.size(); i++) {
            BookmarkRow row = bookmarkRows.get(i);

            if (row.getRowType() == BookmarkRow.RowType.Bookmark) {
                BookmarkItem bookmarkItem = (BookmarkItem) row;
                HistoryItem historyItem = bookmarkItem.getHistoryItem();

                bookmarkItem.setPreviewImageId(getHistoryPreviewImageId(historyItem));

                addPreviewImageRequestForHistoryItem(previewImageStore, historyItem, i);
            }
        }
    }

    /**
     * 2D ids are the thumbnail path followed by each absolute zoom-rect coordinate, so one sheet
     * with different zooms gets separate images; e.g. path P with rect {1, 2, 3, 4} gives
     * "P_1.0_2.0_3.0_4.0". 3D ids are the preview path, and other types return null.
     */
    public static String getHistoryPreviewImageId(HistoryItem historyItem) {
        String previewImageId = null;

        if (historyItem instanceof HistoryItem2D) {
            HistoryItem2D historyItem2D = (HistoryItem2D) historyItem;

            // The request is built only for its zoom-rect lists, and building it also fills an
            // empty thumbnail path, so it must run before that path is read below.
            History2DPreviewImageRequest previewImageRequest = prepareHistory2DPreviewImageRequest(historyItem2D, null, -1);

            previewImageId = historyItem2D.getThumbnailPath();

            ArrayList<float[]> absoluteZoomRects = previewImageRequest.getAbsoluteZoomRects();

            if (absoluteZoomRects != null) {
                for (int j = 0; j < absoluteZoomRects.size(); j++) {
                    float[] absoluteZoomRect = absoluteZoomRects.get(j);

                    for (int k = 0; k < absoluteZoomRect.length; k++) {
                        previewImageId += "_" + absoluteZoomRect[k];
                    }
                }
            }
        } else if (historyItem instanceof HistoryItem3D) {
            HistoryItem3D historyItem3D = (HistoryItem3D) historyItem;

            previewImageId = historyItem3D.getPreviewPath();
        }

        return previewImageId;
    }

    private static void addPreviewImageRequestForHistoryItem(HistoryPreviewImageStore previewImageStore, HistoryItem historyItem, int index) {
        String previewImageId = getHistoryPreviewImageId(historyItem);

        if (historyItem instanceof HistoryItem2D) {
            // 2D entries without an address get no request, because generateImage reads the
            // address's tile set.
            if (((HistoryItem2D) historyItem).getPublisherItem() == null) {
                return;
            }

            History2DPreviewImageRequest previewImageRequest = prepareHistory2DPreviewImageRequest((HistoryItem2D) historyItem, previewImageId, index);

            previewImageStore.addRequest(previewImageRequest);
        } else if (historyItem instanceof HistoryItem3D) {
            History3DPreviewImageRequest previewImageRequest = prepareHistory3DPreviewImageRequest((HistoryItem3D) historyItem, previewImageId, index);

            previewImageStore.addRequest(previewImageRequest);
        }
    }

    /**
     * Collects everything a 2D thumbnail needs: the thumbnail path, zoom rects in both units and
     * paper sizes from the item's tile set.
     */
    private static History2DPreviewImageRequest prepareHistory2DPreviewImageRequest(HistoryItem2D historyItem, String previewImageId, int index) {
        Address2D address = historyItem.getPublisherItem();

        // if thumbnail path is empty, generate and set it
        if (address != null && TextUtils.isEmpty(historyItem.getThumbnailPath())) {
            historyItem.setThumbnailPath(ModelManager.Get().getModelBase().GetPath() + "/history/" + BIMxFilePreviewQueue.md5(address.GuidString()));
        }

        // The first of several zoom rects is also stored as the item's single zoom rect.
        if (historyItem.getZoomRects() != null && historyItem.getZoomRects().size() > 0) {
            historyItem.setZoomrect(historyItem.getZoomRects().get(0));
        }

        ArrayList<float[]> absoluteZoomRects;
        ArrayList<float[]> normalizedZoomRects;

        // A single normalized rect takes precedence over the stored lists; otherwise the lists are
        // used as stored, or both stay null.
        float[] normalizedZoomrect = historyItem.getNormalizedZoomrect();

        if (normalizedZoomrect != null) {
            normalizedZoomRects = new ArrayList<>();
            normalizedZoomRects.add(normalizedZoomrect);

            float[] zoomRect = historyItem.getZoomRect();

            absoluteZoomRects = new ArrayList<>();
            absoluteZoomRects.add(zoomRect);
        } else if (historyItem.getNormZoomRects() != null) {
            normalizedZoomRects = historyItem.getNormZoomRects();
            absoluteZoomRects = historyItem.getZoomRects();
        } else {
            absoluteZoomRects = null;
            normalizedZoomRects = null;
        }

        float absolutePaperWidth = 0.0f;
        float absolutePaperHeight = 0.0f;

        float normalizedPaperWidth = 0.0f;
        float normalizedPaperHeight = 0.0f;

        // Paper sizes stay 0 when the entry has no address.
        if (address != null) {
            PublisherItem2D publisherItem2D = address.GetPublisherItem2D();
            TileSet tileset = publisherItem2D.GetTileset();

            absolutePaperWidth = tileset.GetAbsolutePaperWidth(1);
            absolutePaperHeight = tileset.GetAbsolutePaperHeight(1);

            normalizedPaperWidth = tileset.GetPaperWidth(1);
            normalizedPaperHeight = tileset.GetPaperHeight(1);
        }

        return new History2DPreviewImageRequest(previewImageId, historyItem, absoluteZoomRects, normalizedZoomRects,
                absolutePaperWidth, absolutePaperHeight, normalizedPaperWidth, normalizedPaperHeight, index);
    }

    private static History3DPreviewImageRequest prepareHistory3DPreviewImageRequest(HistoryItem3D historyItem, String previewImageId, int index) {
        String imagePath = historyItem.getPreviewPath();

        return new History3DPreviewImageRequest(previewImageId, historyItem, imagePath, index);
    }

    /**
     * Animates t from 0 to 1, moving the preview height toward full or half and, when given, the
     * command bar height. E.g. collapsing from 200 px gives 150 px at t = 0.5. The final sizes are
     * applied on end or cancel, then onCompletion runs.
     */
    private static void toggleBookmarkItemExpandedStateWithAnimation(Context context, final boolean isExpanded, IconTextView showMoreButtonView,
                                                                     ImageView previewImageView, int fullPreviewImageHeightInPx,
                                                                     FrameLayout previewImageViewContainer, RelativeLayout infoBarView,
                                                                     LinearLayout commandBarView, final Runnable onHeightChanged, final Runnable onCompletion) {
        final boolean newItemExpandedState = !isExpanded;

        showMoreButtonView.setText(context.getResources().getString(newItemExpandedState ? R.string.ICON_CHEVRON_UP : R.string.ICON_CHEVRON_DOWN));

        final int startingPreviewImageHeightInPx = ((FrameLayout.LayoutParams) previewImageView.getLayoutParams()).height;
        final int targetPreviewImageHeightInPx = (int) (fullPreviewImageHeightInPx * (newItemExpandedState ? 1.0f : BOOKMARK_ITEM_PREVIEW_IMAGE_COLLAPSED_HEIGHT));

        // The command bar is made visible first so a collapse can shrink it visibly; the end step
        // sets it GONE when collapsing.
        if (commandBarView != null) {
            commandBarView.setVisibility(View.VISIBLE);
        }

        int startingCommandBarHeightInPx = 0;
        int targetCommandBarHeightInPx = 0;

        if (commandBarView != null) {
            startingCommandBarHeightInPx = ((LayoutParams) commandBarView.getLayoutParams()).height;
            targetCommandBarHeightInPx = (int) (newItemExpandedState ? context.getResources().getDimension(R.dimen.bookmark_item_view_command_bar_height) : 0.0f);
        }

        // Re-anchors the info bar above the now visible command bar before the animation starts.
        updateInfoBarViewMainRelativeLayoutParams(infoBarView, commandBarView);

        final int finalStartingCommandBarHeightInPx = startingCommandBarHeightInPx;
        final int finalTargetCommandBarHeightInPx = targetCommandBarHeightInPx;

        final ValueAnimator heightAnimator = ValueAnimator.ofFloat(0, 1);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();

                int previewImageHeightInPx = (int) (startingPreviewImageHeightInPx + t * (targetPreviewImageHeightInPx - startingPreviewImageHeightInPx));

                {
                    FrameLayout.LayoutParams previewImageViewLayoutParams = (FrameLayout.LayoutParams) previewImageView.getLayoutParams();
                    previewImageViewLayoutParams.height = previewImageHeightInPx;
                    previewImageView.setLayoutParams(previewImageViewLayoutParams);

                    RelativeLayout.LayoutParams layoutParams = (LayoutParams) previewImageViewContainer.getLayoutParams();
                    layoutParams.height = previewImageHeightInPx;
                    previewImageViewContainer.setLayoutParams(layoutParams);
                }

                if (commandBarView != null) {
                    int commandBarHeightInPx = (int) (finalStartingCommandBarHeightInPx + t * (finalTargetCommandBarHeightInPx - finalStartingCommandBarHeightInPx));

                    RelativeLayout.LayoutParams commandBarLayoutParams = (LayoutParams) commandBarView.getLayoutParams();
                    commandBarLayoutParams.height = commandBarHeightInPx;
                    commandBarView.setLayoutParams(commandBarLayoutParams);
                }

                if (onHeightChanged != null) {
                    onHeightChanged.run();
                }
            }
        });

        final Runnable onAnimationFinished = new Runnable() {
            @Override
            public void run() {
                {
                    FrameLayout.LayoutParams previewImageViewLayoutParams = (FrameLayout.LayoutParams) previewImageView.getLayoutParams();
                    previewImageViewLayoutParams.height = targetPreviewImageHeightInPx;
                    previewImageView.setLayoutParams(previewImageViewLayoutParams);

                    RelativeLayout.LayoutParams layoutParams = (LayoutParams) previewImageViewContainer.getLayoutParams();
                    layoutParams.height = targetPreviewImageHeightInPx;
                    previewImageViewContainer.setLayoutParams(layoutParams);
                }

                if (commandBarView != null) {
                    commandBarView.setVisibility(newItemExpandedState ? View.VISIBLE : View.GONE);

                    RelativeLayout.LayoutParams commandBarLayoutParams = (LayoutParams) commandBarView.getLayoutParams();
                    commandBarLayoutParams.height = finalTargetCommandBarHeightInPx;
                    commandBarView.setLayoutParams(commandBarLayoutParams);
                }

                updateInfoBarViewMainRelativeLayoutParams(infoBarView, commandBarView);

                if (onCompletion != null) {
                    onCompletion.run();
                }
            }
        };

        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);

                onAnimationFinished.run();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                onAnimationFinished.run();
            }
        });

        heightAnimator.setDuration(ITEM_TOGGLE_HEIGHT_ANIMATION_LENGTH_MS);
        heightAnimator.setInterpolator(new DecelerateInterpolator());
        heightAnimator.start();

    }

    /**
     * The info bar sits above a visible command bar and otherwise aligns to the bottom of the
     * preview container; each branch removes the other rule so exactly one anchor applies.
     */
    private static void updateInfoBarViewMainRelativeLayoutParams(RelativeLayout infoBarView, LinearLayout commandBarView) {
        LayoutParams layoutParams = (LayoutParams) infoBarView.getLayoutParams();

        if (commandBarView != null && commandBarView.getVisibility() == View.VISIBLE) {
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.command_bar);
            layoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
        } else {
            layoutParams.removeRule(RelativeLayout.ABOVE);
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.preview_image_container);
        }

        infoBarView.setLayoutParams(layoutParams);
    }

    /**
     * Header height plus the top spacing getView applies, which differs for the first header.
     */
    public static int getBookmarkItemSectionHeaderHeight(Context context, HistoryBookmarkAdapter.ItemVisualStyle itemVisualStyle, int position) {
        int sectionHeaderHeight = context.getResources().getDimensionPixelSize(R.dimen.bookmark_card_item_section_header_height);

        int topSpacing = context.getResources().getDimensionPixelSize(position > 0 ?
                R.dimen.bookmark_card_item_section_header_title_spacing_margin_top_normal :
                R.dimen.bookmark_card_item_section_header_title_spacing_margin_top_first);

        int totalHeight = sectionHeaderHeight + topSpacing;

        return totalHeight;
    }

    /**
     * The top margin depends on the style, plus the full or half preview height as in getView.
     * context must be a ViewerActivity or the cast fails.
     */
    public static int getBookmarkItemHeight(Context context, HistoryBookmarkAdapter.ItemVisualStyle itemVisualStyle, boolean expanded) {
        int fullPreviewImageHeightInPx = getPreviewImageHeight((ViewerActivity) context);

        int previewImageMarginTopInPx = context.getResources().getDimensionPixelSize(itemVisualStyle == HistoryBookmarkAdapter.ItemVisualStyle.MarkerPopup ?
                R.dimen.bookmark_item_view_preview_image_margin_top_small :
                R.dimen.bookmark_item_view_preview_image_margin_top);

        int previewImageHeightInPx = expanded ? fullPreviewImageHeightInPx : (int) (fullPreviewImageHeightInPx * BOOKMARK_ITEM_PREVIEW_IMAGE_COLLAPSED_HEIGHT);

        return previewImageMarginTopInPx + previewImageHeightInPx;
    }

    public static int getPreviewImageHeight(ViewerActivity viewerActivity) {
        return (int) viewerActivity.getResources().getDimension(R.dimen.bookmark_item_view_preview_image_height);
    }

    private void setMarginRight(View view, int rightMarginInPx) {
        ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
        layoutParams.rightMargin = rightMarginInPx;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Only records the message and the intended visibility; the label actually shows only while
     * the active list is visible.
     */
    private void showEmptyListInfoLabel(String message) {
        mEmptyListInfoLabelTextView.setText(message);
        mEmptyListInfoLabelTextViewIntendedVisibility = View.VISIBLE;

        updateEmptyListInfoLabelVisibility(false);
    }

    private void hideEmptyListInfoLabel() {
        mEmptyListInfoLabelTextViewIntendedVisibility = View.GONE;

        updateEmptyListInfoLabelVisibility(false);
    }

    /**
     * Edit mode is enabled only when the normal list has a non-empty adapter; in Edit mode this is
     * still the adapter set before switching.
     */
    private void updateEditModeButtonEnabledState() {
        boolean adapterExists = mBookmarkNormalListView != null && mBookmarkNormalListView.getAdapter() != null;
        boolean enable = adapterExists && !mBookmarkNormalListView.getAdapter().isEmpty();

        mSwitchToEditModeButton.setEnabled(enable);

        updateEditModeButtonVisualState();
    }

    private void updateEditModeButtonVisualState() {
        int colorId = mSwitchToEditModeButton.isEnabled() ?
                R.color.bookmark_card_view_title_bar_icon_button_text_color_normal :
                R.color.bookmark_card_view_title_bar_icon_button_text_color_disabled;

        int color = getResources().getColor(colorId);
        mSwitchToEditModeButton.setTextColor(color);
    }

    private boolean isHyperModel() {
        ModelManager modelManager = ModelManager.Get();

        // Favorites and history exist only when the loaded model base is a HyperModel.
        return modelManager.getModelBase() instanceof HyperModel;
    }

    /**
     * GUID of the current 3D publisher item, or null when there is none; gallery visibility flags
     * are stored under this id.
     */
    private String getCurrentModel3dId() {
        Address3D address = BaseApplication.getInstance().getDocumentNavigation().getCurrentPublisherItem3D();

        if (address != null) {
            return address.GuidString();
        }

        return null;
    }
}
