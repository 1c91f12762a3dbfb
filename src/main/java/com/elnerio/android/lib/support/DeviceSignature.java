/*
 * Collects values that identify the device and keeps small key-value files in app-private storage.
 * The values are the Wi-Fi MAC, the CPU serial, several build fields, two /proc/meminfo entries
 * and the kernel version. When the platform MAC is null, or the CPU serial is missing or all
 * zeros, a random substitute is made once and saved in the emulator file, so later calls return
 * the same value. getUdid keeps its id the same way. readProperty and writeProperty are the shared
 * file helpers. useSandboxKeys swaps the two file-name fields, and every later call reads those
 * names afresh.
 */
package com.elnerio.android.lib.support;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * Handles querying of various features regarding the current device signature. <br>
 * Each item handled by this class gives one part of the signature.
 */
@SuppressWarnings("nls")
public class DeviceSignature {
	/**
	 * The name of the symmetric key that is stored at local storage
	 */
	public static String symmetricKeyName = "SYMMETRIC_KEY";
	/**
	 * The filename in which the emulator data is saved
	 */
	private static String emulatorFileName = "EMULATOR_FILENAME";

	/**
	 * Reads a string from a file
	 * 
	 * @return Does not log an error if pair does not exist
	 */
	public static String readProperty(Context context, String filename, String property) {
		// Returns null when the file is missing, when the key is absent, or when loading throws,
		// since every exception here is swallowed.
		String result = null;
		Properties p = new Properties();
		FileInputStream in = null;
		try {
			final File file = context.getFileStreamPath(filename);
			if (!file.exists()) {
				return result;
			}
			in = context.openFileInput(filename);
			p.load(in);
			result = p.getProperty(property);
		} catch (Exception e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * Always reads all of /proc/meminfo through a cat process, then returns the trimmed text after
	 * the colon on the first line that starts with value. For example, "MemTotal:   2048 kB" gives
	 * "2048 kB". A failed read leaves result empty, so no line matches and null is returned.
	 */
	private static String readProcEntry(String value) {
		InputStream is = null;
		String result = "";

		try {

			ProcessBuilder cmd;

			String[] args = { "/system/bin/cat", "/proc/meminfo" };
			cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			is = process.getInputStream();
			byte[] re = new byte[1024];
			int count;
			while ((count = is.read(re)) != -1) {
				result = result + new String(re, 0, count);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}

		String[] lines = result.split(System.getProperty("line.separator"));

		for (String line : lines) {
			if (line.startsWith(value)) {
				String[] temp = line.split(":");
				if (temp.length > 1) {
					return temp[1].trim();
				} else {
					// A matching line with no colon is returned whole and untrimmed.
					return temp[0];
				}
			}
		}

		return null;
	}

	/**
	 * Changes the names only when the session flag IS_SANDBOX is true, and this method never
	 * restores the defaults.
	 */
	public static void useSandboxKeys() {
		if (CheckoutSession.getInstance().getBoolean("IS_SANDBOX")) {
			symmetricKeyName = "SANDBOX_SYMMETRIC_KEY";
			emulatorFileName = "SANDBOX_EMULATOR_FILENAME";
		}
	}

	/**
	 * Deletes a file
	 */
	public static void deleteFile(Context context, String filename) {
		// Does nothing unless the file exists and is writable, and the outcome of delete is
		// ignored.
		File file = context.getFileStreamPath(filename);
		if (file.exists() && file.canWrite()) {
			file.delete();
		}
	}

	/**
	 * Writes a key-value pair into a properties file
	 */
	public static void writeProperty(Context context, String filename, String property, String value) throws ApiException {
		// Loads the existing properties first so that other keys survive the rewrite. A value that
		// StringUtils.isEmpty accepts leaves the key as it was, yet the file is still rewritten.
		Properties p = new Properties();
		FileOutputStream out = null;
		FileInputStream in = null;

		try {
			final File file = context.getFileStreamPath(filename);
			// Creating the file first lets openFileInput succeed on the very first write.
			if (!file.exists()) {
				file.createNewFile();
			}
			in = context.openFileInput(filename);
			p.load(in);
			if (!StringUtils.isEmpty(value)) {
				p.setProperty(property, value);
			}
			// MODE_PRIVATE replaces the file contents, which is why the old keys had to be loaded
			// before this point.
			out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			p.store(out, null);
		} catch (Exception e) {
			// Any failure, including file creation or I/O, is rethrown wrapped in ApiException.
			throw new ApiException(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns ten parts in fixed order: MAC, upper-cased CPU serial, display, device, fingerprint,
	 * hardware, build id, MemTotal, Slab and kernel version. The MAC and both meminfo entries can
	 * be null.
	 */
	public static String[] getDeviceInfo(Context context) {
		return new String[] { getWifiMac(context), getCpuSerial(context).toUpperCase(), android.os.Build.DISPLAY,
				android.os.Build.DEVICE, Build.FINGERPRINT, Build.HARDWARE, Build.ID, readProcEntry("MemTotal"),
				readProcEntry("Slab"), System.getProperty("os.version") };
	}

	/**
	 * Builds a emulated device udid or queries for a saved one if exists
	 */

	public static String getUdid(Context context) {

		// On first use, builds a 15-digit id from the decimal digits of random UUIDs and draws new
		// UUIDs until 15 digits are collected. If the save fails it is ignored, so the next call
		// would make a different id.
		String id = readProperty(context, emulatorFileName, "EMULATOR_UDID");

		if (id == null) {
			StringBuilder idBuilder = new StringBuilder();
			// build 15 digits long
			while (idBuilder.length() < 15) {

				String currentId = UUID.randomUUID().toString().replaceAll("\\-", "");

				for (int i = 0; i < currentId.length(); i++) {
					char currentChar = currentId.charAt(i);
					if (Character.isDigit(currentChar)) {
						idBuilder.append(currentChar);
						// Stopping at exactly 15 keeps the id from overshooting and ends the outer
						// loop.
						if (idBuilder.length() == 15) {
							break;
						}
					}
				}
			}

			id = idBuilder.toString();
			try {
				writeProperty(context, emulatorFileName, "EMULATOR_UDID", id);
			} catch (ApiException e) {
			}
		}

		return id;
	}

	/**
	 * Reads /proc/cpuinfo through cat. If several lines start with Serial, the last one wins
	 * because each match overwrites val.
	 */
	private static String getCpuSerial(Context context) {

		InputStream is = null;
		String result = "";

		try {

			ProcessBuilder cmd;

			String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
			cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			is = process.getInputStream();
			byte[] re = new byte[1024];
			int count;
			while ((count = is.read(re)) != -1) {
				result = result + new String(re, 0, count);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}

		String[] lines = result.split(System.getProperty("line.separator"));
		String val = null;

		for (String line : lines) {
			if (line.startsWith("Serial")) {
				String[] temp = line.split(":");
				if (temp.length > 1) {
					val = temp[1].trim();
				} else {
					val = temp[0];
				}
			}
		}

		// A missing serial, or sixteen zeros, falls back to the stored or newly generated
		// substitute.
		return StringUtils.isEmpty(val) || val.equals("0000000000000000") ? getEmulatedCpuId(context) : val;
	}

	private static String getWifiMac(Context context) {

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi = null;

		try {
			wifi = wifiManager.getConnectionInfo();
		} catch (SecurityException ex) {
			// Without Wi-Fi state permission, sets FORCE_EXIT, shows an error on the context and
			// returns null. The context must then be a CheckoutActivity or the cast throws.
			CheckoutSession.getInstance().put("FORCE_EXIT", true);
			((CheckoutActivity) context).showError(ResourceHelper.getString(R.string.missing_permission)
					+ "ACCESS_WIFI_STATE" + ResourceHelper.getString(R.string.missing_premission_instructions));
			return null;
		}

		String mac = null;
		// Missing connection info yields null, with no substitute MAC.
		if (wifi == null) {
			Log.v(LOG_TAG, "Could not find first part of device signature");
		} else {
			mac = wifi.getMacAddress();
			if (mac == null) {
				mac = getEmulatedMac(context);
			}
			Log.v(LOG_TAG, "Got first part of device signature");
		}

		return mac;
	}

	/**
	 * Takes the first 12 upper-cased hex characters of a random UUID and adds a colon after each
	 * odd index except 11. For example, A1B2C3D4E5F6 becomes A1:B2:C3:D4:E5:F6. The result is
	 * saved for reuse.
	 */
	private static String getEmulatedMac(Context context) {

		String mac = readProperty(context, emulatorFileName, "EMULATOR_MAC");

		if (mac == null) {
			StringBuilder macBuilder = new StringBuilder();

			// build 12 digits long
			String currentId = UUID.randomUUID().toString().replaceAll("\\-", "").toUpperCase();

			for (int i = 0; i < 12; i++) {

				macBuilder.append(currentId.charAt(i));

				if (i % 2 != 0 && i != 11) {
					macBuilder.append(":");
				}
			}

			mac = macBuilder.toString();
			try {
				writeProperty(context, emulatorFileName, "EMULATOR_MAC", mac);
			} catch (ApiException e) {
			}
		}

		return mac;
	}

	/**
	 * Uses the first 16 characters of a dashless random UUID, saved for reuse like the other
	 * substitutes, and any failed save is ignored.
	 */
	private static String getEmulatedCpuId(Context context) {

		String cpu = readProperty(context, emulatorFileName, "EMULATOR_CPU");

		if (cpu == null) {

			// build 16 digits long
			String currentId = UUID.randomUUID().toString().replaceAll("\\-", "");
			String id = currentId.substring(0, 16);

			cpu = id.toString();
			try {
				writeProperty(context, emulatorFileName, "EMULATOR_CPU", cpu);
			} catch (ApiException e) {
			}
		}

		return cpu;
	}

	private static final String LOG_TAG = DeviceSignature.class.getName();
}
