/*
 * Shows a dialog that previews an image and offers share targets for it. With no file path, the
 * preview becomes a tap target that starts a gallery pick on the host Activity, and the tip and
 * mask views are shown. With a path, the image itself is displayed. The channel grid always lists
 * the game store entry and adds QQ, Weibo and WeChat only for installed packages. A tap is matched
 * back to its channel by comparing the item's localized name. Sharing sends an ACTION_SEND image
 * intent whose stream is a MediaStore content URI, found or inserted for the file.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
class ShareDialog extends Dialog {
    /**
     * The pick result goes to the Activity's onActivityResult, not to this dialog.
     */
    private final static int REQUEST_PICK_IMAGE = 8888;
    /**
     * Explicit share screens, targeted by component name in shareToApp.
     */
    private static final String WECHAT_SHARE_ACTIVITY = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    private static final String QQ_JUMP_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity";
    /**
     * Made visible only when there is no file to share.
     */
    private final View maskView;
    private final ImageView pictureView;

    ShareDialog(@NonNull final Activity context, final String shareFilePath) {
        super(context, ResourceUtils.getStyleId("m4399.Theme.Dialog.Base"));

        // Only touches outside the dialog are ignored; the close button dismisses it.
        setCanceledOnTouchOutside(false);

        View contentView = LayoutInflater.from(context)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_share_dialog"), null, false);
        setContentView(contentView);

        ImageView closeView = contentView.findViewById(
                ResourceUtils.getIdByName("m4399_ope_share_iv_close"));

        pictureView = contentView.findViewById(ResourceUtils.getIdByName("m4399_ope_share_iv_pic"));

        View tipView = contentView.findViewById(
                ResourceUtils.getIdByName("m4399_ope_share_tv_tip"));
        // The tip shows only when the path is null or empty.
        tipView.setVisibility(TextUtils.isEmpty(shareFilePath) ? View.VISIBLE : View.GONE);

        final GridView channelView = contentView.findViewById(ResourceUtils.getIdByName("m4399_ope_share_gv_channel"));
        maskView = contentView.findViewById(ResourceUtils.getIdByName("m4399_ope_share_view_channel_mask"));

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // pictureView and maskView must already be assigned, because both setup calls use them.
        setupImagePicker(context, shareFilePath);
        setupChannels(context, shareFilePath, channelView);
    }

    private void setupImagePicker(@NonNull final Activity activity, String shareFilePath) {
        if (TextUtils.isEmpty(shareFilePath)) {
            pictureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pickIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    activity.startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
                }
            });

            maskView.setVisibility(View.VISIBLE);
        } else {
            Uri contentUri = null;
            // From API 29 the preview is loaded through a MediaStore content URI for the file;
            // earlier versions use a file URI built from the path.
            if (Build.VERSION.SDK_INT >= 29) {
                contentUri = getMediaUri(activity, new File(shareFilePath));
            } else {
                contentUri = Uri.fromFile(new File(shareFilePath));
            }
            pictureView.setImageURI(contentUri);
        }
    }

    private void setupChannels(@NonNull final Activity activity, final String shareFilePath, final GridView channelView) {
        // The game store entry comes first and is always present; each name is paired with its
        // icon's drawable id.
        List<NameCodePair> channels = new ArrayList<>();

        String s = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_share_game_store"));
        channels.add(new NameCodePair(s, ResourceUtils.getDrawableId("m4399_ope_share_gamebox_icon")));
        if (AppUtils.isPackageInstalled("com.tencent.mobileqq")) {
            String s2 = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_share_qq"));
            channels.add(new NameCodePair(s2, ResourceUtils.getDrawableId("m4399_ope_share_qq_icon")));
        }
        if (AppUtils.isPackageInstalled("com.sina.weibo")) {
            String s4 = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_share_WeiBo"));
            channels.add(new NameCodePair(s4, ResourceUtils.getDrawableId("m4399_ope_share_weibo_icon")));
        }
        if (AppUtils.isPackageInstalled("com.tencent.mm")) {
            String s3 = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_share_wechat"));
            channels.add(new NameCodePair(s3, ResourceUtils.getDrawableId("m4399_ope_share_weixin")));
        }

        // One column per entry, so every channel fits on a single row of one to four cells.
        channelView.setNumColumns(channels.size());

        final int layoutId = ResourceUtils.getLayoutId("m4399_ope_share_channel_item");

        //noinspection unchecked
        channelView.setAdapter(new CheckableListAdapter(channelView, channels, ShareItemHolder.class, layoutId));
        channelView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                NameCodePair item = (NameCodePair) parent.getAdapter().getItem(i);
                // The name is compared with the same string resource used to build the list, so
                // the two texts match as long as both are resolved from that resource.
                if (item.name.equals(ResourceUtils.getString3(
                        ResourceUtils.getStringId("m4399_ope_share_game_store")))) {
                    // The path is passed on even when empty, i.e. when no image was chosen.
                    new GameBoxLauncher().withZonePublish(shareFilePath).
                            showOnUiThread(activity);
                } else if (item.name.equals(ResourceUtils.getString3(
                        ResourceUtils.getStringId("m4399_ope_share_qq")))) {
                    // Installation is checked again at tap time, so a package removed after the
                    // dialog opened shows a toast instead of launching.
                    if (PackageUtils.isQqInstalled()) {
                        shareToApp(activity, "com.tencent.mobileqq", QQ_JUMP_ACTIVITY, shareFilePath);
                    } else {
                        ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_share_install_qq_worn"));
                    }
                } else if (item.name.equals(ResourceUtils.getString3(
                        ResourceUtils.getStringId("m4399_ope_share_WeiBo")))) {

                    if (PackageUtils.isWeiboInstalled()) {
                        // Weibo is targeted by package rather than a fixed component, so the
                        // system resolves which of its activities receives the send.
                        activity.startActivity(createShareIntent(activity, shareFilePath)
                                .setPackage("com.sina.weibo"));
                    } else {
                        ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_share_install_WeiBo"));
                    }
                } else if (item.name.equals(ResourceUtils.getString3(
                        ResourceUtils.getStringId("m4399_ope_share_wechat")))) {
                    if (PackageUtils.isWeChatInstalled()) {
                        shareToApp(activity, "com.tencent.mm", WECHAT_SHARE_ACTIVITY, shareFilePath);
                    } else {
                        ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_share_install_wechat_worn"));
                    }
                }
            }
        });
    }

    /**
     * Sends the image to one named activity inside the given package.
     */
    private void shareToApp(Activity context, String packageName, String shareActivity, String shareFilePath) {
        Intent shareIntent = createShareIntent(context, shareFilePath);
        shareIntent.setComponent(new ComponentName(packageName, shareActivity));
        context.startActivity(shareIntent);
    }

    private Intent createShareIntent(Activity activity, String shareFilePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        // The stream is always a MediaStore content URI, whatever the API level.
        shareIntent.putExtra(Intent.EXTRA_STREAM, getMediaUri(activity, new File(shareFilePath)));
        return shareIntent;
    }

    private Uri getMediaUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();

        Uri contentUri = null;
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{absolutePath}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // _ID is the only projected column, so its index is 0.
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                contentUri = Uri.withAppendedPath(baseUri, "" + id);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        if (contentUri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, absolutePath);
            contentUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return contentUri;
    }

    /**
     * Binds one channel cell: the icon from the pair's drawable id, the text from its name, and a
     * label shown only on the game store cell.
     */
    private static class ShareItemHolder extends ItemHolder<NameCodePair> {
        private ImageView iconView;
        private TextView titleView;
        private TextView labelView;

        @Override
        protected void bindViews(View root) {
            iconView = root.findViewById(ResourceUtils.getIdByName("m4399_ope_share_item_iv"));
            titleView = root.findViewById(ResourceUtils.getIdByName("m4399_ope_share_item_tv"));
            labelView = root.findViewById(ResourceUtils.getIdByName("m4399_ope_share_item_tv_label"));
        }

        @Override
        protected void bindItem(int position, NameCodePair item) {
            iconView.setImageResource(item.code);
            titleView.setText(item.name);
            labelView.setVisibility(item.name.equals(
                    ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_share_game_store")))
                    ? View.VISIBLE : View.GONE);
        }
    }
}
