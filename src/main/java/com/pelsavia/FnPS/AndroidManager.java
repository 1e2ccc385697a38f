/*
 * Collects app, device, locale, audio, storage, memory and battery data for native code, and can
 * poll per-core CPU load and kernel thermal-zone temperatures on a background thread. The
 * constructor fills the public fields once and registers a battery broadcast receiver, which
 * updates batteryTemperature_C and then calls a native hook. setPerformancePolling(true) starts a
 * thread that once a second, holding this object's monitor, runs updateCpuLoad and
 * updateTemperatures. Those write cpu_load_ and temperatures_ under write locks, and the matching
 * getters read them under read locks. deinitialize clears the polling flag and unregisters the
 * receiver that the constructor registered.
 */
package com.pelsavia.FnPS;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.pelsavia.AndroidDl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AndroidManager {
	private Context context = null;
	private Activity activity = null;
	private Handler handler = null;

	public String packageName = "";
	public String applicationName = "";
	public String applicationVersionName = "";
	public int applicationVersion = -1;

	public String activityName = "";
	public String apkLocation = "";

	public String deviceManufacturer = "";
	public String deviceBrand = "";
	public String deviceProduct = "";
	public int deviceSdk = 0;
	public String deviceId = "";
	public String deviceModel = "";
	public String deviceHardware = "";
	public String deviceBoard = "";
	public String deviceCpu_abi = "";
	public String deviceDevice = "";
	public String deviceHost = "";
	public String deviceType = "";
	public String deviceOSVersion = "";

	public boolean isInternal = false; // i.e. using internal or apk version ?
	public int audioOutputFramesPerBuffer = 0;
	public int audioOutputSampleRate = 0;
	public int audioOutputLatency = 0;
	public String fullLocale = "";
	public String countryOnly = "";
	public String langOnly = "";
	public AssetManager assetManager = null;
	public String dataFolderRoot = null;

	/**
	 * Passed to ActivityCompat.requestPermissions, so the activity's permission result callback
	 * receives request code 1 for the storage request.
	 */
	public static final int PERMISSION_REQUEST_CODE = 1;

	public float batteryTemperature_C = 0.0f;
	/**
	 * Receives ACTION_BATTERY_CHANGED once the constructor registers it. For example, an
	 * EXTRA_TEMPERATURE of 325 becomes 32.5 °C, and a missing extra gives 0.0.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// The battery temperature extra is in tenths of a degree Celsius
				batteryTemperature_C = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
				// Runs after the field is written, so native code that calls
				// getBatteryTemperatureC from this hook reads the new value.
				nativeBatteryTemperatureChanged();
			}
		}
	};

	/**
	 * Maps a thermal zone's type string to its temperature in °C. Entries are added or overwritten
	 * by updateTemperatures and never removed, so zones stay listed with their last reading.
	 */
	public Map<String, Float> temperatures_ = new HashMap<String, Float>();
	/**
	 * Per-core load as a fraction from 0 to 1, where index i is core "cpu" + i. It grows only as
	 * updateCpuLoad reaches new cores, and getCpuLoad reads it under cpu_lock_.
	 */
	public ArrayList<Float> cpu_load_ = new ArrayList<>();

	/**
	 * The previous cumulative work and total counts from the aggregate "cpu" line of /proc/stat,
	 * which the next sample subtracts to get its deltas.
	 */
	private float last_avg_cpu_load_ = 0.0f;
	private long last_cpu_work_ = 0;
	private long last_cpu_total_ = 0;

	/**
	 * Previous cumulative work and total counts for each core, indexed the same way as cpu_load_.
	 */
	private ArrayList<Long> last_cpu_works_ = new ArrayList<>();
	private ArrayList<Long> last_cpu_totals_ = new ArrayList<>();

	public float gpu_load_ = 0.0f;

	/**
	 * Volatile so that a running loop sees when a later start replaces it. A loop exits once this
	 * field no longer refers to its own thread.
	 */
	private volatile Thread perf_polling_thread_;
	protected volatile boolean is_perf_polling_ = false;
	private ReentrantReadWriteLock cpu_lock_ = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock temperature_lock_ = new ReentrantReadWriteLock();

	/**
	 * activity must be non-null, because its class name is read. The library directory is handed
	 * to AndroidDl first, before any other field is set.
	 */
	public AndroidManager(Context context, Activity activity, Handler handler) {
		ApplicationInfo ai = context.getApplicationInfo();
		String nativeLibs = ai.nativeLibraryDir;
		FnPLog.d("AndroidManager", "Native Library Directory:  " + nativeLibs);
		AndroidDl.setLibraryDir(nativeLibs);

		this.context = context;
		this.activity = activity;
		this.handler = handler;

		packageName = this.context.getPackageName();
		// On NameNotFoundException only applicationName changes, so the version fields keep "" and
		// -1 and apkLocation stays "". The greedy ".*\\." removes everything up to the last dot,
		// so "a.b.game" becomes "game".
		try {
			PackageInfo appInfos = this.context.getPackageManager()
					.getPackageInfo(packageName, 0);
			// The application name is taken as the last segment of the package name

			applicationName = appInfos.packageName.replaceAll(".*\\.", "");
			applicationVersionName = appInfos.versionName;
			applicationVersion = appInfos.versionCode;

			apkLocation = this.context.getPackageManager().getApplicationInfo(
					packageName, 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			applicationName = "NameNotFound";
		}

		activityName = activity.getClass().getName();

		deviceManufacturer = android.os.Build.MANUFACTURER;
		deviceBrand = android.os.Build.BRAND;
		deviceProduct = android.os.Build.PRODUCT;
		deviceSdk = android.os.Build.VERSION.SDK_INT;
		deviceId = android.os.Build.ID;
		deviceModel = android.os.Build.MODEL;
		deviceHardware = android.os.Build.HARDWARE;
		deviceBoard = android.os.Build.BOARD;
		deviceCpu_abi = android.os.Build.CPU_ABI;
		deviceDevice = android.os.Build.DEVICE;
		deviceHost = android.os.Build.HOST;
		deviceType = Devices.getDeviceName();
		deviceOSVersion = System.getProperty("os.version");

		Resources resources = this.context.getResources();
		Configuration configuration = resources.getConfiguration();
		Locale locale = configuration.locale;

		// Joins language and country, giving for example "en_US". A locale with no country gives
		// "en_".
		fullLocale = locale.getLanguage() + "_" + locale.getCountry();
		countryOnly = locale.getCountry();
		langOnly = locale.getLanguage();

		// AUDIO
		AudioManager myAudioMgr = (AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE);
		String nativeParam;
		// getProperty can return null, and Integer.parseInt(null) throws NumberFormatException, so
		// an unavailable property leaves 0 here, as a non-numeric one does.
		try {
			nativeParam = myAudioMgr
					.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			audioOutputFramesPerBuffer = Integer.parseInt(nativeParam);
		} catch (NumberFormatException e) {
			audioOutputFramesPerBuffer = 0;
		}
		try {
			nativeParam = myAudioMgr
					.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			audioOutputSampleRate = Integer.parseInt(nativeParam);
		} catch (NumberFormatException e) {
			audioOutputSampleRate = 0;
		}

		audioOutputLatency = 0;
		// Any failure, whether the method is absent, not accessible or throws, leaves the latency
		// at 0.
		try {
			// getOutputLatency is a hidden API, so it is looked up by reflection
			Class myAudioMgrClass = myAudioMgr.getClass();
			Method methodGetOutputLatency =
					myAudioMgrClass.getMethod("getOutputLatency", int.class);

			audioOutputLatency = (Integer) methodGetOutputLatency.invoke(myAudioMgr, AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			audioOutputLatency = 0;
		}

		assetManager = this.context.getResources().getAssets();

		dataFolderRoot = this.context.getExternalFilesDir(null).getAbsolutePath();

		// Battery
		IntentFilter batIntFilter = new IntentFilter();
		batIntFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// The receiver is registered on this.context, and deinitialize unregisters it from that
		// same context.
		this.context.registerReceiver(receiver, batIntFilter);

		// Only a request, the VM may ignore it
		System.gc();
	}

	/**
	 * True only when storage is in the MEDIA_MOUNTED state, so storage mounted read-only counts as
	 * unavailable.
	 */
	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Checks only WRITE_EXTERNAL_STORAGE, against the activity given to the constructor.
	 */
	public boolean checkPermissions() {
		int result = PermissionChecker.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return result == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Stops polling, and battery updates; the loop exits after its current sleep.
	 */
	public void deinitialize() {
		is_perf_polling_ = false;
		context.unregisterReceiver(receiver);
	}

	/**
	 * The path argument is not used: the figure comes from StatFs.getAvailableBytes on the
	 * external storage directory, and is 0 when that storage is not mounted.
	 */
	public long getAvailableDiskSpace(String path) {
		long availableSpace = 0L;

		if (AndroidManager.externalMemoryAvailable()) {
			File file = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(file.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			availableSpace = stat.getAvailableBytes();
		}

		return availableSpace;
	}

	/**
	 * Takes availMem, in bytes, from a fresh system-wide MemoryInfo on each call.
	 */
	public long getAvailableMemory() {
		long value;
		ActivityManager manage = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		manage.getMemoryInfo(info);
		value = info.availMem;
		return value;
	}

	public float getBatteryTemperatureC() {
		return batteryTemperature_C;
	}

	/**
	 * Returns 0 for an index that no sample has reached yet. The list is empty until polling has
	 * run once, so every core reads 0 before that.
	 */
	public float getCpuLoad(int cpu_idx) {
		float cpu_load = 0;

		if (cpu_idx < cpu_load_.size()) {
			cpu_lock_.readLock().lock();
			{
				cpu_load = cpu_load_.get(cpu_idx);
			}
			cpu_lock_.readLock().unlock();
		}

		return cpu_load;
	}

	public float getGpuLoad() {
		return gpu_load_;
	}

	/**
	 * Returns MemoryInfo.threshold in bytes, the availMem level at which the system considers
	 * memory low.
	 */
	public long getLowMemoryThreshold() {
		long value;
		ActivityManager manage = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		manage.getMemoryInfo(info);
		value = info.threshold;
		return value;
	}

	public int getNbCpus() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Counts the zones found so far, which is 0 until updateTemperatures has run.
	 */
	public int getNbTemperatureZones() {
		return temperatures_.size();
	}

	/**
	 * Builds dataDir + "/lib". On any exception it logs the message and returns "".
	 */
	public String getSharedLibraryPath() {
		String path = "";
		try {
			ApplicationInfo appInfo =
					context.getPackageManager().getApplicationInfo(packageName, 0);

			path = appInfo.dataDir + "/lib";
		} catch (Exception e) {
			FnPLog.v("AndroidManager", "getSharedLibraryPath() Exception: " + e.getMessage());
		}

		return path;
	}

	/**
	 * Returns °C, or 0 for a zone that has not been read yet.
	 */
	public float getTemperatureZoneValue(String zone) {
		float temp = 0;

		temperature_lock_.readLock().lock();
		{
			if (temperatures_.containsKey(zone)) {
				temp = temperatures_.get(zone);
			}
		}
		temperature_lock_.readLock().unlock();

		return temp;
	}

	/**
	 * Copies the keys while holding the read lock, so callers can walk the array without the lock.
	 * The order is the HashMap iteration order, not the zone index.
	 */
	public String[] getTemperatureZones() {
		String[] zones;

		temperature_lock_.readLock().lock();
		{
			zones = new String[temperatures_.size()];

			int idx = 0;
			Set<String> keys = temperatures_.keySet();
			for (String key : keys) {
				zones[idx++] = key;
			}
		}
		temperature_lock_.readLock().unlock();

		return zones;
	}

	/**
	 * The path argument is not used. The total is block count times block size, both as longs, so
	 * 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes.
	 */
	public long getTotalDisk(String path) {
		long totalSpace = 0L;

		if (AndroidManager.externalMemoryAvailable()) {
			File file = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(file.getPath());

			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			totalSpace = totalBlocks * blockSize;
		}

		return totalSpace;
	}

	public long getTotalMemory() {
		long value;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(info);
		value = info.totalMem;
		return value;
	}

	public static native void nativeBatteryTemperatureChanged();

	public static native void nativeDeinitialize();

	public static native void nativeInitialize(AndroidManager android_manager);

	/**
	 * Asks only on API 23 and above, and only when the permission is not already granted.
	 */
	public void requestPermissions() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !checkPermissions()) {
			ActivityCompat.requestPermissions(activity,
					new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE },
					PERMISSION_REQUEST_CODE);
		}
	}

	/**
	 * Only a false-to-true change starts a thread, so repeated true calls never start a second
	 * poller. Setting false ends the loop after at most one more sample and sleep, and a thread
	 * that a later true call replaced ends after its sleep.
	 */
	public void setPerformancePolling(boolean is_perf_polling) {
		boolean was_perf_polling = is_perf_polling_;
		is_perf_polling_ = is_perf_polling;

		if (is_perf_polling_ && !was_perf_polling) {
			perf_polling_thread_ = new Thread(new Runnable() {

				public void run() {
					// Both conditions are checked before each sample, so clearing the flag or
					// starting a replacement thread stops this loop at its next pass.
					while (is_perf_polling_ && perf_polling_thread_ == Thread.currentThread()) {
						// The monitor stops an old loop that is finishing its last pass and a new
						// loop from updating the stored previous samples at the same time.
						synchronized (AndroidManager.this) {
							updateCpuLoad();
							updateTemperatures();
						}

						try {
							// An interrupt only cuts the sleep short and prints the trace. The
							// loop keeps running until the flag or thread check fails.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			perf_polling_thread_.start();
		}
	}

	/**
	 * Reads cumulative tick counts from /proc/stat, where fields 1 to 7 are user to softirq and
	 * field 8 is steal. Work is user + nice + system and total is the sum of fields 1 to 8, so
	 * load is Δwork/Δtotal. For example, a previous sample of 1000/4000 and a current one of
	 * 1300/4600 give 300/600 = 0.5.
	 */
	public void updateCpuLoad() {
		// CPU INSTANT
		try (RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r")) {
			String load = reader.readLine();

			String[] toks = load.split(" +"); // Split on one or more spaces

			/* cpu : normal processes executing in user mode
			 nice : niced processes executing in user mode
			 system : processes executing in kernel mode
			 idle : twiddling thumbs
			 iowait : waiting for I/O to complete
			 irq : servicing interrupts (Hardware interupt request or Software
				   interrupts (from softirq.h and system call etc)
			 softirq (Hardware interupt request or Software interrupts)
			 steal : involuntary wait
			 guest : running a virtual CPU for guest OS. */

			long user_time = Long.parseLong(toks[1]), // User Time
					nice_time = Long.parseLong(toks[2]), // Niced User Time
					system_time = Long.parseLong(toks[3]), // System Time
					// User Time + Niced User Time + System Time + Idle Time + ...
					user_to_softirq_time = Long.parseLong(toks[1]) + Long.parseLong(toks[2])
							+ Long.parseLong(toks[3]) + Long.parseLong(toks[4])
							+ Long.parseLong(toks[5])
							+ Long.parseLong(toks[6])
							+ Long.parseLong(toks[7]),
					steal_time = Long.parseLong(toks[8]);
			long work = user_time + nice_time + system_time;
			long total = user_to_softirq_time + steal_time;

			// AVERAGE
			last_avg_cpu_load_ = 0;
			// A zero total delta, as when two samples fall within one tick, leaves the average at
			// 0 instead of dividing by zero. On the first call the stored values are 0, so the
			// result is the average since boot.
			if ((total - last_cpu_total_) != 0)
				last_avg_cpu_load_ =
						(float)(work - last_cpu_work_)
								/ (total - last_cpu_total_);

			last_cpu_work_ = work;
			last_cpu_total_ = total;

			// Expects the per-core lines to follow the aggregate line in order. If a line's label
			// is not "cpu" + i, that core is recorded as 0 and its stored previous sample is left
			// as it was.
			for (int i = 0; i < getNbCpus(); ++i) {
				String cpu_load = reader.readLine();
				float cpu_load_tmp = 0.0f;

				String[] cpu_load_toks = cpu_load.split(" +");

				if (cpu_load_toks[0].equals("cpu" + String.valueOf(i))) {
					// User Time
					user_time = Long.parseLong(cpu_load_toks[1]);
					// Niced User Time
					nice_time = Long.parseLong(cpu_load_toks[2]);
					// System Time
					system_time = Long.parseLong(cpu_load_toks[3]);

					// User Time + Niced User Time + System Time + IDle Time
					user_to_softirq_time = Long.parseLong(cpu_load_toks[1])
							+ Long.parseLong(cpu_load_toks[2])
							+ Long.parseLong(cpu_load_toks[3])
							+ Long.parseLong(cpu_load_toks[4])
							+ Long.parseLong(cpu_load_toks[5])
							+ Long.parseLong(cpu_load_toks[6])
							+ Long.parseLong(cpu_load_toks[7]);
					steal_time = Long.parseLong(cpu_load_toks[8]);
					long cpu_work = user_time + nice_time + system_time;
					long cpu_total = user_to_softirq_time + steal_time;

					long cpu_last_work = 0;
					long cpu_last_total = 0;

					// A core seen for the first time keeps a previous value of 0, so its first
					// load is the ratio since boot.
					if (i < last_cpu_works_.size()) {
						cpu_last_work = last_cpu_works_.get(i);
						last_cpu_works_.set(i, cpu_work);
					} else {
						last_cpu_works_.add(i, cpu_work);
					}

					if (i < last_cpu_totals_.size()) {
						cpu_last_total = last_cpu_totals_.get(i);
						last_cpu_totals_.set(i, cpu_total);
					} else {
						last_cpu_totals_.add(i, cpu_total);
					}

					long delta_work = cpu_work - cpu_last_work;
					long delta_total = cpu_total - cpu_last_total;

					// A zero or negative total delta, or a negative work delta such as after a
					// counter reset, logs the values and leaves the core's load at 0.
					if ((delta_total > 0.0f) && (delta_work >= 0.0f)) {
						cpu_load_tmp = (float)(delta_work) / delta_total;
					} else {
						FnPLog.v("AndroidManager", "Error calculating load for cpu "
								+ i + " : " + delta_total
								+ " delta_total is < 0 or " + delta_work
								+ " delta_work is <= 0. Work " + cpu_work
								+ ", last work " + cpu_last_work + ", total "
								+ cpu_total + ", last total " + cpu_last_total);
					}
				}

				// The lock is taken for each core in turn, so a reader may see some cores from
				// this sample and others from the previous one.
				cpu_lock_.writeLock().lock();
				{
					if (i < cpu_load_.size()) {
						cpu_load_.set(i, cpu_load_tmp);
					} else {
						cpu_load_.add(i, cpu_load_tmp);
					}
				}
				cpu_lock_.writeLock().unlock();
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void updateGpuLoad() {
		float gpu_load = 0.0f;

		gpu_load_ = gpu_load;
	}

	/**
	 * Zone files give millidegrees, so "45000" is stored as 45.0 °C under the zone's type string.
	 * Two zones with the same type share one entry, and the higher-numbered zone's reading wins.
	 */
	public void updateTemperatures() {

		int idx = 0;
		boolean has_zone = true;

		// Try all the  thermal zones from the kernel, giving up on the first one not found
		while (has_zone) {

			String folder = "/sys/devices/virtual/thermal/thermal_zone"
					+ String.valueOf(idx);
			try (RandomAccessFile reader = new RandomAccessFile(folder
						+ "/temp", "r");
					RandomAccessFile type_reader = new RandomAccessFile(folder + "/type", "r")) {
				String line = reader.readLine();
				String type_line = type_reader.readLine();

				// An unparsable reading throws here before the lock is taken. The catch below
				// prints it and skips that zone.
				float temp_value = Float.parseFloat(line);

				temperature_lock_.writeLock().lock();
				{
					temperatures_.put(type_line, temp_value / 1000.0f);
				}
				temperature_lock_.writeLock().unlock();
			} catch (FileNotFoundException e) {
				// Any I/O failure, most often a missing thermal_zoneN, ends the scan. Zones after
				// the first gap are never read.
				has_zone = false;
			} catch (IOException e) {
				has_zone = false;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// Runs after a parse error as well, so one bad zone does not stop the scan.
			++idx;
		}

	}
}
