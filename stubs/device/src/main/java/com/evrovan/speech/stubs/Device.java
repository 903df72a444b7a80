package com.evrovan.speech.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone that runs the SDK under Robolectric (tests and the example): its network,
 * its phone state, and its microphone (Robolectric's ShadowAudioRecord). The microphone plays the
 * given sound in real time, then silence, in the channel count and rate that the recorder opened,
 * at most one period of PERIOD_FRAMES frames a read, as the phone's audio input delivers it.
 */
public class Device {
	static final int PERIOD_FRAMES = 2048;

	private static short[] sound = new short[0];
	private static int soundRate = 16000;
	private static long playedFrames;

	/** Grants the phone-state and audio permissions and gives the phone its IMEI and Android id. */
	public static Application phone() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d3f2a9c81e04b67");
		return app;
	}

	/** Connects the phone to wifi, to a mobile network of the given TelephonyManager type, or to none. */
	public static void network(String kind, int mobileType) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(
				"mobile".equals(kind) ? mobileType : TelephonyManager.NETWORK_TYPE_UNKNOWN);
		if ("none".equals(kind)) {
			return;
		}
		int type = "wifi".equals(kind) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, mobileType, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(type, info);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** From now on the microphone hears this mono sound, then silence. */
	public static synchronized void play(short[] samples, int sampleRate) {
		sound = samples;
		soundRate = sampleRate;
		playedFrames = 0;
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				return read(record, buffer, offset, size);
			}
		});
	}

	/** The microphone hears a quiet room, then a loud stretch of noise, at 16 kHz, then silence. */
	public static void playLoudStretch(double quietSeconds, double loudSeconds) {
		Random random = new Random(7);
		int quiet = (int) (quietSeconds * 16000);
		short[] samples = new short[quiet + (int) (loudSeconds * 16000)];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) (random.nextGaussian() * (i < quiet ? 30 : 6000));
		}
		play(samples, 16000);
	}

	private static int read(AudioRecord record, short[] buffer, int offset, int size) {
		int channels = record.getChannelCount();
		int rate = record.getSampleRate();
		int frames = Math.min(size / channels, PERIOD_FRAMES);
		synchronized (Device.class) {
			for (int i = 0; i < frames; i++, playedFrames++) {
				int at = (int) (playedFrames * soundRate / rate);
				short sample = at < sound.length ? sound[at] : 0;
				for (int c = 0; c < channels; c++) {
					buffer[offset + i * channels + c] = sample;
				}
			}
		}
		try {
			Thread.sleep(frames * 1000L / rate);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return frames * channels;
	}

	/** Runs the main looper for 50 ms of real time, as the phone does. */
	public static void tick() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Thread.sleep(50);
	}

	/** Runs the main looper in step with real time until done or the seconds pass; returns done. */
	public static boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
			tick();
		}
		return done.getAsBoolean();
	}

	/** Plays a 16-bit mono PCM WAV file to the microphone. */
	public static void playWav(File file) throws IOException {
		Wav wav = Wav.read(file);
		play(wav.samples, wav.rate);
	}
}
