// Stand-in for biz.kasual.materialnumberpicker.MaterialNumberPicker (not served by any registry):
// a NumberPicker set up through a Builder. Range, value, wrapping, focusability and background
// colour go to the platform NumberPicker; text colour and size are applied to its text field
// (and, from API 29, to the wheel); a transparent separator colour hides the dividers (API 29+).
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class MaterialNumberPicker extends NumberPicker {

    public MaterialNumberPicker(Context context) {
        super(context);
    }

    private void applyTextStyle(int color, float sizeSp) {
        // Below API 29 only the EditText child gets the colour and size, so the rows drawn by the
        // wheel keep the platform style. The library also restyles the wheel paint by reflection
        // on those versions.
        if (Build.VERSION.SDK_INT >= 29) {
            setTextColor(color);
            setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                    getResources().getDisplayMetrics()));
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setTextColor(color);
                ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            }
        }
    }

    public static class Builder {
        private final Context context;
        private int minValue = 0;
        private int maxValue = 10;
        private int defaultValue = 0;
        private int backgroundColor = Color.TRANSPARENT;
        private int separatorColor = Color.GRAY;
        private int textColor = Color.BLACK;
        private int textSize = 20;
        private boolean focusability = true;
        private boolean wrapSelectorWheel = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder minValue(int minValue) {
            this.minValue = minValue;
            return this;
        }

        public Builder maxValue(int maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public Builder defaultValue(int defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder separatorColor(int color) {
            this.separatorColor = color;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        /** In sp. */
        public Builder textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder enableFocusability(boolean focusability) {
            this.focusability = focusability;
            return this;
        }

        public Builder wrapSelectorWheel(boolean wrap) {
            this.wrapSelectorWheel = wrap;
            return this;
        }

        public MaterialNumberPicker build() {
            MaterialNumberPicker picker = new MaterialNumberPicker(context);
            picker.setMinValue(minValue);
            picker.setMaxValue(Math.max(minValue, maxValue));
            picker.setValue(Math.max(minValue, Math.min(maxValue, defaultValue)));
            // after the range: changing the range resets wrapping
            picker.setWrapSelectorWheel(wrapSelectorWheel);
            picker.setDescendantFocusability(focusability
                    ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            picker.setBackgroundColor(backgroundColor);
            picker.applyTextStyle(textColor, textSize);
            // Only a fully transparent separator colour has any effect, and only on API 29+, where
            // it hides the dividers. Any other colour leaves the platform dividers as they are,
            // whereas the library paints the dividers in that colour.
            if (Build.VERSION.SDK_INT >= 29 && Color.alpha(separatorColor) == 0) {
                picker.setSelectionDividerHeight(0);
            }
            return picker;
        }
    }
}
