/*
 * Holds the one shared list that carries a batch of media URLs from the lookup to the download
 * service.
 */
package com.app.instancedownload.util;

import java.util.ArrayList;

public class Constant {
    /**
     * The media URLs of the current batch, handed from FindData's answer to DownloadService.
     */
    public static ArrayList<String> downloadArray = new ArrayList<>();
}
