/*
 * Callback type through which a media lookup reports the URLs it found, or a failure message.
 */
package com.app.instancedownload.interfaces;

import java.util.ArrayList;

/**
 * FindData's answer: the media URLs found, or a message and isSuccess false.
 */
public interface GetData {
    void getData(ArrayList<String> list, String message, boolean isSuccess);
}
