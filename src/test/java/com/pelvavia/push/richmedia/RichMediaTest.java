/*
 * Opens the rich-media activity with a page URL and checks three outcomes: the downloaded page
 * appears in its WebView, a failed download shows a toast, and destroying the activity before any
 * answer closes its dialog.
 */
package com.pelvavia.push.richmedia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvavia.push.PushTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

public class RichMediaTest extends PushTestCase {
    private ActivityController<RichMediaActivity> open(int port, String path) {
        Intent intent = new Intent(app, RichMediaActivity.class);
        intent.putExtra("push-rich-media", "http://127.0.0.1:" + port + path);
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(RichMediaActivity.class, intent).setup();
    }

    @Test
    public void showsTheDownloadedPage() throws Exception {
        RichMediaActivity activity = open(server.getPort(), "/richmedia/welcome").get();
        // The WebView is taken as the first child of the content view.
        final WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(webView).getLastLoadData() != null;
            }
        }));
        // The page was loaded as Base64 data, so it is decoded before the text check.
        String page = new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
        assertTrue(page, page.contains("<h1>Welcome</h1>"));
    }

    @Test
    public void aFailedDownloadShowsTheToast() throws Exception {
        open(server.getPort(), "/richmedia/missing");
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RichMediaActivity.RICH_MEDIA_FAIL_TEXT.equals(ShadowToast.getTextOfLatestToast());
            }
        }));
    }

    @Test
    public void leavingBeforeTheAnswerClosesTheDialog() throws Exception {
        // The socket has a backlog of one and never accepts, so the request gets no reply.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        open(silent.getLocalPort(), "/richmedia/welcome").destroy();
        // The dialog must be closed by destroy, even though the request is still waiting.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        silent.close();
    }
}
