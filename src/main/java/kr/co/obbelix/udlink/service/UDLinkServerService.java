/*
 * Hosts a FileServer that streams a FileExplorer's content, optionally as a foreground service
 * with notification id 5678. Bound clients get the service through ServerBinder, call
 * startStreamServer to create the server, runStreamServer to begin serving and stopStreamServer to
 * tear it down. foregroundMode records whether the last start came from an activity, and that
 * decides whether a stop not triggered by an activity may tear the server down. restartHttpServer
 * rebuilds the server from the saved source and foreground mode.
 */
package kr.co.obbelix.udlink.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.explorer.FileExplorer;
import kr.co.obbelix.udlink.explorer.FileServer;

public final class UDLinkServerService extends Service {
    private final String tag = UDLinkServerService.class.getSimpleName();
    private final ServerBinder binder = new ServerBinder();
    /**
     * True when the last start passed actTriggered; stopStreamServer(false) tears down only in
     * that case.
     */
    private boolean foregroundMode = false;
    private FileServer streamServer;
    /**
     * Kept so restartHttpServer can rebuild the server on the same source.
     */
    private FileExplorer streamSource;


    /**
     * Does nothing until startStreamServer has created a server.
     */
    public void runStreamServer() {
        if (streamServer != null) {
            streamServer.runServer();
        }
    }

    /**
     * Reuses an existing server, so a second call with another explorer keeps the first server. A
     * constructor failure is printed and leaves streamServer null.
     */
    public void startStreamServer(FileExplorer fileExplorer, boolean actTriggered) {
        HLDS.logDebug(tag, "startStreamServer / startForeground");
        foregroundMode = actTriggered;
        streamSource = fileExplorer;
        if (actTriggered) {
            startForegroundNotification();
        }

        try {
            if (streamServer == null) {
                streamServer = new FileServer(fileExplorer);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopStreamServer(boolean actTriggered) {
        HLDS.logDebug(tag, "stopStreamServer / stopForeground");
        // For example, stopStreamServer(false) after startStreamServer(x, false) does nothing, and
        // the server keeps running.
        if (foregroundMode || actTriggered) {
            stopForeground(true);
            if (streamServer != null) {
                streamServer.stopServer();
            }
            streamServer = null;
        }
    }

    /**
     * Stops the server and starts a fresh one on the same disc session, in the same foreground
     * mode, answering by index paths (the URLs ExplorerFragment builds with getItemUrlByPath).
     */
    public void restartHttpServer() {
        // Saved first so the rebuilt server gets the same foreground mode; the stop is forced with
        // true so teardown always happens.
        boolean foreground = foregroundMode;
        stopStreamServer(true);
        startStreamServer(streamSource, foreground);
        if (streamServer != null) {
            streamServer.enableAltSource();
            streamServer.runServer();
        }
    }

    public void startForegroundNotification() {

        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, ContainerActivity.class), 0);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, HLDS.packageName);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setAutoCancel(true).setContentIntent(pi);
        builder.setSmallIcon(R.drawable.ic_launcher);

        // Uses id 5678, separate from the 1234 used by the other services.
        startForeground(5678, builder.build());
    }

    // Binder given to clients
    public final class ServerBinder extends Binder {

        public UDLinkServerService getService() {
            // Return this instance of UDLinkServerService so clients can call public methods
            return UDLinkServerService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

}
