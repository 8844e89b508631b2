// Stand-in for the code-scanner library's DecodeCallback (the library is not served): written for this app.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

/**
 * Receives the first code decoded from the camera's preview.
 */
public interface DecodeCallback {
    void onDecoded(Result result);
}
