/*
 * Checks WebViewActivity. It loads the "url" extra into its WebView, and its WebViewClient routes
 * links by scheme: mailto opens ACTION_SENDTO, http opens ACTION_VIEW outside the app, and a file
 * URL loads in place. Without a "url" extra the activity finishes during setup, even when a title
 * is given.
 */
package tech.zenvonia.wiencardvoucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loadsThePageAndRoutesLinksByScheme() {
        Intent start = new Intent().putExtra("url", "https://example.org/help");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();
        WebView webView = activity.findViewById(R.id.webview_webview);
        ShadowActivity shadow = shadowOf(activity);

        assertEquals("https://example.org/help", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric loads no pages, so onPageFinished is called by hand, after which the WebView
        // is visible.
        client.onPageFinished(webView, "https://example.org/help");
        assertEquals(View.VISIBLE, webView.getVisibility());

        // Returning true means the WebView does not load the link itself, and an intent is started
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:office@example.org"));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:office@example.org", mail.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.org/other"));
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/other", browser.getDataString());
        // The file URL also returns true, but it is loaded into the same WebView and starts no
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/about.html"));
        assertNull(shadow.getNextStartedActivity());
        assertEquals("file:///android_asset/about.html", shadowOf(webView).getLastLoadedUrl());

        assertFalse(activity.isFinishing());
        // The back button finishes the activity.
        activity.findViewById(R.id.web_back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesWithoutAUrl() {
        // With no extras at all, or with only a title, the activity finishes right away.
        assertTrue(Robolectric.buildActivity(WebViewActivity.class).setup().get().isFinishing());
        Intent noUrl = new Intent().putExtra("title", "Help");
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, noUrl).setup().get().isFinishing());
    }
}
