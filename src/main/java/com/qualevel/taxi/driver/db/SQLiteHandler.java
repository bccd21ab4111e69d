/*
 * Wraps one SQLite database of four tables in small reads, counts and deletes. The orders table
 * queues CostumerData rows, device_location gains one row per stored fix and is read newest first,
 * and state maps a name to a 0 or 1 flag. The tables are created once, when the database file is
 * first made. Reads of the user and orders tables give defaults or empty lists when nothing is
 * stored.
 */
package com.qualevel.taxi.driver.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualevel.taxi.driver.obj.CostumerData;
import com.qualevel.taxi.driver.obj.DeviceLocation;
import com.qualevel.taxi.driver.obj.User;

import java.util.ArrayList;

/**
 * The app's local data: the signed-in driver, the orders that came while the home screen was away,
 * the device's last location and named states. The sign-in screen, the push messages and the
 * location service write the first three.
 */
public class SQLiteHandler extends SQLiteOpenHelper {

    /**
     * A new name opens another file. onCreate only runs when the file is new, so later schema
     * changes need the version raised and onUpgrade filled in.
     */
    private static final String DATABASE_NAME = "taxi_driver";
    private static final int DATABASE_VERSION = 1;

    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only state has a primary key, so inserts into the other tables always add rows. With two
        // user rows, getUserID reads whichever SQLite returns first.
        db.execSQL("CREATE TABLE user (id INTEGER, full_name TEXT, photo TEXT)");
        db.execSQL("CREATE TABLE orders (id_orders TEXT, full_name TEXT, phone TEXT, location_detail TEXT,"
                + " id_customers TEXT, latitude TEXT, longitude TEXT)");
        db.execSQL("CREATE TABLE device_location (lat TEXT, lng TEXT, jalan TEXT, kecamatan TEXT,"
                + " kabupaten TEXT, provinsi TEXT)");
        // Being the primary key, name lets setState's INSERT OR REPLACE keep a single row per
        // name.
        db.execSQL("CREATE TABLE state (name TEXT PRIMARY KEY, value INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns 0 when no driver row exists.
     */
    public int getUserID() {
        Cursor c = getReadableDatabase().rawQuery("SELECT id FROM user", null);
        int id = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return id;
    }

    /** The signed-in driver; with none stored, one with an empty name and photo. */
    public User getUserDetails() {
        Cursor c = getReadableDatabase().rawQuery("SELECT full_name, photo FROM user", null);
        User user = c.moveToFirst() ? new User(c.getString(0), c.getString(1)) : new User("", "");
        c.close();
        return user;
    }

    /**
     * Counts rows without loading them; after deleteUsers it is 0.
     */
    public long getRowUserCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "user");
    }

    public void deleteUsers() {
        getWritableDatabase().delete("user", null, null);
    }

    public long getRowOrderCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "orders");
    }

    /**
     * There is no ORDER BY, so rows come back in whatever order SQLite returns them. An empty
     * table gives an empty list, not null.
     */
    public ArrayList<CostumerData> getOrder() {
        ArrayList<CostumerData> orders = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT full_name, phone, location_detail, id_customers,"
                + " latitude, longitude, id_orders FROM orders", null);
        while (c.moveToNext()) {
            // The SELECT's column order matches the CostumerData constructor, which takes
            // id_orders last, although the table stores it first. Keep both lists in step.
            orders.add(new CostumerData(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6)));
        }
        c.close();
        return orders;
    }

    /**
     * Deletes every row with that order id, duplicates included; an unknown id deletes nothing.
     */
    public void deleteOrderItem(String id_orders) {
        getWritableDatabase().delete("orders", "id_orders = ?", new String[]{id_orders});
    }

    public void deleteOrder() {
        getWritableDatabase().delete("orders", null, null);
    }

    public long getDeviceLocationCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "device_location");
    }

    /** The location stored last. */
    public DeviceLocation getDeviceLocation() {
        // SQLite gives a new row a rowid above the current largest, so DESC LIMIT 1 picks the
        // latest insert. After two stored fixes, the second is read.
        Cursor c = getReadableDatabase().rawQuery("SELECT lat, lng, jalan, kecamatan, kabupaten, provinsi"
                + " FROM device_location ORDER BY rowid DESC LIMIT 1", null);
        c.moveToFirst();
        DeviceLocation location = new DeviceLocation(c.getString(0), c.getString(1), c.getString(2),
                c.getString(3), c.getString(4), c.getString(5));
        c.close();
        return location;
    }

    /**
     * The boolean is stored as 1 or 0. Writing a name again replaces its value:
     * setState("incoming", true) followed by setState("incoming", false) leaves one row holding 0.
     */
    public void setState(String name, boolean value) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO state (name, value) VALUES (?, ?)",
                new Object[]{name, value ? 1 : 0});
    }
}
