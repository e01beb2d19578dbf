package com.jalvolix.binality;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric stands in for the phone. It resolves the launcher intent from the
 * manifest, creates that activity as a phone would and prints what the main screen shows.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
			Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Spinner spinner = activity.findViewById(R.id.spinnerProgram);
		StringBuilder programs = new StringBuilder();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			programs.append(i > 0 ? ", " : "").append(spinner.getAdapter().getItem(i));
		}
		System.out.println("activity:    " + launcher.getName());
		System.out.println("programs:    " + programs);
		System.out.println("selected:    " + spinner.getSelectedItem());
		System.out.println("description: " + ((TextView) activity.findViewById(R.id.textViewProgramDescription)).getText());
		System.out.println("seek bar:    max " + ((SeekBar) activity.findViewById(R.id.seekBar)).getMax() + " s");
		System.out.println("button:      " + ((Button) activity.findViewById(R.id.buttonStart)).getText());
	}
}
