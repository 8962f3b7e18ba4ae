/*
 * Shows a first-run welcome screen whose title, image, button and description are sized to the
 * current display, then opens ModelBrowserActivity when the user taps the start button. Layout
 * work is deferred: onCreate and onConfigurationChanged only register a one-shot global-layout
 * listener, and updateScreenLayout runs once the container has been measured. updateScreenLayout
 * derives margins and an image size from the display metrics. It also fits the title fonts to a
 * width by binary search and picks RelativeLayout rules for tablet or phone and portrait or
 * landscape. The description font shrinks one pixel at a time until the word-wrapped text fits the
 * height left over.
 */
package com.bellano.bimx;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bimx.utils.SettingsHelper;
import com.bellano.bimx.utils.UIUtils;

import java.util.ArrayList;

public class WelcomeScreenActivity extends BaseActivity {
    private final static String LOG_TAG = "WelcomeScreenActivity";

	/**
	 * Fraction of a display dimension used as the base margin. Phones apply it to the smaller
	 * dimension, so 1080x1920 gives 1080 / 8 = 135 px.
	 */
	private final static float LAYOUT_MARGIN_RATIO_PHONE = 1.0f / 8.0f;
	/**
	 * Tablets apply it to the larger dimension, so 2560x1600 gives (int) (2560 / 12) = 213 px.
	 */
	private final static float LAYOUT_MARGIN_RATIO_TABLET = 1.0f / 12.0f;
	
	/**
	 * Pixel bounds for the description text on phones. distributeTextToColumns starts at the
	 * maximum and steps down one pixel at a time toward the minimum.
	 */
	private final static int PHONE_DESCRIPTION_TEXT_MIN_FONT_SIZE = 28;
	private final static int PHONE_DESCRIPTION_TEXT_MAX_FONT_SIZE = 34;
	
	/**
	 * Same pixel bounds for tablets, a little smaller than the phone ones.
	 */
	private final static int TABLET_DESCRIPTION_TEXT_MIN_FONT_SIZE = 24;
	private final static int TABLET_DESCRIPTION_TEXT_MAX_FONT_SIZE = 30;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.welcome_screen);
		
		String bimText = getResources().getString(R.string.welcome_screen_bimx_title_bim);
		// The title is the two resource strings joined, so the span below can color exactly the
		// characters that come from the second string.
		String bimxText = bimText + getResources().getString(R.string.welcome_screen_bimx_title_x);
		Spannable spannableBimxText = new SpannableString(bimxText);
		
		// The span is only set when the combined string is non-empty; its range starts where the
		// first string ends, so only the appended part takes the letter color.
		if (spannableBimxText.length() > 0) {
			int xLetterColor = getResources().getColor(R.color.welcome_screen_bimx_x_letter_color);
			spannableBimxText.setSpan(new ForegroundColorSpan(xLetterColor), bimText.length(), bimxText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		TextView bimxTextView = (TextView) findViewById(R.id.bimx_text);
		bimxTextView.setText(spannableBimxText);

		TextView getStartedBtnView = (TextView) findViewById(R.id.get_started_button);
		getStartedBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both settings are written before the activity finishes and the next one starts,
				// so the next launch sees them already stored.
				SettingsHelper.clearFirstApplicationStartFlagAfterInstall(WelcomeScreenActivity.this);
				SettingsHelper.setAppLastStartWhatsNewVersion(WelcomeScreenActivity.this, 1);
				// finish() does not end this method, so the following intent is still built and
				// started, and this screen leaves the back stack.
				finish();
				Intent intent = new Intent(WelcomeScreenActivity.this, ModelBrowserActivity.class);
				// The launched activity receives a boolean extra that marks the launch as coming
				// from this screen.
				intent.putExtra("welcome_screen_was_shown", true);
				startActivity(intent);
			}			
		});
		
		Configuration config = getResources().getConfiguration();
		// The initial layout goes through the same deferred path as later configuration changes.
		rearrangeLayout(config);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Each configuration change registers a fresh listener, so sizes are recomputed with the
		// new display metrics after the next layout pass.
		rearrangeLayout(newConfig);
	}

	private void rearrangeLayout(Configuration newConfig) {

		// we need to do the layout rearrangement after the parent layout is measured ...
		final View mainContainer = findViewById(R.id.welcome_screen_main_container);
		// The measured container size and the button height read later are only valid after a
		// layout pass, which is why the work waits for this callback.
		mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
    		public void onGlobalLayout() {
				// The listener removes itself first. Otherwise it would fire on every later layout
				// pass, including the passes caused by the layout parameter changes made in
				// updateScreenLayout.
				mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				updateScreenLayout();
    		}
    	});
	}

	private void updateScreenLayout() {

		boolean isTablet = UIUtils.isTablet(this);
		boolean inMultiWindowMode = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// in multiwindow mode we have limited screen space
			inMultiWindowMode = isInMultiWindowMode();
		}
		boolean isLandscape = false;
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int largerDisplayDim = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
		int smallerDisplayDim = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
		
		// layout ratio margins ...
		float layoutMarginRatio = isTablet ? LAYOUT_MARGIN_RATIO_TABLET : LAYOUT_MARGIN_RATIO_PHONE;
		// Phone portrait at 1080x1920 gives 135 px, which serves as the top padding and the
		// starting value for the side and bottom margins.
		int layoutMarginX = (int) (layoutMarginRatio * (isTablet ? (float) largerDisplayDim : (float) smallerDisplayDim)); 
		
		// Integer halving, so 135 becomes 67.
		if (inMultiWindowMode) {
			// in multiwindow mode we have limited screen space
			// half margins ...
			layoutMarginX /= 2;
		}
		
		// side and bottom margins ...
		int extraMarginRight = layoutMarginX;
		int extraMarginBottom = layoutMarginX;
		int extraMarginLeft = layoutMarginX;
		// With the tablet base of 213, the sides and bottom become 106 and the top becomes 159,
		// because the compound *= truncates 159.75.
		if (isTablet && isLandscape) {
			// tablet in landscape mode: smaller side, bottom and top margins ...
			extraMarginRight = (int) (layoutMarginX * 0.5f);
			extraMarginLeft = extraMarginRight;
			extraMarginBottom = (int) (layoutMarginX * 0.5f);
			layoutMarginX *= 0.75f;
		}
		
		// in case of other device than tablet in landscape mode part of the right margin goes to the top container ...
		int topControlRightMargin = 0;
		// Except for a phone in landscape, 30 percent of the right margin moves to the top
		// container's right margin. From 135, the padding keeps (int) 94.5 = 94 and the top
		// container gets 41.
		if (isTablet || !isLandscape) {

			int reducedMarginRight = (int) (extraMarginRight * 0.7f);
			topControlRightMargin = extraMarginRight - reducedMarginRight;
			extraMarginRight = reducedMarginRight;
		}
		
		// Padding order is left, top, right, bottom, so layoutMarginX is the top padding here.
		findViewById(R.id.welcome_screen_main_container).setPadding(extraMarginLeft, layoutMarginX, extraMarginRight, extraMarginBottom);

		int bimxImageAreaWidthAndBtnHeights = 0;
		
		// This single value is the square side of the image and also the width target for both
		// title text views. Portrait at 1080 wide gives 360.
		if (isLandscape) {
			// screen width is bigger than height
			bimxImageAreaWidthAndBtnHeights = (int) (metrics.heightPixels / 4.0f);
		} else {
			bimxImageAreaWidthAndBtnHeights = (int) (metrics.widthPixels / 3.0f);
		}

		ImageView bimxImage = (ImageView) findViewById(R.id.app_image);
		// requestLayout makes the width and height written into the same LayoutParams object take
		// effect on the next pass.
		bimxImage.requestLayout();
		RelativeLayout.LayoutParams bimxImageLp = (RelativeLayout.LayoutParams) bimxImage.getLayoutParams();
		bimxImageLp.width = bimxImageAreaWidthAndBtnHeights;
		bimxImageLp.height = bimxImageAreaWidthAndBtnHeights;
		
		// The drawable depends on the application's purchase state and is re-chosen on every
		// layout update.
		int resId = BaseApplication.getInstance().isPurchased() ? R.drawable.bimx_welcome_pro : R.drawable.bimx_welcome_iap;

		bimxImage.setImageDrawable(getResources().getDrawable(resId));
		
		// bimx text view height ...
		TextView bimxTextView = (TextView) findViewById(R.id.bimx_text);
		// The title is fitted between 1 and 500 px to the image width; the returned height is also
		// written into its layout params.
		int bimxTextViewHeight = setMaxTextSizeForTextView(bimxTextView, bimxImageAreaWidthAndBtnHeights, 1, 500);
		// the welcome title font size is limited to 2/3 of the bimx text size
		int welcomeTextMaxSize = (int) (bimxTextView.getTextSize() * 0.6666667f);
		
		TextView welcomeTextView = (TextView) findViewById(R.id.welcome_screen_title);
		int welcomeTextHeight = setMaxTextSizeForTextView(welcomeTextView, bimxImageAreaWidthAndBtnHeights, 1, welcomeTextMaxSize);

		RelativeLayout.LayoutParams welcomeTextViewLp = (RelativeLayout.LayoutParams) welcomeTextView.getLayoutParams();
		welcomeTextViewLp.topMargin = 0;
		
		TextView getStartedBtnView = (TextView) findViewById(R.id.get_started_button);
		
		// The single-argument setTextSize takes scaled-pixel units, unlike the pixel sizes set
		// elsewhere in this class.
		float getStartedBtnTxtSize = 16.0f;
		if (!isTablet && isLandscape) {
			getStartedBtnTxtSize = 14.0f;
		}

		getStartedBtnView.setTextSize(getStartedBtnTxtSize);

		RelativeLayout.LayoutParams getStartedBtnLp = (RelativeLayout.LayoutParams) getStartedBtnView.getLayoutParams();
		// Only the phone-landscape layout drops the button's bottom margin, matching the condition
		// used for the top container margin above.
		if (isTablet || !isLandscape) {
			getStartedBtnLp.bottomMargin = extraMarginBottom;
		} else {
			getStartedBtnLp.bottomMargin = 0;
		}

		// getHeight is the height from the last completed layout, so this uses the size from
		// before the changes made in this method.
		int getStartedBtnHeight = getStartedBtnView.getHeight() + getStartedBtnLp.topMargin + getStartedBtnLp.bottomMargin;

		RelativeLayout topControlContainer = (RelativeLayout) findViewById(R.id.top_control_container);

		topControlContainer.requestLayout();
		topControlContainer.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
		
		topControlContainer.requestLayout();
		
		RelativeLayout.LayoutParams topControlLp = (RelativeLayout.LayoutParams) topControlContainer.getLayoutParams();

		// we don't want to use all of the screen height for description ...
		int descriptionHeight = metrics.heightPixels - (layoutMarginX + extraMarginBottom);
		if (!isTablet && isLandscape) {
			// if this is not a tablet but we are in lanscape mode then we have less vertical space
			// but we have double horizontal space because we will add one column next to the other ...
		} else {
			// text area height is the left height in other cases ...
			descriptionHeight -= (welcomeTextHeight + bimxTextViewHeight + bimxImageAreaWidthAndBtnHeights + getStartedBtnHeight);
		}
		
		RelativeLayout.LayoutParams descrScrollViewLp = 
				(RelativeLayout.LayoutParams) ((ScrollView) findViewById(R.id.description_scroll_view_container)).getLayoutParams();

		RelativeLayout.LayoutParams descrCellRight = 
				(RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.description_outer_container)).getLayoutParams();

		FrameLayout.LayoutParams descrGridContainerLp = 
				(FrameLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.description_inner_container)).getLayoutParams();
		
		// The same LayoutParams objects are reused on every configuration change, so rules from
		// the previous orientation are cleared before the new ones are added; otherwise
		// conflicting rules would pile up.
		topControlLp.removeRule(RelativeLayout.CENTER_VERTICAL);
		topControlLp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
		topControlLp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		descrCellRight.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
		descrCellRight.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		descrCellRight.removeRule(RelativeLayout.BELOW);

		descrScrollViewLp.removeRule(RelativeLayout.CENTER_VERTICAL);		
		
		// Zero in phone landscape, otherwise the share split off the right margin above.
		topControlLp.rightMargin = topControlRightMargin;
		
		// Phone portrait example: 1080 - (94 + 135) = 851 px; in phone landscape the result is
		// halved for two columns.
		int descrViewWidth = metrics.widthPixels - (extraMarginRight + extraMarginLeft);
		
		if (!isTablet && isLandscape) {
			// in landscape mode we will have two columns ...
			descrViewWidth = descrViewWidth / 2;
		}
		
		if (isLandscape) {
			if (isTablet) {
				// We position the top container to the top ...
				topControlLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				topControlLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				// The description container will be under the top container ...
				descrCellRight.addRule(RelativeLayout.BELOW, R.id.top_control_container);
				descrCellRight.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			} else {
				// Top container to the left side of the screen ... 
				topControlLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				
				topControlLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				// The top container takes the left half, minus the left margin that is already
				// part of the container padding.
				topControlLp.width = descrViewWidth - extraMarginLeft; // width to the half of the width available
				
				// ... description text to the right side ...
				descrCellRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				descrCellRight.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				descrCellRight.width = descrViewWidth; // width to the half of the width available
				// Uses the same full-height value as descriptionHeight, because in this layout the
				// description does not share vertical space with the title block.
				descrCellRight.height = metrics.heightPixels - (layoutMarginX + extraMarginBottom); // screen height without the top and bottom margins
				
				descrScrollViewLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			}
		} else {
			
			// here is the portrait ...
			
			topControlLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			topControlLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			
			// Portrait stacks the description under the top container and gives it exactly the
			// height left over from the computation above.
			descrCellRight.addRule(RelativeLayout.BELOW, R.id.top_control_container);
			descrCellRight.height = descriptionHeight;
			
			descrScrollViewLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		}

		TextView descrCellLeftTextView = (TextView) findViewById(R.id.description_text_left_column);
		descrCellLeftTextView.requestLayout();
		RelativeLayout.LayoutParams descrTextViewLp = 
				(RelativeLayout.LayoutParams) descrCellLeftTextView.getLayoutParams();
		// The left column always gets the full description width, even though the text is wrapped
		// to a fraction of it below.
		descrTextViewLp.width = descrViewWidth;
		
		TextView descrCellRightTextView = (TextView) findViewById(R.id.description_text_right_column);
		// Only the left column is used: the call below passes null for the right view and false
		// for column splitting.
		descrCellRightTextView.setVisibility(View.GONE);
		
		descrCellLeftTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		descrCellRightTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		
		
		String descrText = getResources().getString(R.string.welcome_screen_description_text);
		
		int descrTxtMinFont = isTablet ? TABLET_DESCRIPTION_TEXT_MIN_FONT_SIZE : PHONE_DESCRIPTION_TEXT_MIN_FONT_SIZE;
		int descrTxtMaxFont = isTablet ? TABLET_DESCRIPTION_TEXT_MAX_FONT_SIZE : PHONE_DESCRIPTION_TEXT_MAX_FONT_SIZE;
		
		// The wrap width fraction is 0.65 for phones unless in landscape multi-window (0.7);
		// tablets use 0.93 in landscape and 0.75 in portrait.
		float descrWidthPercent = 0.65f;
		
		if (isLandscape) {
			
			if (isTablet) {
				
				descrWidthPercent = 0.93f;
			} else {
				if (inMultiWindowMode) {
					descrWidthPercent = 0.7f;
				}
			}
		} else {
			
			if (isTablet) {
				descrWidthPercent = 0.75f;
			}
		}
		
		// Phone portrait example: (int) (0.65 * 851) = 553 px wrap width, fitted into
		// descriptionHeight with fonts from 34 down to 28 px.
		distributeTextToColumns(descrText, (int) (descrWidthPercent * descrViewWidth), descriptionHeight, descrCellLeftTextView, null, descrTxtMinFont, descrTxtMaxFont, false);
		
		// The posted runnable runs after the current layout work, so the scroll view is returned
		// to the top once the new text and sizes apply.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				ScrollView descrScrollView = (ScrollView) findViewById(R.id.description_scroll_view_container);
				descrScrollView.smoothScrollTo(0, 0);				
			}			
		});
	}

	/**
	 * Binary search over integer pixel sizes from minTextSize to maxSize for the largest size
	 * whose text right edge stays within 95 percent of maxWidth. The text view is then set to that
	 * size in pixels with no padding or font padding, and its layout height is set to the returned
	 * value.
	 */
	private int setMaxTextSizeForTextView(TextView textView, float maxWidth, int minTextSize, int maxSize) {

		CharSequence text = textView.getText();
		String str = "";
		if (text != null) {
			str = text.toString();
		}
		Paint mainPaint = new Paint();
		mainPaint.setTypeface(textView.getTypeface());
		
		Rect rc = new Rect(0, 0, 0, 0);
		Rect rect = new Rect(0, 0, 0, 0);
		
		float fontSizePixels = 0; 
		
		int min = minTextSize;
		int max = maxSize;
		while (true) {

	        // binary search for the largest font size that fits the width
			int fontsize = (min + max) / 2;
			mainPaint.setTextSize(fontsize);

			mainPaint.getTextBounds(str, 0, str.length(), rc);

			// rc.left + rc.width() is the right edge of the drawn text, measured from the start
			// position.
			if (rc.left + rc.width() > 0.95f * maxWidth) { // we found the point where the text is not fit int the width anymore
		
            	// Even the lowest remaining size is too wide, so the result is one below it, which
            	// is 0 when minTextSize is 1.
            	if (fontsize == min) { // we converged to one number
            		fontSizePixels = fontsize - 1;
            		break;
            	}
            
            	max = fontsize - 1;
            	// When the bounds meet after lowering max, that one remaining size is taken as the
            	// result without a further measurement.
            	if (min == max) {
            		fontSizePixels = max;
            		break;
            	}
			} else if (min == max) { // We found the point where the text fits in the width as much possible ...

				fontSizePixels = fontsize;
				break;
			} else {
				min = fontsize + 1;
        	}
        }
		
		// The text is measured again at the chosen size to get the height for the view.
		mainPaint.setTextSize(fontSizePixels);
		mainPaint.getTextBounds(str, 0, str.length(), rect);
		
		// Bounds are relative to the baseline, so top is negative. top = -80 and bottom = 20 give
		// 100 - (-80) = 180.
		int textViewHeight = rect.height() - rect.top;
		
		textView.setPadding(0, 0, 0, 0);
		// The pixel unit matches the size given to the Paint, so the view draws at the measured
		// size.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePixels);

	    textView.setIncludeFontPadding(false);
	    textView.setLineSpacing(0, 1);

	    RelativeLayout.LayoutParams textViewLp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
		
	    textViewLp.height = textViewHeight;

	    return textViewHeight;
	}

	// linear search variant of setMaxTextSizeForTextView
	private int setMaxTextSizeForTextViewLin(TextView textView, float maxWidth) {

		CharSequence text = textView.getText();
		String str = "";
		if (text != null) {
			str = text.toString();
		}
		Paint mainPaint = new Paint();
		mainPaint.setTypeface(textView.getTypeface());

		Rect rect = new Rect(0, 0, 0, 0);

		float fontSize = 1.0f;
		float lastFittingFontSize = 0;

		int textViewHeight = 0;

		while (true) {

			mainPaint.setTextSize(fontSize);
			mainPaint.getTextBounds(str, 0, str.length(), rect);

			// The loop leaves textViewHeight from the previous, fitting iteration, so the size and
			// height stay consistent.
			if (rect.left + rect.width() > (maxWidth - 5)) { // we found the point where the text is not fit int the width anymore
				fontSize = lastFittingFontSize;
				break;
			}

			textViewHeight = rect.height() - rect.top;

			float nextFontSize = fontSize + 1;
			if (nextFontSize > 200) {
				break;
			}

			lastFittingFontSize = fontSize;
			fontSize = nextFontSize;
		}

		textView.setPadding(0, 0, 0, 0);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

	    textView.setIncludeFontPadding(false);
	    textView.setLineSpacing(0, 1);

	    RelativeLayout.LayoutParams textViewLp = (RelativeLayout.LayoutParams) textView.getLayoutParams();

	    textViewLp.height = textViewHeight;

	    return textViewHeight;
	}

	/**
	 * Starting at the maximum font, the method wraps the text to layoutTextWidth, measures the
	 * joined lines with a StaticLayout, and lowers the size by one pixel while the height exceeds
	 * the limit. When even the minimum is too tall, the loop exits with the size one below the
	 * minimum (for example 27 for phones), while the text is still the one wrapped at the minimum.
	 */
	private void distributeTextToColumns(String descrText, int layoutTextWidth, int layoutTextHeight, TextView descrCellLeftTextView, TextView descrCellRightTextView, int descrTxtMinFont, int descrTxtMaxFont, boolean rearrangeToColumns) {

		descrCellLeftTextView.setPadding(0, 0, 0, 0);

		if (rearrangeToColumns) {
			descrCellRightTextView.setPadding(0, 0, 0, 0);
		}
		
        Paint mainPaint = new Paint();
        mainPaint.setTypeface(descrCellLeftTextView.getTypeface());

        String firstColumnText = "";
        String secondColumnText = "";
        
        String fullText = "";
        
		int fontSizeInPixels = descrTxtMaxFont;
		
		int statLayoutHeight = -1;
		
		int heightLimit = layoutTextHeight;
		if (rearrangeToColumns) {
			// In column mode two columns share the lines, so the combined text may be twice the
			// column height.
			heightLimit *= 2;
		}
		
		do {
			
			mainPaint.setTextSize(fontSizeInPixels);
			
			ArrayList<String> lines = wrapTextIntoColumn(descrText, layoutTextWidth, mainPaint);

			// Rounds up, so 7 lines give 4 in the first column and 3 in the second.
			int halfAmountOfLines = (lines.size() + 1) / 2;
			
			firstColumnText = "";
			secondColumnText = "";

			fullText = "";
			
			for (int i = 0; i < lines.size(); i++) {
				
				if (!fullText.isEmpty()) {
					// The measured full text is joined with CRLF, while the column texts use a
					// plain newline.
					fullText += "\r\n";
				}
				
				fullText += lines.get(i);
				
				if (rearrangeToColumns) {

					if (i < halfAmountOfLines) {
						if (!firstColumnText.isEmpty()) {
							firstColumnText += "\n";
						}
						
						firstColumnText += lines.get(i);
					} else {
						if (!secondColumnText.isEmpty()) {
							secondColumnText += "\n";
						}
						
						secondColumnText += lines.get(i);
					}
				}
			}
			
			// The size is set on the view before getPaint, so the StaticLayout measures with the
			// candidate size.
			descrCellLeftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeInPixels);
			
			TextPaint paint = descrCellLeftTextView.getPaint();
	        
	        // The StaticLayout rewraps at the same width, so its height reflects the view's own
	        // line breaking rather than only the count of precomputed lines.
	        StaticLayout measureStaticLayout = new StaticLayout(fullText, paint, layoutTextWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
	        statLayoutHeight = measureStaticLayout.getHeight();
		} while ((statLayoutHeight > heightLimit) && (--fontSizeInPixels >= descrTxtMinFont));
		
		// Both branches apply the final size again, because the loop's last decrement may have
		// moved it after the last measurement.
		if (rearrangeToColumns) {
			descrCellLeftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeInPixels);
			descrCellLeftTextView.setText(firstColumnText);
			
			descrCellRightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeInPixels);
			descrCellRightTextView.setText(secondColumnText);
		} else {

			descrCellLeftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeInPixels);
			descrCellLeftTextView.setText(fullText);
			
		}
	}

	/**
	 * Greedy word wrap: spaces and newlines end a word, CR characters are dropped, repeated spaces
	 * collapse, and a newline forces a break. The extra trailing space makes sure the final word
	 * is flushed inside the loop.
	 */
	private ArrayList<String> wrapTextIntoColumn(String text, int layoutTextWidth, Paint mainPaint) {
		String descrText = text + " ";
		ArrayList<String> lines = new ArrayList<String>();
		Rect rect = new Rect(0, 0, 0, 0);
		String thisLine = "";
		String thisWord = "";
		for (int i = 0; i < descrText.length(); i++) {
			char ch = descrText.charAt(i);
			
			if (ch == ' ' || ch == '\n') {
				if (!thisWord.isEmpty()) {
					String thisLineAndWord = "";
					if (!thisLine.isEmpty()) {
						thisLineAndWord = thisLine + " " + thisWord;
					} else {
						thisLineAndWord = thisWord;
					}
					
		            // The current line is measured together with the new word. If that would exceed
		            // the width, the current line goes onto the list and the word starts the next
		            // line.
		            mainPaint.getTextBounds(thisLineAndWord, 0, thisLineAndWord.length(), rect);
					// A word is only moved to a new line when the current line is non-empty, so a
					// single word wider than the width still takes a line of its own.
					if (!thisLine.isEmpty() && rect.left + rect.width() > layoutTextWidth) {
						lines.add(thisLine);
						// A newline right after an overflowing word puts that word on its own line
						// and starts the next line empty.
						if (ch == '\n') {
							lines.add(thisWord);
							thisLine = "";
						} else {
							thisLine = thisWord;
						}
					} else {
						if (ch != '\n') {
							thisLine = thisLineAndWord;
						} else {
							lines.add(thisLineAndWord);
							thisLine = "";
						}
					}
					thisWord = "";
				} else {
					// A newline with no pending word emits the current line, even when it is
					// empty. "a\n\nb" therefore becomes "a", "", "b", which keeps paragraph gaps.
					if (ch == '\n') {
						lines.add(thisLine);
						thisLine = "";
					}
				}
			} else if (ch != '\r') {
				thisWord += ch;
			}
		}
		// Flushes the last line, which the trailing space could only have extended, not emitted.
		if (!thisLine.isEmpty()) {
			lines.add(thisLine);
		}
		
		// Removes whitespace-only lines from the end only, so blank lines between paragraphs
		// remain.
		if (!lines.isEmpty()) {
			for (int i = lines.size() - 1; i >= 0; i--) {
				String line = lines.get(i);
				if (!line.trim().isEmpty()) {
					break;
				} else {
					lines.remove(i);
				}
			}
		}
		
		return lines;
	}
}
