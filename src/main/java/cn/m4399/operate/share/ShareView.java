/*
 * Callbacks the share screen implements for ShareController: uploading an entity, reacting once it
 * is uploaded, showing its picture lists, toasting, and sending it to a named platform.
 */
package cn.m4399.operate.share;

import cn.m4399.operate.support.ResultCallback;

import java.util.ArrayList;

interface ShareView {
    void showPics(ShareModel.ShareEntity shareEntity, ArrayList<ShareModel.ItemEntity> picsInternal, ArrayList<ShareModel.ItemEntity> picsExternal);

    void showToast(String msg);

    void upload(ShareModel.ShareEntity shareEntity, ResultCallback<Void> resultListener);

    void onUploaded(ShareModel.ShareEntity entity);

    void shareTo(String item, ShareModel.ShareEntity entity);
}
