/*
 * Resolves, once at construction, the theme values needed to tint elevated surfaces: whether
 * elevation overlays are on, the overlay color, the surface color and the screen density. The
 * public final fields are then read directly by callers.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;
import com.obdator.app.R;

public final class ElevationValues {
  public final float density;
  public final boolean elevationOverlayEnabled;
  public final int elevationOverlayColor;
  public final int surfaceColor;

  public ElevationValues(Context context) {
    TypedValue elevationOverlayEnabled = MaterialAttributes.resolve(context, R.attr.elevationOverlayEnabled);
    // True only when the attribute resolves to a boolean with nonzero data; a missing or
    // non-boolean attribute gives false.
    this.elevationOverlayEnabled =
        elevationOverlayEnabled != null
            && elevationOverlayEnabled.type == TypedValue.TYPE_INT_BOOLEAN
            && elevationOverlayEnabled.data != 0;
    // Both colors fall back to transparent when the theme does not define the attribute.
    elevationOverlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, Color.TRANSPARENT);
    surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, Color.TRANSPARENT);
    density = context.getResources().getDisplayMetrics().density;
  }
}
