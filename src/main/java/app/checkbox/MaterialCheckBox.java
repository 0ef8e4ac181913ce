/*
 * A checkbox that can replace its button tint with one built from the theme's accent, surface and
 * on-surface colors. The constructor wraps the context in the theme overlay, applies any
 * buttonTint given in the attributes and records the useMaterialThemeColors flag. The theme tint
 * is applied only once the view is attached, and only if no tint is set by then. The tint list is
 * built on first use and kept in materialTintList.
 */
package app.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.obdator.app.R;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public final class MaterialCheckBox extends AppCompatCheckBox {

    /**
     * Four state rows, in the same order as the colors array in getMaterialThemeColorsTintList:
     * enabled and checked, enabled and unchecked, disabled and checked, disabled and unchecked. A
     * negative attribute matches its absence, and ColorStateList uses the first row that matches.
     */
    public static final int[][] stateList = {{android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked}};

    /**
     * Built once and reused afterwards, so a later theme change does not rebuild it.
     */
    public ColorStateList materialTintList;

    public boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        super(MaterialThemeOverlay.wrap(context, attrs, R.attr.checkboxStyle, R.style.Widget_MaterialComponents_CompoundButton_CheckBox), attrs, R.attr.checkboxStyle);
        // Uses the view's own context, which is the overlay-wrapped one passed to super, so the
        // attributes below resolve against the overlay theme.
        context = getContext();
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialCheckBox, R.attr.checkboxStyle, R.style.Widget_MaterialComponents_CompoundButton_CheckBox);
        if (attributes.hasValue(R.styleable.MaterialCheckBox_buttonTint)) setButtonTintList(MaterialResources.getColorStateList(context, attributes, R.styleable.MaterialCheckBox_buttonTint));
        useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Each color layers an accent or on-surface color over colorSurface at the given alpha.
        // Checked and enabled uses the full accent, unchecked and enabled uses 54% on-surface, and
        // both disabled rows use 38% on-surface.
        if (materialTintList == null) {
            int[] colors = new int[4];
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1.0F);
            colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54F);
            colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
            colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
            materialTintList = new ColorStateList(stateList, colors);
        }
        return materialTintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Waits for attach so the theme colors resolve. A tint set in XML or by a caller wins,
        // because the theme tint is applied only while the tint list is null.
        if (useMaterialThemeColors && getButtonTintList() == null) setUseMaterialThemeColors(true);
    }

    public void setUseMaterialThemeColors(boolean enabled) {
        useMaterialThemeColors = enabled;
        if (enabled) {
            setButtonTintList(getMaterialThemeColorsTintList());
            return;
        }
        // Disabling clears the tint entirely instead of restoring an earlier one.
        setButtonTintList(null);
    }
}
