/*
 * Lays out a label (first child) and an optional badge (second child). They share one row with the
 * badge at the trailing edge, or the badge is stacked below the label when the label's text, the
 * gap and the badge do not fit the width. onMeasure picks the mode and stores it in stacked, and
 * onLayout reads it, so layout follows the latest measure. A detached TextView copies the label's
 * styling and measures reserved text, so the height covers whichever of the two texts needs more
 * lines.
 */
package fun.belsabex.vpn;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

final class LocationDetails extends ViewGroup {
    /**
     * Four density-independent pixels between label and badge, converted to pixels once at
     * construction.
     */
    private final int gap = Math.round(4 * getResources().getDisplayMetrics().density);
    private TextView reference;
    private boolean stacked;

    LocationDetails(Context context) {
        super(context);
    }

    /**
     * The text is only measured, never drawn. requestLayout makes the next measure include it.
     */
    void reserveText(String text) {
        if (reference == null) reference = new TextView(getContext());
        reference.setText(text);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec);
        TextView label = (TextView) getChildAt(0);
        View badge = getChildCount() > 1 ? getChildAt(1) : null;
        if (badge != null) badge.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Tests the label's text as one unwrapped line. For example, with 300 px available, 200 px
        // of text plus an 11 px gap plus a 120 px badge is 331, so the badge is stacked.
        stacked = badge != null && label.getPaint().measureText(label.getText().toString()) + gap + badge.getMeasuredWidth() > available;
        // In row mode the label gets whatever the badge and gap leave, never less than 0.
        int labelAvailable = badge == null || stacked ? available
                : Math.max(0, available - gap - badge.getMeasuredWidth());
        label.measure(MeasureSpec.makeMeasureSpec(labelAvailable, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int labelHeight = label.getMeasuredHeight();
        if (reference != null) {
            // These properties are copied on every measure so the reference wraps the way the
            // label would if it showed the reserved text.
            reference.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize());
            reference.setTypeface(label.getTypeface());
            reference.setIncludeFontPadding(label.getIncludeFontPadding());
            reference.setLineSpacing(label.getLineSpacingExtra(), label.getLineSpacingMultiplier());
            reference.setLetterSpacing(label.getLetterSpacing());
            reference.setTextLocale(label.getTextLocale());
            reference.setTextDirection(label.getTextDirection());
            reference.setPadding(label.getPaddingLeft(), label.getPaddingTop(),
                    label.getPaddingRight(), label.getPaddingBottom());
            reference.setBreakStrategy(label.getBreakStrategy());
            reference.setHyphenationFrequency(label.getHyphenationFrequency());
            reference.measure(MeasureSpec.makeMeasureSpec(labelAvailable, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            labelHeight = Math.max(labelHeight, reference.getMeasuredHeight());
        }
        int height = labelHeight;
        if (badge != null) height = stacked
                ? labelHeight + badge.getMeasuredHeight()
                : Math.max(labelHeight, badge.getMeasuredHeight());
        setMeasuredDimension(resolveSize(available, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View label = getChildAt(0);
        View badge = getChildCount() > 1 ? getChildAt(1) : null;
        int width = right - left;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // The label was measured EXACTLY, so its width is labelAvailable. In RTL it sits against
        // the right edge.
        int labelLeft = rtl ? width - label.getMeasuredWidth() : 0;
        label.layout(labelLeft, 0, labelLeft + label.getMeasuredWidth(), label.getMeasuredHeight());
        if (badge != null) {
            int badgeLeft = rtl ? 0 : width - badge.getMeasuredWidth();
            // A stacked badge sits directly under the label; in a row, the badge is aligned to the
            // bottom of the view.
            int badgeTop = stacked ? label.getMeasuredHeight()
                    : getMeasuredHeight() - badge.getMeasuredHeight();
            badge.layout(badgeLeft, badgeTop, badgeLeft + badge.getMeasuredWidth(),
                    badgeTop + badge.getMeasuredHeight());
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
