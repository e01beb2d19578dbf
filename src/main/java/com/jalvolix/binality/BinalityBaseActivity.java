/*
 * Runs the main screen of the app: the user picks a program from a spinner filled from an XML
 * resource, or loads a file into player mode, and playback is controlled by sending "start",
 * "stop", "seek" and "freq" command intents to BinalityService. The activity and the service share
 * state through shared preferences: a change listener copies "currentPosition" and "state" into
 * the fields currentProgramPosition_ and state_, and the keys "mode", "file" and "programSelected"
 * decide which program start() and updateGraphView() build. The graph is drawn by running jqplot
 * JavaScript in a WebView that shows a bundled HTML page. When the "static" preference is set,
 * start() first turns the program into JSON and uses its MD5 hash as a file name. If that file is
 * missing, it downloads the file with DownloadTask instead of starting playback.
 */
package com.jalvolix.binality;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BinalityBaseActivity extends Activity {

	/**
	 * Stays null until onCreate, and every handler below reads it, so none of them may run before
	 * onCreate.
	 */
	private SharedPreferences sharedPreferences_ = null;
	/**
	 * Assigned in onCreate, registered in onResume and unregistered in onPause, so preference
	 * changes are only followed while the activity is in the foreground.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener_ = null;
	/**
	 * Preference key for the mode flag: true means player mode with a loaded file, false means
	 * program selection mode.
	 */
	public static final String prefMode_ = "mode";
	/**
	 * Preference key for the file name that Program.loadFile reads in player mode.
	 */
	public static final String prefFile_ = "file";
	/**
	 * Handles a spinner selection: it resets playback only when the name differs from the stored
	 * one, then always refreshes the seek bar, the description and the graph.
	 */
	public class ProgramSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(
            AdapterView<?> parent, View view, int pos, long id) {

        	String currentProgramName = sharedPreferences_.getString("programSelected", "");
            String programName = parent.getItemAtPosition(pos).toString();

            // Selecting the program that is already stored, for example the selection restored in
            // onCreate, keeps the current position and playback running.
            if (currentProgramName != null && !currentProgramName.equals(programName)) {

                stop();
                setCurrentProgram(programName);
                setCurrentPosition(0);
            }

            //get relevant data from soundprogram to change UI
            Program program = new Program(getApplicationContext());
            // A fresh Program is loaded only to read its length and description for the UI.
            program.loadResource(programName);

            //update seekbar
            SeekBar sb = (SeekBar) findViewById(R.id.seekBar);
            if (sb != null) {
                sb.setMax(program.length());
                // The seek bar works in units of position/1000, so a position of 90000 shows as
                // progress 90.
                sb.setProgress((int) (currentProgramPosition_ / 1000));
            }

            //update description
            TextView tv = (TextView) findViewById(R.id.textViewProgramDescription);
            if (tv != null) {
                tv.setText(program.description_);
            }

            //update graph
            updateGraphView();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        	// Do nothing.
        }
    }

	public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {

        	// setProgress calls from the preference listener also land here with fromUser false,
        	// and skipping them stops those updates from being sent back to the service as seeks.
        	if (fromUser) {
            	// Progress 90 becomes position 90000, which is forwarded to the service only while
            	// state_ is true.
            	setCurrentPosition(progress * 1000);
        	}
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    }

	/**
	 * Kept at 1000 times the seek bar scale. It is written by setCurrentPosition and by the
	 * "currentPosition" preference, and start() sends it as the "seek" extra.
	 */
	long currentProgramPosition_ = 0;
	/**
	 * True between onStarted and onStopped. setCurrentPosition uses it to decide whether seeks go
	 * to the service.
	 */
	private boolean state_ = false;

	/**
	 * Built in start() just before a DownloadTask runs; the task shows it, updates it and
	 * dismisses it.
	 */
	ProgressDialog progressDialog = null;
	
	@Override
    public void onBackPressed() {
   	
        // In player mode, back returns to program selection instead of closing the activity.
        if (sharedPreferences_.getBoolean(prefMode_, false)) {
            //stop current program
            stop();

            //go back in program selection mode
            Editor spe = sharedPreferences_.edit();
            // The flag must be false before updateGraphView runs, so that the graph reloads the
            // selected program rather than the file.
            spe.putBoolean(prefMode_, false);
            spe.apply();

            Spinner spinner = (Spinner) findViewById(R.id.spinnerProgram);
            if (spinner != null) {
                spinner.setVisibility(View.VISIBLE);
            }

            TextView tv = (TextView)findViewById(R.id.textViewName);
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }

            //update graph
            updateGraphView();

            setCurrentPosition(0);

        } else {
            finish();
        }
    }

	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		//load preferences
		sharedPreferences_ = getSharedPreferences("binality.prefs",Context.MODE_PRIVATE);
		sharedPreferences_.registerOnSharedPreferenceChangeListener(listener_);

		//initialize
		Editor spe = sharedPreferences_.edit();
		// Every launch starts in program selection mode, whatever mode was stored before.
		spe.putBoolean(prefMode_, false);
		spe.apply();

		// Reacts to three preference keys: a position change, a started/stopped flag and a base
		// frequency.
		listener_ = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                if (key.equals("currentPosition")) {
                    long cp = sharedPreferences_.getLong(key, 0);
                    // Equal values are ignored, so positions this activity already holds cause no
                    // work. A position that moves while state_ is false is taken to mean playback
                    // is running.
                    if (cp != currentProgramPosition_) {
                        currentProgramPosition_ = cp;
                        SeekBar sb = (SeekBar) findViewById(R.id.seekBar);
                        if (sb != null) {
                            sb.setProgress((int) (currentProgramPosition_ / 1000));
                        }
                        if (state_ == false) {
                            onStarted();
                        }
                    }
                } else if (key.equals("state")) {
                	if (sharedPreferences_.getBoolean(key, false)) {
                        onStarted();
                    } else {
                        onStopped();
                    }
                } else if (key.equals("baseFrequency")) {
                    // Falls back to 440 if the key is absent, then forwards the value to the
                    // service as a "freq" command.
                    setBaseFrequency(sharedPreferences_.getInt("baseFrequency", 440));
                }
            }
        };
        
        // Read programs from XML into dynamic dropdown list.
        try {
	        // Each element with the R.string.tagProgram tag adds the value of its name attribute;
	        // elements without that attribute are skipped.
	        InputStream is = getResources().openRawResource(R.raw.programs);
	        DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	        Document doc = dBuilder.parse(is);
	        List<String> listPrograms = new ArrayList<String>();
	        NodeList nodeListPrograms = doc.getElementsByTagName(getString(R.string.tagProgram));
	        for (int i = 0; i < nodeListPrograms.getLength(); i++) {
	        	Node nodeProgram = nodeListPrograms.item(i);
	        	if (nodeProgram != null) {
	        		NamedNodeMap nodeMapAttribs = nodeProgram.getAttributes();
	        		if (nodeMapAttribs != null) {
	        			Node nodeName = nodeMapAttribs.getNamedItem(getString(R.string.tagName));
	        			if (nodeName != null) {
	        				listPrograms.add(nodeName.getNodeValue());
	        			}
	        		}
	        	}
	        }
	        Spinner spinner = (Spinner) findViewById(R.id.spinnerProgram);
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listPrograms);
	        // String.compareTo is case-sensitive, so names starting with an uppercase letter sort
	        // before those starting with a lowercase one.
	        adapter.sort(new Comparator<String>() {
				@Override
				public int compare(String object1, String object2) {
					return object1.compareTo(object2);
				}
	        });
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner.setAdapter(adapter);
	        spinner.setOnItemSelectedListener(new ProgramSelectedListener());
	        // Restores the last selection, defaulting to "Meditation"; this selection also fires
	        // ProgramSelectedListener.
	        spinner.setSelection(adapter.getPosition(
                    sharedPreferences_.getString("programSelected", "Meditation")));
        } catch (Exception e) {
        	// Any failure while parsing or filling the spinner only shows the exception message;
        	// the rest of onCreate still runs.
        	Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

		//update text (not visible at startup)
	    TextView tv = (TextView)findViewById(R.id.textViewName);
	    if (tv != null) {
	        // The name label is only shown in player mode, which onActivityResult turns on.
	        tv.setVisibility(View.GONE);
	    }

		//load graph webwiew, delay first update
		WebView webview = (WebView) findViewById(R.id.graph);
		if (webview != null) {
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setSupportZoom(false);
			// JavaScript must be enabled for updateGraphView's javascript: URLs. The page loads
			// asynchronously, so a second graph update is scheduled 1000 ms later.
			webview.loadUrl("file:///android_asset/index.html");

			final Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		        public void run() {
		        	updateGraphView();
		        }
		    }, 1000);
		}

		//update graph
		updateGraphView();
		
		//set up seekBar
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
		SeekBarListener sbl = new SeekBarListener();
		seekBar.setOnSeekBarChangeListener(sbl);

		//check for version change for splash screen display
		SharedPreferences sp = getSharedPreferences("version", Context.MODE_PRIVATE);
		// A stored code of 0 on first run, or any change of versionCode, shows the dialog once and
		// then stores the new code.
		int savedVersion = sp.getInt("VersionCode", 0);
		int appVersion = 0;
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {}

		if (savedVersion != appVersion) {
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt("VersionCode", appVersion);
			ed.commit();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("binality v" + Integer.toString(appVersion));
	        builder.setMessage(R.string.splashMessage);
	        // The empty click handler just lets the neutral button close the dialog.
	        builder.setNeutralButton("close", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {}});
	        builder.show();
		}
	}

	    @Override
	    protected void onActivityResult(int requestCode, int resultCode,
	    		Intent data) {
	    	// Request code 1 comes from CustomProgramActivity (see onClickButtonStart); menu item
	    	// ids are used as request codes for the other activities.
	    	if (requestCode == 1) {
	    		if (resultCode == RESULT_OK) {

	                //get time duration
	                int customLength = sharedPreferences_.getInt("customLength", 3600);

	                //update seekbar
	                SeekBar sb = (SeekBar) findViewById(R.id.seekBar);
	                if (sb != null) {
	                    // The seek bar maximum uses the stored length as is, while start() caps
	                    // the voice length at 3600.
	                    sb.setMax(customLength);
	                    sb.setProgress(0);
	                }

	                setCurrentPosition(0);

	                //update graph
	                updateGraphView();
	    			
	                // The mode is false and the selected program is "Custom" here, so start()
	                // builds the single custom voice.
	                start();
	    		}
	    	} else if (requestCode == R.id.menuLoadProgram && data != null) {
	            
	    		// Load binaural beats file in player mode.
	            
	            String filename = data.getStringExtra("filename");

	            //enter program player mode
	            Editor spe = sharedPreferences_.edit();
	            // The mode and file are stored before updateGraphView, so the graph and later
	            // start() calls read the loaded file.
	            spe.putBoolean(prefMode_, true);
	            spe.putString(prefFile_, filename);
	            spe.apply();
	            
	            Spinner spinner = (Spinner) findViewById(R.id.spinnerProgram);
	            if (spinner != null) {
	                spinner.setVisibility(View.GONE);
	            }

	            TextView tv = (TextView) findViewById(R.id.textViewName);
	            if (tv != null) {
	                tv.setVisibility(View.VISIBLE);
	            }

	            //update graph
	            updateGraphView();

	            //stop current program
	            stop();
	            
	            // Load program description.
	            Program program = new Program(this);
	            // Loaded only to size the seek bar to the file's length.
	            program.loadFile(filename);

	            SeekBar sb = (SeekBar)findViewById(R.id.seekBar);
	            if (sb != null) {
	                sb.setMax(program.length());
	                sb.setProgress(0);
	            }
	            setCurrentPosition(0);
	        }
	    }

	    @Override
	    public void onPause()
	    {
	        super.onPause();
	        // While paused, preference changes are missed, so state_ and the position can lag
	        // until the next change arrives.
	        sharedPreferences_.unregisterOnSharedPreferenceChangeListener(listener_);
	    }

	    @Override
	    public void onResume()
	    {
	        super.onResume();
	        sharedPreferences_.registerOnSharedPreferenceChangeListener(listener_);
	    }

	    /**
	     * Pass the base frequency to the service.
	     */
	    private void setBaseFrequency(int frequency)
	    {
	        // Tell service to update.
	        Intent i = new Intent(this, BinalityService.class);
	        i.putExtra("cmd", "freq");
	        i.putExtra("freq", frequency);
	        // Each command goes to the service as an intent through startService, which also
	        // starts the service if it is not running.
	        startService(i);
	    }

	    /**
	     * Update position within the currently selected program.
	     */
	    private void setCurrentPosition(long position)
	    {
	        // If the service is running, notify it. Else, just update the local position.
	        if (state_) {
	            //pass to service
	            Intent i = new Intent(this, BinalityService.class);
	            i.putExtra("cmd", "seek");
	            i.putExtra("pos", position);
	            // Sent only while playing; otherwise the position is just kept and sent later as
	            // the "seek" extra of the next "start" command.
	            startService(i);
	        }

	        currentProgramPosition_ = position;
	    }

	    /**
	     * Set the program title in the preferences.
	     */
	    private void setCurrentProgram(String programName)
	    {
	        //set preference
	        Editor spe = sharedPreferences_.edit();
	        // apply writes asynchronously, but the in-memory value is visible at once to the later
	        // getString calls in start() and updateGraphView().
	        spe.putString("programSelected", programName);
	        spe.apply();
	    }
	    
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	    	getMenuInflater().inflate(R.menu.menu, menu);
	        return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	boolean ret = true;
	    	
	    	if (item.getItemId() == R.id.menuLoadProgram) {
	            // The menu item id doubles as the request code, and onActivityResult matches on
	            // it.
	            startActivityForResult(new Intent(this, LoadProgramActivity.class), R.id.menuLoadProgram);
	        } else if (item.getItemId() == R.id.menuSettings) {
	            startActivityForResult(new Intent(this, SettingsActivity.class), R.id.menuSettings);
	        } else if (item.getItemId() == R.id.menuWebsite) {
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setData(Uri.parse(getString(R.string.addressWWW)));
	            startActivity(i);
	        } else {
	            ret = super.onOptionsItemSelected(item);
	        }
	    	
	        return ret;
	    }

	    
	    
	    /**
	     * Encodes the program as JSON with its name, description and, for each voice, a list of
	     * frames [time, base, base plus beat, volume]. Each frame's values are linearly
	     * interpolated at every breakpoint time of the three curves. Returns null if a
	     * JSONException occurs.
	     */
	    private String toJSON(Program program) {
	    	String result;
	    	try {
	    		JSONObject json = new JSONObject();

	    		json.put("name", program.name_);
	    		json.put("description", program.description_);
	    		JSONArray voices = new JSONArray();
	    		for (int i = 0; i < program.voices_.size(); ++i) {
	    			Voice v = program.voices_.get(i);
	    			
	    			// Use map for easier traversal of individual data types.
	    			Map<Integer, Double> mapB = new TreeMap<Integer, Double>();
	    			for (int j = 0; j < v.baseFrequencies_.size(); ++j) {
	    				mapB.put(v.baseFrequencies_.get(j).time_, v.baseFrequencies_.get(j).frequency_);
	    			}
	    			if (mapB.size() == 0) {
	    				// An empty curve gets a single constant point at time 0, so the lookups
	    				// below always find a value.
	    				mapB.put(0, 440.0);
	    			}
	    			Map<Integer, Double> mapF = new TreeMap<Integer, Double>();
	    			for (int j = 0; j < v.frequencies_.size(); ++j) {
	    				mapF.put(v.frequencies_.get(j).time_, v.frequencies_.get(j).frequency_);
	    			}
	    			if (mapF.size() == 0) {
	    				mapF.put(0, 440.0);
	    			}
	    			Map<Integer, Double> mapV = new TreeMap<Integer, Double>();
	    			for (int j = 0; j < v.volumes_.size(); ++j) {
	    				mapV.put(v.volumes_.get(j).time_, v.volumes_.get(j).volume_);
	    			}
	    			if (mapV.size() == 0) {
	    				mapV.put(0, 1.0);
	    			}
	    			
	    			// Merge sets to traverse all time periods.
	    			Set<Integer> setB = mapB.keySet();
	    			Set<Integer> setF = mapF.keySet();
	    			Set<Integer> setV = mapV.keySet();
	    			// A union of all breakpoint times, in ascending order with each time once,
	    			// gives the times at which frames are written.
	    			Set<Integer> setX = new TreeSet<Integer>();
	    			setX.addAll(setB);
	    			setX.addAll(setF);
	    			setX.addAll(setV);
	    			
	    			Iterator<Integer> itB = setB.iterator();
	    			Iterator<Integer> itF = setF.iterator();
	    			Iterator<Integer> itV = setV.iterator();
	    			Iterator<Integer> itX = setX.iterator();
	    			// Each pair t0/t1 is the lower and upper breakpoint around the current time.
	    			// If a curve has only one key, t1 starts at 0.
	    			int tB0 = itB.hasNext() ? itB.next() : 0;
	    			int tB1 = itB.hasNext() ? itB.next() : 0;
	    			int tF0 = itF.hasNext() ? itF.next() : 0;
	    			int tF1 = itF.hasNext() ? itF.next() : 0;
	    			int tV0 = itV.hasNext() ? itV.next() : 0;
	    			int tV1 = itV.hasNext() ? itV.next() : 0;
	    			
	    			JSONArray voice = new JSONArray();
	    			while (itX.hasNext())
	    			{
	    				int tX = itX.next();
	    				// Once the time reaches the upper breakpoint, the window slides forward.
	    				// After the last key, both ends are equal and the constant branch is used.
	    				// Example: base keys 0→200 and 100→300 at tX 50 give 200 + 100*50/100 =
	    				// 250.
	    				if (tX >= tB1) {
	    					tB0 = tB1;
	    					if (itB.hasNext()) {
	    						tB1 = itB.next();
	    					}
	    				}
	    				if (tX >= tF1) {
	    					tF0 = tF1;
	    					if (itF.hasNext()) {
	    						tF1 = itF.next();
	    					}
	    				}
	    				if (tX > tV1) {
	    					tV0 = tV1;
	    					if (itV.hasNext()) {
	    						tV1 = itV.next();
	    					}
	    				}
	    				
	    				JSONArray frame = new JSONArray();
	    				// Frame layout: index 0 is the time, 1 the base, 2 the absolute frequency
	    				// and 3 the volume.
	    				frame.put(0, tX);
	    				
	    				if ((tB1 - tB0) == 0) {
	    					frame.put(1, mapB.get(tB0));
	    				} else {
	    					frame.put(1, mapB.get(tB0) + (mapB.get(tB1) - mapB.get(tB0)) * (tX - tB0) / (tB1 - tB0));
	    				}
	    				
	    				if ((tF1 - tF0) == 0) {
	    					// The beat value is added to the base, so a base of 250 with a beat of
	    					// 10 is stored as 260.
	    					frame.put(2, frame.getDouble(1) + mapF.get(tF0));
	    				} else {
	    					frame.put(2, frame.getDouble(1) + (mapF.get(tF0) + (mapF.get(tF1) - mapF.get(tF0)) * (tX - tF0) / (tF1 - tF0)));
	    				}
	    				
	    				if ((tV1 - tV0) == 0) {
	    					frame.put(3, mapV.get(tV0));
	    				} else {
	    					frame.put(3, mapV.get(tV0) + (mapV.get(tV1) - mapV.get(tV0)) * (tX - tV0) / (tV1 - tV0));
	    				}
	    				
	    				voice.put(voice.length(), frame);
	    			}
	    			
	    			voices.put(voices.length(), voice);
	    		}
	    		json.put("voices", voices);
	    		
	    		result = json.toString();
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    		// start() turns a null result into an empty digest.
	    		result = null;
	    	}
	    	
	    	return result;
	    }
	    

		/**
	     * Start the player.
	     */
	    public void onClickButtonStart(View v) {

	    	// Only a stopped "Custom" program in selection mode opens the options dialog, which
	    	// returns through onActivityResult with code 1; every other case calls start()
	    	// directly.
	    	if (state_ == false && sharedPreferences_.getBoolean(prefMode_, false) == false && sharedPreferences_.getString("programSelected", "").equals("Custom")) {
	            //custom time period selected, show options dialog
	            Intent i = new Intent(this, CustomProgramActivity.class);
	            startActivityForResult(i, 1);
	        } else {
	            start();
	        }
	    }

	    /**
	     * Method shared between start button handling and returning for custom dialog.
	     */
	    public void start() {
	    	
	    	// When "static" is set, a prepared audio file is used. Player mode and Custom programs
	    	// turn it off below.
	    	boolean prefStatic = sharedPreferences_.getBoolean("static", false);

	        //update button label
	        TextView tv = (TextView)findViewById(R.id.buttonStart);
	        if (tv != null) {
	            tv.setText(R.string.buttonLabelStop);
	        }

	        Program program = new Program(this);
	        if (sharedPreferences_.getBoolean(prefMode_, false)) {
	            
	        	// Start in file player mode
	        	
	            program.loadFile(sharedPreferences_.getString(prefFile_, ""));
	            prefStatic = false;
	        } else {
	            
	        	// Start in program selection mode
	        	
	            String programName = sharedPreferences_.getString("programSelected", "");
	            if (programName.equals("Custom")) {
	                
	            	//get frequency
	                float frequency = sharedPreferences_.getFloat("customFrequency", 12);

	                //get time duration
	                int length = sharedPreferences_.getInt("customLength", 3600);
	                // The custom voice is capped at 3600, so a stored 5000 plays as 3600.
	                if (length > 3600) { length = 3600; }

	                // The custom voice has a constant beat frequency from time 0 to the length, at
	                // full volume.
	                Voice voice = new Voice(getApplicationContext());
	                voice.length(length);
	                voice.addFrequency(0, frequency);
	                voice.addFrequency(length, frequency);
	                voice.addVolume(0, 1.0);
	                voice.addVolume(length, 1.0);

	                program.voices_.add(voice);

	                prefStatic = false;
	                
	            } else {
	                program.loadResource(programName);
	            }
	        }
	        
	        if (prefStatic) {
	        	
		        // Generate JSON-encoded string and hash for static file/URL.
		        
	        	try {
					// Equal program content gives an equal hash and so the same file name, which
					// lets an existing file be reused.
					MessageDigest md = MessageDigest.getInstance("MD5");
					String json = toJSON(program);
					// With a null json the digest stays empty and the name is only ".mp3".
					byte[] digest = new byte[0];
					if (json != null) {
						digest = md.digest(json.getBytes());
					}
					
					// Convert digest to hex string.
					StringBuffer fileName = new StringBuffer();
					for (int i = 0; i < digest.length; ++i) {
						// ORing with 0x100 makes a three-digit hex string and substring(1, 3)
						// keeps two digits with a leading zero, so byte 0x0a becomes "10a" and
						// then "0a".
						fileName.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1, 3));
					}
					fileName.append(".mp3");

					Editor spe = sharedPreferences_.edit();
	                spe.putString("staticFile", fileName.toString());
					// commit writes synchronously, so the name is stored before anything below
					// runs.
					spe.commit();
					
					File file = new File(getApplicationContext().getFilesDir(), fileName.toString());
					// A missing file starts a download and returns without starting playback.
					// start() must be called again after the download, and then it finds the file.
					if (!file.exists()) {

						progressDialog = new ProgressDialog(this);
		    			progressDialog.setMessage("downloading...");
		    			progressDialog.setIndeterminate(true);
		    			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    			progressDialog.setProgressNumberFormat(null);
		    			progressDialog.setCancelable(true);

		    			final DownloadTask downloadTask = new DownloadTask(this, json);
		    			// The file name is both the URL suffix and the local file name in
		    			// DownloadTask.
		    			downloadTask.execute(fileName.toString());

		    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    				@Override
		    				public void onCancel(DialogInterface dialog) {
		    					// cancel(true) lets doInBackground stop at its next chunk;
		    					// onCancelled then deletes the partial file.
		    					downloadTask.cancel(true);
		    				}
		    			});

						stop();
						
						return;
					}
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
	        }

	        //pass to service

	        Intent i = new Intent(this, BinalityService.class);
	        i.putExtra("cmd", "start");
	        i.putExtra("program", sharedPreferences_.getString("programSelected", ""));
	        // Resumes from the kept position, which is 0 after a program change or load.
	        i.putExtra("seek", currentProgramPosition_);
	        startService(i);
	    }

	    public void stop() {
	        TextView tv = (TextView)findViewById(R.id.buttonStart);
	        if (tv != null) {
	            // Only the label changes here; state_ changes when the "state" preference reaches
	            // onStopped.
	            tv.setText(R.string.buttonLabelStart);
	        }

	        Intent i = new Intent(this, BinalityService.class);
	        i.putExtra("cmd", "stop");
	        startService(i);
	    }

	    public void onStarted() {
	        TextView tv = (TextView)findViewById(R.id.buttonStart);
	        if (tv != null) {
	            tv.setText(R.string.buttonLabelStop);
	        }

	        state_ = true;
	    }

	    public void onStopped() {
	        TextView tv = (TextView)findViewById(R.id.buttonStart);
	        if (tv != null) {
	            tv.setText(R.string.buttonLabelStart);
	        }

	        state_ = false;
	    }

	    /**
	     * Show jqplot graph.
	     */
	    public void updateGraphView() {
	        // Builds the program the same way as start(), without the 3600 cap, then clears the
	        // chart div and plots it with a new jqplot call.
	        WebView webview = (WebView)findViewById(R.id.graph);
	        if (webview != null) {
	            Program program = new Program(this);
	            webview.loadUrl("javascript:$('#chartdiv').empty();");
	            if (sharedPreferences_.getBoolean(prefMode_, false)) {

	                program.loadFile(sharedPreferences_.getString(prefFile_, ""));
	            } else {
	                String programName = sharedPreferences_.getString("programSelected", "");
	                if (programName.equals("Custom")) {
	                    float frequency = sharedPreferences_.getFloat("customFrequency", 12);
	                    int length = sharedPreferences_.getInt("customLength", 3600);

	                    Voice voice = new Voice(getApplicationContext());
	                    voice.length(length);
	                    voice.addFrequency(0, frequency);
	                    voice.addFrequency(length, frequency);
	                    voice.addVolume(0, 1.0);
	                    voice.addVolume(length, 1.0);

	                    program.voices_.add(voice);
	                } else {
	                    program.loadResource(programName);
	                }
	            }

	            //update graph name
	            TextView tv = (TextView)findViewById(R.id.textViewName);
	            if (tv != null) {
	                tv.setText(program.name_);
	            }

	            //update description

	            tv = (TextView) findViewById(R.id.textViewProgramDescription);
	            if (tv != null) {
	                tv.setText(program.description_);
	            }

	            //build javascript
	            String url = "javascript:chart = $.jqplot('chartdiv', ";
	            url += "[";

	            int voicesWritten = 0;
	            for (int i = 0; i < program.voices_.size(); ++i) {
	                // Commas go before every series and point except the first.
	                if (voicesWritten > 0) {
	                	url += ",";
	                }
	                ++voicesWritten;
	                url += "[";

	                int frequenciesWritten = 0;
	                for (Voice.Frequency frequency : program.voices_.get(i).frequencies_) {
	                    if (frequenciesWritten > 0) {
	                    	url += ",";
	                    }
	                    ++frequenciesWritten;
	                    url += "[";
	                    url += frequency.time_;
	                    url += ",";
	                    url += frequency.frequency_;
	                    url += "]";
	                }
	                url += "]";
	            }
	            url += "]";

	            url += ",{grid:{drawGridlines:false,background:'black'}";
	            url += ",seriesDefaults:{showMarker:false,shadow:false,rendererOptions:{smooth:true}}";
	            url += ",axes:{yaxis:{labelRenderer:$.jqplot.CanvasAxisLabelRenderer,fontSize:'8pt',min:0,max:";
	            // The y axis ends 25% above the highest frequency, so a peak of 12 gives a maximum
	            // of 15.
	            url += program.maxFrequency() * 1.25;
	            url += ",tickOptions:{formatString:'%d'}}";
	            url += ",xaxis:{labelRenderer:$.jqplot.CanvasAxisLabelRenderer,label:'frequency/time(s)',fontSize:'8pt',min:0,max:";
	            url += program.length();
	            // resize() is expected to be defined by the loaded index.html page.
	            url += ",tickOptions:{formatString:'%d'}}}}); resize();";

	            webview.loadUrl(url);
	        }
	    }
	    
	    /**
	     * Downloads location_ plus the given file name into the app's files directory and reports
	     * progress in percent. Returns null on success or an error text on failure.
	     */
	    private class DownloadTask extends AsyncTask<String, Integer, String>
	    {
			/**
			 * The base location comes from the "binality.files" system property, with a default
			 * used when it is unset.
			 */
			private String location_ = System.getProperty("binality.files", "https://files.example/binality/output/");
	    	private Context context_;
	    	/**
	    	 * Held from onPreExecute until the task ends, so the CPU keeps running during the
	    	 * download.
	    	 */
	    	private PowerManager.WakeLock wl_;
			private String json_;

	    	public DownloadTask(Context context, String json)
	    	{
	    		context_ = context;
	    		json_ = json;
	    	}

	    	@Override
	    	protected String doInBackground(String... urls) {

	    		String result = null;

	    		InputStream is = null;
				OutputStream os = null;
	    		HttpURLConnection conn = null;
	    		try {
					// The argument is the file name. It replaces json_, so the delete in
					// onCancelled and onPostExecute targets the downloaded file.
					json_ = urls[0];
		    		URL url = new URL(location_ + json_);
			        conn = (HttpURLConnection) url.openConnection();
			        conn.connect();

			        // Check for successful response.
			        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			        	result = conn.getResponseCode() + " " + conn.getResponseMessage();
			        } else {
				        // getContentLength returns -1 when the length is unknown; progress is then
				        // not published and the dialog stays indeterminate.
				        int length = conn.getContentLength();
	
				        // Download file.
				        is = conn.getInputStream();
				        File file = new File(context_.getFilesDir(), json_);
				        os = new FileOutputStream(file);
	
				        byte data[] = new byte[4096];
		                long total = 0;
		                int count;
		                while ((count = is.read(data)) != -1) {
		                    // Allow the user to cancel.
	                        if (isCancelled()) {
		                    	is.close();
		                    	return null;
		                    }
	
		                    total += count;
		                    if (length > 0) {
		                        // The long total keeps total*100 from overflowing; 2048 of 8192
		                        // bytes gives 25.
		                        publishProgress((int)(total * 100 / length));
		                    }
		                    os.write(data, 0, count);
		                }
			        }
				} catch (IOException e) {
					e.printStackTrace();
					// Report the failure so the partial file gets removed.
					result = e.toString();
				} finally {
					// Streams are closed and the connection dropped on every path, including the
					// early return on cancel.
					try {
						if (is != null) {
	                		is.close();
	                	}
						if (os != null) {
							os.close();
						}
	                } catch (IOException e) {
	                	e.printStackTrace();
	                }

					if (conn != null) {
						conn.disconnect();
					}
				}

		        return result;
	    	}
	    	
	    	@Override
	    	protected void onCancelled(String result) {
	    		// The lock may not be held if the task was cancelled before onPreExecute acquired
	    		// it.
	    		if (wl_ != null && wl_.isHeld()) {
	    			wl_.release();
	    		}

	    		Toast.makeText(context_, "Download failed", Toast.LENGTH_LONG).show();
	    		
	    		File file = new File(context_.getFilesDir(), json_);
		        if (file.exists()) {
		        	file.delete();
		        }
	    	}

	    	@Override
	    	protected void onPreExecute() {
	    		super.onPreExecute();

	            PowerManager pm = (PowerManager) context_.getSystemService(Context.POWER_SERVICE);
	            // PARTIAL_WAKE_LOCK keeps the CPU on while letting the screen turn off.
	            wl_ = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	            wl_.acquire();
	            
	            // Uses the dialog that start() built just before calling execute.
	            progressDialog.show();
	    	}
	    	
	        @Override
	        protected void onProgressUpdate(Integer... progress) {
	            super.onProgressUpdate(progress);
	            
	            // The first update switches the bar from indeterminate to a 0–100 scale.
	            progressDialog.setIndeterminate(false);
	            progressDialog.setMax(100);
	            progressDialog.setProgress(progress[0]);
	        }

	    	@Override
	    	protected void onPostExecute(String result) {
	            wl_.release();

	            progressDialog.dismiss();

	            // On failure the partial file is removed, so a later start() does not treat it as
	            // a finished download.
	            if (result != null) {
	                Toast.makeText(context_, "Download failed: " + result, Toast.LENGTH_LONG).show();
	                
	                File file = new File(context_.getFilesDir(), json_);
	                if (file.exists()) {
	                	file.delete();
	                }
	            } else {
	            	Toast.makeText(context_, "Download complete", Toast.LENGTH_SHORT).show();
	            }
	        }
	    }
}
