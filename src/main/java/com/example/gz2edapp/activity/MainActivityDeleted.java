/*
 * Older launcher screen with one control button and a settings button, gated by the same stored
 * expiration date. onCreate requests permissions and copies three bundled asset folders into the
 * app-private web directory on a background thread. Each onResume calls init, which parses the
 * yyyy-MM-dd date. Only a date still in the future makes this activity the control button's click
 * listener. An empty date gives the button a listener that just shows a toast, and the expired and
 * parse-failure branches leave its listener as it was.
 */
package com.example.gz2edapp.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.gz2edapp.R;
import com.example.gz2edapp.utils.MyFileUtils;
import com.example.gz2edapp.utils.SharePreferenceUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivityDeleted extends AppCompatActivity implements View.OnClickListener{
    public static final int REQUEST_CODE_SCAN = 1;
    public static final int REQUEST_CODE_PHOTO = 2;
    public static final int REQUEST_CODE_INPUT = 3;
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_IS_CONTINUOUS = "key_continuous_scan";
    private final int PERMS_REQUEST_CODE = 200;

    private TextView textView;

    private Button cBt;
    private SharePreferenceUtil preferenceUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        preferenceUtil = SharePreferenceUtil.getInstance(this);
        textView = this.findViewById(R.id.main_text);
        this.findViewById(R.id.btn_set_btn).setOnClickListener(this);
        cBt = this.findViewById(R.id.btn_control);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA};

        if (Build.VERSION.SDK_INT > 22) {
            requestPermissions(permissions, PERMS_REQUEST_CODE);
        }
        new Thread(()->{
            MyFileUtils.copyAssets(this,"web/code",this.getDir("web",Context.MODE_PRIVATE).getAbsolutePath()+"/web");
            MyFileUtils.copyAssets(this,"web/res",this.getDir("web",Context.MODE_PRIVATE).getAbsolutePath()+"/resource");
            MyFileUtils.copyAssets(this,"web/font-awesome-4.7.0",this.getDir("web",Context.MODE_PRIVATE).getAbsolutePath()+"/web/font-awesome-4.7.0");
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        init();
    }

    /**
     * The date is read as midnight local time at the start of the stored day, so the licence
     * counts as expired once that day begins.
     */
    public void init(){
        String expirationTime = preferenceUtil.getExpirationTime();
        System.out.println("expirationTime="+expirationTime);
        if(expirationTime.length()!=0) {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date EDate = sdf.parse(expirationTime);
                Date date = new Date();
                if (EDate.getTime() > date.getTime()) {
                    textView.setText("");
                    // Routes control taps to onClick, which starts ControlActivity with no extras.
                    cBt.setOnClickListener(this);
                }else {
                    textView.setText("授权已过期！"+expirationTime);
                    textView.setTextColor(Color.rgb(255, 0, 0));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }else{
            textView.setText("请完成授权操作！");
            textView.setTextColor(Color.rgb(255, 0, 0));
            cBt.setOnClickListener(view -> Toast.makeText(this,"请先完成授权",Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void onClick(View view) {
        // The break after the control case stops a control tap from falling through and also
        // opening SetActivity.
        switch (view.getId()){
            case R.id.btn_control:{
                Intent intent = new Intent(MainActivityDeleted.this,ControlActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            break;
            case R.id.btn_set_btn:{
                Intent intent = new Intent(MainActivityDeleted.this,SetActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }


}
