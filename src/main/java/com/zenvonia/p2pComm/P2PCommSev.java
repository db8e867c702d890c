/*
 * Started by the list screen. On creation it registers itself as the nvcP2PComm callback, loads
 * the cameras and connects each one, so sessions exist before any live view opens. Every callback
 * looks up the live view at that moment and passes the handle on unchanged, leaving the screen to
 * tell which camera it concerns. setTalkMode switches the device's audio mode for two-way talk.
 */
package com.zenvonia.p2pComm;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

import com.zenvonia.BaseESNApp.CamLiveActivity;

/**
 * Connects the stored cameras and hands the P2P library's callbacks of a session to the open live
 * view; they are dropped while none is open.
 */
public class P2PCommSev extends Service implements nvcP2PComm.Callback {
    private static P2PCommSev sInstance = null;

    public static P2PCommSev getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Registered before the connect loop, so events raised by those connects already reach
        // this service.
        nvcP2PComm.setCallback(this);
        P2PCamManager manager = P2PCamManager.getInstance();
        manager.load(this);
        for (P2PCam camera : manager.getCameras()) {
            // A failed connect only leaves its text in that camera's lastErrInfo; the loop still
            // connects the rest.
            camera.connect();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so the library no longer calls into a destroyed service.
        nvcP2PComm.setCallback(null);
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; other code reaches the service through getInstance.
        return null;
    }

    /** Communication mode while talking, normal after. */
    public void setTalkMode(boolean talking) {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        audio.setMode(talking ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
    }

    @Override
    public void onFrame(long handle, int width, int height, int decodeMode, byte[] frame) {
        CamLiveActivity live = CamLiveActivity.getInstance();
        if (live != null) {
            // The frame must not be null, as its length is read here; the other arguments are
            // passed as zero or null.
            live.onFrameReceived(handle, 0, 0, width, height, decodeMode, frame, frame.length, null, null);
        }
    }

    @Override
    public void onEvent(long handle, int event) {
        CamLiveActivity live = CamLiveActivity.getInstance();
        if (live != null) {
            live.onStreamEvent(handle, event);
        }
    }

    @Override
    public void onAlarm(long handle) {
        CamLiveActivity live = CamLiveActivity.getInstance();
        if (live != null) {
            live.onAlarm(handle);
        }
    }

    @Override
    public void onOnline(long handle) {
        CamLiveActivity live = CamLiveActivity.getInstance();
        if (live != null) {
            live.onDeviceOnline(handle);
        }
    }

    @Override
    public void onOffline(long handle) {
        CamLiveActivity live = CamLiveActivity.getInstance();
        if (live != null) {
            live.onDeviceOffline(handle);
        }
    }
}
