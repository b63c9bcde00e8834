/*
 * Builds the styled privacy-agreement text. formatText fills the protocol's format with each
 * item's text. The format is an explicit format string if one is set, and a named string resource
 * otherwise. buildText then finds each item's text in the result, colors it, and for clickable
 * segments attaches a click span with no underline. Subclasses supply findActivity, which maps a
 * clicked view to an activity, and onSpanClicked, which runs only while that activity is alive.
 */
package cn.m4399.operate.account.onekey.main;

import static cn.m4399.operate.support.PackageUtils.isActivityAlive;
import static cn.m4399.operate.support.ResourceUtils.getFormattedStringByName;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.m4399.operate.ButtonConfig;
import cn.m4399.operate.PrivacyProtocol;
import cn.m4399.operate.PrivacyProtocol.ClickableSegment;
import cn.m4399.operate.PrivacyProtocol.PrivacyItem;

public abstract class PrivacySpanFormatter {
    private static abstract class NoUnderlineSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so both the default link color and the underline are skipped;
            // an item's color comes only from the ForegroundColorSpan set in buildText.
            ds.setUnderlineText(false);
        }
    }

    public abstract Activity findActivity(View v);

    protected abstract void onSpanClicked(Activity activity, ClickableSegment segment);

    public SpannableStringBuilder buildText(ButtonConfig config) {
        PrivacyProtocol protocol = config.getLinkPrivacy();
        String realText = formatText(protocol);

        SpannableStringBuilder builder = new SpannableStringBuilder(realText);
        try {
            for (PrivacyItem privacy : protocol.getItems()) {
                String text = privacy.getText();
                // indexOf finds only the first occurrence. If an item's text is absent, start is
                // -1 and setSpan throws, so the catch returns the builder with that item and all
                // later items unstyled.
                int start = realText.indexOf(text);
                // A color value of 0 is treated as unset, so no foreground span is added.
                if (privacy.getColor() != 0) {
                    builder.setSpan(new ForegroundColorSpan(privacy.getColor()),
                            start, start + text.length(),
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }

                if (privacy instanceof ClickableSegment) {
                    builder.setSpan(createClickSpan((ClickableSegment) privacy),
                            start, start + text.length(),
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder;
    }

    private NoUnderlineSpan createClickSpan(final ClickableSegment segment) {
        return new NoUnderlineSpan() {
            @Override
            public void onClick(@NonNull final View widget) {
                Activity activity = findActivity(widget);

                // Clicks are dropped without notice when the activity is finished or null.
                if (isActivityAlive(activity)) {
                    try {
                        onSpanClicked(activity, segment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private String formatText(PrivacyProtocol protocol) {
        String[] args = new String[protocol.getItems().length];
        final PrivacyItem[] items = protocol.getItems();
        for (int i = 0; i < items.length; i++) {
            args[i] = items[i].getText();
        }

        // Both sources receive args in item order, so placeholders must match the items in count
        // and order; for example, "Agree to %s and %s" with items A and B yields "Agree to A and
        // B".
        return protocol.getTextFormat() != null
                ? String.format(protocol.getTextFormat(), args)
                : getFormattedStringByName(protocol.getTextResName(), args);
    }
}
