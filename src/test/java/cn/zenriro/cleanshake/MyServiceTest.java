/*
 * Robolectric tests that start MyService from the intent ShakeActivity queued, change its settings
 * through the activity's checkboxes, and feed the shadow accelerometer two readings 100 ms apart
 * to make a shake. They then check the vibration, the toast built from the clear_set strings and
 * which background package was ended. Other tests cover restart and destroy, ShakeListener's speed
 * and interval checks, and convertStorage's unit boundaries.
 */
package cn.zenriro.cleanshake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.CheckBox;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private ShadowSensorManager sensors;
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private String[] formats;
	private ShakeActivity activity;

	@Before
	public void setUp() {
		// Added before any ShakeListener is built, so getDefaultSensor returns it and registration
		// happens.
		sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		// Entry 1 is the expected toast when ending processes is on and entry 0 when it is off;
		// each takes a count, a size string and an empty third argument.
		formats = context.getResources().getStringArray(R.array.clear_set);
		// setup runs onCreate, which queues the MyService intent reused below and leaves both
		// checkboxes ticked.
		activity = Robolectric.buildActivity(ShakeActivity.class).setup().get();
	}

	@Test
	public void shakeEndsBackgroundProcessesAndToastsTheCount() throws Exception {
		untick(R.id.cb_clear_cache);
		List<RunningAppProcessInfo> procs = new ArrayList<RunningAppProcessInfo>();
		// Four processes, but the toast must report a count of 2, with com.example.game the last
		// package recorded as ended.
		for (String name : new String[] { "system", "com.example.mail", "com.example.game", context.getPackageName() })
			procs.add(new RunningAppProcessInfo(name, 1, null));
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(procs);

		startServiceAndShake();
		// A shake must vibrate with the pattern {500, 200}.
		assertArrayEquals(new long[] { 500, 200 },
				shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		awaitToast(String.format(formats[1], 2, MyService.convertStorage(0), ""));
		assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
	}

	@Test
	public void shakeWithBothSettingsOffEndsNothing() throws Exception {
		untick(R.id.cb_clear_cache);
		untick(R.id.cb_kill_bgprocess);
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(List.of(new RunningAppProcessInfo("com.example.mail", 1, null)));

		startServiceAndShake();
		// Nothing ended and no cache cleared, so count 0 and the size of 0 bytes.
		awaitToast(String.format(formats[0], 0, MyService.convertStorage(0), ""));
		assertNull(shadowOf(am).getBackgroundPackage());
	}

	@Test
	public void shakeToastsTheSumOfAppCaches() throws Exception {
		untick(R.id.cb_kill_bgprocess);
		PackageManager pm = context.getPackageManager();
		// Own package 0, others 3 MiB and 512 KiB; the expected total is 3670016 bytes, so the own
		// package adds nothing either way.
		long[] caches = { 0, 3 * 1024 * 1024, 512 * 1024 };
		String[] names = { context.getPackageName(), "com.example.mail", "com.example.game" };
		for (int i = 0; i < names.length; i++) {
			PackageStats stats = new PackageStats(names[i]);
			stats.cacheSize = caches[i];
			PackageInfo info = new PackageInfo();
			info.packageName = names[i];
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = names[i];
			shadowOf(pm).addPackage(info, stats);
		}

		startServiceAndShake();
		awaitToast(String.format(formats[0], 0, MyService.convertStorage(caches[1] + caches[2]), ""));
	}

	@Test
	public void restartKeepsOneShakeListenerAndDestroyEndsItAndThePendingClean() {
		// Two start commands model a restart; only one ShakeListener may be registered afterwards.
		ServiceController<MyService> service = Robolectric.buildService(MyService.class,
				shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).startCommand(0, 2);
		assertEquals(1, sensors.getListeners().size());
		sense(100, 0);
		sense(200, 20);
		// Destroyed right after a shake and before the delay runs out, so no toast may appear once
		// the looper is idled.
		service.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(0, sensors.getListeners().size());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void shakeListenerIgnoresSlowOrEarlyChangesAndStops() {
		// The constructor already registers, so no start call is needed.
		ShakeListener listener = new ShakeListener(context);
		final int[] shakes = { 0 };
		listener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			public void onShake() {
				shakes[0]++;
			}
		});
		sense(100, 0);
		sense(200, 1);// 变化太慢
		assertEquals(0, shakes[0]);
		// 1 to 21 on each axis in 100 ms gives about 3464, above 3000.
		sense(300, 21);
		assertEquals(1, shakes[0]);
		sense(310, 0);// 距上次不足最小间隔
		listener.stop();
		// Would count as a shake, but stop has unregistered the listener.
		sense(500, 21);
		assertEquals(1, shakes[0]);
	}

	@Test
	public void convertStorageAtItsBounds() {
		// Below 1024 bytes stays in B; up to 100 of a unit keeps one decimal, from 101 none;
		// 1610612736 is 1.5 * 1024^3.
		assertEquals("1023 B", MyService.convertStorage(1023));
		assertEquals("1.0 KB", MyService.convertStorage(1024));
		assertEquals("100.0 KB", MyService.convertStorage(100 * 1024));
		assertEquals("101 KB", MyService.convertStorage(101 * 1024));
		assertEquals("1.5 MB", MyService.convertStorage(3 * 512 * 1024));
		assertEquals("150 MB", MyService.convertStorage(150L * 1024 * 1024));
		assertEquals("1.5 GB", MyService.convertStorage(1610612736L));
	}

	/**
	 * performClick toggles the box and fires its listener, which commits false under the key.
	 */
	private void untick(int id) {
		((CheckBox) activity.findViewById(id)).performClick();
	}

	// 如ShakeActivity一样启动服务，再摇一摇，等待2秒的延迟
	private void startServiceAndShake() {
		Robolectric.buildService(MyService.class, shadowOf(activity).getNextStartedService())
				.create().startCommand(0, 1);
		sense(100, 0);
		sense(200, 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
	}

	/**
	 * Same value on all three axes; the timestamp is given in nanoseconds, as SensorEvent uses.
	 */
	private void sense(long millis, float value) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer)
				.setValues(new float[] { value, value, value })
				.setTimestamp(millis * 1000000).build());
	}

	// 等待MyService的定时线程，直到提示文字以expected开头（最后是可用内存）
	private void awaitToast(String expected) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// Polls up to 100 times, 50 ms apart, since the toast is posted from another thread; each
		// idle runs whatever has reached the main looper.
		for (int i = 0; i < 100 && !ShadowToast.getTextOfLatestToast().startsWith(expected); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String text = ShadowToast.getTextOfLatestToast();
		// Compares only the prefix, cut to the text's own length so substring can't go out of
		// range.
		assertEquals(expected, text.substring(0, Math.min(text.length(), expected.length())));
	}
}
