/*
 * Puts the VPN service in the foreground. It registers a notification channel with sound, lights
 * and vibration off, then calls startForeground with an empty notification on that channel.
 */
package com.evvinia.vpn.service.o;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import com.evvinia.vpn.service.BaduVPNService;

public class BaduVPNServiceO extends BaduVPNService {
    @Override
    public final void putInForeground(Context context) {
        NotificationChannel channel = new NotificationChannel("666666", "ObdaTor", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("ObdaTor");
        channel.setSound(null, null);
        channel.enableLights(false);
        channel.setLightColor(Color.MAGENTA);
        channel.enableVibration(false);
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        // The channel id here must equal the one registered above for the notification to be
        // posted.
        startForeground(1, new Notification.Builder(getApplicationContext(), "666666").build());
    }
}
