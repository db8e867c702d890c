/*
 * One process-wide list of P2PCam objects, one per stored camera, shared by the list screen, the
 * service and the live view, so all see the same session, logo and status.
 */
package com.zenvonia.p2pComm;

import android.content.Context;

import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the stored cameras as P2PCam.
 */
public class P2PCamManager {
    private static P2PCamManager sInstance = null;
    private final List<P2PCam> cameras = new ArrayList<>();

    public static synchronized P2PCamManager getInstance() {
        if (sInstance == null) {
            sInstance = new P2PCamManager();
        }
        return sInstance;
    }

    /** Reads the cameras from the database once. */
    public void load(Context context) {
        // Because of the empty check, later calls add nothing, even for cameras stored since the
        // first load.
        if (cameras.isEmpty()) {
            for (BeanCam bean : DBCamStore.getInstance(context).getCameras()) {
                cameras.add(new P2PCam(bean));
            }
        }
    }

    public List<P2PCam> getCameras() {
        return cameras;
    }

    public P2PCam getCamera(int id) {
        for (P2PCam camera : cameras) {
            // Linear search by id; an unsaved bean's id 0 matches no stored camera and gives null.
            if (camera.getCamID() == id) {
                return camera;
            }
        }
        return null;
    }
}
