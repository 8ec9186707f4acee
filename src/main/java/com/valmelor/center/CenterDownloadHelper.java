/*
 * Works out which download or install state to show for an APK, and performs the follow-up
 * actions. getDownloadApkStatus calls inspectApk, which asks the PackageManager from
 * Systems.getContext() for the installed version and for the version of the archive at the given
 * path. It maps those facts to an APK_* code, and when the file is absent it falls back to the
 * DownloadMsg status. checkState uses netWorkType to decide whether to run the caller's
 * continuation, while install, open and the two formatters are standalone helpers.
 */
package com.valmelor.center;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.didi.virtualapk.Systems;
import com.valmelor.downloader.DownloadMsg;

import java.io.File;
import java.math.BigDecimal;

import valmelor.mobile.framework.dialog.MessageDialog;

public class CenterDownloadHelper {

	/**
	 * These plain int codes are what getDownloadApkStatus returns; they are separate from the
	 * DownloadManager STATUS_* constants it reads.
	 */
	public static final int APK_NEED_DOWNLOAD = 0;
	public static final int APK_DOWNLOADING = 1;
	public static final int APK_DOWNLOAD_PAUSE = 2;
	public static final int APK_NEED_INSTALL = 3;
	public static final int APK_INSTALLED = 4;
	public static final int APK_NEED_UPDATE = 5;
	public static final int APK_DOWNLOAD_ERROR = 6;
	public static final int APK_DOWNLOAD_WAIT = 7;

	/**
	 * Any exception from building or starting the intent is swallowed, so the caller gets no
	 * signal that the install screen failed to open.
	 */
	public static void install(Context context, String path) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.fromFile(new File(path));
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			context.startActivity(intent);
		} catch (Exception e1) {
		}
	}

	/**
	 * When the package has no launch intent, the failing start is caught and nothing happens.
	 */
	public static void open(Context context, String packageName) {
		try {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			context.startActivity(intent);
		} catch (Exception e1) {
		}
	}

	/**
	 * Returns 0 for mobile, 1 for Wi-Fi, and -1 when there is no active network or it is of
	 * another type; checkState switches on exactly these three values.
	 */
	public static int netWorkType(Context context) {
		int result = -1;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			int type = networkInfo.getType();
			if (type == ConnectivityManager.TYPE_MOBILE) {
				result = 0;
			} else if (type == ConnectivityManager.TYPE_WIFI) {
				result = 1;
			}
		}
		return result;
	}

	/**
	 * Divides by 1 MiB, rounding up to two decimals. For example, 1,572,864 bytes gives "1.5MB". A
	 * value of exactly 1,048,576 gives m = 1.0, which is not greater than 1, so it prints
	 * "1024.0KB".
	 */
	public static String formatSize(long rawBytes) {
		BigDecimal bytes = new BigDecimal(rawBytes);
		float m = bytes.divide(new BigDecimal(1024 * 1024), 2, BigDecimal.ROUND_UP).floatValue();
		return m > 1 ? (m + "MB") : (bytes.divide(new BigDecimal(1024), 2, BigDecimal.ROUND_UP).floatValue() + "KB");
	}

	/**
	 * Uses the same threshold and upward rounding as formatSize, with a per-second suffix.
	 */
	public static String formatSpeed(long rawSpeed) {
		BigDecimal speed = new BigDecimal(rawSpeed);
		float m = speed.divide(new BigDecimal(1024 * 1024), 2, BigDecimal.ROUND_UP).floatValue();
		return m > 1 ? (m + "MB/s") : (speed.divide(new BigDecimal(1024), 2, BigDecimal.ROUND_UP).floatValue() + "KB/s");
	}

	public static boolean isPackageInstalled(String packageName) {
		PackageManager pm = Systems.getContext().getPackageManager();
		try {
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * On mobile data the continuation runs only if the user confirms in the dialog; declining just
	 * dismisses it. With no network it shows a toast and never calls the listener.
	 */
	public static void checkState(final Activity activity, final OnContinueListener listener) {
		switch (netWorkType(activity)) {
		case 0:
			new MessageDialog()
					.setMessage("是否使用流量下载?", "下载", "关闭")
					.setListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							listener.onContinue();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show(activity);
			break;
		case 1:
			listener.onContinue();
			break;
		case -1:
			Toast.makeText(activity.getApplicationContext(), "无网络", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * The flags are filled in a chain: outdated is only checked once the package is installed, and
	 * archiveMatches only once it is outdated. For example, installed 3, required 5 and archive 5
	 * make all three true.
	 */
	private static ApkInfo inspectApk(DownloadMsg downloadMsg, String path, String packageName, int versionCode) {
		ApkInfo apkInfo = new ApkInfo();
		PackageManager manager = Systems.getContext().getPackageManager();
		PackageInfo info = null;
		apkInfo.installed = false;
		try {
			info = manager.getPackageInfo(packageName, 0);
			apkInfo.installed = true;
		} catch (PackageManager.NameNotFoundException ex) {
			apkInfo.installed = false;
		}
		if (apkInfo.installed) {
			apkInfo.outdated = false;
			try {
				if (info.versionCode < versionCode) {
					apkInfo.outdated = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (apkInfo.outdated) {
				apkInfo.archiveMatches = false;
				try {
					// Reading a missing or unparsable file gives null, which leaves archiveMatches
					// false.
					PackageInfo archiveInfo = manager.getPackageArchiveInfo(path, 0);
					if (archiveInfo != null) {
						if (versionCode <= archiveInfo.versionCode) {
							apkInfo.archiveMatches = true;
						}
					}
				} catch (Exception ex) {
				}
			}
		}
		return apkInfo;
	}

	/**
	 * Installed and current always yields APK_INSTALLED, because archiveMatches is only set for
	 * outdated installs. An outdated install whose downloaded file qualifies reports NEED_INSTALL.
	 */
	public static int getDownloadApkStatus(DownloadMsg downloadMsg, String path, String packageName,
	                                             int versionCode) {
		ApkInfo apkInfo = inspectApk(downloadMsg, path, packageName, versionCode);
		if (apkInfo.installed) {
			if (apkInfo.outdated) {
				if (!apkInfo.archiveMatches) {
					return APK_NEED_UPDATE;
				} else if (downloadMsg == null || downloadMsg.isNull() || downloadMsg.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
					return APK_NEED_INSTALL;
				}
			} else if (!apkInfo.archiveMatches) {
				return APK_INSTALLED;
			}
		}
		// If the file exists, the result stays NEED_INSTALL whatever the download record says. A
		// package that is not installed, with no file and no record, yields NEED_DOWNLOAD.
		int status = APK_NEED_INSTALL;
		File file = new File(path);
		if (file == null || !file.exists() || !file.isFile()) {
			if (downloadMsg != null && !downloadMsg.isNull()) {
				switch (downloadMsg.getStatus()) {
				// A successful record whose file is gone keeps NEED_INSTALL.
				case DownloadManager.STATUS_SUCCESSFUL:
					break;
				case DownloadManager.STATUS_RUNNING:
					status = APK_DOWNLOADING;
					break;
				case DownloadManager.STATUS_FAILED:
					status = APK_DOWNLOAD_ERROR;
					break;
				case DownloadManager.STATUS_PAUSED:
					status = APK_DOWNLOAD_PAUSE;
					break;
				case DownloadManager.STATUS_PENDING:
					status = APK_DOWNLOAD_WAIT;
					break;
				case 32:
					status = APK_DOWNLOAD_WAIT;
					break;
				default:
					status = APK_NEED_DOWNLOAD;
					break;
				}
			} else {
				status = APK_NEED_DOWNLOAD;
			}
		}
		return status;
	}

	/**
	 * Holds the three facts inspectApk gathers. All start false, so any check that is skipped
	 * reads as false.
	 */
	static class ApkInfo {
		boolean installed;
		boolean outdated;
		boolean archiveMatches;

		ApkInfo() {
			installed = false;
			outdated = false;
			archiveMatches = false;
		}

	}

	public interface OnContinueListener {
		void onContinue();
	}

}
