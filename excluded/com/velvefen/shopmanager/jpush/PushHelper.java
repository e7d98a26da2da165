/*
 * Shows a dialog asking the user to finish basic phone setup, using the context given to the
 * constructor both to host the dialog and to reach the private keloopshopmanager preferences.
 * Either button stores havesetphone as true, but only the positive button also opens
 * PhoneSetUpActivity.
 */
package com.velvefen.shopmanager.jpush;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velvefen.shopmanager.activities.PhoneSetUpActivity;

/*************************************************
 *提示用户完成手机基本设置的对话框
 *************************************************/
public class PushHelper {

    /**
     * Read by both click listeners after showDialog has returned, so it must stay usable for as
     * long as the dialog is on screen.
     */
    private Context mContext;

    public PushHelper(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Does nothing when no context was given. Otherwise it builds and shows a new dialog on every
     * call, so two calls show two dialogs.
     */
    public void showDialog() {
        if (mContext == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("!重要提示");
        builder.setMessage("为帮助您正常接单，请完成手机基本设置");
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(mContext, PhoneSetUpActivity.class);
                mContext.startActivity(intent);
                // The flag is written right after the activity is started, and apply() saves
                // asynchronously, so setup counts as done even if the user leaves it unfinished.
                SharedPreferences preferences = mContext.getSharedPreferences("keloopshopmanager", Context.MODE_PRIVATE);
                preferences.edit().putBoolean("havesetphone",true).apply();
            }
        });
        builder.setNegativeButton("已设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the same store and key as the positive button, so both choices record the
                // same state.
                SharedPreferences preferences = mContext.getSharedPreferences("keloopshopmanager", Context.MODE_PRIVATE);
                preferences.edit().putBoolean("havesetphone",true).apply();
            }
        });
        if (mContext == null) return;
        builder.create().show();
    }
}
