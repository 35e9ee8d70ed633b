/*
 * Service that, once created, moves itself to the foreground with an ongoing notification and at
 * once asks to stop; onDestroy then takes the notification down. The static
 * startForegroundNotification can be called with any Service. It builds the notification through
 * buildNotification, which opens MainActivity when tapped. A failed startForeground is reported to
 * Bugly's CrashReport instead of being thrown.
 */
package com.torvizo;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.torvizo.wkhelper.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.torvizo.wkhelper.MainActivity;

public class BootstrapService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind to this service.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForegroundNotification(this);
		// Stops right after entering the foreground; onDestroy then removes the notification.
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing true also removes the notification posted with id 819.
		stopForeground(true);
	}

	public static void startForegroundNotification(Service service) {
		Notification notification = buildNotification(service);
		try {
			service.startForeground(819, notification);
		} catch (Exception e) {
			// Wraps the cause with a label so the crash report shows which call failed.
			Throwable t = new Throwable("startForeground", e);
			try {
				// Reporting is itself guarded, so no throwable from it escapes to the caller.
				CrashReport.postCatchedException(t);
			} catch (Throwable t1) {
			}
		}
	}

	@SuppressWarnings("deprecation")
	private static Notification buildNotification(Service service) {
		if (service == null) {
			return null;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
				new Intent(service, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(service);
		builder.setSmallIcon(android.R.drawable.sym_def_app_icon);
		builder.setTicker("remote service");
		builder.setWhen(System.currentTimeMillis());
		builder.setContentIntent(contentIntent);
		try {
			builder.setContentTitle(service.getString(R.string.app_name));
			builder.setContentText(service
					.getString(R.string.notification_remote_running));
		} catch (Exception e) {
			// Hard-coded title and text, used when either string resource lookup throws.
			builder.setContentTitle("星光助手");
			builder.setContentText("星光助手正在运行…");
		}
		Notification notification;
		// build() exists from API 16; older releases use the deprecated getNotification().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.build();
		} else {
			notification = builder.getNotification();
		}
		// Plain assignment replaces any flags the builder set, leaving only FLAG_NO_CLEAR so the
		// user cannot swipe the notification away.
		notification.flags = Notification.FLAG_NO_CLEAR;
		return notification;
	}
}
