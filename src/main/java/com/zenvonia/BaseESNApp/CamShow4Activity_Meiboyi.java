/*
 * One static flag shared by all screens; JobsTest expects it true after the live view closes.
 */
package com.zenvonia.BaseESNApp;

/**
 * The four-camera screen's state that the live view sets: its thumbnails must be redrawn.
 */
public class CamShow4Activity_Meiboyi {
    public static boolean sNeedRefresh = false;
}
