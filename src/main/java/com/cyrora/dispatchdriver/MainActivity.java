/*
 * Shows a splash layout, then after three seconds switches the action bar to tab mode and adds
 * Settings and Bookings tabs, whose listeners are FragmentsTab1 and FragmentsTab2. During onCreate
 * it also checks Play Services, installs an accept-all default cookie handler, runs the
 * location-permission dialogs and, on Android O and later, creates a notification channel. onPause
 * starts SyncService and onResume stops it, each only when the DriverShiftStatus preference is
 * "on". All preferences come from the private "userDefaults" file.
 */
package com.cyrora.dispatchdriver;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class MainActivity extends Activity {
	
	/**
	 * Splash delay in milliseconds: 3000 ms is 3 s before the tabs appear.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 3000;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	static final String TAG = "GCM Demo";
	String regid;
	/**
	 * Application context set in onCreate. onResume, onPause and checkPlayServices read through
	 * it, which works because onCreate runs before them.
	 */
	Context context;
	public static String[] PERMISSIONS_REQUIRED = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Kept apart from the foreground pair because it is only checked on Android 11 (R) and later,
	 * and it is requested after them.
	 */
	public static String[] PERMISSIONS_REQUIRED2 = new String[] {android.Manifest.permission.ACCESS_BACKGROUND_LOCATION};
	ActionBar.Tab tab;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// Show the tabs once the splash screen has been displayed
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
                // Runs on the main thread once the delay ends. The first addTab also selects its
                // tab, so Settings appears first through FragmentsTab1.onTabSelected.
                final ActionBar actionBar = MainActivity.this.getActionBar();
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                tab = actionBar.newTab().setTabListener(new FragmentsTab1());
                tab.setText("Settings");
                actionBar.addTab(tab);
                tab = actionBar.newTab().setTabListener(new FragmentsTab2());
                tab.setText("Bookings");
                actionBar.addTab(tab);
			}
		}, SPLASH_DISPLAY_LENGTH);
		
		context = getApplicationContext();

		// Check device for Play Services.
		checkPlayServices();

		// Sets the process-wide default cookie handler, so HttpURLConnection requests in this
		// process keep and resend cookies from any host.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		
		// The result is ignored; the call is made to show the permission dialogs when access is
		// missing.
		hasPermissionToDo(this, PERMISSIONS_REQUIRED,PERMISSIONS_REQUIRED2);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int NOTIFICATION_ID = 2131427399;                            
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel ID is the number above as a string; notifications must be posted with
            // that same ID to land in this channel. Re-creating an existing channel only updates
            // its name and description.
            NotificationChannel channel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
	}
		
	@Override
    protected void onResume() {
        super.onResume();
        
        SharedPreferences prefs = this.context.getSharedPreferences("userDefaults", Context.MODE_PRIVATE);
        // A missing key reads as "", so the service is left untouched unless the stored value is
        // exactly "on".
        String driverShiftStatus = prefs.getString("DriverShiftStatus", "");
		
		// Syncing runs in the background service only while the app is not in the foreground
		if((driverShiftStatus != null)&&(driverShiftStatus.equals("on"))){			
			// Stopping the service runs its onDestroy, which cancels the pending sync tick.
			stopService(new Intent(getBaseContext(), SyncService.class));
		}
        
        // Rechecked on every return to the foreground; an error the user cannot resolve shows a
        // toast and finishes the activity.
        checkPlayServices();
    }
	
	@Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = this.context.getSharedPreferences("userDefaults", Context.MODE_PRIVATE);
        String driverShiftStatus = prefs.getString("DriverShiftStatus", "");
		
		if((driverShiftStatus != null)&&(driverShiftStatus.equals("on"))){			
			// Each start reaches SyncService.onStartCommand, which rereads preferences and
			// restarts its 60-second timer from zero.
			startService(new Intent(getBaseContext(), SyncService.class));
		}
    }
	
	
	private void sendRegistrationIdToBackend() {
	}

	/**
	 * Returns true only when no prompt is needed. _missingPermission is set when a PERMS entry is not
	 * granted, and _missingPermission2 likewise for PERMS2. Below M, or below R for PERMS2, nothing is
	 * flagged.
	 */
	private static boolean hasPermissionToDo(final Activity activity, final String[] PERMS, final String[] PERMS2) {		
		
		boolean _missingPermission = false;
		boolean _missingPermission2 = false;
		
		for (String PERM : PERMS) {// WE ITERATE OVER THE PERMISSIONS ARRAY
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(activity,
						PERM) != PackageManager.PERMISSION_GRANTED) {
					_missingPermission = true;
				}
			}
		}
		for (String PERM : PERMS2) {// WE ITERATE OVER THE PERMISSIONS ARRAY
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (ContextCompat.checkSelfPermission(activity,
						PERM) != PackageManager.PERMISSION_GRANTED) {
					_missingPermission2 = true;
				}
			}
		}

		if (_missingPermission == false && _missingPermission2 == false) {
			return true;
		} else {// If we do not have permission		

			// The foreground dialog also chains the background request on R and later, so the
			// else-if branch handles the case where only background access is missing.
			if(_missingPermission){
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.location_permission_explaination);
				builder.setPositiveButton(R.string.common_permission_grant,
						new DialogInterface.OnClickListener() {							

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// BEFORE MARSHMALLOW NO NEED TO ASK
									// Request code 1 is used for both the PERMS and the PERMS2
									// requests.
									activity.requestPermissions(
											PERMS,
											1); 
								}

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {// BACKGROUND LOCATION IS ASKED SEPARATELY FROM ANDROID 11
									try {
										// This click handler runs on the main thread, so the sleep
										// holds it for 1000 ms before the background dialog is
										// built. The try exists because sleep throws
										// InterruptedException.
										Thread.sleep(1000);
										AlertDialog.Builder builder = new AlertDialog.Builder(activity);
										builder.setMessage(R.string.background_location_permission_explaination);
										builder.setPositiveButton(R.string.common_permission_grant,
												new DialogInterface.OnClickListener() {											

											@Override
											public void onClick(DialogInterface dialog,
													int which) {												 

												activity.requestPermissions(
														PERMS2,
														1); 	

											}
										});
										// Shown without rechecking PERMS2, so it appears even if
										// background access is already granted.
										builder.create().show();
									} catch (Exception e) {
									}
								}

							}
						});
				builder.create().show();
			}else if(_missingPermission2){
				// _missingPermission2 is only ever set on R and later, so this condition holds
				// whenever the branch is reached.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.background_location_permission_explaination);
					builder.setPositiveButton(R.string.common_permission_grant,
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {													 

							activity.requestPermissions(
									PERMS2,
									1); 	

						}
					});
					builder.create().show();
				}
			}
			// Returned as soon as a dialog is shown, before the user answers it.
			return false;
		}
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	@SuppressWarnings("deprecation")
	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance(); 			    
		int resultCode = googleAPI.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(resultCode)) {
				// Offers the user a fix, such as installing or enabling Play Services; the result
				// returns with request code 9000.
				googleAPI.getErrorDialog(this, resultCode,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Toast.makeText(getApplicationContext(),
						"This device is not supported", Toast.LENGTH_LONG)
						.show();
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		return getSharedPreferences("userDefaults", MODE_PRIVATE);
	}
}
