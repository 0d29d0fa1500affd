/*
 * Bottom sheet that fills two text lines from string resources containing {0}, {1} and similar
 * tokens, showing each token as coloured text or as a tinted inline icon. setTextWithSpans works
 * in two passes. The first replaces each SpanPlaceholder token with its text and records where
 * that text starts. The second wraps the text in a SpannableString and attaches colour spans at
 * the recorded offsets, and image spans over the literal tokens that are left. Dismissing the
 * sheet clears the legacy option chains first-time flag that WebAppComboActivity checks before
 * showing it.
 */
package cylerel.activity.combo.webapp;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import cylerel.app.R;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;
import cylerel.shared.util.BaseUIUtil;

import strings.ResourceStrings;

import combo.TextSpanStyle;

public class TrySpreadsBottomSheet extends TwsBottomSheetDialogFragment {
     /**
      * The drawable is tinted with the colour of the given theme attribute and sized as a square
      * matching the text size, so the icon scales with the font. For example, a text size of 42.0
      * px gives bounds 0,0,42,42.
      */
     private ImageSpan iconSpan(TextView textView, int iconResId, int tintAttr) {
         FragmentActivity activity = getActivity();
         Drawable d = AppCompatResources.getDrawable(activity, iconResId);
         DrawableCompat.setTint(d,BaseUIUtil.getColorFromAttr(activity, tintAttr));
         int s = (int) textView.getTextSize();
         d.setBounds(0, 0, s, s);
         return new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
     }

     private void setTextWithSpans(TextView textView, int textId, Object... args) {
         String text = ResourceStrings.getString(textId);
         // First pass: the offset for a placeholder is taken from the text as it stands at that
         // point, after earlier placeholders have been replaced. For example, with "A {0} B {1}"
         // and a placeholder whose text is "W", "{0}" is found at 2, the text becomes "A W B {1}",
         // and the colour span later covers 2 to 3.
         for (int i = 0 ; i < args.length ; i++) {
             String pattern = "{" + i + "}";
             int start = text.indexOf(pattern);
             Object span = args[i];
             if (span instanceof SpanPlaceholder) {
                 SpanPlaceholder spanObj = (SpanPlaceholder)span;
                 spanObj.setOffset(start);
                 // replace substitutes every occurrence of the token, but only the first
                 // occurrence's offset is recorded and coloured.
                 text = text.replace(pattern, spanObj.getText());
             }
         }
         SpannableString spannableString = new SpannableString(text);
         // Second pass: colour spans use the offsets recorded in the first pass. Any other
         // argument is attached directly as a span over its still-literal token. For example,
         // "{1}" found at 6 is covered from 6 to 9, so the ImageSpan is drawn in place of those
         // three characters.
         for (int i = 0 ; i < args.length ; i++) {
             String pattern = "{" + i + "}";
             Object span = args[i];
             if (span instanceof SpanPlaceholder) {
                 SpanPlaceholder spanObj = (SpanPlaceholder)span;
                 spannableString.setSpan(spanObj.createColorSpan(), spanObj.getOffset(), spanObj.getOffset() + spanObj.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
             } else {
                 int start = text.indexOf(pattern);
                 int end = start + pattern.length();
                 spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
             }
         }
         textView.setText(spannableString);
     }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Object[] args;

        View root;
        root = inflater.inflate(R.layout.try_spreads_bottom_sheet, container, false);

        TextView line1TV = root.findViewById(R.id.line1);
        args = new Object[] {
            new SpanPlaceholder(R.string.WEEKLY_FIRST_LETTER, BaseUIUtil.getColorFromAttr(getContext(), R.attr.fg_red_100), null),
            iconSpan(line1TV, R.drawable.ic_settings, R.attr.colorAccent)
        };
        setTextWithSpans(line1TV, R.string.TRY_SPREADS_DESCRIPTION_1_1, args);

        TextView line3TV = root.findViewById(R.id.line3);
        args = new Object[] {
                iconSpan(line3TV, R.drawable.ic_impact_feedback_like, R.attr.icon_tint)
        };
        setTextWithSpans(line3TV, R.string.TRY_SPREADS_DESCRIPTION_3_1, args);

        // Tapping done dismisses the sheet, which runs onDismiss and clears the first-time flag.
        root.findViewById(R.id.done).setOnClickListener(view -> dismiss());

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs on every dismissal, including a swipe or an outside tap, so the sheet is not
        // shown again by WebAppComboActivity.
        PersistentConfig.instance.setLegacyOptionChainsFirstTime(false);
    }

    /**
     * Holds a text resource and a colour, plus an offset that setTextWithSpans writes in its first
     * pass and reads in its second. The offset is meaningful only for the most recent call.
     */
    public static class SpanPlaceholder {

        public final int textResId;
        public final int color;
        public int offset;

        public SpanPlaceholder(int textResId, int color) {
            this.textResId = textResId;
            this.color = color;
        }

        public SpanPlaceholder(int textResId, int color, TextSpanStyle spanStyle) {
            this.textResId = textResId;
            this.color = color;
        }

        public ForegroundColorSpan createColorSpan() {
            return new ForegroundColorSpan(color);
        }

         public int getOffset() {
             return offset;
         }

         public void setOffset(int offset) {
                this.offset = offset;
            }

            /**
             * The string is resolved on every call. Both passes call this method and rely on
             * getting the same text back so that the span length matches.
             */
            public String getText() {
            return ResourceStrings.getString(textResId);
        }
     }
}
