package com.example.gz2edapp.utils.socketutils;

import com.alibaba.fastjson.JSONObject;

/**
 * Receives what ResolveReCmd makes of the device's commands.
 */
public interface ResolveListener {
    void onResolved(JSONObject jsonObject);

    void onError(String err);
}
