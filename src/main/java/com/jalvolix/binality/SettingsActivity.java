/*
 * Shows and edits the app's playback settings, all kept in one private SharedPreferences file
 * named by PREFS_NAME under the key constants below. onCreate copies the stored values into the
 * widgets. After that, each checkbox click, seek bar move and frequency step writes its value at
 * once with apply(). The base frequency text field is the exception: typed edits are only parsed
 * and saved in onBackPressed. Choosing a background track goes through a system picker; the
 * returned Uri arrives in onActivityResult, is stored as a string and is displayed by
 * showTrackName.
 */
package com.jalvolix.binality;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity {

	public final static String PREFS_NAME = "binality.prefs";
	public final static String prefBackgroundVolume_ = "backgroundVolume";
	public final static String prefForegroundVolume_ = "foregroundVolume";
	public final static String prefProgramSelected_ = "programSelected";
	public final static String prefCurrentPosition_ = "currentPosition";
	public final static String prefCustomLength_ = "customLength";
	public final static String prefCustomFrequency_ = "customFrequency";
	public final static String prefBaseFrequency_ = "baseFrequency";
	public final static String prefBackgroundEnabled_ = "backgroundEnabled";
	public final static String prefBackgroundRepeat_ = "backgroundRepeat";
	public final static String prefBackgroundPath_ = "backgroundPath";
	public final static String prefStreaming_ = "streaming";
	public final static String prefStatic_ = "static";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		SeekBar bgVolume = (SeekBar)findViewById(R.id.seekBarSettingsVolumeBackground);
		if (bgVolume != null) {
			bgVolume.setMax(100);
			// Volumes are stored as floats from 0 to 1 and shown on a 0 to 100 bar, so a stored
			// 0.75 puts the thumb at 75. With nothing stored, the bar starts full.
			float bgv = sp.getFloat(prefBackgroundVolume_, 1.0f);
			bgVolume.setProgress((int)(bgv * 100.0f));
			// The listener is attached after setProgress, so loading the stored value does not
			// write it straight back.
			bgVolume.setOnSeekBarChangeListener(new BackgroundVolumeBarListener());
		}
		
		SeekBar fgVolume = (SeekBar)findViewById(R.id.seekBarSettingsVolumeForeground);
		if (fgVolume != null) {
			fgVolume.setMax(100);
			float fgv = sp.getFloat(prefForegroundVolume_, 1.0f);
			fgVolume.setProgress((int)(fgv * 100.0f));
			fgVolume.setOnSeekBarChangeListener(new ForegroundVolumeBarListener());
		}

		showTrackName();
		
		CheckBox checkBoxEnable = (CheckBox)findViewById(R.id.checkBoxSettingsBackgroundTrackEnabled);
		if (checkBoxEnable != null) {
			checkBoxEnable.setChecked(sp.getBoolean(prefBackgroundEnabled_, true));
		}

		CheckBox checkBoxRepeat = (CheckBox)findViewById(R.id.checkBoxSettingsBackgroundTrackRepeat);
		if (checkBoxRepeat != null) {
			checkBoxRepeat.setChecked(sp.getBoolean(prefBackgroundRepeat_, true));
		}

		EditText editTextBaseFreq = (EditText)findViewById(R.id.editTextSettingsBaseFrequencyValue);
		if (editTextBaseFreq != null) {
			// 440 is shown when no base frequency has been stored yet.
			editTextBaseFreq.setText(String.valueOf(sp.getInt(prefBaseFrequency_, 440)));
		}
		
		CheckBox checkBoxStreaming = (CheckBox)findViewById(R.id.checkBoxStreaming);
		if (checkBoxStreaming != null) {
			checkBoxStreaming.setChecked(sp.getBoolean(prefStreaming_, false));
		}
		
		CheckBox checkBoxStatic = (CheckBox)findViewById(R.id.checkBoxStatic);
		if (checkBoxStatic != null) {
			checkBoxStatic.setChecked(sp.getBoolean(prefStatic_, false));
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request code 0 is the one onClickBackgroundTrack uses. resultCode is not checked, so
		// only a missing Intent or a missing Uri leaves the stored path as it was.
		switch(requestCode) {
		case 0:
			if (data != null) {
				Uri backgroundPath = data.getData();
				if (backgroundPath != null) {
					SharedPreferences.Editor spe = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
					// Stored as the Uri string; showTrackName parses it back for display.
					spe.putString(prefBackgroundPath_, backgroundPath.toString());
					spe.apply();
					showTrackName();
				}
			}
			break;
		}
	}


    @Override
    public void onBackPressed() {
		// Saves the typed base frequency clamped to 1..22000, so "30000" is stored as 22000 and
		// "0" as 1. Text that does not parse shows a toast and keeps the old stored value. The
		// activity still closes with RESULT_OK either way.
		EditText et = (EditText)findViewById(R.id.editTextSettingsBaseFrequencyValue);
		if (et != null) {
			SharedPreferences.Editor spe = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
			try {
				int value = Integer.parseInt(et.getText().toString());
				value = Math.max(1, Math.min(22000, value));
				spe.putInt(prefBaseFrequency_, value);
				spe.apply();
			} catch(Exception e) {
				Toast toast = Toast.makeText(this, "error - could not parse frequency", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		setResult(Activity.RESULT_OK);
        finish();
    }
	
	/**
	 * Each checkbox handler stores that box's current checked state under its own key as soon as
	 * it is clicked, so nothing waits for the activity to close.
	 */
	public void onClickBackgroundEnable(View v) {
		CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxSettingsBackgroundTrackEnabled);
		if (checkBox != null) {
			SharedPreferences.Editor spe = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
			spe.putBoolean(prefBackgroundEnabled_, checkBox.isChecked());
			spe.apply();
		}
	}

	public void OnClickStreaming(View v) {
		CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxStreaming);
		if (checkBox != null) {
			SharedPreferences.Editor spe = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
			spe.putBoolean(prefStreaming_, checkBox.isChecked());
			spe.apply();
		}
	}

	public void OnClickStatic(View v) {
		CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxStatic);
		if (checkBox != null) {
			SharedPreferences.Editor spe = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
			spe.putBoolean(prefStatic_, checkBox.isChecked());
			spe.apply();
		}
	}

	public void onClickBackgroundRepeat(View v) {
		CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxSettingsBackgroundTrackRepeat);
		if (checkBox != null) {
			SharedPreferences.Editor spe = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
			spe.putBoolean(prefBackgroundRepeat_, checkBox.isChecked());
			spe.apply();
		}
	}

	public void onClickBackgroundTrack(View v) {
		// Asks for any openable audio item through a chooser; the picked Uri comes back to
		// onActivityResult under request code 0.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("audio/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(intent, "Choose Background Audio"), 0);
	}

	public void onClickFrequencyDecrement(View v) {
		stepBaseFrequency(-1);
	}

	public void onClickFrequencyIncrement(View v) {
		stepBaseFrequency(1);
	}

	/**
	 * Adds step to the frequency in the field, then stores and shows it. Steps first, then clamps,
	 * so decrementing 1 stays at 1 and incrementing 22000 stays at 22000.
	 */
	private void stepBaseFrequency(int step) {
		EditText editText = (EditText)findViewById(R.id.editTextSettingsBaseFrequencyValue);
		if (editText != null) {
			int value;
			try {
				value = Integer.parseInt(editText.getText().toString());
			} catch(NumberFormatException e) {
				Toast toast = Toast.makeText(this, "error - could not parse frequency", Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			value += step;
			value = Math.max(1, Math.min(22000, value));
			SharedPreferences.Editor spe = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
			spe.putInt(prefBaseFrequency_, value);
			spe.apply();
			// The field is rewritten with the clamped value so the text always matches what was
			// stored.
			editText.setText(String.valueOf(value));
		}
	}

	/**
	 * Sets the track-name label from the stored path. An absent or empty path shows the default
	 * string resource, and a file Uri shows its last path segment. Any other scheme is queried
	 * through the ContentResolver for artist and title. "error" stays when the Uri has no scheme,
	 * the cursor is null or empty, or the query is refused.
	 */
	protected void showTrackName() {
		TextView trackName = (TextView)findViewById(R.id.textViewSettingsBackgroundTrackName);
		if (trackName != null) {
			SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			Uri backgroundPath = android.net.Uri.parse(sp.getString(prefBackgroundPath_, ""));

			if (backgroundPath.toString().length() > 0) {
				String scheme = backgroundPath.getScheme();
				String filename = "error";
				if (scheme != null) {
					if (scheme.equals("file")) {
						filename = backgroundPath.getLastPathSegment();
					} else {
						try {
							ContentResolver cr = getBaseContext().getContentResolver();
							Cursor c = cr.query(backgroundPath, null, null, null, null);
							if (c != null) {
								if (c.getCount() != 0) {
									int titleColumn = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
									int artistColumn = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
									if (c.moveToFirst()) {
										// keep the "error" placeholder only when no name columns exist
										if (titleColumn != -1 || artistColumn != -1) { filename = ""; }
										if (artistColumn != -1) { filename += c.getString(artistColumn); }
										// With both columns the label reads "artist - title", for
										// example "A - T"; with only one column, just that value.
										if (titleColumn != -1) { if (artistColumn != -1) { filename += " - "; } filename += c.getString(titleColumn); }
									}
								}
								c.close();
							}
						} catch (java.lang.SecurityException e) {
							Toast.makeText(this, "Error - could not resolve path the file", Toast.LENGTH_LONG).show();
						}
					}
				}
				trackName.setText(filename);
			} else { 
				trackName.setText(R.string.settingsBackgroundTrackName);
			}
		}
	}

	/**
	 * Saves on every progress change, whether or not the user made it, as a fraction of 100:
	 * progress 75 is stored as 0.75.
	 */
	public class ForegroundVolumeBarListener implements SeekBar.OnSeekBarChangeListener {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			SharedPreferences.Editor spe = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
			spe.putFloat(prefForegroundVolume_, progress / 100.0f);
			spe.apply();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
	
	/**
	 * Same mapping as the foreground listener, stored under the background volume key.
	 */
	public class BackgroundVolumeBarListener implements SeekBar.OnSeekBarChangeListener {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			SharedPreferences.Editor spe = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
			spe.putFloat(prefBackgroundVolume_, progress / 100.0f);
			spe.apply();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
	

}
