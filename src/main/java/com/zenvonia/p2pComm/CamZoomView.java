/*
 * Holds only a nested listener interface; the outer class has no state or behaviour.
 */
package com.zenvonia.p2pComm;

/**
 * The zoomable camera view's listener type.
 */
public class CamZoomView {
    public interface ZoomGestureListener {
        boolean onRequestRotate();
    }
}
