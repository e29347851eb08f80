/*
 * Connects to a server over TCP to receive and install project files. On first resume it looks up
 * this device's IP, asks MyNetUtils for the server address and connects. The connect button
 * retries with the typed IP on port 7778 from a background thread. Once connected, a timer sends a
 * heartbeat every second while FileResolve reads incoming data from the same socket and reports
 * progress to a listener that updates the UI. socket, bos and timer are shared across these
 * threads and released in onDestroy.
 */
package com.example.gz2edapp.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.gz2edapp.R;
import com.example.gz2edapp.utils.DeviceIdUtils;
import com.example.gz2edapp.utils.FileResolve;
import com.example.gz2edapp.utils.MyNetUtils;
import com.example.gz2edapp.utils.ReceiveFileListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkActivity extends AppCompatActivity {

    private TextView text_info;
    private EditText text_ip;
    private Button btn_connect;
    private TextView text_state;
    private ProgressBar progress_horizontal;
    /**
     * Replaced in sendHeart on every connection, because a cancelled Timer cannot schedule new
     * tasks.
     */
    Timer timer = new Timer();
    /**
     * Limits discovery and auto-connect to the first onResume, not every return to the foreground.
     */
    private boolean first = true;
    private String myIp ="";
    private String imei = "";
    private Socket socket = null;
    private DataOutputStream bos = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_register);
        text_info = findViewById(R.id.text_info);
        text_ip = findViewById(R.id.text_ip);
        btn_connect = findViewById(R.id.btn_connect);
        text_state = findViewById(R.id.text_state);
        progress_horizontal = findViewById(R.id.progress_horizontal);
        //get device id
        imei = DeviceIdUtils.getDeviceId(this);
        btn_connect.setOnClickListener((View v)->{
            // Opening the socket blocks, so it runs off the main thread; the port here is fixed
            // rather than discovered.
            new Thread(()->{
                linkToSocketServer(""+text_ip.getText(),7778);
            }).start();

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(first) {
            myIp = MyNetUtils.getMyIp();
            //get my ip and get edt ip
            setTextStr(text_state,"正在连接中,请确认编辑端已经打开,请勿中途中止。。。。。");
            setTextStr(text_info,"本机ip："+myIp);
            MyNetUtils.getServerIp( (ip, port) -> {
                setTextStr(text_ip,ip);
                linkToSocketServer(ip, port);
            });
            first = false;
        }
    }
    private void sendHeart(){
        try {
            // Stops the heartbeat of any previous connection before a new one starts.
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                JSONObject dataObj = new JSONObject();
                try {
                    dataObj.put("ip",myIp);
                    dataObj.put("imei",imei);
                    object.put("type","heart");
                    object.put("data",dataObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (socket != null) {
                    try {
                        // writeUTF writes a two-byte length prefix followed by modified UTF-8, so
                        // the receiver must read it the same way. A failed write ends the
                        // heartbeat.
                        bos.writeUTF(object.toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                        timer.cancel();
                    }
                }
            }
        },500,1000);
    }

    private void setTextStr(TextView textview,String str){
        // Called from socket, discovery and timer threads, so the view update is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textview.setText(str);
            }
        });
    }

    private void linkToSocketServer(String ip,int port){
        setTextStr(text_state,"正在连接！"+ip);
        try {
            // The lock keeps closing the old socket and assigning the new one together, so
            // concurrent connect attempts do not interleave those steps.
            synchronized (this) {
                if (socket != null)
                    socket.close();
                socket = new Socket(ip, port);
            }
        }catch (IOException e) {
            e.printStackTrace();
            // On failure the state text keeps the connecting message and no heartbeat or file
            // reception starts.
            return;
        }
        try {
            bos = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        setTextStr(text_state,"连接成功，等待接收！");
        sendHeart();//send heart runnable
        //receive file
        new FileResolve().zipResolve(socket, this, new ReceiveFileListener() {
            @Override
            public void receive(String file, String pro) {
                setTextStr(text_state,file+"..接收中.....已接收"+pro+"%");
                LinkActivity.this.runOnUiThread(() -> {
                    if(progress_horizontal.getVisibility()==View.INVISIBLE)
                        progress_horizontal.setVisibility(View.VISIBLE);
                    // Progress arrives as text; "42.7" is parsed and truncated to 42 for the bar.
                    progress_horizontal.setProgress((int) Double.parseDouble(pro));
                });
            }
            @Override
            public void ziping() {
                setTextStr(text_state,"正在安装，请稍后");
            }

            @Override
            public void over() {
                setTextStr(text_state,"接收并安装结束");
            }
            @Override
            public void erro() {
                setTextStr(text_state,"连接已断开！");

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        if (bos != null) {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bos = null;
        }
        // Closing the socket makes reads still pending on it fail with an exception.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }
}
