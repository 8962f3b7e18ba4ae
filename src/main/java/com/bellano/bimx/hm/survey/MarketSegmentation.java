/*
 * Builds and runs a single-choice survey screen with seven radio-style options, the last of which
 * enables a free-text field. prepare must be called first: it inflates the layout, wires every
 * option row to onClick and fills the icon fields that the other methods read. onClick keeps
 * exactly one option marked in _optionSelected. saveInstanceState writes the choice into a Bundle,
 * and prepare reads the same keys back to restore it. surveyResult turns the choice into a result
 * code string.
 */
package com.bellano.bimx.hm.survey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellano.bimx.R;

public class MarketSegmentation extends LinearLayout implements View.OnClickListener
{
	public MarketSegmentation( Context context )
	{
		super( context );
    }

	/**
	 * Each call clears the previous content first, so the view can be prepared again without
	 * stacking layouts; the caller supplies the done and cancel handlers.
	 */
	public void prepare( Context context, Bundle savedInstanceState, View.OnClickListener doneLsnr, View.OnClickListener cancelLsnr )
	{
		removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from( context );
		RelativeLayout mainLayout = ( RelativeLayout )inflater.inflate( R.layout.market_segmentation, null );
		
		// The banner is shrunk by the display's scaledDensity; for example, a 600x200 bitmap at
		// scaledDensity 2.0 becomes 300x100.
		Bitmap img = BitmapFactory.decodeResource( getResources(), R.drawable.market_segmentation );
		DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
		Bitmap resizedImg = Bitmap.createScaledBitmap(img, (int)(img.getWidth() / metrics.scaledDensity), (int)(img.getHeight() / metrics.scaledDensity), true);
		( ( ImageView )mainLayout.findViewById( R.id.ms_banner_img ) ).setImageBitmap( resizedImg );
		// createScaledBitmap returns the source itself when the size is unchanged, so the original
		// is recycled only when a separate copy was made.
		if (img != resizedImg)
			img.recycle();
		
		( ( Button )mainLayout.findViewById( R.id.ms_done_btn ) ).setOnClickListener( doneLsnr );
		( ( Button )mainLayout.findViewById( R.id.ms_cancel_btn ) ).setOnClickListener( cancelLsnr );
		
		// -1 means no option is chosen; it is reset before wiring so a re-prepared view starts
		// empty.
		_optionSelected = -1;
		_option0Icon = prepareRadioButton( mainLayout, 0, R.id.ms_option0_icon, R.id.ms_option0_label, R.id.ms_option0_back );
		_option1Icon = prepareRadioButton( mainLayout, 1, R.id.ms_option1_icon, R.id.ms_option1_label, R.id.ms_option1_back );
		_option2Icon = prepareRadioButton( mainLayout, 2, R.id.ms_option2_icon, R.id.ms_option2_label, R.id.ms_option2_back );
		_option3Icon = prepareRadioButton( mainLayout, 3, R.id.ms_option3_icon, R.id.ms_option3_label, R.id.ms_option3_back );
		_option4Icon = prepareRadioButton( mainLayout, 4, R.id.ms_option4_icon, R.id.ms_option4_label, R.id.ms_option4_back );
		_option5Icon = prepareRadioButton( mainLayout, 5, R.id.ms_option5_icon, R.id.ms_option5_label, R.id.ms_option5_back );
		_option6Icon = prepareRadioButton( mainLayout, 6, R.id.ms_option6_icon, R.id.ms_option6_label, R.id.ms_option6_back );

		// The free-text field stays empty and disabled until option 6 is chosen.
		_otherText = ( EditText )mainLayout.findViewById( R.id.ms_option6_other_text );
		_otherText.setText( "" );
		_otherText.setEnabled( false );

		// A stored option outside 0..6 makes getOptionIcon return null, so nothing is restored.
		// The text is filled in before the simulated click, so enabling the field for option 6
		// shows the restored text.
		if ( savedInstanceState != null )
		{
			ImageView icon = getOptionIcon( savedInstanceState.getInt( "optionSelected", -1 ) );
			if ( icon != null )
			{
				String otherTxt = savedInstanceState.getString( "otherText" );
				if ( otherTxt != null )
				{
					_otherText.setText( otherTxt );
				}

				onClick( icon ); //simulate selection here
			}
		}

		addView( mainLayout );
    }

	/**
	 * v must carry an Integer tag, as set by prepareRadioButton; any other value throws when cast.
	 */
	@Override
	public void onClick( View v )
	{
		// The previous choice is unmarked before the tag is read, so a tag outside 0..6 leaves
		// nothing selected.
		ImageView icon = getOptionIcon( _optionSelected );
		if ( icon != null )
		{
			icon.setImageResource( R.drawable.ms_empty_radio );
		}
		_optionSelected = -1;

		int tag = ( ( Integer )v.getTag() );
		if ( tag >= 0 && tag <= 5 )
		{
			_optionSelected = tag;
			icon = getOptionIcon( _optionSelected );
			if ( icon != null )
			{
				icon.setImageResource( R.drawable.ms_selected_radio );
			}
			_otherText.setEnabled( false );
		}
		else if ( tag == 6 )
		{
			_optionSelected = tag;
			icon = getOptionIcon( _optionSelected);
			if ( icon != null )
			{
				icon.setImageResource( R.drawable.ms_selected_radio );
			}
			_otherText.setEnabled( true );
			_otherText.requestFocus();
			InputMethodManager imm = ( InputMethodManager )getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
			imm.showSoftInput( _otherText, InputMethodManager.SHOW_IMPLICIT );
		}
	}

	/**
	 * The keys must match the ones prepare reads; the text is saved only when option 6 is the
	 * current choice.
	 */
	public void saveInstanceState( Bundle savedInstanceState )
	{
		savedInstanceState.putInt( "optionSelected", _optionSelected );
		if ( _optionSelected == 6 )
		{
			savedInstanceState.putString( "otherText", _otherText.getText().toString() );
		}
	}
	
	/**
	 * Maps the choice to a code; for example, option 6 with text "BIM" gives "other:BIM", and -1
	 * (no choice) gives null.
	 */
	public String surveyResult()
	{
		switch ( _optionSelected )
		{
		case 0:		return "design_review";
		case 1:		return "present";
		case 2:		return "explain";
		case 3:		return "construction_review";
		case 4:		return "facility";
		case 5:		return "never_ask";
		case 6:		return "other:" + _otherText.getText().toString();
		default:	return null;
		}
	}

	/**
	 * Returns null for -1 or any number outside 0..6, which callers use to mean "no option".
	 */
	private ImageView getOptionIcon( int optionNum )
	{
		ImageView icon = null;
		switch ( optionNum )
		{
		case 0: icon = _option0Icon; break;
		case 1: icon = _option1Icon; break;
		case 2: icon = _option2Icon; break;
		case 3: icon = _option3Icon; break;
		case 4: icon = _option4Icon; break;
		case 5: icon = _option5Icon; break;
		case 6: icon = _option6Icon; break;
		}
		return icon;
	}

	/**
	 * The icon, label and background row all get the same tag and listener, so a tap on any part
	 * of a row selects the same option number.
	 */
	private ImageView prepareRadioButton( View v, int num, int iconId, int txtId, int backId )
	{
		ImageView icon = ( ImageView )v.findViewById( iconId );
		icon.setClickable( true );
		icon.setTag( Integer.valueOf( num ) );
		icon.setOnClickListener( this );

		TextView text = ( TextView )v.findViewById( txtId );
		text.setTag( Integer.valueOf( num ) );
		text.setOnClickListener( this );

		LinearLayout back = ( LinearLayout )v.findViewById( backId );
		back.setTag( Integer.valueOf( num ) );
		back.setOnClickListener( this );

		return icon;
	}
	
	private ImageView	_option0Icon;
	private ImageView	_option1Icon;
	private ImageView	_option2Icon;
	private ImageView	_option3Icon;
	private ImageView	_option4Icon;
	private ImageView	_option5Icon;
	private ImageView	_option6Icon;
	private EditText	_otherText;
	/**
	 * -1 for no choice, otherwise 0..6; changed only by onClick and prepare.
	 */
	private int			_optionSelected;
}
