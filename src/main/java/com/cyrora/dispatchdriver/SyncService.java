/*
 * Started service that, every 60 seconds, posts unsynced bookings for one registration number to
 * the server. onStartCommand loads IDs and flags from the "userDefaults" preferences and schedules
 * syncTick on the main-thread handler. Each tick starts a worker thread that calls Sync, then
 * schedules the next tick. Sync reads rows with SyncStatus 0 through DBController, builds a JSON
 * items array and posts it form-encoded to ServerURL with pid=4. On a non-blank reply it marks
 * those rows SyncStatus 1 and clears ReInitiateBookings, and onDestroy cancels the pending tick.
 */
package com.cyrora.dispatchdriver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService extends Service {

	public static final String BROADCAST_ACTION = "com.cyrora.dispatchdriver.FragmentTab2";

	/**
	 * Created with the service on the main thread, so ticks run there and the network work is
	 * moved to a new Thread.
	 */
	private Handler handler = new Handler();
	private SharedPreferences userDefaults;
	private String driverID = "";
	private String driverShiftStatus = "";
	private String registrationNumber = "";
	/**
	 * onStartCommand only ever sets this to true, and a successful post clears it. While it is
	 * true, requests carry SyncStepID 0 instead of 1.
	 */
	private boolean reInitiateBookings = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reread on every start, so preference changes take effect at the next startService.
		userDefaults = getSharedPreferences("userDefaults", Context.MODE_PRIVATE);
		driverID = userDefaults.getString("DriverID", "");
		driverShiftStatus = userDefaults.getString("DriverShiftStatus", "");
		registrationNumber = userDefaults.getString("CustomerRegistrationNumber", "");
		// Stored as text, so only the exact string "true" sets the flag.
		String storedReInitiateBookings = userDefaults.getString("ReInitiateBookings", "");
		
		if("true".equals(storedReInitiateBookings)){
			reInitiateBookings = true;
		}
		// Removing first keeps a single pending tick when start is called repeatedly; the first
		// sync runs 60 s later.
		handler.removeCallbacks(syncTick); 
		handler.postDelayed(syncTick, 60000);
		// START_STICKY lets the system restart the service after killing it. The intent is unused,
		// so a restart with a null intent still rereads preferences here.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Runnable syncTick = new Runnable() {
		public void run() {
			// Each tick starts a new thread whether or not the previous one has finished; Sync waits
			// for it, so rows are not read and posted twice. Any exception from Sync is discarded.
			new Thread(
					new Runnable() {
						@Override
						public void run() {
							try {
								Sync();
							} catch (Exception e) {						
							}
						}
					}
					).start();
			// Reschedules itself, so ticks continue until removeCallbacks runs in onStartCommand
			// or onDestroy.
			handler.postDelayed(this, 60000); //60 seconds
		}
	};

	/**
	 * Posts even when no rows are pending, sending {"items":[]} with the driver ID and SyncStepID.
	 * A failed query returns before any post.
	 */
	private synchronized void Sync() {
		String query = "";
		String json = "{\"items\":[";				

		// CODE TO CONNECT TO SQLITE TABLE
		DBController controller = new DBController(this);
		Vector<String> vectorSyncIDs = new Vector<String>();
		
		// QUERY FOR FETCH FROM DATABASE		
		try{
			// The String result is parsed below as a JSONArray of rows, each a JSONArray of 19
			// strings in this column order.
			query = controller.executeQuery("select ID, WaitingChargeAmount, VATOnWaitingChargeAmount, CarParkAmount, ExtraChargeAmount, CreditCardFeeAmount, TotalAmount, PaymentType, ExternalPayment, CreditCardPaymentStatus, CreditCardPaymentResponse, CreditCardPaymentReferenceID, AtPickupDateTime, PassengerOnBoardDateTime, SoonToClearDateTime, ClearDateTime, WaitingTime, ReadStatus, Status from tblBooking where RegistrationNumber = " + DatabaseUtils.sqlEscapeString(registrationNumber) + " and SyncStatus = 0");

		}
		catch(Exception e){ return; }

		// PASS SQL STRING TO SERVER FORMATTED
		try{				
			// An exact "[]" skips parsing, leaving the items array empty.
			if(!query.equals("[]")){
				JSONArray resultSet	= new JSONArray(query); // Contains the JSON result set	       

				boolean firstRow = true;	
				for(int i=0;i < resultSet.length();i++) {
					// Each cast assumes a String cell; any other value throws ClassCastException
					// to the outermost catch, and nothing is posted that tick.
					JSONArray row = (JSONArray)resultSet.get(i);

					String ID = (String)row.get(0);
					String WaitingChargeAmount = (String)row.get(1);
					String VATOnWaitingChargeAmount = (String)row.get(2);
					String CarParkAmount = (String)row.get(3);
					String ExtraChargeAmount = (String)row.get(4);
					String CreditCardFeeAmount = (String)row.get(5);
					String TotalAmount = (String)row.get(6);
					String PaymentType = (String)row.get(7);
					String ExternalPayment = (String)row.get(8);
					String CreditCardPaymentStatus = (String)row.get(9);
					String CreditCardPaymentResponse = (String)row.get(10);
					String CreditCardPaymentReferenceID = (String)row.get(11);
					String AtPickupDateTime = (String)row.get(12);
					String PassengerOnBoardDateTime = (String)row.get(13);
					String SoonToClearDateTime = (String)row.get(14);
					String ClearDateTime = (String)row.get(15);
					String WaitingTime = (String)row.get(16);
					String ReadStatus = (String)row.get(17);					
					String Status = (String)row.get(18);

					// Commas go only between objects, so two rows give {"items":[{...},{...}]}.
					if(!firstRow)
						json += ",";

					json += "{";
					// quote adds the surrounding quotes and escapes quotes, backslashes and
					// control characters, so every field is sent as a JSON string.
					json += "\"BookingID\":" + JSONObject.quote(ID) + ",";
					json += "\"CarParkAmount\":" + JSONObject.quote(CarParkAmount) + ",";
					json += "\"WaitingChargeAmount\":" + JSONObject.quote(WaitingChargeAmount) + ",";
					json += "\"VATOnWaitingChargeAmount\":" + JSONObject.quote(VATOnWaitingChargeAmount) + ",";
					json += "\"ExtraChargeAmount\":" + JSONObject.quote(ExtraChargeAmount) + ",";
					json += "\"CreditCardFeeAmount\":" + JSONObject.quote(CreditCardFeeAmount) + ",";
					json += "\"TotalAmount\":" + JSONObject.quote(TotalAmount) + ",";
					json += "\"PaymentType\":" + JSONObject.quote(PaymentType) + ",";
					json += "\"ExternalPayment\":" + JSONObject.quote(ExternalPayment) + ",";
					json += "\"CreditCardPaymentStatus\":" + JSONObject.quote(CreditCardPaymentStatus) + ",";
					json += "\"CreditCardPaymentResponse\":" + JSONObject.quote(CreditCardPaymentResponse) + ",";
					json += "\"CreditCardPaymentReferenceID\":" + JSONObject.quote(CreditCardPaymentReferenceID) + ",";
					json += "\"AtPickupDateTime\":" + JSONObject.quote(AtPickupDateTime) + ",";
					json += "\"PassengerOnBoardDateTime\":" + JSONObject.quote(PassengerOnBoardDateTime) + ",";
					json += "\"SoonToClearDateTime\":" + JSONObject.quote(SoonToClearDateTime) + ",";
					json += "\"ClearDateTime\":" + JSONObject.quote(ClearDateTime) + ",";
					json += "\"WaitingTime\":" + JSONObject.quote(WaitingTime) + ",";
					json += "\"ReadStatus\":" + JSONObject.quote(ReadStatus) + ",";					
					json += "\"Status\":" + JSONObject.quote(Status);
					json += "}";
					vectorSyncIDs.add(ID);
					firstRow = false;
				}
			}
			json = json + "]}";

			int SyncStepID = 1;
			if(reInitiateBookings == true)
				SyncStepID = 0;

			String url_select = userDefaults.getString("ServerURL", "https://api.example/");
			URL url;
			HttpURLConnection conn = null;
			// The body is form-encoded, so driverID and the JSON are URL-encoded; SyncStepID is an
			// int and needs no encoding.
			String urlParameters = "DriverID=" + URLEncoder.encode(driverID, "UTF-8") + "&SyncStepID=" + SyncStepID + "&JsonData=" + URLEncoder.encode(json, "UTF-8");			 

			try {				
				//Create connection
				url = new URL(url_select + "?pid=4");
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				// writeBytes below sends one byte per char, which matches this length only because
				// URL encoding leaves the body pure ASCII.
				conn.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
				conn.setRequestProperty("Content-Language", "en-US");  

				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);

				//Send request
				DataOutputStream wr = new DataOutputStream (
						conn.getOutputStream ());
				wr.writeBytes (urlParameters);
				wr.flush ();
				wr.close ();				

				//Get Response	
				InputStream is = conn.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				String line;
				StringBuffer response = new StringBuffer(); 
				while((line = rd.readLine()) != null) {
					response.append(line);
					response.append('\r');
				}
				rd.close();
				//now we have result in response

				// A non-empty response means the server accepted the data
				if(!response.toString().trim().equals("")){
					try{
						SharedPreferences.Editor userDefaultsEdit = userDefaults.edit();
						userDefaultsEdit.putString("ReInitiateBookings", "false");
						userDefaultsEdit.commit();
						reInitiateBookings = false;
					}catch(Exception e){}

					for(int j=0; j < vectorSyncIDs.size(); j++)
					{					
						// IDs must be integer text. A parse failure here leaves the loop through
						// the catch below, and the remaining rows are resent later.
						int SyncID = Integer.parseInt(vectorSyncIDs.elementAt(j));
						try{
							// Rows are marked one at a time, so a failed update leaves only that
							// row to be resent.
							String sql = "update tblBooking set SyncStatus = 1 where RegistrationNumber = " + DatabaseUtils.sqlEscapeString(registrationNumber) + " and ID = " + SyncID;					
							controller.executeUpdate(sql);
						}
						catch(Exception e){}
					}						
				}
			} catch (MalformedURLException ex) {
			} catch (IOException ex) {
			} catch (Exception e) {				
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}					
		}
		catch(Exception e){}				
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels only the pending tick; a sync thread that is already running finishes on its
		// own.
		handler.removeCallbacks(syncTick); 
	}

}
