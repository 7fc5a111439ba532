/*
 * Runs a shake-triggered cleaner: each shake vibrates, then two seconds later reads two
 * preferences and schedules cache clearing and/or background-process killing on one shared Timer.
 * It shows a toast whose text is rebuilt on the main-thread Handler each time a timer task or the
 * package-stats callback changes processCount or totalCacheSize. onStart must run first, because
 * it creates the Handler, the vibrator, the format strings and the shake listener that the later
 * callbacks rely on. The shake listener stays stopped while a round is handled and is restarted
 * once the tasks are queued and the toast is shown.
 */
package cn.zenriro.cleanshake;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service {
	/**
	 * Preference keys read at each shake; both options count as on when the preference is unset.
	 */
	public static String KEY_CLEAR_CACHE="clear_cache";
	public static String KEY_KILL_BGPROCESS="kill_bgprocess";
	private static final int MSG_UPDATE_TOAST_TEXT = 1;// 更新提示文字的message
	private Vibrator mVibrator;
	private String[] formats; // 清理数据反馈文字

	private TimerTask mKillProcessTask;/* 清理后台任务 */
	private TimerTask mClearCacheTask; /* 清理缓存任务 */
	private boolean isDoubleClick = false;/* 是否双击 */
	private boolean isKillBgProcessOpen=true;/* 是否自动结束后台进程*/
	private Dialog mDialog;
	private Handler mHandler = null;
	private Toast mToast = null;
	/* 清理反馈文字 */
	private String mText = "";
	/**
	 * Index into the clear_set format array: 1 when process killing was scheduled this round, 0
	 * when it was not.
	 */
	private int clear_set_index = 0;// 清理进程与内存反馈数据//清空内存摇晃提示框
	private int processCount = 0;/* 清理进程个数 */
	private long totalCacheSize = 0;/* 清理缓存总数 */
	private PackageManager mPackageManager = null;
	ShakeListener mShakeListener = null;
	/**
	 * Both tasks share this one Timer thread, so they run one after the other. After cancel() in
	 * onDestroy the Timer accepts no more tasks.
	 */
	private Timer mTimer =  new Timer();

	@Override
	public IBinder onBind(Intent intent) {
		// Null means the service cannot be bound; it only runs when started.
		return null;
	}

	@Override
	public void onDestroy() {
		// mHandler is created in onStart before mShakeListener, so it is non-null whenever the
		// listener is.
		if (mShakeListener != null) {
			mShakeListener.stop();
			mHandler.removeCallbacksAndMessages(null);
		}
		mTimer.cancel();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		mVibrator = (Vibrator) getApplication().getSystemService(
				Service.VIBRATOR_SERVICE);

		formats = getResources().getStringArray(R.array.clear_set);
		// Created on the thread calling onStart, so updates sent from the timer thread and the
		// binder callback reach mToast only on that thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_UPDATE_TOAST_TEXT:
					// Each refresh re-reads all three values, so the text stays current even when
					// several updates arrive close together.
					mText = String.format(formats[clear_set_index],
							processCount, convertStorage(totalCacheSize),
							convertStorage(getRamFreeMemSize()));

					mToast.setText(mText);
					break;
				}
			}
		};
		// 摇动手机按钮监听
		if (mShakeListener != null)
			mShakeListener.stop();
		mShakeListener = new ShakeListener(this);

		mShakeListener
				.setOnShakeListener(new ShakeListener.OnShakeListener() {
					public void onShake() {

						// Stopping here ignores further shakes until the listener is restarted at
						// the end of the delayed runnable.
						mShakeListener.stop();
						startVibrato();
						// 延迟2秒执行
						mHandler.postDelayed(new Runnable() {
							public void run() {
								// The toast starts with the previous round's text; the message
								// sent below replaces it.
								mToast = Toast.makeText(getBaseContext(),
										mText, Toast.LENGTH_LONG);
								boolean isClearCacheOpen=PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(KEY_CLEAR_CACHE, true);
								isKillBgProcessOpen=PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(KEY_KILL_BGPROCESS, true);

								if (isClearCacheOpen)
									clearCacheSchedule();
								if (isKillBgProcessOpen) {
									
									killProcessSchedule();
									clear_set_index = 1;
								}else{
									clear_set_index = 0;}
								// The message is handled only after this runnable returns, so
								// show() runs first and setText then updates the visible toast.
								mHandler.sendEmptyMessage(MSG_UPDATE_TOAST_TEXT);//开始一次刷新和更新
								mToast.show();
								mVibrator.cancel();
								mShakeListener.start();
							}
						}, 2000);
					}
				});
		
		super.onStart(intent, startId);
	}
	
	/**
	 * 格式化存储空间大小
	 * 
	 * @param size
	 *            存储空间
	 * @return 格式化的存储
	 */
	public static String convertStorage(long size) {
		// Example: 1536 gives "1.5 KB", 157286400 gives "150 MB" because f is over 100 and the
		// decimal is dropped, and 512 gives "512 B".
		long kb = 1024;
		long mb = (kb * 1024);
		long gb = (mb * 1024);
		if (size >= gb) {
			return String.format("%.1f GB", (float) size / gb);
		} else if (size >= mb) {
			float f = (float) size / mb;
			return String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
		} else if (size >= kb) {
			float f = (float) size / kb;
			return String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
		} else
			return String.format("%d B", size);
	}

	/**
	 * 内存剩余空间
	 * 
	 * @return 内存剩余空间
	 */
	private long getRamFreeMemSize() {
		MemInfoReader miReader = new MemInfoReader();
		miReader.readMemInfo();
		// Cached memory is counted as free, since the system can reclaim it.
		return miReader.getFreeSize() + miReader.getCachedSize();
	}

	/**
	 * 开始清理进程
	 */
	private void killBackgroundProcess() {
		/* 点击后才统计清理进程数 */
		processCount = 0;
		// 获得系统里正在运行的所有进程
		ActivityManager activityManager = (ActivityManager) getBaseContext()
				.getApplicationContext().getSystemService(
						Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> procList = activityManager
				.getRunningAppProcesses();

		for (RunningAppProcessInfo appProcessInfo : procList) {
			if (appProcessInfo != null && appProcessInfo.processName != null
					&& appProcessInfo.processName.length() > 0) {
				String processName = appProcessInfo.processName;
				// Core system processes and anything under cn.zenriro are skipped, so this app never
				// kills itself. processCount counts requests, not confirmed kills.
				if (!processName.equals("system")
						&& !processName.equals("android.process.media")
						&& !processName.equals("android.process.acore")
						&& !processName.equals("com.android.phone")
						&& !processName.startsWith("cn.zenriro")) {
					activityManager.killBackgroundProcesses(processName);
					processCount++;
					// 统计所清理的进程
					mHandler.sendEmptyMessage(MSG_UPDATE_TOAST_TEXT);
				}
			}
		}

	}

	/**
	 * 开始清理缓存
	 */
	private void clearCache() {
		// Reset before querying, because the stats callbacks arrive later, one per package, and
		// add to this total.
		totalCacheSize = 0;
		// 统计缓存
		queryTotalCache();
		// 清理所有应用缓存
		try {
			if (mPackageManager == null)
				mPackageManager = getBaseContext().getPackageManager();
			// freeStorageAndNotify is hidden, so it is reached by reflection. The free-space
			// target passed is the whole data partition size, which asks the system to free as
			// much cache as it can.
			Method method = mPackageManager.getClass().getMethod(
					"freeStorageAndNotify", long.class,
					IPackageDataObserver.class);
			method.invoke(mPackageManager, getDataDirectorySize(),
					new IPackageDataObserver.Stub() {
						public void onRemoveCompleted(String packageName,
								boolean succeeded) {
						}
					});
		} catch (Exception e) {
			// Any failure is only printed, and the toast still shows the totals gathered so far.
			e.printStackTrace();
		}
	}

	/*
	 * 调度清理缓存任务
	 */
	private void clearCacheSchedule() {
		// Cancelling a pending task keeps only the latest request for each kind of cleanup.
		if (mClearCacheTask != null)
			mClearCacheTask.cancel();
		mClearCacheTask = new ClearCacheTask();

		// A delay of 0 still waits if the shared timer thread is busy with the other task.
		mTimer.schedule(mClearCacheTask, 0);
	}

	// 调度清理缓存类
	class ClearCacheTask extends TimerTask {
		@Override
		public void run() {
			// 等待双击，几乎没有间隔的两次click
			try {
				// The 550 ms pause comes before isDoubleClick is read, so the flag's value at that
				// moment decides whether clearing runs.
				Thread.sleep(550);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 没有双击，可以执行
			if (false== isDoubleClick) {
				clearCache();
			}// 双击pass
		}
	}

	/*
	 * 调度清理进程任务
	 */
	private void killProcessSchedule() {
		if (mKillProcessTask != null)
			mKillProcessTask.cancel();
		mKillProcessTask = new KillProcessTask();

		mTimer.schedule(mKillProcessTask, 0);
	}

	// 调度清理进程类
	class KillProcessTask extends TimerTask {
		@Override
		public void run() {
			// 等待双击，几乎没有间隔的两次click
			try {
				Thread.sleep(550);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 没有双击，可以执行
			if (false==isDoubleClick) {
				killBackgroundProcess();
			}// 双击pass
		}
	}

	/**
	 * 内存存储空间
	 * 
	 * @return 存储空间
	 */
	private long getDataDirectorySize() {
		File dataDir = Environment.getDataDirectory();
		if (dataDir == null)
			return 0L;
		StatFs statFs = new StatFs(dataDir.getPath());
		// Casting to long before multiplying avoids int overflow: for example, 4096-byte blocks
		// times 1,000,000 blocks is more than Integer.MAX_VALUE.
		return (long) statFs.getBlockSize() * statFs.getBlockCount();
	}

	/**
	 * 统计所有的缓存空间
	 */
	private void queryTotalCache() {
		if (mPackageManager == null)
			mPackageManager = getBaseContext().getPackageManager();
		// The flags also list packages that are uninstalled but still have data, so their caches
		// are counted too.
		List<ApplicationInfo> appList = mPackageManager
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES
						| PackageManager.GET_ACTIVITIES);
		for (ApplicationInfo pInfo : appList) {
			String packageName = pInfo.packageName;
			try {
				queryPkgCacheSize(packageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 查询某个应用的缓存大小
	 * 
	 * @param pName 包名
	 */
	private void queryPkgCacheSize(String pName) throws Exception {
		if (TextUtils.isEmpty(pName))
			return;
		if (mPackageManager == null)
			mPackageManager = getBaseContext().getPackageManager();

		try {
			// getPackageSizeInfo is hidden, so it is reached by reflection. getMethod also finds it
			// where it is declared on a parent class of the runtime PackageManager.
			Method method = mPackageManager.getClass()
					.getMethod("getPackageSizeInfo", String.class,
							IPackageStatsObserver.class);
			method.invoke(mPackageManager, pName, mStatsObserver);
		} catch (Exception ex) {
			ex.printStackTrace();
			// The exception is rethrown, and queryTotalCache catches it per package, so one
			// failing package doesn't stop the others.
			throw ex;
		}
	}

	private IPackageStatsObserver.Stub mStatsObserver = new IPackageStatsObserver.Stub() {
		/**
		 * 回调函数，获得应用占用的缓存，并统计
		 */
		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
				throws RemoteException {

			// An update is sent only when this package adds a nonzero cache size, which avoids a
			// refresh for each empty package.
			long tmp = totalCacheSize;
			totalCacheSize += pStats.cacheSize;
			if (tmp != totalCacheSize)
				mHandler.sendEmptyMessage(MSG_UPDATE_TOAST_TEXT);//更新提示文字
		}

	};

	public void startVibrato() { // 摇一摇震撼感应
		// The pattern waits 500 ms and then vibrates for 200 ms. -1 means it does not repeat.
		mVibrator.vibrate(new long[] { 500, 200}, -1);// 振动周期
	}

}
