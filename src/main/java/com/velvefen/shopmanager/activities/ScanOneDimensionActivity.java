package com.velvefen.shopmanager.activities;

import com.zbar.lib.CaptureActivity;

/**
 * 扫描一维码(条形码)，返回scan_result
 */
public class ScanOneDimensionActivity extends CaptureActivity {
}
