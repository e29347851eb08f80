/*
 * AlertDialog that stores the list position passed to show(int), so button handlers can read it
 * back through getWhich().
 */
package com.example.gz2edapp.activity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

public class MyAlertDialog extends AlertDialog {

    int position;
    protected MyAlertDialog(@NonNull Context context) {
        super(context);
    }

    public void show(int position) {
        super.show();
        this.position = position;
    }

    public int getWhich() {
        return position;
    }
}
