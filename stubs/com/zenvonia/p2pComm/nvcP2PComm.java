/*
 * Stand-in for the JNI class over the native P2P library, which can't be had here, and for the
 * cameras it talks to. It holds simulated cameras and does their work from their own state:
 * sessions, live JPEG frames drawn from the camera's state, commands, status, alarms, snapshots
 * and MJPEG AVI recording. Callbacks come from a Handler on the main looper.
 */
package com.zenvonia.p2pComm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class nvcP2PComm {
    public static final int TYPE_HD = 1, TYPE_FULLHD = 2, TYPE_H264 = 4;
    public static final int CAP_IRLED = 1, CAP_PWMLED = 2, CAP_ALLSWITCH = 4, CAP_TALK = 8;
    public static final int ERR_UNKNOWN = -1, ERR_OFFLINE = -2, ERR_PASSWORD = -3, ERR_REFUSED = -4, ERR_IO = -5;

    public static int m_nDecodeMode = 1;

    public interface Callback {
        void onFrame(long handle, int width, int height, int decodeMode, byte[] frame);

        void onEvent(long handle, int event);

        void onAlarm(long handle);

        void onOnline(long handle);

        void onOffline(long handle);
    }

    private static class Cam {
        String uid, pwd;
        int type, caps, fps;
        boolean on = true;
        int width, height, encodeIdx, brightness = 50, contrast = 50, pan, tilt;
        boolean flipH, flipV, talking;
        int irLed, pwmOn, pwmLevel, allClosed, almType, almValue, almTag;
    }

    private static class Session {
        long handle;
        Cam cam;
        int mode, frameNo;
        boolean connected, live, ticking;
        byte[] lastFrame;
        AviWriter recorder;
    }

    private static Callback callback;
    private static final Map<String, Cam> cams = new HashMap<>();
    private static final Map<Long, Session> sessions = new HashMap<>();
    private static long nextHandle = 1;
    private static Handler handler;

    public static void setCallback(Callback cb) {
        callback = cb;
    }

    /** type: TYPE_HD or TYPE_FULLHD (else VGA), plus TYPE_H264; caps: the CAP_ controls it has. */
    public static void addCamera(String uid, String pwd, int type, int caps, int fps) {
        Cam c = new Cam();
        c.uid = uid;
        c.pwd = pwd;
        c.type = type;
        c.caps = caps;
        c.fps = fps;
        c.width = maxWidth(c);
        c.height = maxHeight(c);
        c.encodeIdx = (type & (TYPE_HD | TYPE_FULLHD)) != 0 ? 2 : 0;
        cams.put(uid, c);
    }

    /** Off drops the camera's sessions (a recording ends); on brings them back, live resumes. */
    public static void setPower(String uid, boolean on) {
        Cam c = cams.get(uid);
        c.on = on;
        for (Session s : sessions.values()) {
            if (s.cam == c && s.connected != on) {
                s.connected = on;
                if (on) {
                    post(s.handle, 0, true);
                    schedule(s);
                } else {
                    endRecord(s);
                    post(s.handle, 0, false);
                }
            }
        }
    }

    public static void raiseAlarm(String uid, int type, int value, int tag) {
        Cam c = cams.get(uid);
        c.almType = type;
        c.almValue = value;
        c.almTag = tag;
        for (final Session s : sessions.values()) {
            if (s.cam == c && s.connected) {
                handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onAlarm(s.handle);
                        }
                    }
                });
            }
        }
    }

    /** The camera's state as its frames show it, a line each. */
    public static String getCameraState(String uid) {
        Cam c = cams.get(uid);
        return c.width + "x" + c.height + " mode " + c.encodeIdx + "\nbrightness " + c.brightness + "  contrast " + c.contrast
                + "\nflip " + (c.flipH ? "H" : "-") + (c.flipV ? "V" : "-") + "  pan " + c.pan + "  tilt " + c.tilt
                + "\nIR " + c.irLed + "  LED " + c.pwmOn + "/" + c.pwmLevel + "  all " + (c.allClosed == 1 ? "off" : "on")
                + (c.talking ? "  talking" : "");
    }

    /** mode 1 direct, 2 relay. Returns the session handle, or an ERR_ code. */
    public static long connect(String uid, String pwd, int mode) {
        Cam c = cams.get(uid);
        if (c == null) {
            return ERR_UNKNOWN;
        }
        if (!c.on) {
            return ERR_OFFLINE;
        }
        if (!c.pwd.equals(pwd)) {
            return ERR_PASSWORD;
        }
        Session s = new Session();
        s.handle = nextHandle++;
        s.cam = c;
        s.mode = mode;
        s.connected = true;
        sessions.put(s.handle, s);
        post(s.handle, 0, true);
        return s.handle;
    }

    public static void disconnect(long handle) {
        Session s = sessions.remove(handle);
        if (s != null) {
            endRecord(s);
            s.connected = false;
        }
    }

    public static boolean isConnected(long handle) {
        return session(handle) != null;
    }

    public static int getConnectMode(long handle) {
        Session s = session(handle);
        return s == null ? 0 : s.mode;
    }

    public static void startLive(long handle) {
        Session s = session(handle);
        if (s != null) {
            s.live = true;
            schedule(s);
        }
    }

    public static void setP2PDecoderWorkMode(int mode, long handle) {
        m_nDecodeMode = mode;
    }

    /** {width, height, encode mode, brightness, contrast, camera type}, or null when not connected. */
    public static int[] getVideoParams(long handle) {
        Session s = session(handle);
        if (s == null) {
            return null;
        }
        Cam c = s.cam;
        return new int[]{c.width, c.height, c.encodeIdx, c.brightness, c.contrast, c.type};
    }

    /** {caps, IR LED, PWM on, PWM level, all-LED switch closed, alarm type, value, tag}, or null. */
    public static int[] getStatus(long handle) {
        Session s = session(handle);
        if (s == null) {
            return null;
        }
        Cam c = s.cam;
        return new int[]{c.caps, c.irLed, c.pwmOn, c.pwmLevel, c.allClosed, c.almType, c.almValue, c.almTag};
    }

    /** encodeIdx below 0 keeps the current encode mode. */
    public static int setResolution(long handle, int width, int height, int encodeIdx) {
        Cam c = cam(handle);
        if (c == null) {
            return ERR_OFFLINE;
        }
        if (width > maxWidth(c) || height > maxHeight(c)) {
            return ERR_REFUSED;
        }
        c.width = width;
        c.height = height;
        if (encodeIdx >= 0) {
            c.encodeIdx = encodeIdx;
        }
        return videoChanged(handle);
    }

    public static int setBrightness(long handle, int value) {
        Cam c = cam(handle);
        if (c == null) {
            return ERR_OFFLINE;
        }
        c.brightness = value;
        return videoChanged(handle);
    }

    public static int setContrast(long handle, int value) {
        Cam c = cam(handle);
        if (c == null) {
            return ERR_OFFLINE;
        }
        c.contrast = value;
        return videoChanged(handle);
    }

    /** Each flag that is set turns that flip over. */
    public static int flip(long handle, boolean vertical, boolean horizontal) {
        Cam c = cam(handle);
        if (c == null) {
            return ERR_OFFLINE;
        }
        c.flipV ^= vertical;
        c.flipH ^= horizontal;
        return videoChanged(handle);
    }

    /** direction 2 up, 3 down, 4 left, 5 right. */
    public static int ptz(long handle, int direction, int step) {
        Cam c = cam(handle);
        if (c == null) {
            return ERR_OFFLINE;
        }
        if (direction == 2) {
            c.tilt += step;
        } else if (direction == 3) {
            c.tilt -= step;
        } else if (direction == 4) {
            c.pan -= step;
        } else if (direction == 5) {
            c.pan += step;
        } else {
            return ERR_REFUSED;
        }
        return 0;
    }

    public static int setIRLed(long handle, int on) {
        Cam c = cam(handle, CAP_IRLED);
        if (c == null) {
            return ERR_REFUSED;
        }
        c.irLed = on;
        return 0;
    }

    public static int setLedPwm(long handle, int on, int level) {
        Cam c = cam(handle, CAP_PWMLED);
        if (c == null) {
            return ERR_REFUSED;
        }
        c.pwmOn = on;
        c.pwmLevel = level;
        return 0;
    }

    public static int setLedAllSwitch(long handle, int closed) {
        Cam c = cam(handle, CAP_ALLSWITCH);
        if (c == null) {
            return ERR_REFUSED;
        }
        c.allClosed = closed;
        return 0;
    }

    public static int setTalk(long handle, boolean on) {
        Cam c = cam(handle, CAP_TALK);
        if (c == null) {
            return ERR_REFUSED;
        }
        c.talking = on;
        return 0;
    }

    /** Writes the session's last frame as a JPEG file. */
    public static int snapshot(long handle, String path) {
        Session s = sessions.get(handle);
        if (s == null || s.lastFrame == null) {
            return ERR_UNKNOWN;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(s.lastFrame);
            return 0;
        } catch (IOException e) {
            return ERR_IO;
        }
    }

    /** Appends every frame the session sends to an MJPEG AVI at path until stopped. */
    public static int startRecord(long handle, String path, int fps) {
        Session s = session(handle);
        if (s == null) {
            return ERR_OFFLINE;
        }
        endRecord(s);
        try {
            s.recorder = new AviWriter(path, s.cam.width, s.cam.height, fps);
            return 0;
        } catch (IOException e) {
            return ERR_IO;
        }
    }

    public static void stopRecord(long handle) {
        Session s = sessions.get(handle);
        if (s != null) {
            endRecord(s);
        }
    }

    public static boolean isRecording(long handle) {
        Session s = sessions.get(handle);
        return s != null && s.recorder != null;
    }

    private static Session session(long handle) {
        Session s = sessions.get(handle);
        return s != null && s.connected ? s : null;
    }

    private static Cam cam(long handle) {
        Session s = session(handle);
        return s == null ? null : s.cam;
    }

    private static Cam cam(long handle, int cap) {
        Cam c = cam(handle);
        return c != null && (c.caps & cap) != 0 ? c : null;
    }

    private static int maxWidth(Cam c) {
        return (c.type & TYPE_FULLHD) != 0 ? 1920 : (c.type & TYPE_HD) != 0 ? 1280 : 640;
    }

    private static int maxHeight(Cam c) {
        return (c.type & TYPE_FULLHD) != 0 ? 1080 : (c.type & TYPE_HD) != 0 ? 720 : 480;
    }

    private static Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static int videoChanged(long handle) {
        post(handle, 4, true);
        return 0;
    }

    /** event 0 is online (up) or offline, any other a stream event. */
    private static void post(final long handle, final int event, final boolean up) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (event != 0) {
                    callback.onEvent(handle, event);
                } else if (up) {
                    callback.onOnline(handle);
                } else {
                    callback.onOffline(handle);
                }
            }
        });
    }

    private static void schedule(final Session s) {
        if (s.ticking || !s.live) {
            return;
        }
        s.ticking = true;
        handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!s.live || !s.connected || sessions.get(s.handle) != s) {
                    s.ticking = false;
                    return;
                }
                sendFrame(s);
                handler().postDelayed(this, 1000 / s.cam.fps);
            }
        }, 1000 / s.cam.fps);
    }

    private static void sendFrame(Session s) {
        Cam c = s.cam;
        s.frameNo++;
        Bitmap bmp = Bitmap.createBitmap(c.width, c.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        int level = c.brightness * 2;
        canvas.drawColor(Color.rgb(level, level, level));
        canvas.scale(c.flipH ? -1 : 1, c.flipV ? -1 : 1, c.width / 2f, c.height / 2f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(level > 100 ? Color.BLACK : Color.WHITE);
        paint.setAlpha(55 + c.contrast * 2);
        float size = c.height / 14f;
        paint.setTextSize(size);
        String[] lines = (c.uid + "  #" + s.frameNo + "\n" + getCameraState(c.uid)).split("\n");
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], size, size * (i + 2), paint);
        }
        paint.setColor(Color.RED);
        canvas.drawCircle(c.width / 2f + c.pan * 4, c.height / 2f - c.tilt * 4, size / 2, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bmp.recycle();
        s.lastFrame = out.toByteArray();
        if (s.recorder != null) {
            try {
                s.recorder.addFrame(s.lastFrame);
            } catch (IOException e) {
                endRecord(s);
            }
        }
        if (callback != null) {
            callback.onFrame(s.handle, c.width, c.height, 1, s.lastFrame);
        }
    }

    private static void endRecord(Session s) {
        if (s.recorder != null) {
            try {
                s.recorder.finish();
            } catch (IOException e) {
                // the file stays as far as it was written
            }
            s.recorder = null;
        }
    }

    /** An MJPEG AVI: the headers first, then each JPEG as a 00dc chunk, then the idx1 index. */
    private static class AviWriter {
        private final RandomAccessFile file;
        private final List<long[]> index = new ArrayList<>();

        AviWriter(String path, int width, int height, int fps) throws IOException {
            file = new RandomAccessFile(path, "rw");
            file.setLength(0);
            fps = Math.max(fps, 1);
            ByteBuffer b = ByteBuffer.allocate(224).order(ByteOrder.LITTLE_ENDIAN);
            fourcc(b, "RIFF").putInt(0);
            fourcc(b, "AVI ");
            fourcc(b, "LIST").putInt(192);
            fourcc(b, "hdrl");
            fourcc(b, "avih").putInt(56).putInt(1000000 / fps).putInt(0).putInt(0).putInt(0x10).putInt(0)
                    .putInt(0).putInt(1).putInt(0).putInt(width).putInt(height).position(88);
            fourcc(b, "LIST").putInt(116);
            fourcc(b, "strl");
            fourcc(b, "strh").putInt(56);
            fourcc(b, "vids");
            fourcc(b, "MJPG").putInt(0).putInt(0).putInt(0).putInt(1).putInt(fps).putInt(0).putInt(0).putInt(0)
                    .putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) width)
                    .putShort((short) height);
            fourcc(b, "strf").putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1)
                    .putShort((short) 24);
            fourcc(b, "MJPG").putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
            fourcc(b, "LIST").putInt(0);
            fourcc(b, "movi");
            file.write(b.array());
        }

        void addFrame(byte[] jpeg) throws IOException {
            long pos = file.length();
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            fourcc(b, "00dc").putInt(jpeg.length);
            file.seek(pos);
            file.write(b.array());
            file.write(jpeg);
            if (jpeg.length % 2 == 1) {
                file.write(0);
            }
            index.add(new long[]{pos - 220, jpeg.length});
        }

        void finish() throws IOException {
            long moviEnd = file.length();
            ByteBuffer b = ByteBuffer.allocate(8 + 16 * index.size()).order(ByteOrder.LITTLE_ENDIAN);
            fourcc(b, "idx1").putInt(16 * index.size());
            for (long[] entry : index) {
                fourcc(b, "00dc").putInt(0x10).putInt((int) entry[0]).putInt((int) entry[1]);
            }
            file.seek(moviEnd);
            file.write(b.array());
            patch(4, (int) file.length() - 8);
            patch(48, index.size());
            patch(140, index.size());
            patch(216, (int) (moviEnd - 220));
            file.close();
        }

        private void patch(long pos, int value) throws IOException {
            file.seek(pos);
            file.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
        }

        private static ByteBuffer fourcc(ByteBuffer b, String code) {
            for (int i = 0; i < 4; i++) b.put((byte) code.charAt(i));
            return b;
        }
    }
}
