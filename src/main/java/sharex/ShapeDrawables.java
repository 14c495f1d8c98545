/*
 * Builds a round badge: an oval filled with a color resource, with a drawable resource layered on
 * top, each layer inset by its own four values.
 */
package sharex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;

/**
 * 合成shape和bitmap的drawable
 */
public final class ShapeDrawables {

    /**
     * Loads the drawable resource `iconRes` and stacks it over an oval filled with the color
     * resource `bgColor`.
     */
    public static Drawable createInsetDrawable(Context context, int bgColor, int iconRes, int[] backgroundInset, int[] iconInset) {
        // iconRes and bgColor are resource ids, not a drawable or a color value.
        Drawable drawable = ContextCompat.getDrawable(context, iconRes);
        return buildLayerDrawable(context, bgColor, drawable, backgroundInset, iconInset);
    }

    private static Drawable buildLayerDrawable(Context context, int bgColor, Drawable icon, int[] backgroundInset, int[] iconInset) {
        GradientDrawable backgroundShape = new GradientDrawable();
        backgroundShape.setShape(GradientDrawable.OVAL);
        int color = ContextCompat.getColor(context, bgColor);
        backgroundShape.setColor(color);

        // Array order sets draw order: the oval at index 0 is drawn first and the icon at index 1
        // over it.
        Drawable[] layers = new Drawable[] { backgroundShape, icon};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // Each inset array is read as left, top, right, bottom and needs at least four entries, or
        // an ArrayIndexOutOfBoundsException is thrown.
        layerDrawable.setLayerInset(0, backgroundInset[0], backgroundInset[1], backgroundInset[2], backgroundInset[3]);
        layerDrawable.setLayerInset(1, iconInset[0], iconInset[1], iconInset[2], iconInset[3]);
        return layerDrawable;
    }
}
