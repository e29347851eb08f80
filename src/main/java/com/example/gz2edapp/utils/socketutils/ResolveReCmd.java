/*
 * Turns received command strings into UI update events for the components of a loaded project. The
 * constructor walks the project JSON page by page and builds two lookup tables. The first holds
 * component entries keyed by their normalized about_id. The second holds text entries from
 * fuckText components, keyed by whole normalized command strings. resolve first tries the whole
 * command against the second table; otherwise it parses the string as a run of hex-text frames,
 * finds each frame's component by about_id, and reports through the listener according to the
 * component type: a JSON result via onResolved or a message via onError. Both tables are filled
 * only in the constructor and are only read by resolve.
 */
package com.example.gz2edapp.utils.socketutils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

public class ResolveReCmd {
    /**
     * Keyed by about_id with spaces removed and lowercased, and filled for slider, slider2,
     * imgicon, fonticon, text, switch, videoout and videoin components. A later component with the
     * same key replaces the earlier one.
     */
    private HashMap<String,MinModelObj> modelObjHashMap;//当前项目的组件指令集
    /**
     * Keyed by a whole command string taken from a fuckText component's cmd_kv, normalized the
     * same way. Each value carries page id, model id, type and the text to show.
     */
    private HashMap<String,MinModelObj>fuckModelObjHashMap;
    /**
     * Receives the outcomes of resolve: onResolved with the filled result object, or onError with
     * a message that includes the raw command.
     */
    private ResolveListener listener;//解析结果监听
    /**
     * Takes one received command as text. A whole-command match in the fuckText table yields
     * exactly one result and stops. Otherwise the string is read as back-to-back frames. Each
     * frame is the two characters fb, two skipped characters, a four-character about_id, four
     * skipped characters, a two-digit hex byte count, that many bytes as hex pairs, and the two
     * characters 0d. An exception, such as running past the end of the string or bad hex, is
     * caught and reported through onError.
     */
    public void resolve(String cmd){//解析指令
        //遇到的cmd是个文本，不是二进制
        JSONObject resultObj=new JSONObject();
        // The lookup key drops all spaces and lowercases the text, matching how the constructor
        // stored the keys, so FB 01 and fb01 hit the same entry.
        if (fuckModelObjHashMap.containsKey(cmd.replaceAll(" ","").toLowerCase())){
            MinModelObj minModelObj=fuckModelObjHashMap.get(cmd.replaceAll(" ","").toLowerCase());
            resultObj.put("type","resolve");
            resultObj.put("pageId",minModelObj.getPageId());
            resultObj.put("modelId",minModelObj.getModelId());
            resultObj.put("modelType",minModelObj.getType());
            resultObj.put("aboutId",minModelObj.getAboutId());
            resultObj.put("actionType","set");
            resultObj.put("actionInfo",minModelObj.getText());
            listener.onResolved(resultObj);
            return;
        }
        // Parsing goes on when the text starts with fb or ends with 0d. Only a string with neither
        // marker is dropped without a report; the per-frame checks below handle the rest.
        if (!cmd.startsWith("fb")&&!cmd.endsWith("0d")){
            //不是以fb开头，也不是以0d结尾
            return;
        }

        // index always points at the next unread character, and each pass of the loop consumes one
        // whole frame. The loop therefore ends normally only when the last frame's tail lands
        // exactly on the end of the string.
        char[] cmds=cmd.toCharArray();
        int index=0;
        try {
            while (index<cmds.length){
                //头
                StringBuilder head=new StringBuilder();
                head.append(cmds[index++]);
                head.append(cmds[index++]);

                // A bad head stops the whole command, including any frames after it; frames
                // handled earlier have already been reported.
                if (!head.toString().equals("fb")){
                    listener.onError("接收到1错误cmd="+cmd);
                    System.out.println("接收到1错误cmd="+cmd);
                    return;
                }
                //跳过2位log
                index+=2;

                // The about_id is taken as the raw four characters without lowercasing, while the
                // table keys are lowercase, so a frame must carry the id in lowercase to be found.
                StringBuilder aboutidBuild=new StringBuilder();
                aboutidBuild.append(cmds[index++]);
                aboutidBuild.append(cmds[index++]);
                aboutidBuild.append(cmds[index++]);
                aboutidBuild.append(cmds[index++]);
                String aboutid=aboutidBuild.toString();

                //判断aboutid是否存在
                if (!modelObjHashMap.containsKey(aboutid)){
                    listener.onError("接收到不存在的aboutid="+cmd);
                    System.out.println("接收到不存在的aboutid="+cmd);
                    return;
                }
                //跳过4位
                index+=4;

                //指令长度
                StringBuilder lengthBuild=new StringBuilder();
                // The length is one hex byte that counts data bytes, not characters. For example,
                // 03 means 3 bytes, which is 6 characters of data, so index advances by 6 after
                // the copy.
                lengthBuild.append(cmds[index++]);
                lengthBuild.append(cmds[index++]);
                String length=lengthBuild.toString();


                StringBuilder dataBuild=new StringBuilder();
                // If the stated length runs past the end of the string, reading cmds[i] throws and
                // the catch block reports the command.
                for (int i = index; i < index+Integer.parseInt(length,16)*2; i++) {
                    dataBuild.append(cmds[i]);
                }
                String data=dataBuild.toString();
                index=index+Integer.parseInt(length,16)*2;

                //尾巴
                StringBuilder tailBuild=new StringBuilder();
                tailBuild.append(cmds[index++]);
                tailBuild.append(cmds[index++]);

                // A missing 0d tail means the byte count did not match the data, and the rest of
                // the command is abandoned.
                if (!tailBuild.toString().equals("0d")){
                    listener.onError("接收到错误cmd="+cmd);
                    System.out.println("接收到错误cmd="+cmd);
                    return;
                }
                // Fields common to every type are set before the switch; only actionType and
                // actionInfo depend on the type.
                MinModelObj modelObj=modelObjHashMap.get(aboutid);
                resultObj.put("type","resolve");
                resultObj.put("pageId",modelObj.getPageId());
                resultObj.put("modelId",modelObj.getModelId());
                resultObj.put("modelType",modelObj.getType());
                resultObj.put("aboutId",modelObj.getAboutId());
                // For unlisted types, and for cases whose data has no mapping or is out of range,
                // the object is filled but nothing is reported for this frame.
                switch (modelObj.getType()){
                    case "fonticon":
                    case "imgicon":
                        resultObj.put("actionType","set");
                        // As in the switch case, a data value that is not among the keys is ignored.
                        if (modelObj.getKv().containsKey(data)){
                            // For imgicon the value is an image src. For fonticon it is the icon
                            // and icon_color joined by an underscore. Both come from the lists
                            // read in the constructor.
                            resultObj.put("actionInfo",modelObj.getKv().getString(data));
                            listener.onResolved(resultObj);
                        }
                        break;
                    case "switch":
                        resultObj.put("actionType","set");
                        // The switch table holds only the normalized on key mapped to on and the
                        // off key mapped to off, so data must equal one of them exactly.
                        JSONObject kv=modelObj.getKv();
                        if (kv.containsKey(data)){
                            resultObj.put("actionInfo",kv.getString(data));
                            listener.onResolved(resultObj);
                        }
                        break;
                    case "text":
                        resultObj.put("actionType","set");
                        // resolve_type 1 looks the data up in the cmd_kv map, and resolve_type 2
                        // formats a number into the stored template. Any other value still reports
                        // the result, without setting actionInfo for this frame.
                        if (modelObj.getResolveType().equals("1")){
                            if (!modelObj.getKv().containsKey(data)){
                                break;
                            }
                            //存在个map  显示字符串
                            resultObj.put("actionInfo",modelObj.getKv().getString(data));
                        }else if (modelObj.getResolveType().equals("2")){
                            //alias字符串,16进制
                            data=data.replaceAll("[g-z]","");
                            // Letters g to z are stripped before hex parsing, and the decimal
                            // value replaces every @. For example, with template vol @ and data
                            // 1e, the shown text is vol 30.
                            resultObj.put("actionInfo",modelObj.getText().replace("@",Integer.parseInt(data,16)+""));
                        }
                        listener.onResolved(resultObj);
                        break;
                    case "slider2":
                    case "slider":
                        resultObj.put("actionType","set");
                        //判断最大值，最小值范围
                        int value=Integer.parseInt(data,16);//16进制
                        if (value<=modelObj.getMax()&&value>=modelObj.getMin()){
                            resultObj.put("actionInfo",value);
                            listener.onResolved(resultObj);
                        }
                        break;
                    case "videoout":
                        resultObj.put("actionType","set");
                        //看组件库是否存在此videoin
                        if (modelObjHashMap.containsKey(data)){
                            //存在
                            MinModelObj video=modelObjHashMap.get(data);
                            if (video.getType().equals("videoin")){//如果是
                                JSONObject jsonObject=new JSONObject();
                                jsonObject.put("text",video.getVideoText());
                                jsonObject.put("url",video.getVideoUrl());
                                resultObj.put("actionInfo",jsonObject.toJSONString());
                                listener.onResolved(resultObj);
                            }
                        }
                        break;
                    default:
                        break;
                }

            }
        }catch (Exception e){
            listener.onError("Exception错误cmd="+cmd);
            System.out.println("Exception错误cmd="+cmd);
            e.printStackTrace();
        }
    }
    /**
     * Reads the array under the key projectMap. Each page supplies a pageId and an optional detail
     * object whose values are the components. An exception stops the walk and is only printed,
     * leaving the tables with the entries added so far; the listener is stored first, so it is set
     * even then.
     */
    public ResolveReCmd(JSONObject projectMap,ResolveListener listener) {//初始化项目，获取项目里所有组件
        try {
            this.listener=listener;
            fuckModelObjHashMap=new HashMap<>();
            modelObjHashMap=new HashMap<>();
            JSONArray pages=projectMap.getJSONArray("projectMap");
            for (int i=0;i<pages.size();i++){
                //for each page
                JSONObject page=pages.getJSONObject(i);
                String pageId=page.getString("pageId");//pageid
                // Pages without detail add nothing to either table.
                if (page.containsKey("detail")){
                    //detail 这个json
                    JSONObject detail=page.getJSONObject("detail");//页面里所有的组件
                    //detail.keySet()组件集合keaset
                    for (String key:detail.keySet()){
                        //for each 组件
                        JSONObject model=detail.getJSONObject(key);
                        String type=model.getString("type");
                        String modelId=model.getString("id");
                        // Every branch keys its entries by the about_id with spaces removed and
                        // lowercased, the same normalization applied to the command keys inside
                        // each component.
                        switch (type){
                            case "slider2":
                            case "slider":
                                //解析 滑动条
                                if (model.containsKey("cmd")){

                                    JSONObject cmd=model.getJSONObject("cmd");
                                    if (cmd.containsKey("about_id")){
                                        String aboutId=cmd.getString("about_id");
                                        aboutId=aboutId.replaceAll(" ","");
                                        aboutId=aboutId.toLowerCase();//组件about_id
                                        // An empty about_id means the component is not bound to a
                                        // command, so it is skipped. Sliders have no resolve_type
                                        // check.
                                        if(aboutId.length()==0){
                                            break;//没about_id的组件
                                        }
                                        MinModelObj minModelObj=new MinModelObj();
                                        minModelObj.setPageId(pageId);
                                        minModelObj.setType(type);
                                        minModelObj.setModelId(modelId);
                                        minModelObj.setAboutId(aboutId);
                                        // The bounds are stored for the inclusive range check made
                                        // in resolve.
                                        minModelObj.setMin(model.getInteger("range_min"));
                                        minModelObj.setMax(model.getInteger("range_max"));

                                        modelObjHashMap.put(aboutId,minModelObj);
                                        break;
                                    }
                                }
                                break;
                            case "imgicon":
                                //解析图片组件
                                if (model.containsKey("cmd")){
                                    JSONObject cmd=model.getJSONObject("cmd");
                                    if (cmd.containsKey("about_id")){
                                        String aboutId=cmd.getString("about_id");
                                        aboutId=aboutId.replaceAll(" ","");
                                        aboutId=aboutId.toLowerCase();//组件about_id
                                        String resolveType=cmd.getString("resolve_type");
                                        // resolve_type 0 also skips the component, so only icons
                                        // with an about_id and a non-zero resolve type reach the
                                        // table.
                                        if(aboutId.length()==0||resolveType.equals("0")){
                                            break;//没about_id的组件
                                        }
                                        MinModelObj minModelObj=new MinModelObj();
                                        minModelObj.setPageId(pageId);
                                        minModelObj.setType(type);
                                        minModelObj.setModelId(modelId);
                                        minModelObj.setAboutId(aboutId);
                                        minModelObj.setResolveType(resolveType);

                                        JSONArray imgicon_kv=model.getJSONArray("imgicon_list");
                                        JSONObject kv=new JSONObject();
                                        // Each list item's cmd_key is normalized and mapped to its
                                        // image src; if a key repeats, the last item's src is
                                        // kept.
                                        for (int j=0;j<imgicon_kv.size();j++){
                                            String key_cmd=imgicon_kv.getJSONObject(j).getString("cmd_key");
                                            key_cmd=key_cmd.replaceAll(" ","");
                                            key_cmd=key_cmd.toLowerCase();
                                            kv.put(key_cmd,imgicon_kv.getJSONObject(j).getString("src"));//图片的url地址
                                        }
                                        minModelObj.setKv(kv);

                                        modelObjHashMap.put(aboutId,minModelObj);
                                        break;
                                    }
                                }
                                break;
                            case "fonticon":
                                //解析字体图标组件
                                if (model.containsKey("cmd")){
                                    JSONObject cmd=model.getJSONObject("cmd");
                                    if (cmd.containsKey("about_id")){
                                        String aboutId=cmd.getString("about_id");
                                        aboutId=aboutId.replaceAll(" ","");
                                        aboutId=aboutId.toLowerCase();//组件about_id
                                        String resolveType=cmd.getString("resolve_type");
                                        if(aboutId.length()==0||resolveType.equals("0")){
                                            break;//没about_id的组件
                                        }
                                        MinModelObj minModelObj=new MinModelObj();
                                        minModelObj.setPageId(pageId);
                                        minModelObj.setType(type);
                                        minModelObj.setModelId(modelId);
                                        minModelObj.setAboutId(aboutId);
                                        minModelObj.setResolveType(resolveType);

                                        JSONArray fonticon_kv=model.getJSONArray("fonticon_list");
                                        JSONObject kv=new JSONObject();
                                        for (int j=0;j<fonticon_kv.size();j++){
                                            String key_cmd=fonticon_kv.getJSONObject(j).getString("cmd_key");
                                            key_cmd=key_cmd.replaceAll(" ","");
                                            key_cmd=key_cmd.toLowerCase();
                                            // The value combines the icon name and its colour with
                                            // an underscore, and resolve passes it through
                                            // unchanged as actionInfo.
                                            kv.put(key_cmd,fonticon_kv.getJSONObject(j).getString("icon")+"_"+fonticon_kv.getJSONObject(j).getString("icon_color"));//图标_图标颜色
                                        }
                                        minModelObj.setKv(kv);

                                        modelObjHashMap.put(aboutId,minModelObj);
                                        break;
                                    }
                                }
                                break;
                            case "text":
                                //解析文本组件
                                if (model.containsKey("cmd")){
                                    JSONObject cmd=model.getJSONObject("cmd");
                                    if (cmd.containsKey("about_id")){
                                        String aboutId=cmd.getString("about_id");
                                        aboutId=aboutId.replaceAll(" ","");
                                        aboutId=aboutId.toLowerCase();//组件about_id
                                        String resolveType=cmd.getString("resolve_type");
                                        if(aboutId.length()==0||resolveType.equals("0")){
                                            break;//没about_id的组件
                                        }
                                        MinModelObj minModelObj=new MinModelObj();

minModelObj.setPageId(pageId);
minModelObj.setType(type);
minModelObj.setModelId(modelId);
minModelObj.setAboutId(aboutId);
minModelObj.setResolveType(resolveType);
// Only one lookup is stored: a kv map for resolve_type 1, or the template text containing @ for
// resolve_type 2.
if (resolveType.equals("1")){
    //String map
    JSONObject aboutMap=cmd.getJSONObject("cmd_kv");
    JSONObject about=new JSONObject();
    // Keys are normalized like frame data, while the display values are kept exactly as given.
    for (Object s:aboutMap.keySet()){
        String cmdKey=s.toString();
        String value=aboutMap.getString(cmdKey);
        cmdKey=cmdKey.replaceAll(" ","");
        cmdKey=cmdKey.toLowerCase();
        about.put(cmdKey,value);
    }
    minModelObj.setKv(about);
}else if (resolveType.equals("2")){
    //alias aa@
    minModelObj.setText(cmd.getString("cmd_text"));
}

                                        modelObjHashMap.put(aboutId,minModelObj);
                                        break;
                                    }
                                }
                                break;
                            case "switch":
                                //解析开关组件
                                if (model.containsKey("cmd")){
                                    JSONObject cmd=model.getJSONObject("cmd");
                                    if (cmd.containsKey("about_id")){
                                        String aboutId=cmd.getString("about_id");
                                        aboutId=aboutId.replaceAll(" ","");
                                        aboutId=aboutId.toLowerCase();//组件about_id
                                        // Unlike the other command-bound types, an empty about_id
                                        // is not filtered out here.
                                        MinModelObj minModelObj=new MinModelObj();
                                        minModelObj.setPageId(pageId);
                                        minModelObj.setType(type);
                                        minModelObj.setModelId(modelId);
                                        minModelObj.setAboutId(aboutId);
                                        JSONObject kv=new JSONObject();
                                        String cmd_on_key=cmd.getString("cmd_on_key");
                                        cmd_on_key=cmd_on_key.replaceAll(" ","");
                                        cmd_on_key=cmd_on_key.toLowerCase();
                                        String cmd_off_key=cmd.getString("cmd_off_key");
                                        cmd_off_key=cmd_off_key.replaceAll(" ","");
                                        cmd_off_key=cmd_off_key.toLowerCase();
                                        // If the on and off keys normalize to the same string, the
                                        // off entry overwrites the on entry.
                                        kv.put(cmd_on_key,"on");
                                        kv.put(cmd_off_key,"off");
                                        minModelObj.setKv(kv);

                                        modelObjHashMap.put(aboutId,minModelObj);
                                        break;
                                    }
                                }
                                break;
                            case "videoout":
                                //解析触发组件
                                JSONArray player_list=model.getJSONArray("player_list");
                                for (int k=0;k<player_list.size();k++){
                                    JSONObject object=player_list.getJSONObject(k);
                                    if (object.containsKey("about_id")){
                                        String aboutId=object.getString("about_id");
                                        aboutId=aboutId.replaceAll(" ","");
                                        aboutId=aboutId.toLowerCase();
                                        if (aboutId.length()>0){
                                            MinModelObj minModelObj=new MinModelObj();
                                            minModelObj.setPageId(pageId);
                                            minModelObj.setType(type);
                                            minModelObj.setModelId(modelId);
                                            minModelObj.setAboutId(aboutId);
                                            modelObjHashMap.put(aboutId,minModelObj);
                                        }
                                    }
                                }
                                break;
                            case "videoin":
                                //解析视频组件
                                JSONArray video_list=model.getJSONArray("video_list");
                                for (int k=0;k<video_list.size();k++){
                                    JSONObject object=video_list.getJSONObject(k);
                                    if (object.containsKey("about_id")){
                                        String aboutId=object.getString("about_id");
                                        String text=object.getString("text");
                                        String video_url=object.getString("video_url");
                                        aboutId=aboutId.replaceAll(" ","");
                                        aboutId=aboutId.toLowerCase();
                                        if (aboutId.length()>0){
                                            MinModelObj minModelObj=new MinModelObj();
                                            minModelObj.setPageId(pageId);
                                            minModelObj.setType(type);
                                            minModelObj.setModelId(modelId);
                                            minModelObj.setAboutId(aboutId);
                                            minModelObj.setVideoText(text);
                                            minModelObj.setVideoUrl(video_url);
                                            modelObjHashMap.put(aboutId,minModelObj);
                                        }
                                    }
                                }
                                break;
                            // fuckText entries go into the separate table, one per cmd_kv key, so
                            // resolve can match an entire received command without parsing frames.
                            // No about_id is required.
                            case "fuckText":
                                if (model.containsKey("cmd")){
                                    JSONObject cmd=model.getJSONObject("cmd");
                                    if (cmd.containsKey("cmd_kv")){
                                        JSONObject aboutMap=cmd.getJSONObject("cmd_kv");
                                        for (Object s:aboutMap.keySet()){
                                            String cmdKey=s.toString();
                                            MinModelObj minModelObj=new MinModelObj();

                                            minModelObj.setPageId(pageId);
                                            minModelObj.setModelId(modelId);
                                            minModelObj.setType("fuckText");
                                            minModelObj.setText(aboutMap.getString(cmdKey));

                                            fuckModelObjHashMap.put(cmdKey.replaceAll(" ","").toLowerCase(),minModelObj);
                                        }
                                    }
                                }

                                break;
                            default:
                                //其他类型的组件暂时不做
                                break;
                        }
                    }
                    // Prints the whole table once each page's components have been processed.
                    System.out.println(modelObjHashMap);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
