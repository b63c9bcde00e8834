/*
 * Drives the screenshot share path. A content provider registered under the MediaStore authority
 * answers image queries with one fresh screenshot row, and a change notification on the external
 * images URI leads to a banner window. Clicking the banner's positive action opens a ShareDialog.
 * The banner is a window root, not a dialog, so the test scans the views that Robolectric's window
 * manager shadow keeps. With no sharing app installed, the channel grid has one entry and the tip
 * is hidden.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotShareWatcherTest {

    /** The device's images: one screenshot, just taken. */
    public static class Media extends ContentProvider {
        static final String SCREENSHOT = "/sdcard/Pictures/Screenshots/Screenshot_20240101.png";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns follow the caller's projection, so whatever column set is asked
            // for gets exactly one row.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // DATA gets the screenshot path and DATE_ADDED the current time in seconds, so the
                // row reads as added now; every other column gets 7.
                row[i] = projection[i].equals(MediaStore.Images.ImageColumns.DATA) ? SCREENSHOT
                        : projection[i].equals(MediaStore.Images.ImageColumns.DATE_ADDED) ? System.currentTimeMillis() / 1000
                        : 7;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aNewScreenshotShowsTheBannerWhichOpensTheShareDialog() throws Exception {
        // Registered before the game starts, so the game's MediaStore queries reach Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        HostGameActivity game = ExampleGame.start();

        // This is the change a new image would cause, and the wait below checks that it leads to
        // the banner.
        game.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        ShadowWindowManagerImpl windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        int share = ResourceUtils.getIdByName("m4399_ope_id_banner_action_positive");
        // The banner appears later, so the looper runs for up to five seconds until some window
        // root holds the share action.
        ExampleGame.runUntil(() -> find(windows.getViews(), share) != null, 5000);
        View action = find(windows.getViews(), share);
        assertTrue(action != null);

        action.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog);
        // No sharing app on this device: the game box zone alone.
        GridView channels = dialog.findViewById(ResourceUtils.getIdByName("m4399_ope_share_gv_channel"));
        assertEquals(1, channels.getAdapter().getCount());
        assertEquals(View.GONE, dialog.findViewById(ResourceUtils.getIdByName("m4399_ope_share_tv_tip")).getVisibility());
    }

    /**
     * Returns the first view with the id under any root, in list order, or null when no root has
     * one.
     */
    private static View find(List<View> roots, int id) {
        for (View root : roots) {
            View v = root.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }
}
