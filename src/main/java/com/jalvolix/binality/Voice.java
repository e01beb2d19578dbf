/*
 * Plays one tone, read from a raw resource, on two mono AudioTracks, giving one left gain only and
 * the other right gain only, so their playback rates and volumes can be set apart.
 * createAudioTracks must run before play, stop, setPlaybackRate or setVolume, because those
 * methods use the tracks it builds. In static mode each track holds the whole tone and loops it.
 * In streaming mode, play starts a thread that keeps writing the tone to both tracks until stop
 * sets stop_ and joins it. The class also holds timed frequency, base frequency and volume points
 * and interpolates linearly between them.
 */
package com.jalvolix.binality;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Voice {

	private int length_ = 0;
	private AudioTrack trackL_;
	private AudioTrack trackR_;
	private boolean isStreaming_ = false;
	/**
	 * Set true only after both tracks are built; stays false when the resource reports no bytes
	 * available.
	 */
	public boolean audioTracksCreated_ = false;
	private Thread streamThread_;
	private byte[] buffer_;
	private volatile boolean stop_ = false;
	
	/**
	 * Feeds both stream-mode tracks 3000-byte chunks until stop_ is set; the chunk at the end of
	 * the tone is cut to what is left. At 16-bit mono 48000 Hz, one chunk is 1500 frames, about
	 * 31 ms.
	 */
	Runnable streamGenerator_ = new Runnable() {

		public void run() {
			// Top priority helps keep the stream tracks fed; a write on a stream-mode track blocks
			// until there is room, which paces this loop.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			int pos = 0;
			while (stop_ == false) {
				int size = Math.min(3000, buffer_.length - 44 - pos);
				trackL_.write(buffer_, 44 + pos, size);
				trackR_.write(buffer_, 44 + pos, size);
				pos += size;
				if (pos >= buffer_.length - 44) {
					pos = 0;
				}
			}
		}
		
	};
	
	class Frequency {
		public Frequency(int t, double f) { time_ = t; frequency_ = f;}
		public int time_;
		public double frequency_;
	}

	class Volume {
		public Volume(int t, double v) { time_ = t; volume_ = v;}
		public int time_;
		public double volume_;
	}
	
	Vector<Frequency> frequencies_ = new Vector<Frequency>();
	Vector<Frequency> baseFrequencies_ = new Vector<Frequency>();
	Vector<Volume> volumes_ = new Vector<Volume>();

	public Voice(Context context) {
		
	}
	
	public int length() {
		return length_;
	}

	public void length(int l) {
		length_ = l;
	}

	public void createAudioTracks(Context context, boolean streaming) {
		
		isStreaming_ = streaming;
		InputStream is = context.getResources().openRawResource(R.raw.tone);
		try {
			// available() is taken as the resource's whole size; when it is 0, no tracks are
			// built.
			int sz = is.available();
			if (sz > 0) {

				buffer_ = new byte[sz];
				is.read(buffer_);
				is.close();

				if (isStreaming_ == false) {
					// Bytes after the first 44 are used as the samples, and a static track is
					// sized to hold all of them.
					trackL_ = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, sz - 44, AudioTrack.MODE_STATIC);
					trackR_ = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, sz - 44, AudioTrack.MODE_STATIC);
					trackL_.write(buffer_, 44, sz - 44);
					trackR_.write(buffer_, 44, sz - 44);
					try {
						// Loop end is counted in frames of 2 bytes each for 16-bit mono: 96000
						// sample bytes give 48000 frames, one second at 48000 Hz. A loop count of
						// -1 repeats without end.
						trackL_.setLoopPoints(0, (sz-44) / 2, -1);
						trackR_.setLoopPoints(0, (sz-44) / 2, -1);
					} catch (IllegalStateException e) {}
				} else {
					trackL_ = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, sz - 44, AudioTrack.MODE_STREAM);
					trackR_ = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, sz - 44, AudioTrack.MODE_STREAM);
				}
				audioTracksCreated_ = true;
			}
		} catch (IOException e) {}
	}
	
	public void play() {
		boolean failed = false;
		try {
			trackL_.play();
		} catch (IllegalStateException e) {
			trackL_.release();
			stop();
			failed = true;
		}
		try {
			trackR_.play();
		} catch (IllegalStateException e) {
			trackR_.release();
			stop();
			failed = true;
		}
		if (failed == false) {
			if (isStreaming_) {
				// stop_ is cleared first, or the flag left by an earlier stop() would end the new
				// loop at once.
				stop_ = false;
				streamThread_ = new Thread(streamGenerator_);
				streamThread_.start();
			}
		}
	}
	
	public void stop() {
		if (isStreaming_) {
			stop_ = true;
			// Waits for the stream thread to end, so that a play() right after starts the only one.
			if (streamThread_ != null) {
				try {
					streamThread_.join();
				} catch (InterruptedException e) {}
			}
		}
		try {
			trackL_.stop();
		} catch (IllegalStateException e) {
			trackL_.release();
		}
		try {
			trackR_.stop();
		} catch (IllegalStateException e) {
			trackR_.release();
		}
	}	
	
	/**
	 * Sample rates in Hz; changing a track's rate changes the pitch of its tone.
	 */
	public void setPlaybackRate(int l, int r) {
		trackL_.setPlaybackRate(l);
		trackR_.setPlaybackRate(r);
	}
	
	public void setVolume(float l, float r) {
		trackL_.setStereoVolume(l, 0.0f);
		trackR_.setStereoVolume(0.0f, r);
	}

	/**
	 * Scans the points in the order they were added, taking the last point before t and the first
	 * point at or after it, then blends the two linearly. With points (0,100) and (10,200), t=5
	 * gives 150. Before a first point later than 0, the value ramps up from 0.0 at time 0. Past
	 * the last point, or with no points at all, the result is 0.0.
	 */
	public double getFrequency(double t) {
		double t0 = 0.0, f0 = 0.0;
		double t1 = 0.0, f1 = 0.0;
		double ft;
		double freq = 0.0;
		
		for (Frequency f : frequencies_) {
			if (f.time_ < t) {
				t0 = f.time_;
				f0 = f.frequency_;
			} else {
				t1 = f.time_;
				f1 = f.frequency_;
				break;
			}
		}
		if (t1 - t0 > 0.0) {
			ft = (t - t0) / (t1 - t0);
			freq = f0 + (ft * (f1 - f0));
		} else {
			freq = f1;
		}
		return freq;
	}

	/**
	 * Same scan as getFrequency, but a zero or negative gap returns f0. Past the last point it
	 * holds the last value, and at t=0 with a first point at time 0 it gives 0.0.
	 */
	public double getBaseFrequency(double t) {
		double t0 = 0.0, f0 = 0.0;
		double t1 = 0.0, f1 = 0.0;
		double ft;
		double freq = 0.0;
		
		for (Frequency f : baseFrequencies_) {
			if (f.time_ < t) {
				t0 = f.time_;
				f0 = f.frequency_;
			} else {
				t1 = f.time_;
				f1 = f.frequency_;
				break;
			}
		}
		if (t1 - t0 > 0.0) {
			ft = (t - t0) / (t1 - t0);
			freq = f0 + (ft * (f1 - f0));
		} else {
			freq = f0;
		}
		return freq;
	}

	/**
	 * Both ends start at 1.0, so with no points the result is 1.0, and before a first point later
	 * than 0 it ramps from 1.0. Past the last point it holds the last volume.
	 */
	public double getVolume(double t) {
		double t0 = 0.0, v0 = 1.0;
		double t1 = 0.0, v1 = 1.0;
		double vt;
		double vol = 0.0;
		
		for (Volume v : volumes_) {
			if (v.time_ < t) {
				t0 = v.time_;
				v0 = v.volume_;
			} else {
				t1 = v.time_;
				v1 = v.volume_;
				break;
			}
		}
		if (t1 - t0 > 0.0) {
			vt = (t - t0) / (t1 - t0);
			vol = v0 + (vt * (v1 - v0));
		} else {
			vol = v0;
		}
		return vol;
    }

	/**
	 * Points are appended without sorting, so they must be added in ascending time for the
	 * getters' scans to find the right pair.
	 */
	public void addFrequency(int t, double f) {
		frequencies_.add(new Frequency(t, f));
	}

	public void addBaseFrequency(int t, double f) {
		baseFrequencies_.add(new Frequency(t, f));
	}

	public void addVolume(int t, double v) {
		volumes_.add(new Volume(t,  v));
	}

}
