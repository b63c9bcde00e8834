package cn.m4399.operate.extension.index;

public class UrlParams {
    /**
     * Appends parameters to the url string.
     *
     * @param url    The url, maybe contains query params.
     * @param params The params need to be appended.
     * @return The url with the params appended.
     */
    public static String appendParam(String url, String params) {
        // The params are appended as given, without encoding. Examples with params "y=2": "a"
        // gives "a?y=2", "a?" gives "a?y=2", "a?x=1" gives "a?x=1&y=2".
        StringBuilder sb = new StringBuilder(url);
        if (url.indexOf('?') == -1) {
            // No query string.
            sb.append('?').append(params);
        } else if (url.endsWith("&") || url.endsWith("?")) {
            // Already ends with a separator.
            sb.append(params);
        } else {
            // Needs a separator before the params.
            sb.append('&').append(params);
        }

        return sb.toString();
    }
}
