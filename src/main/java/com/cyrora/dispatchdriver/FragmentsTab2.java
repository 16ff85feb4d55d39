/*
 * Follows the same listener-plus-content pattern as the Settings tab, here for the local
 * bookings.htm page with geolocation, JavaScript and the Android script bridge. On select it adds
 * a fresh FragmentsTab2 to android.R.id.content, and on unselect it removes it. The added instance
 * builds its WebView in onCreate. Each time that fragment resumes, it reads the ScreenID
 * preference and, when the value is "5", asks the page to refresh payment details.
 */
package com.cyrora.dispatchdriver;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class FragmentsTab2 extends Fragment implements ActionBar.TabListener {

    private Fragment mFragment;
	private	WebView mWebView;
	
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        getActivity().setContentView(R.layout.fragment2);

        mWebView = getActivity().findViewById(R.id.fragment2_webview);
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            	callback.invoke(origin, true, false);
            }
        });
        
        // Registered before loadUrl, because a bridge only becomes visible to scripts on the next
        // page load.
        mWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        
        final WebSettings webSettings = mWebView.getSettings();
        
		webSettings.setJavaScriptEnabled(true);
		webSettings.setGeolocationEnabled(true);
		// Makes the WebView skip its cache and load resources from their source each time.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebViewClient(new MyAppWebViewClient());
		mWebView.loadUrl("file:///android_asset/www/bookings.htm");
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        mFragment = new FragmentsTab2();
        ft.add(android.R.id.content, mFragment);
        ft.attach(mFragment);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        ft.remove(mFragment);
    }
    
    
	
	@Override
    public void onResume() {
        super.onResume();
        // A missing ScreenID reads as "", so no script runs unless the stored value is exactly
        // "5".
        SharedPreferences prefs = getActivity().getSharedPreferences("userDefaults", Context.MODE_PRIVATE);
		String screenID = prefs.getString("ScreenID", "");
		
		// Refresh payment details when the payment screen is showing
		if((screenID != null)&&(screenID.equals("5"))){			
			// A javascript: URL runs the call inside the already loaded page without navigating
			// away.
			mWebView.loadUrl("javascript:getPaymentDetails();");
		}
    }
}
