/*
 * Bridges a WebView's JavaScript to Android features. Methods marked @JavascriptInterface let page
 * script run SQL through DBController, read and write strings in the private "userDefaults"
 * preferences, and open email, SMS and custom-tab screens. They also query flight status, clear
 * notifications and start or stop the location foreground service. Every call runs against the
 * Context given to the constructor, and most failures are caught and turned into a toast or an
 * empty or error string rather than thrown back to script. Location tracking keeps its on/off
 * state in the static ForegroundService.IS_SERVICE_RUNNING flag, which the start and stop methods
 * both read and flip.
 */
package com.cyrora.dispatchdriver;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebAppInterface {

    /**
     * Set once by the constructor and used for every toast, dialog, preference, system service and
     * activity launch, so it must be able to show UI and start activities.
     */
    Context mContext;
    /**
     * Assigned afresh on each startUpdatingLocation call; it is not read anywhere else in this
     * class.
     */
    private LocationManager locationManager;

    private boolean mBound = false;

    /**
     * Instantiate the interface and set the context
     */
    WebAppInterface(Context c) {
        mContext = c;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // DATABASE METHODS  /
    //////////////////////////////////////////////////////////////////////////////
    @JavascriptInterface
    public void executeUpdate(String dbQuery) throws Exception{
        // A new DBController is built per call; any exception it throws is caught and shown as a
        // long toast, so script sees a normal return even when the update failed.
        DBController controller = new DBController(mContext);
        try{
            controller.executeUpdate(dbQuery);
        }catch(Exception e){
            Toast.makeText(mContext,"Error executing update - " + e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    //executes sql statements on the database.
    @JavascriptInterface
    public String executeQuery(String dbQuery){
        // Returns whatever DBController.executeQuery produces, or "" when it throws, so script
        // should treat an empty string as a failed query.
        String jsonResponse;
        DBController controller = new DBController(mContext);
        try{
            jsonResponse = controller.executeQuery(dbQuery);
        }catch(Exception e){
            jsonResponse = "";
            Toast.makeText(mContext,"Error executing update - " + e.getMessage(),Toast.LENGTH_LONG).show();
        }
        return jsonResponse;
    }
    ////////////////////////////////////////////////////////////////////////////////
    // END OF DATABASE METHODS //
    //////////////////////////////////////////////////////////////////////////////


    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    //returns parameter values as requested as per sent in from javascript. returns a string value
    @JavascriptInterface
    public String getParameter(int parameterId){
        // Maps a numeric id to runtime info: 1 gives the OS release string, 2 the app's
        // versionCode as decimal text, 3 its versionName; any other id, or a failing lookup,
        // yields "". For example, id 2 with versionCode 15 returns "15".
        String returnValue = "";
        if(parameterId == 1){
            try{
                returnValue = android.os.Build.VERSION.RELEASE;
            }catch (Exception e){}
        }else if(parameterId == 2){
            try{
                returnValue = ""+ mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            }catch (Exception e){}
        }else if(parameterId == 3){
            try{
                returnValue =  mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            }catch (Exception e){}
        }
        return returnValue;
    }


    /**
     * Sends one recipient, a subject and a body through an ACTION_SEND chooser. The body goes
     * through Html.fromHtml, so script may pass HTML markup and the chosen app receives styled
     * text.
     */
    @JavascriptInterface
    public void showEmailModalView(String email, String subject, String text){
        try {

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text));
            emailIntent .setType("message/rfc822");
            mContext.startActivity(Intent.createChooser(emailIntent, "Send Mail Using :"));

        }
        catch(ActivityNotFoundException nfa){
            Toast.makeText(mContext, "No email client installed on this device.",
                    Toast.LENGTH_SHORT).show();
        }
    }
    //shows the payment page with the given url.
    @JavascriptInterface
    public void showPaymentPage(String urlParam){

        try {

            // Opens the URL in a Custom Tab with default styling; a URL that no installed app can
            // handle ends in the toast below instead of an exception reaching script.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(mContext, Uri.parse(urlParam));


        }
        catch(ActivityNotFoundException nfa){
            Toast.makeText(mContext, "No email client installed on this device.",
                    Toast.LENGTH_SHORT).show();
        }
    }
    /////////////////////////////////////////
    // MESSAGING AND EMAILING METHODS      //
    ////////////////////////////////////////
    @JavascriptInterface
    public void showSMSModalView(String number, String subject, String text){
        try {
            // Uses ACTION_VIEW with the recipient and body passed as the "address" and "sms_body"
            // extras.
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setData(Uri.parse("smsto:"));
            smsIntent.putExtra("address", number);
            smsIntent.putExtra("sms_body", text);
            // Intent.setType clears the data set above, so the activity is resolved from this type
            // and the extras alone.
            smsIntent.setType("vnd.android-dir/mms-sms");
            mContext.startActivity(smsIntent);
        }
        catch(ActivityNotFoundException nfa){
            Toast.makeText(mContext, "Unable to sms from this device.",
                    Toast.LENGTH_SHORT).show();
        }
    }
    ////////////////////////////////////////////////////////////////////////////////
    // USER DEFAULTS RELATED METHODS                                             //
    //////////////////////////////////////////////////////////////////////////////
    @JavascriptInterface
    public void setUserDefaults(String key, String value){
        // commit writes synchronously, so a getUserDefaults call made straight after this returns
        // the new value.
        SharedPreferences pref = mContext.getSharedPreferences("userDefaults", mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key,value);
        editor.commit();
    }


    @JavascriptInterface
    public String getUserDefaults(String key){
        SharedPreferences pref = mContext.getSharedPreferences("userDefaults", mContext.MODE_PRIVATE);
        // A key that was never stored yields "", the same as a stored empty string.
        String retrievedValue = pref.getString(key, "");
        return retrievedValue == null ? "" : retrievedValue;

    }

    /**
     * Builds one JSON object from eleven fixed preference keys, each renamed for script; for
     * example, the stored key "registration_id" appears as "deviceToken". With only DriverID "42"
     * stored, the result is {"screenID":"",...,"driverID":"42",...,"mapApp":""}.
     */
    @JavascriptInterface
    public String getUserDefaults(){
        StringBuffer jsonUserVars = new StringBuffer("");
        SharedPreferences pref = mContext.getSharedPreferences("userDefaults", mContext.MODE_PRIVATE);
        String screenID = pref.getString("ScreenID", ""),
                reInitiateBookings = pref.getString("ReInitiateBookings", ""),
                reInitiateDriverIDs = pref.getString("ReInitiateDriverIDs", ""),
                customerRegistrationNumber = pref.getString("CustomerRegistrationNumber", ""),
                driverNumber = pref.getString("DriverNumber", ""),
                driverID = pref.getString("DriverID", ""),
                driverIDs = pref.getString("DriverIDs", ""),
                deviceToken = pref.getString("registration_id", ""),
                archiveDays = pref.getString("ArchiveDays", ""),
                driverShiftStatus = pref.getString("DriverShiftStatus", ""),
                mapApp = pref.getString("MapApp", "");

        // Turns any null into "" so that the literal text null never ends up inside the quoted
        // JSON values.
        screenID = screenID == null ? "" : screenID;
        reInitiateBookings = reInitiateBookings == null ? "" : reInitiateBookings;
        reInitiateDriverIDs = reInitiateDriverIDs == null ? "" : reInitiateDriverIDs;
        customerRegistrationNumber = customerRegistrationNumber == null ? "" : customerRegistrationNumber;
        driverNumber = driverNumber == null ? "" : driverNumber;
        driverID = driverID == null ? "" : driverID;
        driverIDs = driverIDs == null ? "" : driverIDs;
        deviceToken = deviceToken == null ? "" : deviceToken;
        archiveDays = archiveDays == null ? "" : archiveDays;
        driverShiftStatus = driverShiftStatus == null ? "" : driverShiftStatus;
        mapApp = mapApp == null ? "" : mapApp;

        // The first append opens the object and the last one closes it, so any new field has to be
        // added between them with a leading comma.
        jsonUserVars.append("{\"screenID\":\"" + screenID +"\"");
        jsonUserVars.append(",\"reInitiateBookings\":\"" + reInitiateBookings + "\"");
        jsonUserVars.append(",\"reInitiateDriverIDs\":\"" + reInitiateDriverIDs+"\"");
        jsonUserVars.append(",\"customerRegistrationNumber\":\"" + customerRegistrationNumber+"\"");
        jsonUserVars.append(",\"driverNumber\":\"" + driverNumber + "\"");
        jsonUserVars.append(",\"driverID\":\"" + driverID + "\"");
        jsonUserVars.append(",\"driverIDs\":\"" + driverIDs + "\"");
        jsonUserVars.append(",\"deviceToken\":\"" + deviceToken + "\"");
        jsonUserVars.append(",\"archiveDays\":\"" + archiveDays + "\"");
        jsonUserVars.append(",\"driverShiftStatus\":\"" + driverShiftStatus + "\"");
        jsonUserVars.append(",\"mapApp\":\"" + mapApp + "\"}");

        return jsonUserVars.toString();

    }
    ////////////////////////////////////////////////////////////////////////////////
    // END OF USER DEFAULTS RELATED METHODS                                             //
    //////////////////////////////////////////////////////////////////////////////

    @JavascriptInterface
    public String getFlightStatus(String carrierCode, String flightNumber,String Date_in,int informationType){
        try {
            // Strips leading zeros but keeps a lone zero, because the lookahead stops the match
            // before the end of the string: "0072" becomes "72" and "000" becomes "0".
            flightNumber = flightNumber.replaceFirst("^0+(?!$)", "");
            // The date must start with the yyyy-MM-dd pattern; a string that does not parse raises
            // ParseException and returns the fixed message below instead of a status.
            java.util.Date departureDate = new SimpleDateFormat("yyyy-MM-dd").parse(Date_in);
            return FlightStats.getFlightStatus(mContext, carrierCode,flightNumber,departureDate,informationType);
        }catch (ParseException pe){
            // Any other failure, including one from FlightStats, is both toasted and returned to
            // script with an "Error: " prefix.
            return "Incorrect Date format";
        } catch (Exception e1) {
            Toast.makeText(mContext, e1.getMessage(), Toast.LENGTH_LONG).show();
            return "Error: " + e1.getMessage();
        }
    }

    @JavascriptInterface
    public void clearNotifications(){
        // cancelAll removes every notification this app currently shows, not just those from one
        // channel or id.
        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }


    /**
     * Not annotated, so script cannot call it directly; startUpdatingLocation shows it when the
     * GPS provider is off. Settings opens the system location screen and Cancel simply dismisses
     * the dialog.
     */
    public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        // Setting Dialog Title
        alertDialog.setTitle("GPS settings");

        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);

            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    @JavascriptInterface
    public void startUpdatingLocation(){

        //ask the user if wants to turn on the gps
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // The dialog does not block, so execution goes on at once and the service may still be
        // started while GPS is off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showSettingsAlert();
        }

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(mContext);
        // When Play services are missing or unusable, only the numeric result code is toasted and
        // the service is not started.
        if (result != ConnectionResult.SUCCESS) {
            Toast.makeText(mContext, "Google Play Service Error "+result , Toast.LENGTH_LONG).show();

        }else{
            //from API 30 on the service is only started once a location permission is granted
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                // On API 30 and above, the method returns silently unless fine or coarse location
                // has been granted; either permission alone is enough to continue.
                if(ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ){
                    return;
                }
            }
            Intent foregroundServiceIntent = new Intent(mContext,ForegroundService.class);
            // The static flag stops a second start request while one is believed to be running; it
            // is set right after startService returns, without any check that the service actually
            // began.
            if(!ForegroundService.IS_SERVICE_RUNNING ){
                foregroundServiceIntent.setAction("com.cyrora.dispatchdriver.action.startforeground");
                mContext.startService(foregroundServiceIntent);
                ForegroundService.IS_SERVICE_RUNNING = true;
            }
        }//play services exists


    }//startUpdatingLocation

    @JavascriptInterface
    public void stopUpdatingLocation(){
        try{
            Intent foregroundServiceIntent = new Intent(mContext,ForegroundService.class);
            // Stopping is sent as a startService call carrying the stop action, and the flag is
            // cleared; when the flag is already false nothing is sent. Any exception is swallowed.
            if(ForegroundService.IS_SERVICE_RUNNING ){
                foregroundServiceIntent.setAction("com.cyrora.dispatchdriver.action.stopforeground");
                mContext.startService(foregroundServiceIntent);
                ForegroundService.IS_SERVICE_RUNNING = false;
            }

        }catch(Exception e){
        }//end of try catch, logic

    }//stopUpdatingLocation


    /**
     * Removes only the ASCII space character, leaving tabs and newlines in place. A string with no
     * space comes back unchanged, and "AB 12 C" becomes "AB12C".
     */
    public static String removeSpaces(String value){
        if(value.indexOf(" ") != -1){
            StringBuffer xmlBuff = new StringBuffer();
            for(int i=0; i<value.length(); i++){
                if(value.charAt(i)==' '){
                }else{
                    xmlBuff.append(value.charAt(i));
                }
            }//end outward loop
            value =  xmlBuff.toString();
        }
        return value;
    }//removeSpaces

    /**
     * Returns the text of the first child of the first descendant element named sTag. A missing
     * tag, a tag with no children, or any exception gives "". For example, <a><b>x</b></a> with
     * "b" returns "x".
     */
    private String getTagValue(String sTag, Element eElement){

        String returnString = "";
        try{
            org.w3c.dom.NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();

            Node nValue = nlList.item(0);
            if (null != nValue) {
                returnString = nValue.getNodeValue();
            }else{
                returnString = "";
            }

        }catch(Exception e){
            returnString = "";
        }
        return returnString;
    }

    /**
     * Base64-encodes the bytes by hand, and a null input returns null.
     */
    private String encodeBase64(byte[] byteBuffer){

        if (byteBuffer == null)
            return null;

        int dataLength;

        // The two extra bytes are zero, so the last three-byte group can read indices +1 and +2
        // without going past the array.
        dataLength = byteBuffer.length + 2;

        byte[] inputBuffer = new byte[dataLength];
        System.arraycopy(byteBuffer, 0, inputBuffer, 0, byteBuffer.length);
        // The output holds four characters per started group: 1 input byte gives 4 characters, and
        // 4 bytes give (6/3)*4 = 8.
        byte[] outputBuffer = new byte[(inputBuffer.length / 3) * 4];
        int inputCount = 0, outputCount = 0;
        // Each pass splits three input bytes into four 6-bit values; the masks hold every value in
        // 0–63 even when a negative byte is sign-extended by the shift.
        while (inputCount < byteBuffer.length) {
            outputBuffer[outputCount] = (byte) ((inputBuffer[inputCount] >>> 2) & 0x3F);
            outputBuffer[outputCount + 1] = (byte) (((inputBuffer[inputCount] << 4) & 0x3F) | ((inputBuffer[inputCount + 1] >>> 4) & 0x0F));
            outputBuffer[outputCount + 2] = (byte) (((inputBuffer[inputCount + 1] << 2) & 0x3F) | ((inputBuffer[inputCount + 2] >>> 6) & 0x03));
            outputBuffer[outputCount + 3] = (byte) (inputBuffer[inputCount + 2] & 0x3F);
            inputCount += 3;
            outputCount += 4;
        }
        for (int i = 0; i < outputBuffer.length; i++) {
            // Maps the 6-bit values onto the alphabet in ranges: 0–25 to 'A'–'Z', 26–51 to
            // 'a'–'z', 52–61 to '0'–'9', 62 to '+' and 63 to '/'.
            if (outputBuffer[i] < 26) outputBuffer[i] += (byte) 'A';
            else if (outputBuffer[i] < 52) outputBuffer[i] = (byte) (outputBuffer[i] + 'a' - 26);
            else if (outputBuffer[i] < 62) outputBuffer[i] = (byte) (outputBuffer[i] + '0' - 52);
            else if (outputBuffer[i] < 63) outputBuffer[i] = (byte) '+';
            else outputBuffer[i] = (byte) '/';

        }
        // Overwrites the trailing characters past index (n*4)/3 with '='. For n=1 the limit is 1,
        // so indices 3 and 2 are padded; for n=2 the limit is 2, so only index 3 is padded; for
        // n=3 the limit is 4, so nothing is padded.
        for (outputCount = outputBuffer.length-1; outputCount > (byteBuffer.length * 4) / 3; outputCount--)
            outputBuffer[outputCount] = (byte) '=';
        return new String(outputBuffer);

    }

    /**
     * Escapes the five XML special characters one by one; an input that is already escaped is
     * escaped again, so "&amp;" becomes "&amp;amp;". For example, a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;.
     */
    public static String XMLStringFormat(String xmlString){
        StringBuffer xmlBuff = new StringBuffer();
        for(int j=0;j<xmlString.length();j++){

            if(xmlString.charAt(j) == '&'){
                xmlBuff.append("&amp;");
            }else if(xmlString.charAt(j) == '<'){
                xmlBuff.append("&lt;");
            }else if(xmlString.charAt(j) == '>'){
                xmlBuff.append("&gt;");
            }else if(xmlString.charAt(j) == '"'){
                xmlBuff.append("&quot;");
            }else if(xmlString.charAt(j) == '\''){
                xmlBuff.append("&apos;");
            }else{
                xmlBuff.append(xmlString.charAt(j));
            }//end of if statement to get char values
        }//end outward loop
        return xmlBuff.toString();

    }//end format xml string




    public static final int processor_ADELANTE = 1;
    public static final int processor_WORLDPAY = 2;

}
