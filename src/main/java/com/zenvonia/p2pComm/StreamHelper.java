/*
 * release has an empty body, so calling it any number of times changes nothing.
 */
package com.zenvonia.p2pComm;

/**
 * Per-screen stream resources. The frames come through P2PCommSev, so there is nothing of the
 * screen's own to free yet.
 */
public class StreamHelper {
    public void release() {
    }
}
