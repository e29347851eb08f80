/*
 * Holds one component's fields as a plain mutable object, with a getter and setter per field and
 * no logic. Unset string fields and kv read as null, and unset min and max read as 0. Nothing
 * checks or links the fields, so any consistency between them, such as min not exceeding max,
 * depends on whoever fills the object.
 */
package com.example.gz2edapp.utils.socketutils;

import com.alibaba.fastjson.JSONObject;

/**
 * One component of a project, as ResolveReCmd looks it up by about_id or by whole command.
 */
public class MinModelObj {
    private String pageId;
    private String modelId;
    private String type;
    private String aboutId;
    private String resolveType;
    /**
     * The getter returns this same fastjson JSONObject rather than a copy, so a change made
     * through the returned object changes this holder too.
     */
    private JSONObject kv;
    private String text;
    /**
     * min and max are primitive ints, so an unset value reads as 0 and cannot be told apart from
     * an explicit 0.
     */
    private int min;
    private int max;
    private String videoText;
    /**
     * videoText and videoUrl are set independently; either can be null while the other is set.
     */
    private String videoUrl;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAboutId() {
        return aboutId;
    }

    public void setAboutId(String aboutId) {
        this.aboutId = aboutId;
    }

    public String getResolveType() {
        return resolveType;
    }

    public void setResolveType(String resolveType) {
        this.resolveType = resolveType;
    }

    public JSONObject getKv() {
        return kv;
    }

    public void setKv(JSONObject kv) {
        this.kv = kv;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public String getVideoText() {
        return videoText;
    }

    public void setVideoText(String videoText) {
        this.videoText = videoText;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
