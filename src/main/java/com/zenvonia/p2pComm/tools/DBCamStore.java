/*
 * SQLite helper for cams.db at version 1, kept as one instance on the application context. The cam
 * table holds the camera beans, and media holds snapshot and recording records, tied to a camera
 * only by the cam_id value. addCamera writes a row and copies the generated key back into the
 * bean; getCameras rebuilds the beans in id order.
 */
package com.zenvonia.p2pComm.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: the stored cameras and their media records.
 */
public class DBCamStore extends SQLiteOpenHelper {
    private static DBCamStore sInstance = null;

    public static synchronized DBCamStore getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps the long-lived instance from holding an Activity.
            sInstance = new DBCamStore(context.getApplicationContext());
        }
        return sInstance;
    }

    private DBCamStore(Context context) {
        super(context, "cams.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT makes SQLite never reuse an id, even after rows are deleted.
        db.execSQL("CREATE TABLE cam (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT NOT NULL, name TEXT, pwd TEXT)");
        db.execSQL("CREATE TABLE media (id INTEGER PRIMARY KEY AUTOINCREMENT, cam_id INTEGER, path TEXT, kind INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the camera and sets its id. */
    public void addCamera(BeanCam cam) {
        ContentValues values = new ContentValues();
        values.put("uid", cam.uid);
        values.put("name", cam.name);
        values.put("pwd", cam.pwd);
        // insert returns the new row id, or -1 on failure, and that value becomes the bean's id.
        cam.id = (int) getWritableDatabase().insert("cam", null, values);
    }

    public List<BeanCam> getCameras() {
        List<BeanCam> cams = new ArrayList<>();
        // The column order of the projection fixes the indexes 0 to 3 read below;
        // try-with-resources closes the cursor, and an empty table gives an empty list.
        try (Cursor c = getReadableDatabase().query("cam", new String[]{"id", "uid", "name", "pwd"}, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                BeanCam cam = new BeanCam(c.getString(1), c.getString(2), c.getString(3));
                cam.id = c.getInt(0);
                cams.add(cam);
            }
        }
        return cams;
    }

    public void addMediaRec(BeanMediaRec rec) {
        ContentValues values = new ContentValues();
        values.put("cam_id", rec.camId);
        values.put("path", rec.path);
        values.put("kind", rec.kind);
        values.put("time", rec.time);
        // The generated media id is not kept.
        getWritableDatabase().insert("media", null, values);
    }
}
