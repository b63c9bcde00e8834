/*
 * Parses minimal JSON answers into a VerifyModel and checks which dialog type each server type
 * yields. Under type 0 the url decides between captcha and SMS; 1 gives the default, 2 confirm and
 * 3 alert, and the unknown 9 falls back to the default.
 */
package cn.m4399.operate.account.verify;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class VerifyModelTest {

    private static int type(int serverType, String url) throws Exception {
        VerifyModel model = new VerifyModel();
        model.parse(new JSONObject().put("type", serverType).put("url", url), "");
        return model.type;
    }

    @Test
    public void theServerTypeChoosesTheVerifyDialog() throws Exception {
        assertEquals(VerifyModel.TYPE_CAPTCHA, type(0, "https://host/captcha.html"));
        assertEquals(VerifyModel.TYPE_SMS, type(0, "https://host/click-get.html?id=1"));
        assertEquals(VerifyModel.TYPE_DEFAULT, type(1, ""));
        assertEquals(VerifyModel.TYPE_CONFIRM, type(2, ""));
        assertEquals(VerifyModel.TYPE_ALERT, type(3, ""));
        assertEquals(VerifyModel.TYPE_DEFAULT, type(9, ""));
    }
}
