/*
 * Decides, for each navigation, whether the WebView loads the URL itself. The app's bundled
 * android_asset pages stay in the view, and every other URL, such as an https or tel link, is
 * opened with an ACTION_VIEW intent from the view's context.
 */
package com.cyrora.dispatchdriver;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the app's own file:///android_asset pages in the WebView and hands any other link to the
 * app that handles it.
 */
public class MyAppWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("file:///android_asset/")) {
            return false;
        }
        // Returning true tells the WebView not to load the URL itself. If no installed app handles
        // the scheme, startActivity throws ActivityNotFoundException.
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}
