/*
 * Shows the app's privacy policy full-screen and lets the user accept it or leave. onCreate builds
 * the policy as an HTML string, turns it into text for the TextView and wires three buttons.
 * Accepting calls setIsFirst on the shared preference wrapper, starts MainActivity and finishes.
 * Cancel and back only finish, so nothing is recorded. SetActivity also opens this screen, and
 * there the accept button still records the flag and starts MainActivity.
 */
package com.example.gz2edapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.gz2edapp.R;
import com.example.gz2edapp.utils.SharePreferenceUtil;

public class PrivacyActivity extends AppCompatActivity {
    private TextView textView;
    private Button buttonOk;
    private Button buttonCancel;
    private Button btnBack;
    private LinearLayout linearLayout1;
    private LinearLayout linearLayout2;
    /**
     * Got once in onCreate; setIsFirst in the accept handler is the only write this screen makes
     * through it.
     */
    private SharePreferenceUtil preferenceUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The full-screen flag is set before the layout is inflated, so the content is laid out
        // with the status bar already hidden.
        setContentView(R.layout.activity_privacy);
        preferenceUtil = SharePreferenceUtil.getInstance(this);
        textView = findViewById(R.id.privacy_text);
        buttonOk = findViewById(R.id.btnOk);
        buttonCancel = findViewById(R.id.btn_cancel);
        btnBack = findViewById(R.id.btn_back);
        linearLayout1 = findViewById(R.id.line1);
        linearLayout2 = findViewById(R.id.line2);
        // line2 is forced visible in code whatever the layout file's default is.
        linearLayout2.setVisibility(View.VISIBLE);
        // The policy is built in reading order: title, intro paragraph, the three numbered
        // sections with their lettered items, then the app and developer name lines. Each section
        // heading is a separate one-item list with its number typed into the text, so the numbers
        // shown come from the text, not from list counting.
        StringBuilder builder = new StringBuilder();
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:22pt\">隐私政策</span></p>");
        builder.append("<p style=\"margin:5pt 0pt; text-indent:18pt\"><span style=\"font-family:宋体; font-size:12pt\">本应用尊重并保护所有用户的个人隐私权。除本隐私权政策另有规定外，在未征得您事先许可的情况下，本应用不会将这些信息对外披露或向第三方提供。您在同意本应用服务使用协议之时，即视为您已经同意本隐私权政策全部内容。本隐私权政策属于本应用服务使用协议不可分割的一部分。</span></p>");
        builder.append("<ol style=\"margin:0pt; padding-left:0pt\" type=\"1\"><li style=\"font-family:宋体; font-size:15pt; margin:5pt 0pt 5pt 36pt; text-indent:0pt\"><span style=\"font-family:宋体; font-size:15pt\">基础</span></li></ol>");
        builder.append("<ol style=\"margin:0pt; padding-left:0pt\" type=\"1\"><li style=\"font-family:宋体; font-size:15pt; margin:5pt 0pt 5pt 36pt; text-indent:0pt\"><span style=\"font-family:宋体; font-size:15pt\">1. 信息使用</span></li></ol>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">(a) 本应用要求开启设备存储访问权限，但仅限于为本应用下发用户程序。</span></p>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">(b) 本应用需要访问网络，获取网络状态及WIFI状态。</span></p>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">(c)本应用需要访问相机及录音权限，但仅限于为本应用下发用户程序。</span></p>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">(d) 在您使用本应用时，需要通过设备IMEI码加密生成的设备码进行授权注册。</span></p>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">(e) 本应用不会获取您的其他私人数据及您的定位信息。</span></p>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">(f) 本应用亦不允许任何第三方以任何手段收集、编辑、出售或者无偿传播您的个人信息。任何本应用平台用户如从事上述活动，一经发现，本应用有权立即终止与该用户的服务协议。</span></p>");
        builder.append("<ol style=\"margin:0pt; padding-left:0pt\" type=\"1\"><li style=\"font-family:宋体; font-size:15pt; margin:5pt 0pt 5pt 36pt; text-indent:0pt\"><span style=\"font-family:宋体; font-size:15pt\">2. 信息披露</span></li></ol>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">在如下情况下，本应用将依据您的个人意愿或法律的规定全部或部分的披露您的个人信息：</span></p>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">(a) 经您事先同意，向第三方披露；</span></p>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">(b) 为提供您所要求的产品和服务，而必须和第三方分享您的个人信息；</span></p>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">(c) 根据法律的有关规定，或者行政或司法机构的要求，向第三方或者行政、司法机构披露；</span></p>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">(d) 如您出现违反中国有关法律、法规或者本应用服务协议或相关规则的情况，需要向第三方披露；</span></p>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">(e) 如您是适格的知识产权投诉人并已提起投诉，应被投诉人要求，向被投诉人披露，以便双方处理可能的权利纠纷；</span></p>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">(f) 其它本应用根据法律、法规或者网站政策认为合适的披露。</span></p>");
        builder.append("<ol style=\"margin:0pt; padding-left:0pt\" type=\"1\"><li style=\"font-family:宋体; font-size:15pt; margin:5pt 0pt 5pt 36pt; text-indent:0pt\"><span style=\"font-family:宋体; font-size:15pt\">3. 本隐私政策的更改</span></li></ol>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">(a)如果决定更改隐私政策，我们会在本政策中、本公司网站中以及我们认为适当的位置发布这些更改，以便您了解我们如何收集、使用您的个人信息，哪些人可以访问这些信息，以及在什么情况下我们会透露这些信息。</span></p>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">(b)本公司保留随时修改本政策的权利，因此请经常查看。如对本政策作出重大更改，本公司会通过网站通知的形式告知。</span></p>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">应用名称：触摸屏控制软件</span></p>");
        builder.append("<p style=\"margin:5pt 0pt\"><span style=\"font-family:宋体; font-size:12pt\">开发者名称：示例开发者</span></p>");
        // Adding the result to an empty string turns the Spanned from Html.fromHtml into a plain
        // String. Only the characters survive, including the line breaks inserted between blocks,
        // and any span styling is dropped.
        textView.setText("" + Html.fromHtml(builder.toString()));
        // Accept path: the preference is written before MainActivity starts. finish() then removes
        // this screen, so back from MainActivity does not return to the policy.
        buttonOk.setOnClickListener((View v) -> {
            preferenceUtil.setIsFirst();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        });
        // Declining only closes the screen and leaves the preference untouched.
        buttonCancel.setOnClickListener((View v) -> {
            finish();
        });
        // Same effect as cancel: the screen closes without recording anything.
        btnBack.setOnClickListener((View v) -> {
            finish();
        });
    }
}
