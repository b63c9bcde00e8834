/*
 * Checks that a paid-check start stops init at an OperateActivity check screen: its item list has
 * three rows, the first saying the network is connected and the second saying the game box is
 * missing with a visible install action, while login init stays undone.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ResourceUtils;

import game.FacadeExample;

@RunWith(RobolectricTestRunner.class)
public class PadCheckTest {

    /**
     * Reads the text of a TextView found by resource name inside one row.
     */
    static String text(View item, String id) {
        return ((TextView) item.findViewById(ResourceUtils.getIdByName(id))).getText().toString();
    }

    @Test
    public void initStopsAtTheCheckScreenWhichSaysTheGameBoxIsMissing() throws Exception {
        OperateActivity check = FacadeExample.startPaidCheck();

        LinearLayout steps = check.findViewById(ResourceUtils.getIdByName("m4399_pad_id_ll_item"));
        // Three rows in all; only the first two are checked.
        assertEquals(3, steps.getChildCount());
        assertEquals("网络已连接", text(steps.getChildAt(0), "m4399_pad_tv_title"));
        View box = steps.getChildAt(1);
        assertEquals("未安装游戏盒，请先安装", text(box, "m4399_pad_tv_title"));
        assertEquals("立即安装", text(box, "m4399_pad_tv_set_action"));
        assertEquals(View.VISIBLE, box.findViewById(ResourceUtils.getIdByName("m4399_pad_tv_set_action")).getVisibility());
        assertFalse(LoginInitializer.isInitialized());
    }
}
