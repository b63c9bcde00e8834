/*
 * Opens the share screen and relays share actions between a ShareView and the static ShareModel
 * helpers. showShareDialog shows a progress dialog and fetches the share entity. It then either
 * starts OperateActivity hosting ShareDialogFragment with that entity or toasts the result
 * message. The instance methods work on an entity already loaded: upload results come back through
 * the view, which then shows the pictures, while caching, saving and platform sharing are each
 * passed on in a single call.
 */
package cn.m4399.operate.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;

/*
    Mediate(Proxy) between UI widgets(ShareView) and business logic(ShareModel).
 */
public class ShareController {
    /**
     * The view that performs uploads and shows results; every callback in this class reports back
     * to it.
     */
    private final ShareView shareView;

    public ShareController(ShareView shareView) {
        this.shareView = shareView;
    }

    public static void showShareDialog(final Activity activity) {
        final Dialog dialog = new ProgressDialog(activity, ResourceUtils.getStringId("m4399_ope_loading"));
        dialog.show();

        ShareModel.requestShareInfo(new ResultCallback<ShareModel.ShareEntity>() {
            @Override
            public void onResult(AlResult<ShareModel.ShareEntity> result) {
                dialog.dismiss();
                ShareModel.ShareEntity share = result.data();

                // The && short-circuits, so the entity's lists are read only after a successful
                // result; a success whose four lists are all empty still falls through to the
                // toast.
                if (result.success() && (share.picsInternal.size() > 0
                        || share.picsExternal.size() > 0
                        || share.detailsInternal.size() > 0
                        || share.detailsExternal.size() > 0)) {
                    AbsActivity.builder(activity, OperateActivity.class)
                            .withFragment(ShareDialogFragment.class)
                            .putSerializable(ShareDialogFragment.SHARE_ENTITY_KEY, share)
                            .start();
                } else {
                    ActivityUtils.showToast(result.message());
                }
            }
        });
    }

    void share(final ShareModel.ShareEntity shareEntity) {
        shareView.upload(shareEntity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // On success the view is told about the upload before the internal and external
                // picture lists are shown.
                if (result.success()) {
                    shareView.onUploaded(shareEntity);
                    shareView.showPics(shareEntity, shareEntity.picsInternal, shareEntity.picsExternal);
                }
            }
        });
    }

    void submitShare(AbsFragment fragment, ShareModel.ShareEntity entity) {
        shareView.upload(entity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {}
        });
    }

    void cacheBitmap(String url, Bitmap bitmap) {
        // Clearing comes first, so the cache is emptied of earlier entries before this url's
        // bitmap is stored.
        ShareModel.clearPictureCache();
        ShareModel.saveBitmapToCache(url, bitmap);
    }

    void saveImage(Context ctx, Bitmap bitmap, final ShareModel.ShareEntity entity) {
        ShareModel.saveToGallery(ctx, bitmap, entity.url, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                shareView.showToast(result.success() ? entity.saveSuccess : entity.saveFail);
            }
        });
    }

    void shareTo(String platform, ShareModel.ShareEntity entity) {
        shareView.shareTo(platform, entity);
    }
}
