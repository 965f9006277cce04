package com.newstand.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newstand.model.UserDetails;

import java.util.List;

/**
 * The app's SQLite database: the signed-in user, and the purchases that SyncUserData brings from
 * the backend.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "newstand.db";
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase db;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user_details (user_id TEXT, email TEXT, store_id TEXT)");
        db.execSQL("CREATE TABLE purchases (user_id TEXT, title_id TEXT, type TEXT, product_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    /**
     * The signed-in user's row. With none, the details carry an empty user id (a guest).
     */
    public UserDetails getUserDetails() {
        try (Cursor c = db.rawQuery("SELECT user_id, email, store_id FROM user_details LIMIT 1", null)) {
            if (c.moveToFirst()) {
                return new UserDetails(c.getString(0), c.getString(1), c.getString(2));
            }
        }
        return new UserDetails("", "", "");
    }

    /**
     * Replaces the user's stored purchases of one type for a title with the given product ids.
     */
    public void savePurchases(String userId, String titleId, String type, List<String> productIds) {
        db.beginTransaction();
        try {
            db.delete("purchases", "user_id = ? AND title_id = ? AND type = ?", new String[]{userId, titleId, type});
            for (String productId : productIds) {
                ContentValues values = new ContentValues();
                values.put("user_id", userId);
                values.put("title_id", titleId);
                values.put("type", type);
                values.put("product_id", productId);
                db.insert("purchases", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
