/*
 * Wraps one SQLite database file whose single table, tblBooking, holds a booking's charges,
 * payment fields, timestamps and a SyncStatus flag that defaults to 0. Callers pass complete SQL
 * strings. executeQuery turns each result row into a JSON array of strings, and executeUpdate runs
 * a statement that returns nothing. Each call opens the database through the helper and closes it
 * before returning, so no connection stays open between calls.
 */
package com.cyrora.dispatchdriver;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;

/**
 * The app's SQLite database, holding tblBooking. Pages reach it through WebAppInterface and
 * SyncService reads and marks its rows.
 */
public class DBController extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "dispatchdriver.db";
    /**
     * onCreate runs only when the file does not exist yet, and onUpgrade is empty. Raising this
     * number alone therefore leaves an existing tblBooking as it is.
     */
    private static final int DATABASE_VERSION = 1;

    public DBController(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Amounts are TEXT columns, so they come back exactly as written: '12.50' stays "12.50"
        // rather than 12.5.
        db.execSQL("CREATE TABLE tblBooking (ID INTEGER PRIMARY KEY, RegistrationNumber TEXT, SyncStatus INTEGER DEFAULT 0, "
                + "WaitingChargeAmount TEXT, VATOnWaitingChargeAmount TEXT, CarParkAmount TEXT, ExtraChargeAmount TEXT, "
                + "CreditCardFeeAmount TEXT, TotalAmount TEXT, PaymentType TEXT, ExternalPayment TEXT, "
                + "CreditCardPaymentStatus TEXT, CreditCardPaymentResponse TEXT, CreditCardPaymentReferenceID TEXT, "
                + "AtPickupDateTime TEXT, PassengerOnBoardDateTime TEXT, SoonToClearDateTime TEXT, ClearDateTime TEXT, "
                + "WaitingTime TEXT, ReadStatus TEXT, Status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //returns the rows as a JSON array of arrays, every value a string ("" for NULL), "[]" for none.
    public String executeQuery(String sql) {
        JSONArray rows = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                JSONArray row = new JSONArray();
                // getString reads every column as text whatever its type. The integer SyncStatus 1
                // comes back as "1", which is why the sync tests compare against [["1"],...].
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String value = cursor.getString(i);
                    row.put(value == null ? "" : value);
                }
                rows.put(row);
            }
        } finally {
            // Both closes sit in finally, so the cursor and the database are released even when
            // reading a row throws.
            cursor.close();
            db.close();
        }
        return rows.toString();
    }

    //runs a statement that returns no rows (insert, update, delete).
    public void executeUpdate(String sql) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL(sql);
        } finally {
            db.close();
        }
    }
}
