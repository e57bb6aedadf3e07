package com.pelvavia.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.pelvavia.push.PushManager;
import com.pelvavia.push.service.CoreMsgIntentService;
import com.pelvavia.push.utils.StrUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does Android's part for an app under Robolectric and no more: it runs each service that the
 * SDK starts (one instance a class, as Android keeps it), delivers the broadcasts it sends by
 * running the main looper, and prints each intent that reaches the app's service and each
 * notification posted.
 */
public final class AndroidHost {
    private final Application app;
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startId = 0;
    private int notificationsSeen = 0;
    /** Every intent that reached the app's intent service, in order. */
    public final List<Intent> appIntents = new ArrayList<Intent>();

    public AndroidHost(Application app) {
        this.app = app;
    }

    /** Runs the host until condition holds, for at most timeoutMillis; answers the condition. */
    public boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** Runs the main looper and every service started meanwhile. */
    public void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        for (; notificationsSeen < posted.size(); notificationsSeen++) {
            Notification notification = posted.get(notificationsSeen);
            System.out.println("[android] notification posted: "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Starts a service as Android would: an intent service handles the intent itself. */
    public void start(Intent intent) throws Exception {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            name = info.serviceInfo.name;
        }
        if (name.equals(PushManager.getConfig().getAppIntentServicePath())) {
            appIntents.add(intent);
            System.out.println("[android] app's service <- " + intent.getAction() + " " + StrUtils.toString(intent.getExtras()));
        }
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            services.put(name, service);
        }
        if (service instanceof CoreMsgIntentService) {
            ((CoreMsgIntentService) service).onHandleIntent(intent);
        } else {
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Ends the SDK's polling and heartbeat threads, as the end of the app's process does; each is
     * ended once it waits, so that it stops at a sleep or an idle looper.
     */
    @SuppressWarnings("deprecation")
    public void destroy() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Polling Thread") || thread.getName().equals("Heartbeat Thread")) {
                for (int i = 0; i < 250 && thread.getState() == Thread.State.RUNNABLE; i++) {
                    Thread.sleep(20);
                }
                thread.stop();
            }
        }
    }
}
