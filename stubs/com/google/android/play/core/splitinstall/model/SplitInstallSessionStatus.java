// Stand-in for Play Core's install session status codes (the library's values) that the stand-in
// reports.
package com.google.android.play.core.splitinstall.model;

public class SplitInstallSessionStatus {
    public static final int DOWNLOADING = 2;
    public static final int INSTALLED = 5;
    public static final int CANCELED = 7;
}
