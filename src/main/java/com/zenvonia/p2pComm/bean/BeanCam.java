/*
 * Serializable so the bean can ride in an Intent extra, as the list does when opening the live
 * view.
 */
package com.zenvonia.p2pComm.bean;

import java.io.Serializable;

/**
 * The camera record: id (stored cameras start at 1), P2P UID, name and password.
 */
public class BeanCam implements Serializable {
    /**
     * Stays 0 until DBCamStore.addCamera or getCameras fills it.
     */
    public int id;
    public String uid;
    public String name;
    public String pwd;

    public BeanCam(String uid, String name, String pwd) {
        this.uid = uid;
        this.name = name;
        this.pwd = pwd;
    }

    public int getID() {
        return id;
    }
}
