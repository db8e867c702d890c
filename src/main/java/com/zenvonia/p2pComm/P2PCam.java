/*
 * Wraps one stored camera around a session handle that connect obtains from nvcP2PComm. The nested
 * VideoProps, LedStatus and AlarmInfo are filled in place from the int arrays of getVideoParams
 * and getStatus, and their methods test device-type and capability bits. connect has to run first,
 * since until then the handle holds an error code. A negative result from connect is kept as the
 * handle, and its text goes to lastErrInfo. The live, talking and recording flags record what this
 * object last asked for, not what the camera reports.
 */
package com.zenvonia.p2pComm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * One camera. Every command and status read goes through nvcP2PComm by the session handle. A
 * command that the camera accepts re-reads the status, so the screen sees the new state at once.
 */
public class P2PCam {
    public static class VideoProps {
        public int vdFrame_Width;
        public int vdFrame_EncodeModeIdx;
        public int vdFrame_Brightness;
        public int vdFrame_Contrast;
        int devType;

        public boolean ISHDDevice() {
            // Reads the bits stored by the last refreshVideoParams; before any refresh devType is
            // 0 and every check returns false.
            return (devType & nvcP2PComm.TYPE_HD) != 0;
        }

        public boolean ISFullHDDevice() {
            return (devType & nvcP2PComm.TYPE_FULLHD) != 0;
        }

        public boolean ISHDH264Device() {
            // Needs a resolution bit and the H.264 bit together: TYPE_HD | TYPE_H264 gives true,
            // TYPE_H264 alone gives false.
            return (ISHDDevice() || ISFullHDDevice()) && (devType & nvcP2PComm.TYPE_H264) != 0;
        }
    }

    public static class LedStatus {
        public int IRLED_Opened;
        int caps;
        int pwmOpened;
        int pwmValue;
        int allSwitchClosed;

        public boolean SupportLedCtl() {
            return (caps & nvcP2PComm.CAP_IRLED) != 0;
        }

        public boolean SupportLedPwm0() {
            return (caps & nvcP2PComm.CAP_PWMLED) != 0;
        }

        public boolean SupportLedAllSwitch() {
            return (caps & nvcP2PComm.CAP_ALLSWITCH) != 0;
        }

        public boolean isLedPwm0Opened() {
            return pwmOpened != 0;
        }

        public int getLedPwm0Value() {
            return pwmValue;
        }

        public boolean LEDAllSwitchIsClosed() {
            return allSwitchClosed != 0;
        }
    }

    public static class AlarmInfo {
        public int ALMTYPE;
        public int ALMValue;
        public int Tag;
    }

    public final VideoProps videoProps = new VideoProps();
    public final LedStatus ledStatus = new LedStatus();
    public final AlarmInfo alarmInfo = new AlarmInfo();
    /**
     * startRecord and stopRecord set this flag, while isRecordAlive asks the library, so the two
     * differ when a recording dies, as JobsTest shows.
     */
    public boolean recording = false;
    public boolean useRelay = false;
    private final BeanCam bean;
    private long handle = nvcP2PComm.ERR_UNKNOWN;
    private boolean live = false;
    private boolean talking = false;
    private String lastErrInfo = "";
    private int liveFps;
    private byte[] renderFrame;
    private Bitmap logo;

    public P2PCam(BeanCam bean) {
        this.bean = bean;
    }

    public long getHandle() {
        return handle;
    }

    public int getCamID() {
        return bean.getID();
    }

    public String getDevUID() {
        return bean.uid;
    }

    public String getName() {
        return bean.name;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public String getLastErrInfo() {
        return lastErrInfo;
    }

    /** Connects directly, or through the relay when useRelay is set; live resumes if it was on. */
    public void connect() {
        // The mode argument is 2 with useRelay and 1 without; JobsTest reads 2 back from
        // getConnectMode after a switch to relay.
        handle = nvcP2PComm.connect(bean.uid, bean.pwd, useRelay ? 2 : 1);
        if (handle < 0) {
            // The negative value stays in handle, so later calls on this camera pass the error
            // code instead of a session.
            lastErrInfo = errText((int) handle);
        } else if (live) {
            // Streaming restarts only on success, so a reconnect resumes the stream without the
            // screen calling initLive again.
            nvcP2PComm.startLive(handle);
        }
    }

    public void reconnect() {
        // The old session is closed first, because connect overwrites handle and the old value
        // would otherwise be lost.
        nvcP2PComm.disconnect(handle);
        connect();
    }

    public void switchToRelay() {
        // This class never clears useRelay, so every later connect and reconnect also asks for the
        // relay.
        useRelay = true;
        reconnect();
    }

    public int getConnectMode() {
        return nvcP2PComm.getConnectMode(handle);
    }

    public boolean isConnected() {
        return nvcP2PComm.isConnected(handle);
    }

    public void initLive() {
        live = true;
        nvcP2PComm.startLive(handle);
    }

    public void refreshStatus() {
        int[] s = nvcP2PComm.getStatus(handle);
        // A null status leaves the previous values in place, so the fields always show the last
        // status actually read.
        if (s != null) {
            ledStatus.caps = s[0];
            ledStatus.IRLED_Opened = s[1];
            ledStatus.pwmOpened = s[2];
            ledStatus.pwmValue = s[3];
            ledStatus.allSwitchClosed = s[4];
            alarmInfo.ALMTYPE = s[5];
            alarmInfo.ALMValue = s[6];
            alarmInfo.Tag = s[7];
        }
    }

    public void loadDevStatus() {
        refreshStatus();
    }

    public void refreshVideoParams() {
        int[] p = nvcP2PComm.getVideoParams(handle);
        if (p != null) {
            // Index 1 of the array is not read; a null array keeps the old values.
            videoProps.vdFrame_Width = p[0];
            videoProps.vdFrame_EncodeModeIdx = p[2];
            videoProps.vdFrame_Brightness = p[3];
            videoProps.vdFrame_Contrast = p[4];
            videoProps.devType = p[5];
        }
    }

    public boolean setVideoResolution(int width, int height, int encodeMode) {
        // True only when the library returns 0; videoProps is not re-read, so it shows the old
        // size until refreshVideoParams runs.
        return nvcP2PComm.setResolution(handle, width, height, encodeMode) == 0;
    }

    public boolean setVideoSize(int width, int height) {
        return nvcP2PComm.setResolution(handle, width, height, -1) == 0;
    }

    public void setBrightness(int value) {
        nvcP2PComm.setBrightness(handle, value);
    }

    public void setContrast(int value) {
        nvcP2PComm.setContrast(handle, value);
    }

    public void flipImage(boolean vertical, boolean horizontal) {
        nvcP2PComm.flip(handle, vertical, horizontal);
    }

    public void ptzControl(int direction, int step) {
        nvcP2PComm.ptz(handle, direction, step);
    }

    public void setIRLed(int on) {
        // accepted re-reads the status on success; its boolean is dropped here, so callers learn
        // the outcome only from ledStatus.
        accepted(nvcP2PComm.setIRLed(handle, on));
    }

    public boolean setLedPwm(int on, int level) {
        return accepted(nvcP2PComm.setLedPwm(handle, on, level));
    }

    public void setLedAllSwitch(int closed) {
        accepted(nvcP2PComm.setLedAllSwitch(handle, closed));
    }

    /** False when the camera refuses, with the reason in getLastErrInfo. */
    public boolean setTalking(boolean on) {
        int ret = nvcP2PComm.setTalk(handle, on);
        // On refusal talking keeps its old value, so isTalking still matches what the camera last
        // accepted.
        if (ret != 0) {
            lastErrInfo = errText(ret);
            return false;
        }
        talking = on;
        return true;
    }

    public boolean isTalking() {
        return talking;
    }

    /** Recording writes MJPEG AVI only. */
    public boolean forceAviRecord() {
        return true;
    }

    /** type 1 AVI, 2 MP4. */
    public boolean startRecord(String path, int type, int fps) {
        // Any type other than 1 fails before the library is called (for example, type 2 returns
        // false), and a failure leaves recording unchanged.
        if (type != 1 || nvcP2PComm.startRecord(handle, path, fps) != 0) {
            return false;
        }
        recording = true;
        return true;
    }

    public void stopRecord() {
        nvcP2PComm.stopRecord(handle);
        // The flag is cleared whether or not the library stopped anything.
        recording = false;
    }

    public boolean isRecordAlive() {
        return nvcP2PComm.isRecording(handle);
    }

    public boolean takeSnapshot(String path) {
        return nvcP2PComm.snapshot(handle, path) == 0;
    }

    /** The list's thumbnail for this camera, read from the logo file. */
    public void updateCameraLogo(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            // Scales to 160 pixels wide and keeps the aspect ratio in integer arithmetic: a
            // 640x480 file gives 160 by 160*480/640 = 120. An unreadable file keeps the previous
            // logo.
            logo = Bitmap.createScaledBitmap(bitmap, 160, 160 * bitmap.getHeight() / bitmap.getWidth(), true);
        }
    }

    public void updateRenderFrame(byte[] frame) {
        renderFrame = frame;
    }

    public void setLiveFps(int fps) {
        liveFps = fps;
    }

    private boolean accepted(int ret) {
        // Only a return of 0 counts as accepted and triggers a status re-read, so ledStatus shows
        // the camera's own report after each change.
        if (ret == 0) {
            refreshStatus();
        }
        return ret == 0;
    }

    private static String errText(int code) {
        // The three known codes get fixed texts; any other, such as -99, becomes "Camera error
        // -99".
        switch (code) {
            case nvcP2PComm.ERR_OFFLINE:
                return "Camera offline";
            case nvcP2PComm.ERR_PASSWORD:
                return "Wrong camera password";
            case nvcP2PComm.ERR_REFUSED:
                return "Refused by the camera";
            default:
                return "Camera error " + code;
        }
    }
}
