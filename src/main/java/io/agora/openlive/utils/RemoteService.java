package io.agora.openlive.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Keep-alive service; it binds LocalService so each keeps the other running.
 */
public class RemoteService extends LocalService {

    public static void start(Context context) {
        context.startService(new Intent(context, RemoteService.class));
    }

    @Override
    protected Class<?> partner() {
        return LocalService.class;
    }
}
