/*
 * Turns accelerometer readings into shake callbacks: the constructor registers for the default
 * accelerometer at game rate, and each reading at least 70 ms after the last accepted one is
 * compared with that one on all three axes. The length of the change per millisecond, times 10000,
 * must reach 3000 for onShake to fire. The last values and time carry over between calls; stop
 * unregisters and start registers again.
 */
package cn.zenriro.cleanshake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

//摇一摇监听：加速度变化足够快时回调onShake()
public class ShakeListener implements SensorEventListener {
	private static final int SPEED_THRESHOLD = 3000;// 速度阈值，摇晃速度达到此值后产生作用
	private static final int UPDATE_INTERVAL_TIME = 70;// 两次检测的最小时间间隔(毫秒)
	private SensorManager sensorManager;
	private Sensor sensor;
	private OnShakeListener onShakeListener;
	// 上一次的加速度与检测时间
	private float lastX;
	private float lastY;
	private float lastZ;
	private long lastUpdateTime;

	public ShakeListener(Context c) {
		sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null)
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		start();
	}

	// 开始监听
	public void start() {
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	// 停止监听
	public void stop() {
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = event.timestamp / 1000000;// 纳秒转毫秒
		long timeInterval = currentUpdateTime - lastUpdateTime;
		// Too-early readings are dropped without touching the stored values, so the next interval
		// is measured from the last accepted reading.
		if (timeInterval < UPDATE_INTERVAL_TIME)
			return;
		lastUpdateTime = currentUpdateTime;

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;

		// Worked case: each axis going 0 to 20 over 100 ms gives sqrt(1200) ≈ 34.64, / 100 * 10000
		// ≈ 3464, enough; 0 to 1 gives only about 173.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
				/ timeInterval * 10000;
		if (speed >= SPEED_THRESHOLD)
			onShakeListener.onShake();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// 摇晃回调接口
	public interface OnShakeListener {
		void onShake();
	}
}
