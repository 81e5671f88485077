/*
 * Event types sent over the app's EventBus; the bus delivers each event to subscribers by its
 * class.
 */
package com.app.instancedownload.util;

public class Events {

    /**
     * Posted by DownloadService (start, progress in percent of the batch, isSuccess at the end) and
     * by the close button of the download panel (isStop).
     */
    public static class DownloadNotify {
        /**
         * Percent of the whole batch, computed by DownloadService.
         */
        public int progress;
        public boolean start;
        public boolean isStop;
        public boolean isSuccess;
    }

    /**
     * Posted when ActiveService stops.
     */
    public static class ServiceNotify {
    }
}
