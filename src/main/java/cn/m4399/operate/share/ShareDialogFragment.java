/*
 * Shows a share sheet with two grids of channels, built from a ShareEntity taken from the fragment
 * arguments. Taps go to a ShareController, which answers through the ShareView methods.
 * Text-detail channels are listed when present, otherwise picture channels, and when only picture
 * channels exist a share is submitted on its own 300 ms after setup. upload fetches the share
 * picture under a progress dialog and a timeout timer, keeping the bitmap and marking it loaded so
 * later share intents carry an image URI. Shares go out as an explicit intent to one external
 * package, and any activity result closes the host activity.
 */
package cn.m4399.operate.share;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.AllowSameURLNetworkImageView;
import cn.m4399.operate.support.network.ImageLoader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Implements ShareView so the presenter created in initViews can call back into this fragment.
 */
public class ShareDialogFragment extends AbsFragment implements ShareView {
    /**
     * Bundle key under which the caller stores the serialized ShareEntity; isReady reads the
     * entity back from it.
     */
    static String SHARE_ENTITY_KEY = "key_share_entity";

    private GridView internalGrid;
    private GridView externalGrid;
    private ShareChannelAdapter internalAdapter;
    private ShareChannelAdapter externalAdapter;
    /**
     * Set by isReady from the arguments; initViews and isPicOnly dereference it without a null
     * check, so it must be set before either runs.
     */
    private ShareModel.ShareEntity shareEntity;
    private ShareController presenter;
    /**
     * Bitmap decoded by upload; it stays null until a picture load succeeds, and the save channel
     * passes it as is to the presenter's saveImage.
     */
    private Bitmap shareBitmap;
    /**
     * True only after a picture load succeeds; buildShareIntent uses it to choose between an image
     * share carrying a file URI and a plain data share.
     */
    private boolean picLoaded;
    /**
     * Non-null only while a picture load is pending; dismissAndRelease stops the timer and clears
     * both fields.
     */
    private TimeMachine timer;
    private TimeMachine.AbsoluteConditionTask timerTask;

    /**
     * True when at least one picture channel exists and both detail lists are empty. Example:
     * picsExternal with 2 items and no details gives true; a single detail item on either side
     * gives false.
     */
    private boolean isPicOnly() {
        return (shareEntity.picsInternal.size() > 0 || shareEntity.picsExternal.size() > 0) &&
                shareEntity.detailsInternal.size() <= 0 && shareEntity.detailsExternal.size() <= 0;
    }

    /**
     * Builds an intent made explicit by its action and target package, carrying the content type
     * and channel. With a loaded picture it adds an image_uri for the cached picture file, but
     * only when the picture URL is non-empty and the fragment is attached. Session user id, client
     * id, access token and device value are appended to every intent.
     */
    private Intent buildShareIntent(String channel, String shareData) {
        Intent intent = new Intent("com.m4399.gamecenter.action.SHARE");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("content_type", picLoaded ? "image" : "game");
        intent.putExtra("to_channel", channel);
        if (picLoaded) {
            String filePath;
            String picUrl = shareEntity.url;
            if (!TextUtils.isEmpty(picUrl) && getActivity() != null) {
                // Keeps the text after the last slash and names the file by the same rule as
                // ShareModel.saveBitmapToCache. Example: "img/cover" gives "/cover", then "cover",
                // and with no known suffix it becomes "cover.jpg"; "img/a.png" stays "a.png".
                String picName = picUrl.substring(picUrl.lastIndexOf("/")).replace("/", "");
                if (!picUrl.endsWith(".jpg") && !picUrl.endsWith(".jpeg") && !picUrl.endsWith(".png")) {
                    picName += ".jpg";
                }
                // Same pictures directory that ShareModel writes cached pictures into and
                // clearPictureCache deletes.
                filePath = OperateSdk.getOptions().getMainDir() + File.separator + "pictures" + File.separator + picName;
                intent.putExtra("image_uri", getShareUri(getActivity(), new File(filePath)).toString());
            }
        } else {
            intent.putExtra("shareData", shareData);
        }
        intent.putExtra("shareData", shareData);
        OperateSession session = OperateSession.getInstance();
        intent.putExtra("uid", session.getUserModel().uid);
        intent.putExtra("client_id", session.getConfig().basic.clientId);
        intent.putExtra("access_token", session.getUserModel().accessToken);
        intent.putExtra("device_id", OperateSession.getInstance().getDeviceModel());
        return intent;
    }

    /**
     * Wraps the file in a content URI from the support FileProvider under the authority made of
     * the app package name plus ".operate.FileProvider". That authority must match a provider
     * declared for the app with a path covering the pictures directory, or getUriForFile throws
     * IllegalArgumentException. Read access is then granted to the target package so it can open
     * the URI.
     */
    private Uri getShareUri(Context context, File file) {
        String authority = context.getPackageName() + ".operate.FileProvider";
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        context.grantUriPermission("com.m4399.gamecenter", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    /**
     * Each divider is shown when its side has any picture or detail item, counted from the entity
     * lists passed in rather than from the grid adapters.
     */
    private void updateDividers(
            ArrayList<ShareModel.ItemEntity> picsInternal, ArrayList<ShareModel.ItemEntity> picsExternal,
            ArrayList<ShareModel.ItemEntity> detailsInternal, ArrayList<ShareModel.ItemEntity> detailsExternal) {
        findView(ResourceUtils.getIdByName("m4399_ope_id_share_internal_line")).setVisibility(
                (picsInternal.size() > 0 || detailsInternal.size() > 0) ? View.VISIBLE : View.GONE);
        findView(ResourceUtils.getIdByName("m4399_ope_id_share_external_line")).setVisibility(
                (picsExternal.size() > 0 || detailsExternal.size() > 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Started by upload just before the image request. dismissAndRelease stops the timer and
     * clears both fields, so once success, failure or the timeout has released it, the timeout
     * branch in onTick cannot fire again.
     */
    private void startPicTimer(final Dialog dialog, final AllowSameURLNetworkImageView ivShare, final ResultCallback<Void> callback) {
        // Gives up on the picture once the timer passes the task's threshold
        timer = new TimeMachine(1);
        // threshold is 10 seconds; onTick compares it with the seconds elapsed.
        timerTask = new TimeMachine.AbsoluteConditionTask(10) {
            @Override
            public void onTick(boolean active, long now, long elapsedSec, long tickSec) {
                if (elapsedSec >= threshold) {
                    ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_share_pic_down_error"));
                    dismissAndRelease(dialog, ivShare);
                    callback.onResult(AlResult.BAD);
                }
            }
        };
        timer.addTickListener(timerTask);
        timer.startImmediately();
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId("m4399_ope_share_layout");
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void initViews() {
        // Window changes run only while attached: no transition animation, the dialog background
        // drawable, and a portrait lock that onDestroy undoes.
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
            getActivity().getWindow().setBackgroundDrawableResource(ResourceUtils.getDrawableId("m4399_ope_share_dialog_bg"));
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The presenter must exist before showPics and the delayed task below, since both call
        // into it.
        presenter = new ShareController(this);

        TextView shareTitle = findView(ResourceUtils.getIdByName("m4399_ope_id_tv_share_title"));
        shareTitle.setText(shareEntity.title);
        internalGrid = findView(ResourceUtils.getIdByName("m4399_ope_id_gv_share_internal"));
        // Detail channels take precedence; the picture list is shown only when the matching detail
        // list is empty, and the external grid makes the same choice.
        ArrayList<ShareModel.ItemEntity> internalItems = shareEntity.detailsInternal.size() > 0
                ? shareEntity.detailsInternal : shareEntity.picsInternal;
        internalAdapter = new ShareChannelAdapter(internalGrid, internalItems, ShareItemHolder.class, ResourceUtils.getLayoutId("m4399_ope_share_channel_item"));
        internalGrid.setAdapter(internalAdapter);
        externalGrid = findView(ResourceUtils.getIdByName("m4399_ope_id_gv_share_external"));
        ArrayList<ShareModel.ItemEntity> externalItems = shareEntity.detailsExternal.size() > 0
                ? shareEntity.detailsExternal : shareEntity.picsExternal;
        externalAdapter = new ShareChannelAdapter(externalGrid, externalItems, ShareItemHolder.class, ResourceUtils.getLayoutId("m4399_ope_share_channel_item"));
        externalGrid.setAdapter(externalAdapter);
        updateDividers(shareEntity.picsInternal, shareEntity.picsExternal, shareEntity.detailsInternal, shareEntity.detailsExternal);
        TextView shareCancel = findView(ResourceUtils.getIdByName("m4399_ope_id_tv_share_cancel"));
        // Cancel closes the hosting activity directly.
        shareCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        // shareEntity can not be null.
        final ArrayList<ShareModel.ItemEntity> internalItems1 = shareEntity.detailsInternal.size() > 0
                ? shareEntity.detailsInternal : shareEntity.picsInternal;
        final ArrayList<ShareModel.ItemEntity> externalItems1 = shareEntity.detailsExternal.size() > 0
                ? shareEntity.detailsExternal : shareEntity.picsExternal;
        // The click handlers capture these lists, so a tapped position maps to the same item the
        // adapter was built from.
        showPics(shareEntity, internalItems1, externalItems1);

        // Posted 300 ms later on the cancel view's handler; when the entity has only picture
        // channels, it is handed to the presenter's submitShare with no tap needed.
        shareCancel.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPicOnly()) {
                    presenter.submitShare(ShareDialogFragment.this, shareEntity);
                }
            }
        }, 300);
    }

    @Override
    protected boolean isReady() {
        // Pulls the entity from the arguments before deferring to the base check; a missing bundle
        // leaves shareEntity as it was, which is null on first use.
        Bundle bundle = getArguments();
        if (bundle != null) {
            Serializable entity = bundle.getSerializable(SHARE_ENTITY_KEY);
            shareEntity = (ShareModel.ShareEntity) entity;
        }
        return super.isReady();
    }

    @Override
    public void onExit() {
        super.onExit();
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Installs the click routing. Internal taps always go to shareTo with the item's func.
     * External taps branch on func: "make" asks the presenter to share the entity, "save" passes
     * the current shareBitmap to saveImage, and any other value goes to shareTo.
     */
    @Override
    public void showPics(final ShareModel.ShareEntity entity,
                         final ArrayList<ShareModel.ItemEntity> internalItems,
                         final ArrayList<ShareModel.ItemEntity> externalItems) {
        internalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                presenter.shareTo(internalItems.get(position).func, entity);
            }
        });
        externalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // func comes from ItemEntity.parse through optString, so it is not null here; a
                // missing func arrives as an empty string and falls through to shareTo.
                String func = externalItems.get(position).func;
                if (func.equals("make")) {
                    presenter.share(entity);
                } else if (func.equals("save")) {
                    presenter.saveImage(getContext(), shareBitmap, entity);
                } else {
                    presenter.shareTo(func, entity);
                }
            }
        });
    }

    @Override
    public void showToast(String msg) {
        ActivityUtils.showToast(msg);
    }

    /**
     * Loads the picture at entity.url into the share image view. An empty or null URL fails at
     * once with the error toast, picLoaded false and BAD. Otherwise the progress dialog and
     * timeout timer start first, then the loader runs; success is handled inside the bitmap
     * transform and failure in the loader callback, and each ends by calling dismissAndRelease.
     */
    @Override
    public void upload(final ShareModel.ShareEntity entity, final ResultCallback<Void> callback) {
        if (TextUtils.isEmpty(entity.url)) {
            ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_share_pic_down_error"));
            picLoaded = false;
            callback.onResult(AlResult.BAD);
        } else {
            final AllowSameURLNetworkImageView ivShare = findView(ResourceUtils.getIdByName("m4399_ope_id_niv"));
            final ProgressDialog progressDialog = ProgressDialog.createAndShow(
                    getActivity(), ResourceUtils.getStringId("m4399_ope_share_pic_progress"));
            startPicTimer(progressDialog, ivShare, callback);
            ImageLoader.create(3)
                    .load(entity.url).transform(new ImageLoader.BitmapTransform[]{new ImageLoader.BitmapTransform() {
                @Override
                public Drawable transform(BitmapDrawable input) {
                    // Success work happens here because the transform is where the decoded bitmap
                    // is available: the raw bitmap is kept and cached under its URL through the
                    // presenter, and the 8 dp corner radius applies only to the drawable that is
                    // displayed.
                    shareBitmap = input.getBitmap();
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(ResourceUtils.getResources2(), shareBitmap);
                    drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, ResourceUtils.getResources2().getDisplayMetrics()));
                    drawable.setAntiAlias(true);
                    drawable.setDither(true);
                    presenter.cacheBitmap(entity.url, shareBitmap);
                    picLoaded = true;
                    // The caller is told OK before the progress dialog closes and the placeholder
                    // layout is hidden.
                    callback.onResult(AlResult.OK);
                    dismissAndRelease(progressDialog, ivShare);
                    findView(ResourceUtils.getIdByName("m4399_ope_id_ll_placeholder")).setVisibility(View.GONE);
                    return drawable;
                }
            }}).callback(new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_share_pic_down_error"));
                    picLoaded = false;
                    callback.onResult(AlResult.BAD);
                    dismissAndRelease(progressDialog, ivShare);
                }
            }).into(ivShare);
        }
    }

    @Override
    public void onUploaded(ShareModel.ShareEntity entity) {
        internalAdapter = new ShareChannelAdapter(internalGrid, entity.picsInternal, ShareItemHolder.class, ResourceUtils.getLayoutId("m4399_ope_share_channel_item"));
        externalAdapter = new ShareChannelAdapter(externalGrid, entity.picsExternal, ShareItemHolder.class, ResourceUtils.getLayoutId("m4399_ope_share_channel_item"));
        internalGrid.setAdapter(internalAdapter);
        externalGrid.setAdapter(externalAdapter);
        findView(ResourceUtils.getIdByName("m4399_ope_id_share_internal_line")).setVisibility(
                entity.picsInternal.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void shareTo(String func, ShareModel.ShareEntity entity) {
        if (!PackageUtils.isGameCenterInstalled()) {
            DownloadHelper.downloadGame(getActivity(), ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_game_box_down_msg_ask")), false);
            return;
        }
        // entity.config is the share data string that buildShareIntent puts in the intent.
        Intent shareIntent = buildShareIntent(func, entity.config);
        if (!PackageUtils.canResolve(shareIntent)) {
            DownloadHelper.downloadGame(getActivity(), ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_game_box_update")), true);
            return;
        }
        switch (func) {
            case "qq":
            case "qzone":
                if (!PackageUtils.isQqInstalled()) {
                    ActivityUtils.showToast(entity.notQQ);
                    return;
                }
                break;
            case "wxhy":
            case "wxpyq":
                if (!PackageUtils.isWeChatInstalled()) {
                    ActivityUtils.showToast(entity.notWeChat);
                    return;
                }
                break;
            default:
                break;
        }
        // Request code 0; onActivityResult does not check it.
        if (PackageUtils.isActivityAlive(getActivity()))
            startActivityForResult(shareIntent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finishActivity();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onDestroy() {
        if (PackageUtils.isActivityAlive(getActivity())) {
            getActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onDestroy();
    }

    /**
     * Called from the timeout, the success transform and the failure callback. Because it clears
     * timer and timerTask after stopping them, later calls only dismiss the dialog and release the
     * view; ivShare must be non-null.
     */
    public void dismissAndRelease(Dialog dialog, AllowSameURLNetworkImageView ivShare) {
        if (dialog != null) {
            dialog.dismiss();
        }
        ivShare.release();
        if (timer != null && timerTask != null) {
            timer.stop();
            timer.removeTickListener(timerTask);
            timer = null;
            timerTask = null;
        }
    }
}
