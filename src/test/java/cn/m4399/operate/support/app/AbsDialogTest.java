/*
 * Checks the order of steps inside a dialog's show. An anonymous ConfirmDialog subclass overrides
 * the initView hook, and when that hook runs the positive button must already exist with its text
 * set. The hook stores the view it finds in a one-element array. After show() returns, the test
 * reads that array and the message text.
 */
package cn.m4399.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbsDialogTest {

    @Before
    public void initSdk() {
        // Runs before each test so the SDK is set up with the Robolectric application before any
        // dialog is built.
        OperateSdk.init(new OperateSdk.Options(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void showRunsTheContentHookAfterTheButtonsAreSet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous subclass hand the view out, since a captured
        // local must stay effectively final.
        final TextView[] positiveSeenByContentHook = new TextView[1];
        ConfirmDialog dialog = new ConfirmDialog(activity,
                new AbsDialog.Params().setTitle2("提示").setPositiveButton("确定", null), "服务器维护中") {
            @Override
            protected void initView() {
                // Calling super first keeps the base dialog's own view setup before the lookup
                // below.
                super.initView();
                positiveSeenByContentHook[0] = findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive"));
            }
        };

        dialog.show();

        TextView message = dialog.findViewById(ResourceUtils.getIdByName("m4399_component_tv_message"));
        assertEquals("服务器维护中", message.getText().toString());
        // A non-null value shows the button view already existed when the hook ran, not only after
        // show() returned.
        assertNotNull(positiveSeenByContentHook[0]);
        assertEquals("确定", positiveSeenByContentHook[0].getText().toString());
    }
}
