/*
 * Wraps the TextUtils checks and copies text to the clipboard. It also builds display texts from
 * string resources formatted with arguments, either parsed as HTML or with styles attached to the
 * inserted arguments.
 */
package cn.m4399.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

/**
 * Text checks and the SDK's formatted, styled and HTML texts.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * With no arguments it returns true; the first null or empty text ends the check with false.
     */
    public static boolean isAllNotEmpty(CharSequence... texts) {
        for (CharSequence text : texts) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    public static void copyToClipboard(String text) {
        ClipboardManager manager = (ClipboardManager) OperateSdk.getAppContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service, the copy is skipped and nothing is reported.
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /**
     * The string resource, formatted with the args, read as HTML.
     */
    public static CharSequence getHtmlText(int resId, Object... args) {
        return Html.fromHtml(ResourceUtils.getFormattedString(resId, args));
    }

    /**
     * The string resource formatted with the parts' texts, each text carrying its styles.
     */
    @SafeVarargs
    public static CharSequence getStyledText(int resId, Pair<? extends CharSequence, CharacterStyle[]>... parts) {
        Object[] args = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            args[i] = parts[i].first;
        }
        String text = ResourceUtils.getFormattedString(resId, args);
        SpannableString styled = new SpannableString(text);
        for (Pair<? extends CharSequence, CharacterStyle[]> part : parts) {
            String partText = String.valueOf(part.first);
            // Styles the first match in the formatted text. If the part's text also occurs
            // earlier, as with the argument "1" in "Pay 10 for 1 item", the span lands inside
            // "10".
            int start = text.indexOf(partText);
            // Parts not found in the text, or given no styles, are left plain.
            if (start < 0 || part.second == null) {
                continue;
            }
            for (CharacterStyle style : part.second) {
                styled.setSpan(style, start, start + partText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return styled;
    }
}
