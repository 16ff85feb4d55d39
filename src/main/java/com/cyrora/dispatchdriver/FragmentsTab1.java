/*
 * Serves as both the tab listener and the Settings tab's content. The listener instance receives
 * tab callbacks: on select it adds a new FragmentsTab1 to android.R.id.content, and on unselect it
 * removes that fragment. The added instance's onCreate swaps the activity layout to fragment1 and
 * loads the local settings.htm page into a WebView with JavaScript, geolocation and a script
 * bridge.
 */
package com.cyrora.dispatchdriver;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class FragmentsTab1 extends Fragment implements ActionBar.TabListener{


    /**
     * Links onTabSelected to onTabUnselected, so the fragment that gets removed is the one that
     * was added.
     */
    private	Fragment mFragment;
    private	WebView mWebView;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        // Sets the layout on the whole activity, so the WebView lookup that follows searches
        // fragment1's views.
        getActivity().setContentView(R.layout.fragment1);
        mWebView = getActivity().findViewById(R.id.fragment1_webview);
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            	// Grants geolocation to any origin that requests it; retain is false, so the grant
            	// is not remembered.
            	callback.invoke(origin, true, false);
            }
        });
        
        mWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        
        final WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setGeolocationEnabled(true);
		mWebView.setWebViewClient(new MyAppWebViewClient());
		mWebView.loadUrl("file:///android_asset/www/settings.htm");
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        mFragment = new FragmentsTab1();
        ft.add(android.R.id.content, mFragment);
        ft.attach(mFragment);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        ft.remove(mFragment);
    }
}
