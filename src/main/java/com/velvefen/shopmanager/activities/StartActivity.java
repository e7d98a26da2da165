/*
 * Sends launch to one of two home activities by API level and finishes itself. Only when started
 * with ismainreset true does it stay, showing a layout whose reload button retries the same route.
 */
package com.velvefen.shopmanager.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvefen.shopmanager.R;

/**
 * 启动页：打开首页(API 26及以上MainNoX5Activity，以下MainX5Activity)；
 * 首页两次加载失败后带ismainreset打开，提示加载失败并可重新打开首页
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra("ismainreset", false)) {
            openHome();
            return;
        }
        setContentView(R.layout.activity_start);
        findViewById(R.id.btn_reload).setOnClickListener(v -> openHome());
    }

    private void openHome() {
        startActivity(new Intent(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MainNoX5Activity.class : MainX5Activity.class));
        // Finishing here keeps this screen out of the back stack, so Back from home does not
        // return to it.
        finish();
    }
}
