/*
 * Runs a project: it loads the project JSON from a cache file named by the pjPath extra, shows a
 * local preview page in a WebView, and bridges that page to a network connection. RxBus events of
 * type 7 carry connection status and received data; the data is parsed by ResolveReCmd and pushed
 * into the page's getCmd or getError JavaScript functions. Type 8 events carry strings that are
 * sent out over MyCmdUtil. onCreate must call initWebView before initRxBus, because initRxBus
 * checks the pjStr field that initWebView fills. The connection is only opened after the bus
 * subscription exists.
 */
package com.example.gz2edapp.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.gz2edapp.R;
import com.example.gz2edapp.utils.MyFileUtils;
import com.example.gz2edapp.utils.MyWebView;
import com.example.gz2edapp.utils.SharePreferenceUtil;
import com.example.gz2edapp.utils.rx.EventEntity;
import com.example.gz2edapp.utils.rx.RxBus;
import com.example.gz2edapp.utils.socketutils.MyCmdUtil;
import com.example.gz2edapp.utils.socketutils.ResolveListener;
import com.example.gz2edapp.utils.socketutils.ResolveReCmd;
import com.example.gz2edapp.utils.web.MyJavascriptInterface;

import es.dmoral.toasty.Toasty;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlActivity extends AppCompatActivity {

    private CompositeDisposable mCompositeDisposable;
    private TextView text;
    private MyWebView webView;
    private String pjStr = "";
    private SharePreferenceUtil preferenceUtil;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceUtil = SharePreferenceUtil.getInstance(this);
        // Only the stored value "h" forces portrait; any other value leaves the orientation
        // untouched.
        if(preferenceUtil.getScreenOrientation().equals("h")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制为竖屏
        }
        String pjPath = getIntent().getStringExtra("pjPath");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_control);
        initView();
        initWebView(pjPath);
        // Without usable project data no connection is opened. A non-numeric port makes initCMD
        // throw NumberFormatException, which is reported here as an invalid port.
        if(!initRxBus()){
            Toasty.warning(getApplicationContext(), "当前无项目信息....", Toast.LENGTH_LONG, true).show();
        }else{
            try {
                initCMD(pjPath);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                Toasty.warning(this, "端口号不合法", Toast.LENGTH_SHORT, true).show();
            }
        }
    }

    private void initView(){
        text = findViewById(R.id.text);
        webView = findViewById(R.id.web_view);
    }

    private void initWebView(String pjPath){
        // Holds the raw project JSON that initRxBus validates and that is handed to the JavaScript
        // bridge.
        pjStr = MyFileUtils.loadFromCACHEFile(this,pjPath);

        webView.getSettings().setAppCacheEnabled(false);//关闭缓存
        this.webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true); //设置可以访问文件

        webView.getSettings().setJavaScriptEnabled(true); //支持js
        MyWebView.setWebContentsDebuggingEnabled(false);
        webView.setWebViewClient(new WebViewClient() {//不跳转到浏览器显示，而是网页内跳转

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
            }
        });

        // The page is loaded from the app's private web folder, and the bridge object is exposed
        // to its scripts under the name "android".
        webView.loadUrl("file:///data/data/com.example.gz2edapp/app_web/web/preview.html");
        webView.addJavascriptInterface(new MyJavascriptInterface(this,webView,pjStr),"android");
    }

    private void initCMD(String pjPath) throws JSONException {
        // Reads the file again into a local variable that shadows the pjStr field.
        String pjStr = MyFileUtils.loadFromCACHEFile(this,pjPath);
        JSONObject jsonObject = new JSONObject(pjStr);
        int port = Integer.parseInt(jsonObject.getJSONObject("projectDisc").getString("projectPort"));
        String ip = jsonObject.getJSONObject("projectDisc").getString("projectIp");
        // Ports outside 1 to 65535 are rejected before any connection object is created, leaving
        // myCmdUtil null.
        if(port>65535||port<1){
            Toasty.warning(this, "端口号不合法", Toast.LENGTH_SHORT, true).show();
            return;
        }
        myCmdUtil = new MyCmdUtil(ip,port,2000);
        myCmdUtil.connect();
    }

    /**
     * Assigned only by initCMD and stays null when no valid endpoint was found, so the sender and
     * onDestroy check it first.
     */
    MyCmdUtil myCmdUtil;
    private boolean initRxBus(){
        // Project text shorter than 100 characters is treated as absent; no parser and no
        // subscription are created.
        if(pjStr==null||pjStr.length()<100) return false;
        com.alibaba.fastjson.JSONObject source = null;
        ResolveReCmd reCmd = null;
        try {
            source = com.alibaba.fastjson.JSONObject.parseObject(pjStr);
            reCmd = new ResolveReCmd(source, new ResolveListener() {
                @Override
                public void onResolved(com.alibaba.fastjson.JSONObject jsonObject) {
                    System.out.println(jsonObject);
                    // The resolved object is inserted as a JSON literal argument of the page's
                    // getCmd function.
                    webView.evaluateJavascript("javascript:getCmd("+jsonObject.toJSONString()+")",value -> {});
                }
                @Override
                public void onError(String err) {
                    // JSONObject.quote turns the error text into a valid JavaScript string literal
                    // before it reaches getError.
                    webView.evaluateJavascript("javascript:getError("+JSONObject.quote(err)+")",value -> {});
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        mCompositeDisposable = new CompositeDisposable();
        ResolveReCmd finalReCmd = reCmd;
        // Events are observed on the main thread, which both the WebView calls and the toasts
        // require.
        Disposable disposable = RxBus.getInstance()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    if(o instanceof EventEntity){
                        EventEntity data = (EventEntity)o;
                        // Within type 7, msg 1, 2 and 4 only show toasts, msg 6 hands the received
                        // string to the resolver, and other values are ignored.
                        if(data.getType() == 7) {
                            switch (data.getMsg()) {
                                case 1: {
                                    Toasty.warning(getApplicationContext(), "正在连接....", Toast.LENGTH_SHORT, true).show();
                                    break;
                                }
                                case 2: {
                                    Toasty.success(getApplicationContext(), "连接成功!", Toast.LENGTH_SHORT, true).show();
                                    break;
                                }
                                case 4:
                                    Toasty.error(getApplicationContext(), "断开连接!!!", Toast.LENGTH_SHORT, true).show();
                                    break;

                                case 6: {
                                    finalReCmd.resolve((String) data.getObject());
                                    break;
                                }
                            }
                        }else if(data.getType() == 8){
                            // A type 8 event with msg 0 sends its string payload, and is dropped
                            // when no connection was made.
                            if(data.getMsg()==0){
                                if(myCmdUtil!=null)
                                    myCmdUtil.send((String)data.getObject());
                            }
                        }
                    }
                });
        mCompositeDisposable.add(disposable);
        return true;
    }


    private void showWebTip(String msg){
        runOnUiThread(()->{
            Toast.makeText(getApplicationContext(),""+msg,Toast.LENGTH_LONG).show();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing disposes the bus subscription so no later event touches the destroyed WebView;
        // the connection is closed only if one was made.
        if (mCompositeDisposable != null)
            mCompositeDisposable.clear();
        if (myCmdUtil != null)
            myCmdUtil.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
