/*
 * Parses the server's one-key login config. isSuccess gates the response, then parse decrypts the
 * Base64 DES-CBC "config" string. It copies the per-provider app ids, secrets and API URLs, plus
 * the "provider" object, whose arrays list provider names for each major service. After parsing,
 * the object works as a cursor: getServiceType records the major service and maps the provider at
 * index to a minor type. hasNextP3rd and nextP3rd move through the remaining providers for that
 * major, recycle returns to the first, and valid reports whether a provider object was parsed.
 */
package cn.m4399.operate.account.onekey.main;

import android.support.annotation.NonNull;
import android.util.Base64;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client config, to unpack sensitive information.
 */
public class ClientConfig implements ResponseParser, Serializable {
    /**
     * Keyed first by lower-case operator name, then by a provider name from the provider list. For
     * example, "unicom" with provider LoginImpl.SERVICE_WO yields "WoUnicom", the string that
     * MNC.loginImpl turns into a login implementation.
     */
    private static final ChainedMap<String, MinorTypes> MinorTypes = new ChainedMap<String, ClientConfig.MinorTypes>()
            .chain("mobile", new MinorTypes().chain(LoginImpl.SERVICE_CMCC, "CmMobile").chain("tianyi", "CtMobile"))
            .chain("unicom", new MinorTypes().chain(LoginImpl.SERVICE_CMCC, "CmUnicom").chain(LoginImpl.SERVICE_WO, "WoUnicom"))
            .chain("telecom", new MinorTypes().chain(LoginImpl.SERVICE_CMCC, "CmTelecom").chain("tianyi", "CtTelecom"));

    private static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";
    private static final String CHARSETS = "utf-8";
    private static final byte[] IV = {};
    private static final int BASE64_MODE = Base64.NO_WRAP;
    private static final long serialVersionUID = 5248967882356067238L;
    private static final String SECRET_CONFIG_DECRYPT = "";
    private String ctKey;
    private String ctSecret;
    private String ctApi;

    private String woKey;
    private String woSecret;
    private String woApi;

    private String cmId;
    private String cmKey;
    private String cmApi;

    private JSONObject providers;
    /**
     * Position in the provider array of the current major. It starts at 0 and is changed only by
     * nextP3rd and recycle.
     */
    private int index;
    /**
     * Service name set by getServiceType and read by hasNextP3rd, so getServiceType has to run
     * first.
     */
    private String major;

    /**
     * Analysis the ciphertext to clear text
     *
     * @param src the secret
     * @return clear text
     */
    private String decrypt(String src) {
        try {
            // Every backslash is removed before Base64 decoding; the regex \\\\ matches one
            // literal backslash.
            src = src.replaceAll("\\\\", "");
            DESKeySpec dks = new DESKeySpec(SECRET_CONFIG_DECRYPT.getBytes(CHARSETS));
            SecretKey securekey = SecretKeyFactory.getInstance("DES").generateSecret(dks);
            IvParameterSpec iv = new IvParameterSpec(IV);
            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            cipher.init(Cipher.DECRYPT_MODE, securekey, iv);
            byte[] results = cipher.doFinal(Base64.decode(src.getBytes(CHARSETS),
                    BASE64_MODE));
            return new String(results, CHARSETS);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields an empty JSON object, so parse finds no provider object and valid
            // then returns false.
            return "{}";
        }
    }

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        // The code parameter is not read. Success requires data's "code" to be 100 and its
        // "result" to be non-empty.
        return new JsonChecker().equalsTo(100, "code")
                .notEmpty("result")
                .check(data);
    }

    /**
     * Check whether the client config is valid.
     *
     * @return ture, valid; false, invalid.
     */
    boolean valid() {
        return providers != null;
    }

    @Override
    public void parse(JSONObject result) {
        try {
            String config = decrypt(result.optString("config"));
            JSONObject obj = new JSONObject(config);
            // Parse client-id
            JSONObject apps = obj.optJSONObject("app");
            // Sections missing from the decrypted object leave the matching fields untouched,
            // which means null on a fresh instance.
            if (apps != null) {
                JSONObject app = apps.optJSONObject("tianyi");
                if (app != null) {
                    ctKey = app.optString("appId");
                    ctSecret = app.optString("secret");
                }
                app = apps.optJSONObject(LoginImpl.SERVICE_WO);
                if (app != null) {
                    woKey = app.optString("appId");
                    woSecret = app.optString("secret");
                }
                app = apps.optJSONObject(LoginImpl.SERVICE_CMCC);
                if (app != null) {
                    cmId = app.optString("appId");
                    cmKey = app.optString("secret");
                }
            }

            JSONObject apis = obj.optJSONObject("api");
            if (apis != null) {
                ctApi = apis.optString("tianyi");
                woApi = apis.optString(LoginImpl.SERVICE_WO);
                cmApi = apis.optString(LoginImpl.SERVICE_CMCC);
            }

            providers = obj.optJSONObject("provider");
        } catch (JSONException e) {
            // Only reached when the decrypted text is not JSON; providers then keeps its earlier
            // value.
            e.printStackTrace();
        }
    }

    /**
     * Whether another third-party service is configured for the current major type.
     *
     * @return True: has next service to identify; False: already on the last one or no provider list.
     */
    public boolean hasNextP3rd() {
        if (providers != null) {
            JSONArray minorTypes = providers.optJSONArray(major);
            // True while an entry exists after index. With three providers, index 1 gives 2 > 1,
            // which is true, and index 2 gives false.
            return minorTypes != null && minorTypes.length() - 1 > index;
        }
        return false;
    }

    /**
     * Step to next third service provider.
     */
    public void nextP3rd() {
        // There is no bounds check here; hasNextP3rd is the test to make before stepping.
        ++index;
    }

    /**
     * Reset to the first third-party service.
     */
    public void recycle() {
        index = 0;
    }

    /**
     * Get corresponding minor service type with the major service name.
     *
     * @param major lower-case MNC name, e.g. 'mobile'
     * @return minor service type such as 'CmMobile', or empty.
     */
    public String getServiceType(String major) {
        // Translates the operator name to its service name through MNC.MajorTypes, for example
        // "telecom" to "tianyi". This also sets the major that hasNextP3rd uses.
        String mt = MNC.MajorTypes.get(major);
        if (mt != null && providers != null) {
            this.major = mt;
            ChainedMap<String, String> mn = MinorTypes.get(major);
            // This local shadows the providers field.
            JSONArray providers = this.providers.optJSONArray(mt);
            if (mn != null && providers != null && providers.length() > 0) {
                // With "telecom", index 0 and a "tianyi" list whose first entry is "tianyi", the
                // result is "CtTelecom". A provider name that is not in the inner map gives the
                // empty fallback.
                return mn.opt(providers.optString(index, ""), "");
            }
        }
        return "";
    }

    public String ctKey() {
        return ctKey;
    }

    public String ctSecret() {
        return ctSecret;
    }

    public String ctApi() {
        return ctApi;
    }

    public String woKey() {
        return woKey;
    }

    public String woSecret() {
        return woSecret;
    }

    public String woApi() {
        return woApi;
    }

    public String cmId() {
        return cmId;
    }

    public String cmKey() {
        return cmKey;
    }

    public String cmApi() {
        return cmApi;
    }

    // Keeps secret values out of logs
    private static String mask(String value) {
        // Null stays null, so an unset secret can be told apart from a set one in the output.
        return value == null ? null : "***";
    }

    @NonNull
    @Override
    public String toString() {
        return "ClientConfig{" + "ctKey='" + ctKey + '\''
                + ", ctSecret='" + mask(ctSecret) + '\''
                + ", ctApi='" + ctApi + '\''
                + ", woKey='" + woKey + '\''
                + ", woSecret='" + mask(woSecret) + '\''
                + ", woApi='" + woApi + '\''
                + "" + cmId + '\''
                + ", cmKey='" + mask(cmKey) + '\''
                + ", cmApi='" + cmApi + '\''
                + ", providers=" + providers + '}';
    }

    private static final class MinorTypes extends ChainedMap<String, String> {
        @Override
        public MinorTypes chain(String k, String v) {
            super.chain(k, v);
            return this;
        }
    }
}
