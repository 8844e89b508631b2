// Stand-in for the code-scanner library's AutoFocusMode (the library is not served): written for this app.
package com.budiyev.android.codescanner;

/**
 * How the camera keeps focus while scanning.
 */
public enum AutoFocusMode {
    SAFE,
    CONTINUOUS
}
