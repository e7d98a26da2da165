/*
 * Shows the push alias from the "alias" extra and a switch bound to the notification_sound
 * preference, writing every toggle straight back.
 */
package com.velvefen.shopmanager.activities;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvefen.shopmanager.R;
import com.velvefen.shopmanager.utils.SharedPreferenceUtil;

/**
 * 推送设置：提示音开关(notification_sound)，三个推送接收器播放前读取
 */
public class PushSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_setting);
        ((TextView) findViewById(R.id.tv_alias)).setText(getIntent().getStringExtra("alias"));
        CompoundButton sound = findViewById(R.id.sw_sound);
        // The preference defaults to true, so the switch starts on until the user turns it off.
        sound.setChecked(SharedPreferenceUtil.getBoolean("notification_sound"));
        // The listener is attached after setChecked, so loading the stored value does not write it
        // back.
        sound.setOnCheckedChangeListener((button, checked) -> SharedPreferenceUtil.putBoolean("notification_sound", checked));
    }
}
