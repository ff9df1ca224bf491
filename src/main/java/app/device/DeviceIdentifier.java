/*
 * Derives a device identifier string. It checks a cached value first, then tries hardware-derived
 * sources in a fixed order, each group switched on by a flag, and finally generates an id.
 * getUtdid drives the sequence. readCachedUtdid and writeCachedUtdid both locate the cache through
 * getUtdidFile, so reads and writes use the same file. isEmptyOrUnknown decides at every step
 * whether the next source is tried, and isValidMacAddress filters the network address before it
 * can be used. Only the generated fallback is written to the cache, so hardware-derived values are
 * looked up again on every call.
 */
package app.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.example.flutter_scaffold.LogLevel;

import contextutil.AppContextUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public abstract class DeviceIdentifier {

	static String logTag = "DeviceInfo";

	/**
	 * 读取utdid：
	 * 1、若读取到设备缓存中的utdid，则直接返回
	 * 2、否则依次尝试（各步受开关控制）：系统序列号属性、Build.SERIAL、wlan0 的 MAC 地址、ANDROID_ID
	 * 3、都无法获取时，由UTDevice提供utdid，并缓存到设备中
	 */
	public static String getUtdid(Context context) {
		String ret = "";
		// Each source's log line is written one step later, when the following check finds ret
		// already filled, and loged stops it from repeating at every later step.
		boolean loged = false;
		ret = readCachedUtdid(context);
		if (!TextUtils.isEmpty(ret)) {
			Logger.log(LogLevel.i, logTag, "utdid from sdcard cache:" + ret);
			return ret;
		}

		// Any exception in this reflective lookup ends the block and leaves ret with whatever the
		// last successful read returned. SystemProperties.get is static, so the class passed as
		// receiver is ignored.
		if (FeatureFlags.INSTANCE.isEnabled(1)) {
			try {
				Class sysProClass = Class.forName("android.os.SystemProperties");
				Method get = sysProClass.getMethod("get", String.class);
				ret = (String) get.invoke(sysProClass, "gsm.sn1");
				if (isEmptyOrUnknown(ret)) {
					ret = (String) get.invoke(sysProClass, "ril.serialnumber");
				} else {
					Logger.log(LogLevel.i, logTag, "utdid from gsm.sn1:" + ret);
					loged = true;
				}
				if (isEmptyOrUnknown(ret)) {
					ret = (String) get.invoke(sysProClass, "ro.serialno");
				} else {
					if (!loged) {
						Logger.log(LogLevel.i, logTag, "utdid from ril.serialnumber:" + ret);
						loged = true;
					}
				}
				if (isEmptyOrUnknown(ret)) {
					// 这两个属性读取失败时继续后续查找
					try {
						ret = (String) get.invoke(sysProClass, "persist.sys.imin.sn");
						if (isEmptyOrUnknown(ret)) {
							ret = (String) get.invoke(sysProClass, "ro.sunmi.serial");
						}
					} catch (Exception ignored) {
					}
				} else {
					if (!loged) {
						Logger.log(LogLevel.i, logTag, "utdid from ro.serialno:" + ret);
						loged = true;
					}
				}
				if (isEmptyOrUnknown(ret)) {
					ret = (String) get.invoke(sysProClass, "ro.boot.serialno");
				} else {
					if (!loged) {
						Logger.log(LogLevel.i, logTag, "utdid from persist.sys.imin.sn:" + ret);
						loged = true;
					}
				}
				if (isEmptyOrUnknown(ret)) {
					ret = (String) get.invoke(sysProClass, "sys.serialnumber");
				} else {
					if (!loged) {
						Logger.log(LogLevel.i, logTag, "utdid from ro.boot.serialno:" + ret);
						loged = true;
					}
				}
				if (isEmptyOrUnknown(ret)) {
					ret = (String) get.invoke(sysProClass, "ro.kernel.androidboot.serialno");
				} else {
					if (!loged) {
						Logger.log(LogLevel.i, logTag, "utdid from sys.serialnumber:" + ret);
						loged = true;
					}
				}
				// Build.SERIAL is the last source in this block, tried only when every property
				// read came back empty or starting with unknown.
				if (isEmptyOrUnknown(ret)) {
					ret = Build.SERIAL;
				} else {
					if (!loged) {
						Logger.log(LogLevel.i, logTag, "utdid from ro.kernel.androidboot.serialno:" + ret);
						loged = true;
					}
				}
			} catch (Exception e) {
			}
		}

		if (FeatureFlags.INSTANCE.isEnabled(2)) {
			if (isEmptyOrUnknown(ret)) {
				ret = getWifiMacAddress(context);
				// A rejected address is reset to empty so that the ANDROID_ID step below still
				// runs.
				if (!isValidMacAddress(ret)) {
					ret = "";
				}
			} else {
				if (!loged) {
					Logger.log(LogLevel.i, logTag, "utdid from Build.SERIAL:" + ret);
					loged = true;
				}
			}
		}

		if (FeatureFlags.INSTANCE.isEnabled(4)) {
			if (isEmptyOrUnknown(ret)) {
				ret = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} else {
				if (!loged) {
					Logger.log(LogLevel.i, logTag, "utdid from macAddress:" + ret);
					loged = true;
				}
			}
		}

		// ret is still empty here only when every enabled source failed or all flags are off. The
		// new id is cached so that the next call returns it at the top.
		if (isEmptyOrUnknown(ret)) {
			ret = AppContextUtil.newDeviceId(context);
			writeCachedUtdid(context, ret);
			Logger.log(LogLevel.i, logTag, "utdid from UTDevice:" + ret);
		}else {
			if (!loged) {
				Logger.log(LogLevel.i, logTag, "utdid from Secure.ANDROID_ID:" + ret);
			}
		}
		return ret;
	}

	public static boolean hasPermission(Context context, String permissionName) {
		return ContextCompat.checkSelfPermission(context, permissionName)
				== PackageManager.PERMISSION_GRANTED;
	}

	private static boolean isEmptyOrUnknown(String src) {
		// Null, empty, and values such as "unknown" or "UNKNOWN-1" all count as missing.
		return (TextUtils.isEmpty(src) || src.toLowerCase().startsWith("unknown"));
	}

	private static boolean isValidMacAddress(String s) {
		if (s == null) {
			return false;
		}
		// Requires six hex pairs separated by colons or hyphens, then rejects four or more
		// consecutive 00 octets. For 02:00:00:00:00:00 the count reaches 4 at the fifth octet, so
		// it fails. For 00:00:00:1A:00:00 the count never passes 3, so it is accepted.
		boolean result = s.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
		if (result) {
			String[] parts = null;
			// Picks the separator the pattern matched. A colon form splits into six parts, while a
			// hyphen form gives a single part here and falls through to the hyphen split.
			if (s.split(":").length >= 2) {
				parts = s.split(":");
			} else {
				parts = s.split("-");
			}
			int count = 0;
			for (String t : parts) {
				if (t.equals("00")) {
					count++;
				} else {
					count = 0;
				}
				if (count >= 4) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	private static String getWifiMacAddress(Context context) {
		String mac_s = null;
		// Returns null when ACCESS_FINE_LOCATION is not granted, when there is no wlan0 interface,
		// or when that interface has no hardware address.
		if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
			try {
				byte[] mac;
				Enumeration<NetworkInterface> localEnumeration = NetworkInterface.getNetworkInterfaces();
				NetworkInterface networkInterface;
				while (localEnumeration.hasMoreElements()) {
					networkInterface = localEnumeration.nextElement();
					if (networkInterface != null && TextUtils.equals("wlan0", networkInterface.getName().toLowerCase())) {
						mac = networkInterface.getHardwareAddress();
						if (mac != null) {
							StringBuilder buf = new StringBuilder();
							for (byte b : mac) {
								// Each byte becomes two uppercase hex digits plus a colon, and the
								// trailing colon is then removed, giving for example
								// 1A:2B:3C:4D:5E:6F.
								buf.append(String.format("%02X:", b));
							}
							if (buf.length() > 0) {
								buf.deleteCharAt(buf.length() - 1);
							}
							mac_s = buf.toString();
						}
						// The loop stops at the first interface named wlan0, even if that
						// interface has no address.
						break;
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		return mac_s;
	}

	private static String readCachedUtdid(Context context) {
		String ret = null;
		File utdidFile = getUtdidFile(context);
		if (utdidFile != null) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(utdidFile)))) {
				ret = reader.readLine();
				// Only the first line is read. A missing line, or a length outside 6 to 32,
				// deletes the file so the lookup falls through. An empty file just created by
				// getUtdidFile ends up here too.
				if (ret == null || ret.length() < 6 || ret.length() > 32) {
					utdidFile.delete();
					ret = null;
				}
			} catch (IOException e) {
			}
		}
		return ret;
	}

	private static File getUtdidFile(Context context) {
		// Defaults to the app's code cache directory. Below API 33, when WRITE_EXTERNAL_STORAGE is
		// granted, the public Documents directory is used instead.
		File sdDir = context.getCodeCacheDir();
		if (Build.VERSION.SDK_INT < 33 && hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		}
		if (!sdDir.exists()) {
			sdDir.mkdirs();
		}
		// Each level is checked again after creation, so any directory or file that cannot be
		// created yields null and callers skip caching.
		if (sdDir.exists()) {
			File vendorDir = new File(sdDir, "acmepay");
			if (!vendorDir.exists()) {
				vendorDir.mkdir();
			}
			if (vendorDir.exists()) {
				File utdidFile = new File(vendorDir, "utdid");
				if (!utdidFile.exists()) {
					try {
						utdidFile.createNewFile();
					} catch (IOException e) {
					}
				}
				if (utdidFile.exists()) {
					return utdidFile;
				}
			}
		}
		return null;
	}

	private static void writeCachedUtdid(Context context, String utdid) {
		File utdidFile = getUtdidFile(context);
		if (utdidFile != null) {
			// FileWriter truncates the file, so the new id replaces any previous contents.
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(utdidFile))) {
				writer.write(utdid);
			} catch (IOException e) {
				Logger.log(LogLevel.e, logTag, "utdid cache write failed:" + e);
			}
		}
	}
}
