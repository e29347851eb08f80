/*
 * Activates the app with a key tied to this device. A device code derived from the device id is
 * shown to the user, and the typed key is checked by resolveKey. That check verifies a digit
 * checksum, matches a letter-encoded form of the same device code, and decodes the remaining
 * letters as a day count added to a fixed base date. On success the resulting date is saved as the
 * expiration time and the activity finishes with RESULT_OK. Failures are shown as toasts of
 * strings starting with "error:".
 */
package com.example.gz2edapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.gz2edapp.R;
import com.example.gz2edapp.utils.DeviceIdUtils;
import com.example.gz2edapp.utils.SharePreferenceUtil;

import es.dmoral.toasty.Toasty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeActivity extends AppCompatActivity {
    private EditText editText_key;
    private TextView textView_mid;

    private SharePreferenceUtil preferenceUtil;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_code);
        preferenceUtil = SharePreferenceUtil.getInstance(this);
        findViewById(R.id.btn_cancel).setOnClickListener((View v) -> finish());
        editText_key = findViewById(R.id.edit_key);
        textView_mid = findViewById(R.id.mid);
        String deviceId = DeviceIdUtils.getDeviceId(this);
        // The displayed code is the same value resolveKey recomputes from deviceId, so a key
        // issued for this code only validates on the device that produced it.
        String mid = sortId(deviceId);
        textView_mid.setText(mid);

        findViewById(R.id.btn_sure).setOnClickListener((View v)->{
            String key = editText_key.getText().toString();
            if(TextUtils.isEmpty(key))
                Toasty.warning(getApplicationContext(), "请输入正确的密钥", Toast.LENGTH_SHORT, true).show();
            else {
                String expirationTime = resolveKey(deviceId, key);
                // resolveKey reports failure with a message prefixed "error:"; anything else is
                // taken as the yyyy-MM-dd expiration date.
                if(expirationTime.indexOf("error:") == 0){
                    Toasty.error(getApplicationContext(),""+expirationTime,Toast.LENGTH_SHORT,true).show();
                }else{
                    // Code and customer name are blanked before the new date is stored; the caller
                    // reads SCAN_RESULT "success" from the returned intent.
                    preferenceUtil.setCode("");
                    preferenceUtil.setCustomerName("");
                    preferenceUtil.setExpirationTime(expirationTime);
                    Intent intent=new Intent();
                    intent.putExtra("SCAN_RESULT","success");
                    setResult(RESULT_OK,intent);
                    finish();
                }

            }

        });

    }

    /**
     * Reduces the id to a digit-only string. Each digit character adds its value and each other
     * character adds its getNumber index, so "a1" gives 9 + 1 = 10. That sum is hashed twice and
     * the minus sign removed, so the result holds only digits, which getChars relies on.
     */
    private String sortId(String id){
        String[] strArr = str2arr(id);
        int count = 0;
        for(int i = 0; i<strArr.length; i++){
            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher result = pattern.matcher(strArr[i]);
            if(result.matches()){
                count += Integer.parseInt(strArr[i]);
            } else {
                count += getNumber(strArr[i]);
            }
        }
        count = (String.valueOf(count).hashCode()+"adrid").hashCode();
        return (""+count).replace("-","");
    }
    /**
     * Splits the string into one-character strings, so every element tested against "[0-9]*" is
     * exactly one digit or one non-digit.
     */
    private String[] str2arr(String str){
        char[] strChar = str.toCharArray();
        String result[] = new String[strChar.length];
        int a = 0;
        for(int i=0; i<strChar.length; i++){
            result[a] = String.valueOf(strChar[i]);
            a++;
        }
        return result;
    }

    /**
     * Maps a lowercase letter to its position in this fixed order, "w" 0 through "m" 24; uppercase
     * letters, digits and all other characters yield 0.
     */
    private int getNumber(String str){
        String[] arr = new String[] {"w","e","r","t","y","u","i","o","p","a","s","d","f","g","h","j","k","l","z","x","c","v","b","n","m"};
        for(int t = 0; t<arr.length; t++){
            if(str.equals(arr[t])){
                return t;
            }
        }
        return 0;
    }

    /**
     * Reverse of getNumber for one digit: "0" gives "w" and "9" gives "a". Only single-digit
     * strings arrive here, so the index stays within 0 to 9.
     */
    private String getChars(String key){
        String[] arr = new String[] {"w","e","r","t","y","u","i","o","p","a","s","d","f","g","h","j","k","l","z","x","c","v","b","n","m"};
        int n = Integer.parseInt(key);
        return arr[n];
    }

    /**
     * Returns error:校验失败
     * Returns error:设备id不匹配
     */
    private String resolveKey(String id, String key){
        // The key's digits, read in order, form a checksum that must equal the sum of getNumber
        // over its letters. The letters must start with the device code encoded by getChars, and
        // the remaining letters encode the day count. For example, the letters "er" sum to 1 + 2 =
        // 3, so with digits reading "3" the checksum passes.
        String result = "";
        String[] keyStrArr = str2arr(key);
        String keyCode = "";
        for(int i = 0; i<keyStrArr.length; i++){
            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher matcher = pattern.matcher(keyStrArr[i]);
            if(matcher.matches()){
                keyCode += keyStrArr[i];
            }
        }
        if(keyCode.isEmpty()){
            return "error:校验失败";
        }
        // Removes the digit string from the key, which leaves only the letters when the digits sit
        // together in one run.
        String newKeyStr = key.replace(keyCode,"");
        String[] keyStrArr2 = str2arr(newKeyStr);
        int sumEnd = 0;
        for(int i = 0; i<keyStrArr2.length; i++){
            sumEnd += getNumber(keyStrArr2[i]);
        }
        int keyCodeEnd = Integer.parseInt(keyCode);
        if(sumEnd == keyCodeEnd){
            //Verification successful
            String newKeyStr2 = key.replace(""+keyCode,"");
            // Recomputes the device code and spells each of its digits as a letter, e.g. "31"
            // becomes "te".
            String sortIdEnd = sortId(id);
            String[] sortIdEndStrArr = str2arr(sortIdEnd);
            String newSortId = "";
            for(int i=0; i<sortIdEndStrArr.length; i++){
                newSortId += getChars(sortIdEndStrArr[i]);
            }
            // The letter part must begin with this encoded device code, which binds the key to one
            // device.
            if(newKeyStr2.indexOf(newSortId) == 0){
                //Judging device equipment
                String surplusKey = newKeyStr2.replace(newSortId,"");
                String[] surplusKeyArr = str2arr(surplusKey);
                String endDateNumber = "";
                for(int i=0; i<surplusKeyArr.length; i++){
                    // Each remaining letter contributes its index as decimal text, so two-digit
                    // indexes add two digits: "e" then "m" gives "1" + "24" = "124" days.
                    endDateNumber += getNumber(surplusKeyArr[i]);
                }
                long endDateNumberStr = Long.parseLong(endDateNumber);
                // Days become milliseconds, e.g. 124 × 86,400,000 = 10,713,600,000 ms, which needs
                // the long arithmetic used here.
                long endDateNumberLong = endDateNumberStr*24*60*60*1000;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date startDate = null;//set start date
                Date endDate = null;
                try {
                    startDate = sdf.parse("2008-11-18");
                    endDate = new Date(startDate.getTime() + endDateNumberLong);
                    // The date is formatted back as yyyy-MM-dd, the form onCreate stores as the
                    // expiration time.
                    return sdf.format(endDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }else{
                return "error:设备id不匹配";
            }
        }else{
            return "error:校验失败";
        }
        // Reached only when the base date fails to parse.
        return "";
    }
}
