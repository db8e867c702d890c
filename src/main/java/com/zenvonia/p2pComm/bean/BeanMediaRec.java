/*
 * Created empty and filled by one of the Setup methods; DBCamStore.addMediaRec then stores the
 * fields as one media row.
 */
package com.zenvonia.p2pComm.bean;

/**
 * A media record: a snapshot or a recording of one camera.
 */
public class BeanMediaRec {
    public static final int KIND_IMAGE = 1;
    public static final int KIND_VIDEO = 2;
    public int camId;
    public String path;
    public int kind;
    public long time;

    public void SetupNewImageSnapshotJPG(String path, int camId) {
        setup(path, camId, KIND_IMAGE);
    }

    public void SetupNewRecordAsf(String path, int camId) {
        setup(path, camId, KIND_VIDEO);
    }

    private void setup(String path, int camId, int kind) {
        this.path = path;
        this.camId = camId;
        this.kind = kind;
        // The time is taken at setup, in epoch milliseconds, not when the row is stored.
        this.time = System.currentTimeMillis();
    }
}
