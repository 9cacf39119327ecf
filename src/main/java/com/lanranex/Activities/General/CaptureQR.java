/*
 * Reuses the barcode library's CaptureActivity unchanged under this app's own class.
 */
package com.lanranex.Activities.General;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureQR extends CaptureActivity {

}
