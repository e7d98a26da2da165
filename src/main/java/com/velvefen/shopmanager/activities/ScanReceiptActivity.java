/*
 * Reuses the barcode capture screen and adds the amount from the "shop_pay" extra in large text
 * above its layout.
 */
package com.velvefen.shopmanager.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zbar.lib.CaptureActivity;

/**
 * 收款扫码：显示金额(shop_pay)，扫描顾客付款码，返回scan_result
 */
public class ScanReceiptActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView amount = new TextView(this);
        amount.setTextSize(32);
        amount.setText(getIntent().getStringExtra("shop_pay"));
        // Must run after super.onCreate, which sets the layout whose root view receives the label
        // at index 0.
        ViewGroup content = findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).addView(amount, 0);
    }
}
