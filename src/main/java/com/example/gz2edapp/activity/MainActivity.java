/*
 * Shows the imported projects as a stack of cards and gates opening them on a stored licence
 * expiration date. onCreate sets up the project folder path, copies bundled web assets in the
 * background, builds the delete-confirmation dialog and the RecyclerView. Each onResume then
 * redraws the background, re-checks the licence into `registed`, rescans the project folder into
 * `pjInfoList` and installs a new adapter over that list. A tap opens the project's conf.pj in
 * ControlActivity only when `registed` is true. A long press asks for the stored password before
 * the project folder is deleted.
 */
package com.example.gz2edapp.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.gz2edapp.R;
import com.example.gz2edapp.meiweiget.StackLayoutManager;
import com.example.gz2edapp.meiweiget.StackLayoutMangerAdapter;
import com.example.gz2edapp.utils.MyFileUtils;
import com.example.gz2edapp.utils.SharePreferenceUtil;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    public static final int REQUEST_CODE_SCAN = 1;
    public static final int REQUEST_CODE_PHOTO = 2;
    public static final int REQUEST_CODE_INPUT = 3;
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_IS_CONTINUOUS = "key_continuous_scan";
    private final int PERMS_REQUEST_CODE = 200;

    private TextView textView;
    private RecyclerView mRecyclerView;
    private StackLayoutManager mStackLayoutManager;

    private SharePreferenceUtil preferenceUtil;

    /**
     * One map per card, in adapter position order: "name" is the project folder name and
     * "wifiremark" is present only when conf.pj parsed. Replaced wholesale by initPjs on every
     * resume.
     */
    List<HashMap> pjInfoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main2);
        // Seeds a single placeholder entry so the list holds something before the first onResume
        // rescans the folder.
        pjInfoList = new ArrayList<>();
        HashMap pjInfo = new HashMap();
        pjInfo.put("name","无项目");
        pjInfoList.add(pjInfo);
        preferenceUtil = SharePreferenceUtil.getInstance(this);
        // Must be set before onResume, because initPjs, openPJ and deletePj all build their paths
        // from it.
        pjsPath = getDir("web",Context.MODE_PRIVATE).getAbsolutePath() + "/pjs";
        // The copies run on a separate thread that nothing waits for, so the app-private web, font
        // and resource folders may still be filling while the activity is already shown.
        new Thread(()->{
            MyFileUtils.copyAssets(this,"web/code",this.getDir("web",Context.MODE_PRIVATE).getAbsolutePath()+"/web");
            MyFileUtils.copyAssets(this,"web/font",this.getDir("web",Context.MODE_PRIVATE).getAbsolutePath()+"/font");
            MyFileUtils.copyAssets(this,"web/res",this.getDir("web",Context.MODE_PRIVATE).getAbsolutePath()+"/resource");
            MyFileUtils.copyAssets(this,"web/font-awesome-4.7.0",this.getDir("web",Context.MODE_PRIVATE).getAbsolutePath()+"/web/font-awesome-4.7.0");
        }).start();

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA};

        // Runtime permission requests only exist from API 23, so older devices skip this call.
        if (Build.VERSION.SDK_INT > 22) {
         requestPermissions(permissions, PERMS_REQUEST_CODE);
        }
        // Password dialog shown on long click before a project is deleted
        View view = View.inflate(this,R.layout.layout_dialog_edit,null);
        EditText editText = view.findViewById(R.id.edit_password);
        Button btn_ok = view.findViewById(R.id.btn_ok);
        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        // Deletion needs a non-empty stored password that equals the typed text. The position
        // comes from the dialog, which show(int) recorded at the long press. onResume is then
        // called to rescan the folder and rebuild the adapter so the card disappears.
        btn_ok.setOnClickListener(v->{
            if(!preferenceUtil.getPassword().equals("") && editText.getText().toString().equals(preferenceUtil.getPassword())){
                int position = dialog.getWhich();
                deletePj((String) pjInfoList.get(position).get("name"));
                onResume();
                Toasty.warning(this, "已删除", Toast.LENGTH_SHORT, true).show();
                dialog.dismiss();
            }else if(preferenceUtil.getPassword().equals("")){
                Toasty.warning(this,"未设置密码，请先设置密码",Toasty.LENGTH_LONG,true).show();
            }else{
                Toasty.warning(this,"密码错误",Toasty.LENGTH_LONG,true).show();
            }
        });
        btn_cancel.setOnClickListener(v->{
            if(dialog!=null) {
                dialog.dismiss();
            }
        });
        // The button lambdas read the `dialog` field only when clicked, so assigning it after they
        // are attached still works.
        dialog = new MyAlertDialog(this);
        dialog.setView(view);
        mRecyclerView = this.findViewById(R.id.recycler);
        textView = this.findViewById(R.id.main_text);
        mStackLayoutManager = new StackLayoutManager(this);
        mRecyclerView.setLayoutManager(mStackLayoutManager);
        this.findViewById(R.id.btn_set_btn).setOnClickListener(this);
        setbg();
    }


    /**
     * Leaves the current background untouched when no path is stored or the file is gone.
     * Otherwise it decodes the image and sets it on the background layout.
     */
    private void setbg(){
        String bgPath = preferenceUtil.getBG();
        System.out.println("bgPath===" + bgPath);
        if(!bgPath.equals("")) {
            File bg = new File(bgPath);
            if (bg.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(bgPath);
                LinearLayout linearLayout = findViewById(R.id.background);
                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                linearLayout.setBackground(drawable);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setbg();
        // initKey runs before the adapter is built, so a tap always sees the licence state from
        // this resume.
        initKey();
        initPjs();
        // A fresh adapter is built over the list initPjs just replaced; the old adapter would
        // still point at the previous list object.
        mRecyclerView.setAdapter(new StackLayoutMangerAdapter(pjInfoList, new StackLayoutMangerAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // A tap on the card already in front opens it at once. Any other card is first
                // scrolled to the front, and the project opens from the scroll's completion
                // callback.
                if (mStackLayoutManager.findShouldSelectPosition() == position) {
                    openPJ(position);
                } else {
                    mStackLayoutManager.smoothScrollToPosition(position, () -> openPJ(position));
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                // Records the pressed position in the dialog so the OK handler knows which project
                // to delete.
                dialog.show(position);

            }
        }));
    }

    /**
     * Three gates apply in order: the licence must be valid, the entry must not be the placeholder
     * name, and the project folder must contain conf.pj. ControlActivity then receives that file's
     * path as the "pjPath" extra.
     */
    private void openPJ(int position){
        if(registed) {
            if (pjInfoList.get(position).get("name").equals("无项目")) {
                Toasty.warning(MainActivity.this, "请先导入项目", Toasty.LENGTH_SHORT, true).show();
            } else {
                File conf = new File(pjsPath + "/" + pjInfoList.get(position).get("name") + "/conf.pj");
                if(conf.exists()) {
                    Intent controlIntent = new Intent(MainActivity.this, ControlActivity.class);
                    controlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    controlIntent.putExtra("pjPath", conf.getPath());
                    startActivity(controlIntent);
                }else{
                    Toasty.error(MainActivity.this, "项目不存在", Toasty.LENGTH_SHORT, true).show();

                }
            }
        }else
            Toasty.warning(MainActivity.this, "请先完成授权", Toasty.LENGTH_SHORT, true).show();
    }

    /**
     * Written only by initKey and read by openPJ; it stays false until a resume finds a future
     * expiration date.
     */
    private boolean registed = false;
    /**
     * The stored date is parsed as yyyy-MM-dd, which gives midnight at the start of that day in
     * local time. The licence is valid only while that instant is still ahead, so access ends as
     * the stored day begins, not at its end.
     */
    public void initKey(){
        String expirationTime = preferenceUtil.getExpirationTime();
        System.out.println("expirationTime="+expirationTime);
        if(expirationTime.length()!=0) {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date EDate = sdf.parse(expirationTime);
                Date date = new Date();
                if (EDate.getTime() > date.getTime()) {
                    textView.setText("");
                    registed = true;
                }else {
                    textView.setText("授权已过期！"+expirationTime);
                    textView.setTextColor(Color.rgb(255, 0, 0));
                    registed = false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                registed = false;
            }
        }else{
            textView.setText("请完成授权操作！");
            textView.setTextColor(Color.rgb(255, 0, 0));
            registed = false;
        }
    }

    /**
     * Each entry in the project folder becomes one card, named after the entry. If the folder does
     * not exist, the list is left empty with no placeholder.
     */
    public void initPjs(){
        pjInfoList = new ArrayList<>();
        File f = new File(pjsPath);
        String p;
        if(f.exists()){
            File[] fs = f.listFiles();
            if(fs.length>0) {
                p = pjsPath + "/";
                for(int i=0;i<fs.length;i++){
                    HashMap pjInfo = new HashMap();
                    pjInfo.put("name",fs[i].getName());
                    try {
                        // A missing or malformed conf.pj, or one without projectDisc.wifiremark,
                        // is caught below, so the card is still added with only its name.
                        String pjinfos = MyFileUtils.loadFromCACHEFile(this,p+fs[i].getName()+"/conf.pj");
                        JSONObject pjConf = new JSONObject(pjinfos);
                        String wifiremark = "网络:" + pjConf.getJSONObject("projectDisc").getString("wifiremark");
                        pjInfo.put("wifiremark",wifiremark);
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    pjInfoList.add(pjInfo);
                }
            }else{
                HashMap pjInfo = new HashMap();
                pjInfo.put("name","无项目");
                pjInfoList.add(pjInfo);
            }
        }
    }

    private String pjsPath = "";

    /**
     * Deletes the project's folder under pjsPath. A name with no matching folder does nothing.
     */
    public void deletePj(String pjName){
        File pj = new File(pjsPath+"/"+pjName);
        if(pj.exists()){
            MyFileUtils.deleteFile(pj);
        }
    }

    MyAlertDialog dialog = null;

    @Override
    public void onClick(View view) {
        // Only the settings button is registered with this listener, so it is the only case
        // handled.
        switch (view.getId()){
            case R.id.btn_set_btn:{
                Intent intent = new Intent(MainActivity.this,SetActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }


}
