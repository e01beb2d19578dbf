/*
 * Drives the custom-program dialog from start to finish, with a Phone delivering service intents
 * and advancing the main looper's clock. The first test stores a frequency and selects spinner
 * entry 0. It then clicks Start, checks that the main screen asks for the dialog for a result, and
 * hands the dialog's result back to check playback. The second test checks how unparsable text,
 * the keyboard's Done action and Back each affect the stored "customFrequency" and "customLength"
 * preferences and the result code.
 */
package com.jalvolix.binality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** J5 custom program. */
@RunWith(RobolectricTestRunner.class)
public class CustomProgramTest {

	/**
	 * Keeps the service controller it builds across run calls, so each test instance starts
	 * without a service.
	 */
	private final Phone phone = new Phone();

	/**
	 * Sets up the dialog without the main screen's intent, then overwrites both fields so the
	 * typed text, not the stored preferences, is what gets validated.
	 */
	private static CustomProgramActivity dialog(String frequency, String length) {
		CustomProgramActivity dialog = Robolectric.setupActivity(CustomProgramActivity.class);
		((EditText) dialog.findViewById(R.id.editCustomProgramFrequency)).setText(frequency);
		((EditText) dialog.findViewById(R.id.editCustomProgramLength)).setText(length);
		return dialog;
	}

	@Test
	public void customStartOpensTheDialogAndPlaysItsFlatProgram() {
		// Stored before launch so the dialog can prefill its frequency field with it.
		Phone.prefs().edit().putFloat("customFrequency", 4.5f).commit();
		BinalityActivity main = phone.launch();
		((Spinner) main.findViewById(R.id.spinnerProgram)).setSelection(0);
		// Drains the looper and queued service intents so the spinner's selection has taken effect
		// before Start is clicked.
		phone.run(0);
		main.findViewById(R.id.buttonStart).performClick();
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CustomProgramActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(1, request.requestCode);

		// Builds the dialog from the exact intent the main screen requested, as the system would.
		CustomProgramActivity dialog = Robolectric.buildActivity(CustomProgramActivity.class, request.intent).setup().get();
		EditText frequency = dialog.findViewById(R.id.editCustomProgramFrequency);
		assertEquals("4.5", frequency.getText().toString());
		// No customLength is stored, so the length field comes up as 3600.
		assertEquals("3600", Phone.text(dialog, R.id.editCustomProgramLength));
		frequency.setText("7.5");
		((EditText) dialog.findViewById(R.id.editCustomProgramLength)).setText("120");
		Phone.click(dialog, "Start");
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		// Start saves both values before finishing, so the preferences hold 7.5 and 120 before the
		// main screen ever sees the result.
		assertEquals(7.5f, Phone.prefs().getFloat("customFrequency", 0), 0);
		assertEquals(120, Phone.prefs().getInt("customLength", 0));

		// Robolectric does not return results on its own, so the dialog's result intent is passed
		// to the main screen against the original request.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		phone.run(2);
		// The seek bar's range follows the chosen 120 s length instead of 3600.
		assertEquals(120, ((SeekBar) main.findViewById(R.id.seekBar)).getMax());
		// After two seconds of clock the elapsed time reads 00:01 or 00:02, and the beat is the
		// typed 7.5 Hz over a 440 Hz base.
		Phone.assertNotification("running: 00:0[12] @ 440\\.0 \\+ 7\\.5 Hz");
	}

	@Test
	public void badTextKeepsTheStoredValueDoneSavesAndBackCancels() {
		Phone.prefs().edit().putFloat("customFrequency", 8f).putInt("customLength", 600).commit();
		// "fast" cannot be parsed, so the stored 8 stays, yet the valid 90 is still saved: each
		// field is checked and stored on its own.
		CustomProgramActivity dialog = dialog("fast", "90");
		Phone.click(dialog, "Start");
		assertEquals(dialog.getString(R.string.invalidFrequency), ShadowToast.getTextOfLatestToast());
		assertEquals(8f, Phone.prefs().getFloat("customFrequency", 0), 0);
		assertEquals(90, Phone.prefs().getInt("customLength", 0));

		dialog = dialog("9", "long");
		EditText length = dialog.findViewById(R.id.editCustomProgramLength);
		// The length field offers Done on the keyboard, and firing it finishes with RESULT_OK just
		// as Start does.
		assertEquals(EditorInfo.IME_ACTION_DONE, length.getImeOptions());
		length.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		// "long" cannot be parsed, so the length keeps 90 while the valid frequency 9 is saved.
		assertEquals(dialog.getString(R.string.invalidLength), ShadowToast.getTextOfLatestToast());
		assertEquals(9f, Phone.prefs().getFloat("customFrequency", 0), 0);
		assertEquals(90, Phone.prefs().getInt("customLength", 0));

		dialog = dialog("11", "30");
		// Back finishes with RESULT_CANCELED and saves nothing, so the frequency stays 9 rather
		// than the typed 11.
		dialog.onBackPressed();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		assertEquals(9f, Phone.prefs().getFloat("customFrequency", 0), 0);
	}
}
