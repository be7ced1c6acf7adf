/*
 * Keeps the app in the foreground with a minimal notification that is posted on every start
 * command and removed when the service is destroyed. Binding is not supported, so the service can
 * only be started.
 */
package kr.co.obbelix.udlink.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import kotlin.NotImplementedError;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;

public final class HLDSService extends Service {

    private final String tag = HLDSService.class.getSimpleName();
    private final int notificationId = 1234;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start reposts the same foreground notification under one id, so repeated starts
        // replace it instead of adding more.
        showForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    private void showForegroundNotification() {

        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, ContainerActivity.class), 0);

        Notification.Builder builder;
        // API 26 is Android O, where a channel id is required; the package name serves as the
        // channel.
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, HLDS.packageName);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setAutoCancel(true).setContentIntent(pi);
        builder.setSmallIcon(R.drawable.ic_launcher);

        startForeground(notificationId, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Always throws, so clients must use startService rather than bindService.
        throw new NotImplementedError("An operation is not implemented: " + "Not yet implemented");
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        HLDS.logDebug(tag, "stopForeground");
        super.onDestroy();
    }
}
