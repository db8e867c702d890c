/*
 * Builds paths under the app's external files folder, one subfolder per camera UID, for the logo,
 * snapshots and recordings. It also copies files and hands saved media to the system media
 * scanner. Only makeCamFolder creates folders; the path methods just build names, so the folder
 * has to exist before a file is written there.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.zenvonia.p2pComm.bean.BeanMediaRec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One folder per camera UID under the app's external files folder.
 */
public class SDCardTool {
    /**
     * Static, so one counter serves every instance and keeps rising for the life of the process.
     */
    private static int sSequence = 0;
    private final Context context;
    private final File root;

    public SDCardTool(Context context) {
        this.context = context;
        this.root = context.getExternalFilesDir(null);
    }

    public boolean isSDCardReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public void makeCamFolder(String uid) {
        // mkdirs also makes missing parents and does nothing for an existing folder; its result is
        // ignored.
        new File(root, uid).mkdirs();
    }

    /** One fixed file per camera: its thumbnail in the list. */
    public String getCamLogoPath(String uid) {
        // The result is root/UID/logo.jpg, a name that never changes, so writing a new logo
        // overwrites the old one.
        return new File(new File(root, uid), "logo.jpg").getPath();
    }

    /** A new name at each call, so two quick snapshots never overwrite each other. */
    public String getSnapshotPath(String uid) {
        return newPath(uid, "IMG_", ".jpg");
    }

    public String getRecordPath(String uid, String ext) {
        return newPath(uid, "VID_", ext);
    }

    public String getAsfRecordPath(String uid) {
        return getRecordPath(uid, ".asf");
    }

    public boolean copyFile(String from, String to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop; an IOException from either file
            // gives false.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Hands the file to the media scanner as an image or a video, by its BeanMediaRec kind. */
    public void addMediaFile(String path, String uid, int kind) {
        // Any kind other than KIND_IMAGE is scanned as video/avi.
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{kind == BeanMediaRec.KIND_IMAGE ? "image/jpeg" : "video/avi"}, null);
    }

    private String newPath(String uid, String prefix, String ext) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The counter rises before use, so the first name ends _1 and the third, with the IMG_
        // prefix, ends _3.jpg; two names made in the same second still differ.
        return new File(new File(root, uid), prefix + time + "_" + (++sSequence) + ext).getPath();
    }
}
