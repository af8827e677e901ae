/*
 * Offers and performs an app update. checkUpdate compares the page's version number with the
 * installed versionCode. When the page's number is higher, it shows a notice dialog, and that
 * dialog's update button opens a progress dialog and starts a download thread. The thread streams
 * the apk into download/update.apk on external storage and reports through mHandler, which alone
 * touches the views: it moves the bar, then on completion dismisses the dialog and starts the
 * package installer. Cancel sets a volatile flag that the thread checks between reads, after which
 * the partial file is deleted.
 */
package com.lanvetec.soft.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.lanvetec.R;
import com.lanvetec.activity.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件更新：页面给出的版本号比当前版本高时提示，下载新的apk并安装。
 */
public class UpdateManager {
	private static final int DOWNLOAD = 1;//下载中
	private static final int DOWNLOAD_FINISH = 2;//下载结束
	private static final String APK_NAME = "update.apk";
	private Context mContext;
	private File mApkFile;
	private int progress;//下载进度
	private volatile boolean cancelUpdate = false;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs UpdateManager; the download thread sends messages here instead of touching
	 * mProgress or mDownloadDialog itself.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 检测软件更新
	 * @param versionInfo 页面给出的最新版本号
	 */
	public void checkUpdate(String versionInfo) {
		if (isUpdate(versionInfo)) {
			showNoticeDialog();
		}
	}

	private boolean isUpdate(String versionInfo) {
		try {
			int versionCode = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0).versionCode;
			// The page's value is trimmed and parsed as a plain integer. " 2 " against versionCode
			// 1 gives true, "2" against 2 gives false, and "v2" fails to parse and gives no
			// update.
			return Integer.parseInt(versionInfo.trim()) > versionCode;
		} catch (NumberFormatException e) {
			return false;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_update_info);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton(R.string.soft_update_later, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.soft_update_cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		// The dialog and mProgress are both set before downloadApk starts the thread, so the
		// handler's first DOWNLOAD or DOWNLOAD_FINISH message always finds them.
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		downloadApk();
	}

	/**
	 * 在子线程中下载apk，取消时删除下载了一部分的文件
	 */
	private void downloadApk() {
		File saveDir = new File(Environment.getExternalStorageDirectory(), "download");
		mApkFile = new File(saveDir, APK_NAME);
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(BaseActivity.HOME_URL + mContext.getString(R.string.download_post_url));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					saveDir.mkdirs();
					FileOutputStream fos = new FileOutputStream(mApkFile);
					int count = 0;
					byte[] buf = new byte[1024];
					int numread;
					// cancelUpdate is checked before each read, so a cancel stops the copy at the
					// next 1024-byte chunk.
					while (!cancelUpdate && (numread = is.read(buf)) > 0) {
						fos.write(buf, 0, numread);
						count += numread;
						// The long multiplier keeps count*100 from overflowing int past about 21
						// MB. With length 200000, 1024 bytes give 0% and 2048 give 1%, and a
						// message goes out only when that whole percent changes.
						int percent = (int) (count * 100L / length);
						if (percent != progress) {//进度变化时才更新进度条
							progress = percent;
							mHandler.sendEmptyMessage(DOWNLOAD);
						}
					}
					fos.close();
					is.close();
					conn.disconnect();
					// A cancelled download sends no finish message, so the installer is never
					// started for it.
					if (!cancelUpdate) {
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached whether or not the copy threw; the file is deleted only when the user
				// cancelled.
				if (cancelUpdate) {
					mApkFile.delete();
				}
			}
		}.start();
	}

	/**
	 * 安装下载的apk
	 */
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
