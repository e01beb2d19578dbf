/*
 * Plays a program of voices, or a static audio file instead, together with an optional background
 * track, in response to intents whose "cmd" extra is start, stop or seek. onStartCommand loads or
 * builds the Program, prepares the players and a wake lock, calls setState, and then schedules
 * RunProgram after every command. While state_ is true, RunProgram reposts itself every 50 ms. On
 * each tick it advances the position by the elapsed wall time, rereads volumes and the base
 * frequency from preferences, and sets each voice's volume and playback rates. Once state_ is
 * false, RunProgram silences the voices, releases the players and the wake lock, and stops the
 * service. setState and setCurrentPosition copy the running flag and the position into shared
 * preferences and the status notification.
 */
package com.jalvolix.binality;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

///////////////////////////////////////////////////////////////////////////////////////////////////

public class BinalityService extends Service {

	///////////////////////////////////////////////////////////////////////////////////////////////

	private Program currentProgram_ = null;
	/**
	 * Bound to the thread that constructs the service; onStartCommand and RunProgram both post to
	 * it.
	 */
	private Handler handler_ = new Handler();
	private RunProgram runProgram_ = new RunProgram();
	/**
	 * start reloads only when the requested name differs from this one, so resetting it to ""
	 * forces the next start to load again.
	 */
	private String currentProgramName_ = "";
	/**
	 * Position in milliseconds from program start, compared against Program.length() * 1000.
	 */
	private long currentProgramPosition_ = 0;
	private double foregroundVolume_ = 1.0;
	private double backgroundVolume_ = 1.0;
	private double baseFrequency_ = 440.0;
	/**
	 * Changed only through setState, which also persists it under prefServiceState_.
	 */
	private boolean state_ = false;
	private SharedPreferences sharedPreferences_ = null;

	private MediaPlayer mediaPlayerStatic_ = null;
	private MediaPlayer mediaPlayer_ = null;
	/**
	 * Public preference key for the running flag, so other components reading binality.prefs can
	 * use it.
	 */
	public static final String prefServiceState_ = "state";
	private PowerManager.WakeLock wl = null;
	private int numNotifications_ = 0;
	private NotificationCompat.Builder mBuilder_ = new NotificationCompat.Builder(this)
	    .setContentTitle("binality")
	    .setContentText("updating...")
	    .setSmallIcon(R.drawable.icon);
	private int numMessages = 0;

    ///////////////////////////////////////////////////////////////////////////////////////////////

	public class RunProgram implements Runnable {

		private long timeLastFrame_ = 0;
		/**
		 * Starts above delayUpdate_ (1001 > 250), so the very first tick reads the preferences.
		 */
		private long timeLastUpdate_ = 1001;
		private long timeLastNotify_ = 0;
		private long delayUpdate_ = 250;
		private long delayNotify_ = 1000;
		
	    ///////////////////////////////////////////////////////////////////////////////////////////

		@Override
	    public void run() {
	    	// In static mode a prerecorded file plays instead of the voices. The Custom program
	    	// and file mode ("mode") always use voices, the same rule that onStartCommand and
	    	// setState apply.
	    	boolean prefStatic = sharedPreferences_.getBoolean("static", false);
        	if(currentProgramName_.equals("Custom") ||
	        	sharedPreferences_.getBoolean("mode", false))
        		prefStatic = false;
	    	if(state_ == false) {
	    		// Pause/Stop 
	    		if(!prefStatic && currentProgram_ != null && currentProgram_.voices_ != null) {
	    			for(Voice v : currentProgram_.voices_) {
	    				v.setVolume(0.0f, 0.0f);	    			
	    				v.stop();
	    			}
	    		}
	    		if(wl != null && wl.isHeld())
	    			wl.release();
	    		if(mediaPlayerStatic_ != null) {
	    			mediaPlayerStatic_.stop();
	    			mediaPlayerStatic_.release();
	    			mediaPlayerStatic_ = null;
	    		}
	    		if(mediaPlayer_ != null) {
	    			mediaPlayer_.stop();
	    			mediaPlayer_.release();
	    			mediaPlayer_ = null;
	    		}
	    		// This branch does not repost, so the loop ends here.
	    		stopSelf();
	    	}
	    	else {
				long now = System.currentTimeMillis();
				long delta = 0;
				// The first tick has no previous frame and counts as zero elapsed time.
				if(timeLastFrame_ != 0)
					delta = now - timeLastFrame_;
				timeLastFrame_ = now;
				// Both counters add up elapsed milliseconds. With ticks 50 ms apart, preferences
				// reload on roughly every sixth tick, since 250 is not greater than delayUpdate_.
				timeLastUpdate_ += delta;
				timeLastNotify_ += delta;

				// getting preferences
				if(timeLastUpdate_ > delayUpdate_) {
					foregroundVolume_ = sharedPreferences_.getFloat("foregroundVolume", 1.0f);
					backgroundVolume_ = sharedPreferences_.getFloat("backgroundVolume", 1.0f);
		    		baseFrequency_ = sharedPreferences_.getInt("baseFrequency", 440);
		    		if(mediaPlayerStatic_ != null)
		    			mediaPlayerStatic_.setVolume((float)foregroundVolume_,  (float)foregroundVolume_);
		    		if(mediaPlayer_ != null)
		    			mediaPlayer_.setVolume((float)backgroundVolume_,  (float)backgroundVolume_);
					timeLastUpdate_ = 0;
				}
				if(currentProgram_ != null) {
					// Running past the end resets the position to 0 and clears the state, so the
					// next tick takes the stop branch.
					if(currentProgramPosition_ + delta > currentProgram_.length() * 1000) {
						setCurrentPosition(0);
						setState(false, 0, baseFrequency_);
					}
					else if(state_ == true) {
						currentProgramPosition_ += delta;
						if(!prefStatic) {
							// updating volume / frequencies of all audio tracks
							double t = currentProgramPosition_ / 1000.0;
					    	if(currentProgram_.voices_ != null) {
								double frequency = 0;
								double baseFrequency = 0;
								// Each voice's volume is divided by the voice count n, so two
								// voices at full volume each get half of
								// AudioTrack.getMaxVolume().
								int n = currentProgram_.voices_.size();
								for(Voice v : currentProgram_.voices_) {
									double voiceBaseFrequency = baseFrequency_;
									// A voice base frequency of 0 means none is set at time t, so
									// the base frequency from preferences applies.
									if(v.getBaseFrequency(t) != 0.0)
										voiceBaseFrequency = v.getBaseFrequency(t); 
									v.setVolume((float)(
											AudioTrack.getMaxVolume() * v.getVolume(t) * foregroundVolume_ / n),
											(float)(AudioTrack.getMaxVolume() * v.getVolume(t) * foregroundVolume_ / n));
									// Rates are scaled so that 440 Hz maps to 48000. For example,
									// a base of 220 gives 24000, and base 220 plus frequency 10
									// gives (int)(230 / 440 * 48000) = 25090.
									v.setPlaybackRate(
									    (int)(voiceBaseFrequency / 440 * 48000),
									    (int)((v.getFrequency(t) + voiceBaseFrequency) / 440 * 48000));
									// The notification shows the first nonzero frequency and base
									// frequency met among the voices.
									if(frequency == 0)
										frequency = v.getFrequency(t);
									if(baseFrequency == 0)
										baseFrequency = voiceBaseFrequency;
								}
								// The position is persisted and the notification refreshed at most
								// about once per delayNotify_ (1000 ms).
								if(timeLastNotify_ > delayNotify_) {
									setCurrentPosition(currentProgramPosition_);
									setState(true, frequency, baseFrequency);
									timeLastNotify_ = 0;
								}
					    	}
						}
						else {
							if(timeLastNotify_ > delayNotify_) {
								setCurrentPosition(currentProgramPosition_);
								setState(true, 0, 0);
								timeLastNotify_ = 0;
							}							
						}
					}
				}
				// Reposts itself every 50 ms until state_ turns false.
				handler_.postDelayed(this, 50);
	    	}
	    }
	    
	    ///////////////////////////////////////////////////////////////////////////////////////////

	}

    ///////////////////////////////////////////////////////////////////////////////////////////////
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Context context = getApplicationContext();
		if(context != null) {
			// Preferences are re-fetched on every command and are then used by RunProgram and
			// setState.
			sharedPreferences_ = getSharedPreferences("binality.prefs", Context.MODE_PRIVATE);
			boolean prefStatic = sharedPreferences_.getBoolean("static", false);
			
		if(intent != null) {
			String cmd = intent.getStringExtra("cmd");
			if(cmd != null) {
				// start acts only when stopped. A start received while running is treated as stop
				// by the branch further down, which makes start a toggle.
				if((state_ == false && cmd.equals("start"))) {
					// Start program
					String program = intent.getStringExtra("program");
					if(program != null) {
				        if(program.equals("Custom") ||
				        	sharedPreferences_.getBoolean("mode", false))
			        		prefStatic = false;
						// When the name matches the loaded program, loading, seeking and player
						// setup are skipped, and only the voices below are restarted from the
						// current position.
						if(!program.equals(currentProgramName_)) {
							currentProgram_ = new Program(context);
				        	if(program.equals("Custom")) {
				        		// Load custom program from preferences
				        		double customFrequency =
				        				sharedPreferences_.getFloat("customFrequency", 12);
				        		int customLength = sharedPreferences_.getInt("customLength", 3600);
				        		Voice voice = new Voice(getApplicationContext());
				        		voice.length(customLength);
				        		voice.addFrequency(0, customFrequency);
				        		voice.addFrequency(customLength, customFrequency);
				        		voice.addVolume(0, 1.0);
				        		voice.addVolume(customLength, 1.0);
				        		currentProgram_.voices_.add(voice);
				        	}
				        	else {
				        		if(sharedPreferences_.getBoolean("mode", false)) {
					        		// Load program from file
				        			currentProgram_.loadFile(sharedPreferences_.getString("file", ""));				        			
				        		}
				        		else {
				        			currentProgram_.loadResource(program);
				        		}	
				        	}
				        	currentProgramName_ = program;
				        	// The optional "seek" extra gives the start position in milliseconds.
				        	currentProgramPosition_ = intent.getLongExtra("seek", 0);
				        	if(prefStatic) {
				    			String staticFile = sharedPreferences_.getString("staticFile", "");
				    			// staticFile is resolved inside the app's files directory; if that
				    			// file is missing, the state is cleared and the start is
				    			// abandoned.
				    			File file = new File(getApplicationContext().getFilesDir(), staticFile);
				    			if(!file.exists()) {
									setState(false, 0, 0);
									return START_STICKY;
				    			}
				    			try {
									FileInputStream is = new FileInputStream(file);
									// The file is copied to temp.mp3 in the cache directory,
									// overwriting any earlier copy, and the player is created from
									// that copy.
									File outFile = new File(getCacheDir(), "temp.mp3");
					 				FileOutputStream os = new FileOutputStream(outFile);
					 				byte[] buf = new byte[1024];
					 			    int len;
					 			    while ((len = is.read(buf)) > 0) {
					 			        os.write(buf, 0, len);
					 			    }
					 			    is.close();
					 			    os.close();
		 			    			mediaPlayerStatic_ = MediaPlayer.create(getApplicationContext(),
		 			    					Uri.fromFile(outFile));
		 	        				if(mediaPlayerStatic_ != null) {
		 	        					// The millisecond position is cast to int for seekTo.
		 	        					mediaPlayerStatic_.seekTo((int)currentProgramPosition_);
		 	        					mediaPlayerStatic_.start();
		 	        					mediaPlayerStatic_.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
										setState(true, 0, 0);
		 	        				}		 			   
				    			} 
				    			catch (IOException e) {
									e.printStackTrace();
								}	    				
				    			// Without a player nothing plays: the state is set off as for a missing
				    			// file, and the next start loads the program again.
				    			if(mediaPlayerStatic_ == null) {
				    				currentProgramName_ = "";
				    				setState(false, 0, 0);
				    				return START_STICKY;
				    			}
				        	}
				    		// Start background audio file if enabled
		 	    			// and entered
		 	    			if(sharedPreferences_.getBoolean("backgroundEnabled", true)) {
		 	    				Uri backgroundPath =
		 	    					Uri.parse(sharedPreferences_.getString("backgroundPath", ""));
		 	    				if(backgroundPath.toString().length() > 0) {
		 	    					mediaPlayer_ = MediaPlayer.create(getApplicationContext(), backgroundPath);
		 	        				if(mediaPlayer_ != null) {
		 	        					long position = currentProgramPosition_;
		 	        					long duration = mediaPlayer_.getDuration();
		 	        					// Background audio plays when the position falls inside
		 	        					// its duration or repeat is on. For example, position
		 	        					// 250000 with duration 100000 wraps to 50000. Otherwise
		 	        					// the player is created but left paused.
		 	        					if(position < duration ||
		 	        						sharedPreferences_.getBoolean("backgroundRepeat", true) == true) {
		 	        						// The wrap is skipped when the duration is zero or
		 	        						// unknown, because there subtracting would never bring
		 	        						// the position below the duration.
		 	        						if(duration > 0)
		 	        							while(position >= duration)
		 	        								position -= duration; 
			 	        					mediaPlayer_.seekTo((int)position);
			 	        					mediaPlayer_.setLooping(
			 	        							sharedPreferences_.getBoolean("backgroundRepeat", true));
				 	        				mediaPlayer_.start();
			 	        					mediaPlayer_.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		 	        					}
		 	        					else
		 	        						mediaPlayer_.pause();
		 	        				}
		 	        			}
		 	    			}		 	    			
				        }
		 	    			
						if(currentProgram_ != null) {
		    				if(currentProgram_.voices_ != null) {
		    					if(!prefStatic) {
			    					for(Voice v : currentProgram_.voices_) {
			    						// Audio tracks are created once per voice and reused on
			    						// later starts; the "streaming" preference is passed to
			    						// createAudioTracks.
			    						if(!v.audioTracksCreated_)
			    							v.createAudioTracks(getApplicationContext(),
			    									sharedPreferences_.getBoolean("streaming", false));
			    						// Voices start silent; RunProgram sets their real volume
			    						// and rates on its next tick.
			    						v.setVolume(0, 0);
			    						v.play();
			    					}
		    					}
		    					// The wake lock is created on first use and reused afterwards; the
		    					// stop branch of RunProgram releases it.
		    					if(wl == null) {
		    						PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		    						wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "binality");
		    					}
		    					wl.acquire();
		    					// Marks the service as running, which lets RunProgram advance the
		    					// position.
		    					setState(true, 0, 0);
		    				}
						}
					}
				}
				else if((state_ == true && cmd.equals("start")) || cmd.equals("stop")) {
					// Stop program
					setState(false, 0, 0);
				}
				else if(cmd.equals("seek")) {
					// Seek program
					currentProgramPosition_ = intent.getLongExtra("pos", 0);
					// Seeking also moves the static player; the voices follow the new position on
					// the next tick.
					if(mediaPlayerStatic_ != null)
						mediaPlayerStatic_.seekTo((int)currentProgramPosition_);
				}
			}
		}
		}
	   	// Posted after every command, including stop, so stopping is carried out by RunProgram's
	   	// stop branch.
	   	handler_.postDelayed(runProgram_, 100);
 	    return START_STICKY;
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////
    
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; all control goes through start intents.
		return null;
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    private void setCurrentPosition(long position) {
    	currentProgramPosition_ = position;
		SharedPreferences.Editor spe = sharedPreferences_.edit();
		// Stored as "currentPosition" in milliseconds.
		spe.putLong("currentPosition", position);
		spe.apply();    		    	
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void setState(boolean running, double frequency, double baseFrequency) {
    	state_ = running;
		SharedPreferences.Editor spe = sharedPreferences_.edit();
		spe.putBoolean(prefServiceState_, state_);
		spe.apply();
		
		if(state_) {
			// For example, 125000 ms gives 125 s, which is 2 minutes and 5 seconds, shown as
			// "running: 02:05".
			long seconds = currentProgramPosition_ / 1000;
			long minutes = seconds / 60;
			seconds -= minutes * 60;
			// The same static-mode rule as in RunProgram decides whether frequencies are shown.
			boolean prefStatic = sharedPreferences_.getBoolean("static", false);
        	if(currentProgramName_.equals("Custom") ||
	        	sharedPreferences_.getBoolean("mode", false))
        		prefStatic = false;
			// Running
			String txt;
			if(prefStatic) {
				txt = String.format(Locale.getDefault(), 
					"running: %02d:%02d",
					minutes, seconds);
			}
			else {
				txt = String.format(Locale.getDefault(), 
					"running: %02d:%02d @ %.1f + %.1f Hz",
					minutes, seconds,
					baseFrequency, frequency);
			}
			// Creates an Intent for the Activity
			Intent notifyIntent = new Intent(this, BinalityActivity.class);
			notifyIntent.setAction(Intent.ACTION_MAIN);
			notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Tapping the notification launches BinalityActivity as a launcher entry;
			// FLAG_UPDATE_CURRENT refreshes any existing pending intent.
			PendingIntent resultPendingIntent =
			    PendingIntent.getActivity(
			    this,
			    0,
			    notifyIntent,
			    PendingIntent.FLAG_UPDATE_CURRENT
			);
			NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
			    .setSmallIcon(R.drawable.icon)
			    .setContentTitle("binality")
			    .setContentText(txt)
			    .setContentInfo("")
			    .setNumber(++numMessages)
			    .setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);			
			// Fixed id 1, so each update replaces the previous notification and cancel(1) removes
			// it.
			mNotificationManager.notify(1, mBuilder.build());
		}
		else {
			// Not running
		    NotificationManager mNotificationManager =
		        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    mNotificationManager.cancel(1);    			
		}
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy() {
        stopForeground(true);
    }    

    ///////////////////////////////////////////////////////////////////////////////////////////////

}

///////////////////////////////////////////////////////////////////////////////////////////////////
