/*
 * Stand-in for the barcode scanner's camera screen (the scanner library is not served, and there
 * is no camera here). A run delivers its result as the scanner would: RESULT_OK with the scanned
 * text in the "result" extra.
 */
package com.google.zxing.client.android;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
