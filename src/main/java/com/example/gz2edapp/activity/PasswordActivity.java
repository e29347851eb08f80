/*
 * Sets or changes the single password kept in shared preferences. The stored value is read once in
 * onCreate and captured by the OK handler. If it is non-empty, the old-password field and its
 * label are shown, and the typed old password must match before anything is saved. In both
 * branches, the new and confirm fields must be equal before the value is saved and the screen
 * closes. Two empty fields are equal, so saving them stores an empty password, which MainActivity
 * treats as "no password set".
 */
package com.example.gz2edapp.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.gz2edapp.R;
import com.example.gz2edapp.utils.SharePreferenceUtil;

import es.dmoral.toasty.Toasty;

public class PasswordActivity extends AppCompatActivity {

    private EditText editText_before;
    private EditText editText_new;
    private EditText editText_confirm;
    private Button button_ok;
    private Button button_cancel;
    private TextView textView;
    private SharePreferenceUtil preferenceUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_password);
        textView = findViewById(R.id.text11);
        editText_before = findViewById(R.id.before_password);
        editText_new = findViewById(R.id.new_password);
        editText_confirm = findViewById(R.id.confirm_password);
        button_ok = findViewById(R.id.btn_sure);
        button_cancel = findViewById(R.id.btn_cancel);

        preferenceUtil = SharePreferenceUtil.getInstance(this);
        String password = preferenceUtil.getPassword();
        // The old password field is only shown once a password exists
        if(!password.equals("")){
            editText_before.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
        }
        button_ok.setOnClickListener(view -> {
            // Uses the value captured at creation, so a change made elsewhere while this screen is
            // open is not seen here.
            if(password.length()>0){
                if(password.equals(editText_before.getText().toString())){
                    if(editText_new.getText().toString().equals(editText_confirm.getText().toString())){
                        preferenceUtil.setPassword(editText_new.getText().toString());
                        Toasty.success(getApplicationContext(),"设置成功",Toasty.LENGTH_LONG,true).show();
                        finish();
                    }else{
                        Toasty.warning(getApplicationContext(),"新密码填写不一致",Toasty.LENGTH_LONG,true).show();
                    }
                }else{
                    Toasty.warning(getApplicationContext(),"原密码错误",Toasty.LENGTH_LONG,true).show();

                }
            }else{
                // With no existing password, only the new and confirm fields are compared; the
                // old-password field stays hidden and is ignored.
                if(editText_new.getText().toString().equals(editText_confirm.getText().toString())){
                    preferenceUtil.setPassword(editText_new.getText().toString());
                    Toasty.success(getApplicationContext(),"设置成功",Toasty.LENGTH_LONG,true).show();
                    finish();
                }else{
                    Toasty.warning(getApplicationContext(),"新密码填写不一致",Toasty.LENGTH_LONG,true).show();
                }

            }
        });

        // Cancel closes the screen without touching the stored password.
        button_cancel.setOnClickListener(view -> finish());

    }
}
