/*
 * Settings screen that routes button taps to other screens, picks a background image and toggles
 * the stored screen orientation. It also handles licence activation from a scanned code. A QR scan
 * comes back through onActivityResult with request code 1. There it is decrypted with an embedded
 * RSA public key and parsed as JSON, and the licence fields are stored only if the embedded device
 * id matches this device. Request code 3 comes from CodeActivity, which reports success itself.
 * Licence status is hidden: register_text shows it only after six taps in a row with no reset
 * between them. Every other navigation button except the background and privacy entries resets
 * that count.
 */
package com.example.gz2edapp.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.example.gz2edapp.R;
import com.example.gz2edapp.utils.DeviceIdUtils;
import com.example.gz2edapp.utils.RsaUtils;
import com.example.gz2edapp.utils.SharePreferenceUtil;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click and switch listener, so all button routing goes through the id
 * switch in onClick.
 */
public class SetActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Serves both as the hidden tap target and as the place where licence status is written.
     */
    private TextView register_text;
    private TextView to_privacy;
    private SharePreferenceUtil preferenceUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_set);
        preferenceUtil = SharePreferenceUtil.getInstance(this);
        findViewById(R.id.btn_qr).setOnClickListener(this);
        findViewById(R.id.btn_code).setOnClickListener(this);
        findViewById(R.id.btn_link).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        to_privacy = findViewById(R.id.to_privacy);
        // Html.fromHtml gives the privacy link an underline span so it reads as a link.
        to_privacy.setText(Html.fromHtml("<u>查看隐私协议</u>"));
        to_privacy.setOnClickListener(this);
        findViewById(R.id.btn_setpassword).setOnClickListener(this);
        findViewById(R.id.btn_background).setOnClickListener(this);
        SwitchCompat switchCompat = findViewById(R.id.btn_switcher);
        switchCompat.setOnCheckedChangeListener(this);
        // Stored "l" maps to unchecked and any other value to checked. The listener is attached
        // first, so if setChecked changes the switch state it calls onCheckedChanged, which writes
        // the preference again; any value other than "l" is then stored as "h".
        if (preferenceUtil.getScreenOrientation().equals("l")) {
            switchCompat.setChecked(false);
        } else {
            switchCompat.setChecked(true);
        }
        register_text = findViewById(R.id.register_text);
        register_text.setOnClickListener(this);
        // A saved background is applied only when the stored path is non-empty and the file still
        // exists. A deleted image just leaves the layout's default background.
        String backgroudPath = preferenceUtil.getBG();
        if (!backgroudPath.equals("") && new File(backgroudPath).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(backgroudPath);
            LinearLayout backgroudLayout = findViewById(R.id.background);
            backgroudLayout.setBackground(new BitmapDrawable(bitmap));
        }
    }

    /**
     * Counts consecutive taps on register_text. Most buttons set it back to 0, and only the tap
     * that makes it exactly 6 shows status. Later taps push it past 6 and show nothing new until a
     * reset.
     */
    private int time = 0;

    @Override
    public void onClick(View v) {
        Intent intent;
        // Built on every click but used only by the two startActivityForResult calls, which slide
        // between screens with the in/out animations.
        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeCustomAnimation(this,
                        R.anim.in,
                        R.anim.out);
        switch (v.getId()) {
            case R.id.btn_back:
                time = 0;
                finish();
                break;
            case R.id.btn_background:
                // Opens a single-choice gallery picker that returns straight away on selection and
                // is forced to landscape.
                PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofAll())//全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                        .loadImageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                        .selectionMode(PictureConfig.SINGLE)// 单选 or 多选，单选:PictureConfig.SINGLE
                        .isSingleDirectReturn(true)// 当用户单选的时候是否是直接返回，多选不支持，需设置.selectionMode = PictureConfig.SINGLE
                        .previewVideo(false)// 是否可预览视频
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)// 动态设置跳转到实际页面方向横屏
                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(List<LocalMedia> result) {
                                // 结果回调
                                try {
                                    System.out.println(result);
                                    // Single mode means the first entry is the chosen item. The
                                    // path is saved before decoding, and any failure such as an
                                    // empty list is caught and printed, so the screen stays as it
                                    // was.
                                    String path = result.get(0).getRealPath();
                                    preferenceUtil.setBG(path);
                                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                                    LinearLayout backgroudLayout = findViewById(R.id.background);
                                    backgroudLayout.setBackground(new BitmapDrawable(bitmap));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onCancel() {
                                // 取消选择
                            }
                        });
                break;
            case R.id.btn_qr:
                time = 0;
                // Request code 1 links this scan to the QR branch of onActivityResult. Continuous
                // scan is off, so one result comes back.
                intent = new Intent(this, CustomActivity.class);
                intent.putExtra("key_title", "ddd");
                intent.putExtra("key_continuous_scan", false);
                ActivityCompat.startActivityForResult(this, intent, 1, options.toBundle());
                break;
            case R.id.btn_setpassword:
                time = 0;
                intent = new Intent(this, PasswordActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.btn_code:
                time = 0;
                // Request code 3 matches the branch that only checks for a "success" string.
                intent = new Intent(this, CodeActivity.class);
                ActivityCompat.startActivityForResult(this, intent, 3, options.toBundle());
                break;
            case R.id.btn_link:
                time = 0;
                intent = new Intent(this, LinkActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.to_privacy:
                intent = new Intent(this, PrivacyActivity.class);
                intent.putExtra("key_title", "ddd");
                startActivity(intent);
                break;
            case R.id.register_text:
                // Each tap raises the counter. The status block runs once, on the sixth tap since
                // the last reset.
                time = time + 1;
                if (time == 6) {
                    runOnUiThread(() -> {
                        String expirationTime = preferenceUtil.getExpirationTime();
                        if (TextUtils.isEmpty(expirationTime)) {
                            register_text.setText("尚未授权");
                        } else {
                            // Parsing "yyyy-MM-dd" gives the start of that day in the default time
                            // zone. So on the expiry day itself, any moment after midnight already
                            // counts as expired.
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                Date currentTime = new Date();
                                Date date = dateFormat.parse(expirationTime);
                                if (date.getTime() < currentTime.getTime()) {
                                    register_text.setText("已到期");
                                } else {
                                    // %S upper-cases its arguments, which leaves these Chinese
                                    // labels and the digit-and-dash date unchanged. An empty
                                    // stored code selects the short-code label, and a non-empty
                                    // one selects the QR label.
                                    register_text.setText(String.format("授权方式%S,到期时间%S", "".equals(preferenceUtil.getCode()) ? "短码" : "二维码", preferenceUtil.getExpirationTime()));
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results end here for every request code, before any branch reads
        // data.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case 1: {
                String result = data.getStringExtra("SCAN_RESULT");
                // A missing or empty scan gets the invalid-QR toast without trying to decrypt.
                if (result == null || result.length() <= 0) {
                    Toast.makeText(this, "无效二维码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // This key text is turned into a key by RsaUtils.getPublicKey and used to decrypt
                // the scanned payload, which must have been made with the matching private key.
                String rsaPublicKeyString = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDlh3ZOe-381MhtEBWy4YlRBIZ3TwCTcfk8zirO3mBje2z9bv0Ltb0j-ttmaWTr_tSLpZ_Sqg17w3fodWn6FIb5MzNCybmJTkWnKxJMucDUyli2paarQXjKs4Q4rDqBfidRd1Ichjlo0G81B-S8U6gB6ic1ylYle-7wnvRYTwmuJQIDAQAB";
                try {
                    // The decrypted text must be a JSON object with all four keys. getString
                    // throws JSONException if any key is missing, and that lands in the catch
                    // below.
                    String decrypted = RsaUtils.publicDecrypt(result, RsaUtils.getPublicKey(rsaPublicKeyString));
                    JSONObject jsonObject = new JSONObject(decrypted);
                    String imei = jsonObject.getString("imei");
                    String expirationTime = jsonObject.getString("expirationTime");
                    String code = jsonObject.getString("code");
                    String customerName = jsonObject.getString("customerName");
                    String localImei = DeviceIdUtils.getDeviceId(this);
                    // Both ids are trimmed before comparing, so stray whitespace in the payload or
                    // the local id does not cause a mismatch. A mismatch stores nothing.
                    if (imei.trim().equals(localImei.trim())) {
                        preferenceUtil.setCode(code);
                        preferenceUtil.setCustomerName(customerName);
                        preferenceUtil.setExpirationTime(expirationTime);
                        Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, "无效二维码", Toast.LENGTH_SHORT).show();
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (InvalidKeySpecException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 3: {
                String result = data.getStringExtra("SCAN_RESULT");
                // CodeActivity does its own activation. This branch only confirms it when the
                // result string is exactly "success".
                if (result.equals("success")) {
                    Toasty.success(this, "授权成功", Toast.LENGTH_SHORT, true).show();
                }
                break;
            }
            default:
                return;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked is stored as "h" and unchecked as "l", the same mapping onCreate reads back when
        // it sets the switch.
        if (isChecked) {
            //横屏
            preferenceUtil.setScreenOrientation("h");
        } else {
            preferenceUtil.setScreenOrientation("l");
        }
    }
}
