/*
 * Edits the Custom program's frequency and length, stored as customFrequency and customLength in
 * binality.prefs, where BinalityService reads them when starting "Custom". onCreate fills both
 * fields from the stored values or the defaults 12 and 3600. start is reached from the button or
 * from the Done key on the length field. It saves whatever parses and finishes with RESULT_OK,
 * while Back finishes with RESULT_CANCELED and saves nothing.
 */
package com.jalvolix.binality;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

///////////////////////////////////////////////////////////////////////////////////////////////////

public class CustomProgramActivity extends Activity {
	
	///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		// Cancels with an empty data intent; the stored values stay as they were.
		setResult(Activity.RESULT_CANCELED, data);
		finish();
	}
	
    ///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.customprogram);
		SharedPreferences sp = getSharedPreferences("binality.prefs", Context.MODE_PRIVATE); 
		float frequency = sp.getFloat("customFrequency", 12);
		int length = sp.getInt("customLength", 3600);
		EditText editFreq = (EditText)findViewById(R.id.editCustomProgramFrequency);
		// Appends to the field's existing text, with the float printed by String.valueOf, for
		// example "12.0".
		editFreq.append(String.valueOf(frequency));
		EditText editLen = (EditText)findViewById(R.id.editCustomProgramLength);
		editLen.append(String.valueOf(length));
		editLen.setOnEditorActionListener(new DoneOnEditorActionListener());
	}
	
    ///////////////////////////////////////////////////////////////////////////////////////////////

	public void onClickButtonStart(View v) {
		start();
	}
	
    ///////////////////////////////////////////////////////////////////////////////////////////////

	public void start() {
		SharedPreferences.Editor spe = getSharedPreferences("binality.prefs", MODE_PRIVATE).edit();
		// Frequency
		EditText frequencyText = (EditText)findViewById(R.id.editCustomProgramFrequency);
		try {
			// If the frequency text does not parse, the stored value is kept and a toast is shown,
			// but the activity still finishes with RESULT_OK.
			spe.putFloat("customFrequency",
				Float.parseFloat(frequencyText.getText().toString()));
		} catch(NumberFormatException e) {
	   		Toast.makeText(this, R.string.invalidFrequency, Toast.LENGTH_SHORT).show();
		}
		// Length
		EditText lengthText = (EditText)findViewById(R.id.editCustomProgramLength);
		try {
			// The length must be a whole number, so "90.5" is rejected and the previous length is
			// kept.
			spe.putInt("customLength",
				Integer.parseInt(lengthText.getText().toString()));
		} catch(NumberFormatException e) {
			try {
				Toast.makeText(this, R.string.invalidLength, Toast.LENGTH_SHORT).show();
			} catch(NumberFormatException e2) {
				// invalid length, use default
				spe.putInt("customLength", 3600);
			}
		}
		// Writes asynchronously; whichever values parsed are saved together.
		spe.apply();
		Intent data = new Intent();
		setResult(Activity.RESULT_OK, data);
		finish();
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
	  @Override
	  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    boolean handled = false;
	    // Only the Done action is consumed; returning false for other actions leaves them to
	    // default handling.
	    if (actionId == EditorInfo.IME_ACTION_DONE) {
	    	start();
	      handled = true;
	    }
	    return handled;
	  }
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
}

///////////////////////////////////////////////////////////////////////////////////////////////////
