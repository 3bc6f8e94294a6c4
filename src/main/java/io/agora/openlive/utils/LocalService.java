/*
 * Service that, once started, binds the class returned by partner() with BIND_AUTO_CREATE, and
 * answers binds with an empty Binder. The binding, not any call across it, is what links the two
 * services.
 */
package io.agora.openlive.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keep-alive service; it binds its partner (RemoteService) so each keeps the other running.
 */
public class LocalService extends Service {

    /**
     * Both callbacks are empty; the connection exists only to hold the binding.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public static void start(Context context) {
        context.startService(new Intent(context, LocalService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the partner if it is not running and keeps it up while this
        // binding lasts.
        bindService(new Intent(this, partner()), connection, BIND_AUTO_CREATE);
    }

    /**
     * Overridable target of the binding made in onCreate.
     */
    protected Class<?> partner() {
        return RemoteService.class;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A plain Binder with no methods, so a bind from the partner succeeds.
        return new Binder();
    }
}
