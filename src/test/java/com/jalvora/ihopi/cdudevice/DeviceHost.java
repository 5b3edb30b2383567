package com.jalvora.ihopi.cdudevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's stand-in for the Android tablet that runs the app; it does the host's part and no
 * more. It creates the real DataConService and hands its binder to the activity's bindService,
 * launches DeviceActivity as the launcher does on a tablet-sized portrait screen (qualifiers in
 * robolectric.properties), tells the SoundPool its sounds have loaded as a device would, keeps the
 * main looper running in real time, draws the screen whenever it was invalidated, and delivers the
 * user's touches, rotation and BACK. It prints what a user would see or hear.
 *
 * <p>Started by the README's command: {@code mvn test -Dtest=DeviceHost -Dactions="..."}, with the
 * actions {@code wait:SECONDS tap:X,Y rotate back png:FILE} run in order. Its name keeps it out of
 * a plain {@code mvn test}.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHost {
	ServiceController<DataConService> service;
	ActivityController<DeviceActivity> app;
	Bitmap screen;
	boolean ended;
	int toasts, clicks, alarms;

	/** Starts the app as a device's launcher does and brings it to the screen. */
	static DeviceHost start() {
		DeviceHost host = new DeviceHost();
		Application application = RuntimeEnvironment.getApplication();
		host.service = Robolectric.buildService(DataConService.class).create();
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, DataConService.class),
				host.service.get().onBind(new Intent(application, DataConService.class)));
		Intent launch = application.getPackageManager()
				.getLaunchIntentForPackage(application.getPackageName());
		host.app = Robolectric.buildActivity(DeviceActivity.class,
				Objects.requireNonNull(launch, "no launcher activity")).setup();
		host.soundsLoaded();
		host.run(100);
		return host;
	}

	DeviceActivity activity() {
		return app.get();
	}

	/** A device's SoundPool tells the activity when its samples have loaded. */
	private void soundsLoaded() {
		ShadowSoundPool pool = shadowOf(soundPool());
		pool.notifyResourceLoaded(R.raw.btnclick, true);
		pool.notifyResourceLoaded(R.raw.warning, true);
	}

	private SoundPool soundPool() {
		try {
			Field field = DeviceActivity.class.getDeclaredField("soundPool");
			field.setAccessible(true);
			return (SoundPool) field.get(activity());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Keeps the main looper and the screen going for that many real milliseconds. */
	void run(long millis) {
		long last = System.currentTimeMillis();
		long end = last + millis;
		while (!ended) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			show();
			report();
			if (now >= end) {
				break;
			}
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Draws the window into the screen when something in it was invalidated. */
	private void show() {
		View decor = activity().getWindow().getDecorView();
		if (decor.getWidth() == 0) {
			return; // not laid out yet
		}
		if (screen == null || screen.getWidth() != decor.getWidth()
				|| screen.getHeight() != decor.getHeight()) {
			screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
					Bitmap.Config.ARGB_8888);
		} else if (!decor.isDirty()) {
			return;
		}
		decor.draw(new Canvas(screen));
	}

	/** Prints new toasts and sounds, and whether the process has ended. */
	private void report() {
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		ShadowSoundPool pool = shadowOf(soundPool());
		for (; clicks < pool.getResourcePlaybacks(R.raw.btnclick).size(); clicks++) {
			System.out.println("sound: click");
		}
		for (; alarms < pool.getResourcePlaybacks(R.raw.warning).size(); alarms++) {
			System.out.println("sound: alarm");
		}
		if (!ended && ShadowProcess.wasKilled(Process.myPid())) {
			ended = true;
			System.out.println("process ended");
		}
	}

	/** A finger touching the screen at x,y and lifting again. */
	void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			activity().dispatchTouchEvent(event);
			event.recycle();
		}
		run(200); // the service sends what it was given every 100 ms
	}

	/** Turns the device between portrait and landscape. */
	void rotate() {
		boolean portrait = activity().getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT;
		RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
		app.recreate();
		soundsLoaded(); // the new activity has a SoundPool of its own
		clicks = 0;
		alarms = 0;
		run(50);
	}

	void back() {
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run(50);
	}

	void save(String file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: " + file);
	}

	/** Ends the app and its service, which closes port 9000. */
	void stop() {
		try {
			app.pause().stop().destroy();
		} finally {
			service.destroy();
		}
	}

	@Test
	public void main() throws Exception {
		DeviceHost host = start();
		try {
			for (String action : System.getProperty("actions", "wait:10").trim().split("\\s+")) {
				if (host.ended) {
					break;
				}
				String[] part = action.split("[:,]");
				System.out.println("> " + action);
				switch (part[0]) {
				case "wait":
					host.run((long) (Double.parseDouble(part[1]) * 1000));
					break;
				case "tap":
					host.tap(Float.parseFloat(part[1]), Float.parseFloat(part[2]));
					break;
				case "rotate":
					host.rotate();
					break;
				case "back":
					host.back();
					break;
				case "png":
					host.save(part[1]);
					break;
				default:
					System.out.println("unknown action: " + action);
				}
			}
		} finally {
			host.stop();
		}
	}
}
