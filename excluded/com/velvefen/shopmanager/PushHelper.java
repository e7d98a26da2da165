/*
 * Shows a two-button alert dialog that prompts the user to finish phone setup, using the context
 * given at construction. Both buttons write the boolean "havesetphone" as true in the private
 * "keloopshopmanager" preferences, so the flag ends up set whichever button is picked. Only the
 * positive button also starts PhoneSetUpActivity. When the context is null, nothing is shown.
 */
package com.velvefen.shopmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.velvefen.shopmanager.activities.PhoneSetUpActivity;

public class PushHelper {

    private Context mContext;

    public PushHelper(Context context) {
        mContext = context;
    }

    public void showDialog() {
        // A null context ends the call early, because the builder and both click handlers need it.
        if (null == mContext) {
            return;
        }
        new AlertDialog.Builder(mContext)
                .setTitle("!重要提示")
                .setMessage("为帮助您正常接单，请完成手机基本设置")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(mContext, PhoneSetUpActivity.class);
                        mContext.startActivity(intent);
                        // The flag is written right after the setup screen is launched, so it
                        // counts as set before that screen is finished; apply() saves in the
                        // background.
                        mContext.getSharedPreferences("keloopshopmanager", Context.MODE_PRIVATE).edit().putBoolean("havesetphone", true).apply();
                    }
                })
                .setNegativeButton("已设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // This button skips the setup screen but still records the same flag, so
                        // the prompt's flag cannot tell the two choices apart.
                        mContext.getSharedPreferences("keloopshopmanager", Context.MODE_PRIVATE).edit().putBoolean("havesetphone", true).apply();
                    }
                })
                .create()
                .show();
    }
}
