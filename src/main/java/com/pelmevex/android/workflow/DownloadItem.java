/*
 * Record of one download: source URL, target file, a fixed size and a redirect that starts as
 * null, plus the fetch result codes -1 and 0.
 */
package com.pelmevex.android.workflow;

public class DownloadItem {

    public static final int RETURN_FETCH_FAILED = -1;
    public static final int RETURN_FETCH_OK = 0;
    public String url;
    public String redirect;
    public String file;
    public final long size;

    public DownloadItem(String url, String file, long size) {
        this.url = url;
        this.file = file;
        this.size = size;
        this.redirect = null;
    }
}
