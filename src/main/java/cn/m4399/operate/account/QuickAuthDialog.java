/*
 * Shows a dialog that lists candidate accounts for quick login and lets the user pick one.
 * onCreate fills in the title, a tip built from the number of accounts, and a list whose rows come
 * from AccountListAdapter. Each row's login button submits that row's AccountInfo and dismisses
 * the dialog, while the close icon cancels it. AccountItemHolder fills each row with an avatar,
 * the uid and a label shown only on the first row. Picking uses dismiss and closing uses cancel,
 * so only closing reaches a listener registered with setOnCancelListener.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.network.ImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

// 快速登录选择框
class QuickAuthDialog extends AlertDialog {
    /**
     * Shared by the adapter and the row click handler, which looks up the chosen account by the
     * row's position.
     */
    final List<AccountInfo> accounts;
    private final String title;

    public QuickAuthDialog(@NonNull Context context, String title, List<AccountInfo> accounts) {
        super(context, ResourceUtils.getStyleId("m4399.Theme.Dialog.Base"));
        this.title = title;
        this.accounts = accounts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtils.getLayoutId("m4399_ope_quick_auth"));

        TextView tvTitle = (TextView) findViewById(
                ResourceUtils.getIdByName("m4399_ope_id_tv_title"));
        tvTitle.setText(title);

        ((TextView) findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_content")))
                .setText(ResourceUtils.getFormattedString(
                        ResourceUtils.getStringId("m4399_ope_account_quick_auth_choice_tip"),
                        new Object[]{accounts.size()}));

        // list view
        ListView accountListView = (ListView) findViewById(
                ResourceUtils.getIdByName("m4399_ope_id_lv"));
        // footer as padding
        LinearLayout padding = new LinearLayout(getContext());
        // applyDimension turns 20dp into pixels for the current screen, e.g. 60px at density 3.0.
        // The empty footer only adds that much space below the last row.
        padding.setPadding(0, 0, 0, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20f, getContext().getResources().getDisplayMetrics()));
        // Added before setAdapter, which older platform versions require for footer views.
        accountListView.addFooterView(padding);

        // Each row is inflated from the quick auth item layout and filled by AccountItemHolder.
        AccountListAdapter adapter = new AccountListAdapter(accountListView, accounts,
                AccountItemHolder.class, ResourceUtils.getLayoutId("m4399_ope_quick_auth_item"));
        accountListView.setAdapter(adapter);

        // Close
        findViewById(ResourceUtils.getIdByName("m4399_ope_id_iv_close"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses cancel rather than dismiss so that an OnCancelListener set by the
                        // caller runs and can report that the user backed out.
                        QuickAuthDialog.this.cancel();
                    }
                });
    }

    /**
     * Extends the checkable adapter only to wire up each row's login button.
     */
    class AccountListAdapter extends CheckableListAdapter<AccountInfo> {
        AccountListAdapter(AbsListView listView, List<AccountInfo> items,
                           Class<? extends ItemHolder<AccountInfo>> holderClass, int layoutId) {
            super(listView, items, holderClass, layoutId);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The base class supplies the row view, which may be recycled from convertView, so the
            // listener is set again on every call to bind it to the current position.
            View v = super.getView(position, convertView, parent);
            v.findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_login"))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Submits the account at this row's position, then uses dismiss, not
                            // cancel, so closing after a pick does not fire the cancel listener.
                            accounts.get(position).submit();
                            QuickAuthDialog.this.dismiss();
                        }
                    });
            return v;
        }
    }

    /**
     * Keeps the avatar, title and label views of one row so that bindItem can fill them without
     * looking them up again.
     */
    private static class AccountItemHolder extends ItemHolder<AccountInfo> {
        private NetworkImageView avatarView;
        private TextView titleView;
        private TextView labelView;

        @Override
        protected void bindViews(View view) {
            avatarView = (NetworkImageView) view.findViewById(
                    ResourceUtils.getIdByName("m4399_ope_id_img_avatar"));
            titleView = (TextView) view.findViewById(
                    ResourceUtils.getIdByName("m4399_ope_id_tv_title"));
            labelView = (TextView) view.findViewById(
                    ResourceUtils.getIdByName("m4399_ope_id_tv_latest_label"));
        }

        @Override
        protected void bindItem(int position, AccountInfo object) {
            AccountInfo item = (AccountInfo) object;
            // The avatar address is taken from getChannel. The default avatar shows while the
            // image loads and also if loading fails, and the loaded bitmap passes through the
            // rounding transform below before it is set on avatarView.
            ImageLoader.create(3).load(item.getChannel()).header("referer", "examplesdk")
                    .placeholder(ResourceUtils.getDrawableId("m4399_ope_avatar_default"))
                    .error(ResourceUtils.getDrawableId("m4399_ope_avatar_default"))
                    .transform(new ImageLoader.BitmapTransform[]{
                            new ImageLoader.BitmapTransform() {
                                @Override
                                public Drawable transform(BitmapDrawable origin) {
                                    Bitmap bitmap = origin.getBitmap();
                                    RoundedBitmapDrawable drawable
                                            = RoundedBitmapDrawableFactory.create(
                                            ResourceUtils.getResources2(), bitmap);
                                    // A radius equal to the full width is more than half of a
                                    // square bitmap's side, so a square avatar is drawn as a
                                    // circle.
                                    drawable.setCornerRadius(bitmap.getWidth());
                                    drawable.setAntiAlias(true);
                                    drawable.setDither(true);
                                    return drawable;
                                }
                            }
                    }).into(avatarView);

            titleView.setText(item.getUid());
            // Only the first row shows the label. INVISIBLE rather than GONE keeps its space, so
            // every row keeps the same layout.
            labelView.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
