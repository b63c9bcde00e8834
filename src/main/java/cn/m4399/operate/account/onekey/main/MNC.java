/*
 * Classifies the SIM operator code into Mobile, Unicom, Telecom or Other. Each constant supplies
 * resource ids for its name, default logo and privacy text, and Other returns 0 for each.
 * MajorTypes maps lower-case constant names to the service names that key ClientConfig's provider
 * lists. loginImpl turns a minor type chosen by ClientConfig into a LoginImpl, and Other overrides
 * it to return null.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.CmLoginImpl;
import cn.m4399.operate.TianyiLogin;
import cn.m4399.operate.account.onekey.wo.WoLoginProvider;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;

/**
 * Enum mobile network, to helps login continue for all three major operators.
 */
public enum MNC {
    Mobile {
        public int displayName() {
            return ResourceUtils.getStringId("m4399_login_sp_mobile");
        }

        public int defaultAppLogo() {
            return ResourceUtils.getDrawableId("m4399_mobile_account_default_app_logo");
        }

        public int privacyProtocol() {
            return ResourceUtils.getStringId("m4399_login_privacy_protocol_mobile");
        }
    },
    Unicom {
        public int displayName() {
            return ResourceUtils.getStringId("m4399_login_sp_unicom");
        }

        public int defaultAppLogo() {
            return ResourceUtils.getDrawableId("unicom_account_default_app_logo");
        }

        public int privacyProtocol() {
            return ResourceUtils.getStringId("m4399_login_privacy_protocol_unicom");
        }
    },
    Telecom {
        public int displayName() {
            return ResourceUtils.getStringId("m4399_login_sp_telecom");
        }

        public int defaultAppLogo() {
            return ResourceUtils.getDrawableId("ct_account_default_app_logo");
        }

        public int privacyProtocol() {
            return ResourceUtils.getStringId("m4399_login_privacy_protocol_telecom");
        }
    },
    Other {
        @Override
        public int displayName() {
            return 0;
        }

        @Override
        public int defaultAppLogo() {
            return 0;
        }

        @Override
        public int privacyProtocol() {
            return 0;
        }

        // Other never builds a login, whatever minor type is passed.
        public LoginImpl loginImpl(String minor) {
            return null;
        }
    };

    /**
     * The keys equal name().toLowerCase() of the constants, which mnType and
     * ClientConfig.getServiceType rely on. Other has no entry.
     */
    public static final ChainedMap<String, String> MajorTypes = new ChainedMap<String, String>()
            .chain("mobile", LoginImpl.SERVICE_CMCC)
            .chain("unicom", LoginImpl.SERVICE_WO)
            .chain("telecom", "tianyi");

    /**
     * Get the operator code of the current SIM card.
     *
     * @return the SIM operator code, or empty if there is no telephony service.
     */
    public static String value() {
        TelephonyManager tm = (TelephonyManager) OperateSdk.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator gives the SIM's MCC plus MNC, such as "46001".
        return tm != null ? tm.getSimOperator() : "";
    }

    /**
     * Get the current MNC.
     * <ul>
     * <li>Mobile : 46000,46002,46004,46007
     * <li>Unicom : 46001,46006,46009
     * <li>Telecom : 46003,46005,46011
     * </ul>
     *
     * @return The current MNC.
     */
    public static MNC current() {
        // Any code outside the three lists, including an empty one, gives Other. For example,
        // "46011" gives Telecom.
        String mnc = value();
        Logger.debugFormat("", mnc);
        if ("46000".equals(mnc) || "46002".equals(mnc) || "46004".equals(mnc)
                || "46007".equals(mnc)) {
            return Mobile;
        } else if ("46001".equals(mnc) || "46006".equals(mnc) || "46009".equals(mnc)) {
            return Unicom;
        } else if ("46003".equals(mnc) || "46005".equals(mnc) || "46011".equals(mnc)) {
            return Telecom;
        }
        return Other;
    }

    public static String mnType() {
        String mnc = current().name().toLowerCase();
        // Other lowers to "other", which MajorTypes lacks, so the "unknown" fallback applies.
        return MajorTypes.opt(mnc, "unknown");
    }

    public static String mnType(String mnc) {
        // Uses the same code lists as current. A code added to one method but not the other makes
        // mnType() and mnType(value()) disagree.
        if ("46000".equals(mnc) || "46002".equals(mnc) || "46004".equals(mnc)
                || "46007".equals(mnc)) {
            return LoginImpl.SERVICE_CMCC;
        } else if ("46001".equals(mnc) || "46006".equals(mnc) || "46009".equals(mnc)) {
            return LoginImpl.SERVICE_WO;
        } else if ("46003".equals(mnc) || "46005".equals(mnc) || "46011".equals(mnc)) {
            return "tianyi";
        } else {
            return "unknown";
        }
    }

    public static void showP3rdAndMNC(Activity activity, int type) {
        // type is a string resource id for the provider. Both names go into the
        // m4399_login_3rd_info format, and the result is used only for debug logging.
        String mnc = ResourceUtils.getString3(current().displayName());
        String mt = ResourceUtils.getString3(type);
        Logger.debug(ResourceUtils.getFormattedString(
                ResourceUtils.getStringId("m4399_login_3rd_info"), new Object[]{mnc, mt}));
    }

    /**
     * Each of these returns a resource id resolved by name at call time; 0 means none, as in
     * Other.
     */
    public abstract int displayName();

    public abstract int defaultAppLogo();

    public abstract int privacyProtocol();

    public LoginImpl loginImpl(String minor) {
        // A switch on a String throws NullPointerException for null, so minor must not be null.
        // The empty string from ClientConfig.getServiceType and any unknown type give null.
        switch (minor) {
            // These labels must match the values in ClientConfig's MinorTypes map.
            case "CmMobile":
            case "CmUnicom":
            case "CmTelecom":
                return new CmLoginImpl(minor);
            case "CtMobile":
            case "CtTelecom":
                return new TianyiLogin(minor);
            case "WoUnicom":
                return new WoLoginProvider();
            default:
                return null;
        }
    }
}
