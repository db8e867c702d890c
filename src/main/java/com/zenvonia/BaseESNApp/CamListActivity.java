/*
 * Shows every stored camera as a list row with its name and thumbnail, and opens the live view for
 * the row tapped. onCreate first starts P2PCommSev, fills P2PCamManager and reads each camera's
 * logo file, so the adapter's first draw already has the pictures. Row text comes from the
 * database beans while the picture comes from the P2PCam with the same id, so both sources must
 * hold the same cameras. Other screens reach a living list through getInstance and ask it to
 * redraw with postCameraUpdate.
 */
package com.zenvonia.BaseESNApp;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

/**
 * The start: lists the stored cameras with their thumbnails and opens the live view of the one
 * tapped.
 */
public class CamListActivity extends ListActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no list
     * screen exists, and callers must check for that.
     */
    private static CamListActivity sInstance = null;
    /**
     * A Handler built without a Looper argument uses the thread that creates it; this field is
     * initialized on the main thread, so posted redraws run there.
     */
    private final Handler handler = new Handler();
    private ArrayAdapter<BeanCam> adapter;

    public static CamListActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        startService(new Intent(this, P2PCommSev.class));
        // load fills the registry only while it is empty, so this call and the service's own load
        // end up sharing one set of P2PCam objects.
        P2PCamManager.getInstance().load(this);
        SDCardTool sdCardTool = new SDCardTool(this);
        for (P2PCam camera : P2PCamManager.getInstance().getCameras()) {
            // A missing or unreadable logo file leaves that camera without a picture, and its row
            // then shows text only.
            camera.updateCameraLogo(sdCardTool.getCamLogoPath(camera.getDevUID()));
        }
        adapter = new ArrayAdapter<BeanCam>(this, android.R.layout.simple_list_item_1, DBCamStore.getInstance(this).getCameras()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                BeanCam bean = getItem(position);
                // The bean's id finds the matching P2PCam, which keeps the decoded and scaled
                // bitmap.
                Bitmap logo = P2PCamManager.getInstance().getCamera(bean.getID()).getLogo();
                row.setText(bean.name);
                // Passing null when there is no logo clears the drawable, so a recycled row never
                // keeps another camera's picture.
                row.setCompoundDrawablesWithIntrinsicBounds(logo == null ? null : new BitmapDrawable(getResources(), logo), null, null, null);
                row.setCompoundDrawablePadding(16);
                return row;
            }
        };
        setListAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        sInstance = null;
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        Intent intent = new Intent(this, CamLiveActivity.class);
        // BeanCam is Serializable, so the whole bean travels in the extra; JobsTest shows the live
        // view closing at once for a bean that matches no stored camera.
        intent.putExtra("cam", adapter.getItem(position));
        startActivity(intent);
    }

    /** Refreshes the list after the delay, so the camera's new thumbnail shows. */
    public void postCameraUpdate(long delayMs, P2PCam camera) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // notifyDataSetChanged makes every visible row run getView again, which re-reads
                // each camera's current logo.
                adapter.notifyDataSetChanged();
            }
        }, delayMs);
    }
}
