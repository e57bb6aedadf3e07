/*
 * Sends notification-tap intents to NotificationIntentService through the host, then checks what
 * each tap opens and how often the server is told. tap builds the intent with a nid, and adds the
 * operation code and its parameter only when the code is above zero. addLauncher registers a
 * launcher activity, so operations that name a package have something to start.
 */
package com.pelvavia.push.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvavia.push.PushTestCase;
import com.pelvavia.push.richmedia.RichMediaActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class FeedbackTest extends PushTestCase {
    private Intent tap(String nid, int code, String param) {
        Intent intent = new Intent("com.pelvavia.push.action.FEEDBACK");
        intent.setClassName(app, NotificationIntentService.class.getName());
        intent.putExtra("com_pushyun_nid", nid);
        if (code > 0) {
            intent.putExtra("operation-hit-message", code);
            intent.putExtra("operation-hit-message-param", param);
        }
        return intent;
    }

    private void addLauncher(String packageName) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aTapIsReportedOncePerNidAndOpensWhatTheMessageNames() throws Exception {
        register();
        addLauncher(app.getPackageName());
        addLauncher("com.other.app");

        host.start(tap("n-1", 2, "example.com"));
        assertEquals("http://example.com", nextActivity().getDataString());
        host.start(tap("n-1", 2, "https://example.com/a"));
        assertEquals("https://example.com/a", nextActivity().getDataString());
        // The second tap on n-1 opens its link but is not reported again. Splitting and
        // subtracting one counts the occurrences.
        assertEquals(1, server.log.toString().split("nid n-1").length - 1);

        host.start(tap("n-2", 1, "com.other.app"));
        assertEquals("com.other.app.Main", nextActivity().getComponent().getClassName());
        host.start(tap("n-3", 1, "com.absent.app"));
        // An operation that names an uninstalled package opens the app's own launcher instead.
        assertEquals(app.getPackageName() + ".Main", nextActivity().getComponent().getClassName());

        // There is no operation code here. The rich-media extra alone makes the tap open
        // RichMediaActivity with the same URL.
        Intent richMedia = tap("n-4", 0, null);
        richMedia.putExtra("push-rich-media", "http://127.0.0.1/page");
        host.start(richMedia);
        Intent opened = nextActivity();
        assertEquals(RichMediaActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1/page", opened.getStringExtra("push-rich-media"));
        // One click report for each distinct nid, n-1 through n-4.
        assertEquals(4, server.log.toString().split("REPORT_MESSAGE_CLICK").length - 1);
    }
}
