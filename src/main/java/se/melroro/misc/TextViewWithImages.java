/*
 * A text view that turns inline markers of the form [img src=name/] into images. setText wraps
 * every incoming text in a Spannable, and applyImageSpans scans it for markers. Each name is
 * resolved to a drawable resource in the app's package, and the marker is covered with an
 * ImageSpan sized to the line height. A marker whose name has no drawable stays as plain text.
 */
package se.melroro.misc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewWithImages extends AppCompatTextView {
    public TextViewWithImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static boolean applyImageSpans(Context ctx, Spannable spannable, int lineHeight, int color) {
        boolean found = false;
        // The quoted parts match the brackets and prefix literally, and group 1 is the name. The
        // name is limited to letters, digits and underscores, so [img src=ic_cart/] yields
        // ic_cart, while a name containing a dash or a space does not match at all.
        Pattern pattern = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E");
        Matcher matcher = pattern.matcher(spannable);

        while (matcher.find()) {
            boolean applySpan = true;

            // Check if we already have ImageSpans in the matching range, if so remove them
            ImageSpan[] spans = spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class);
            for (ImageSpan span : spans) {
                if (spannable.getSpanStart(span) >= matcher.start() &&
                        spannable.getSpanEnd(span) <= matcher.end()) {
                    spannable.removeSpan(span);
                } else {
                    // Span is outside the matching range, don't replace.
                    applySpan = false;
                    break;
                }
            }

            String imageKey = spannable.subSequence(matcher.start(1), matcher.end(1)).toString().trim();
            // getIdentifier returns 0 when no drawable of that name exists, and a 0 skips the
            // span.
            int drawableResId = ctx.getResources().getIdentifier(imageKey, "drawable", ctx.getPackageName());
            if (applySpan && drawableResId != 0) {
                ImageSpan span = createImageSpan(ctx, drawableResId, lineHeight, color);
                if (span != null) {
                    spannable.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    found = true;
                }
            }
        }

        return found;
    }

    private static Spannable toSpannable(Context ctx, CharSequence text, int lineHeight, int color) {
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);

        applyImageSpans(ctx, spannable, lineHeight, color);

        return spannable;
    }

    /**
     * mutate keeps changes to this drawable's state from reaching other drawables loaded from the
     * same resource. The image is a square of size by size, for example 48 by 48 px for a 48 px
     * line height, aligned to the text baseline.
     */
    private static ImageSpan createImageSpan(final Context ctx, final int id, final int size, int color) {
        Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(ctx, id);
        if (drawable != null) {
            drawable.mutate();

            drawable.setBounds(0, 0, size, size);

            return new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        } else {
            return null;
        }
    }

    @Override
    public void setText(final CharSequence text, final BufferType b) {
        // Null becomes an empty string. The buffer type is always SPANNABLE, whatever the caller
        // passed, so the spans set here are kept.
        super.setText(toSpannable(getContext(), text == null ? "" : text, getLineHeight(), getCurrentTextColor()), BufferType.SPANNABLE);
    }

}
