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
     * Loads the drawable resource `bitmap` and stacks it over an oval filled with the color
     * resource `bgColor`.
     */
    public static Drawable createInsetDrawable(Context context, int bgColor, int bitmap, int[] reverseInset, int[] imgInset) {
        Drawable drawable = ContextCompat.getDrawable(context, bitmap);
        return buildLayerDrawable(context, bgColor, drawable, reverseInset, imgInset);
    }

    /**
     * Each inset array is read as left, top, right, bottom and must hold at least four entries.
     * Layer 0, the oval, is drawn first, so the image sits on top of it.
     */
    private static Drawable buildLayerDrawable(Context context, int bgColor, Drawable pressedDrawable, int[] reverseInset, int[] imgInset) {
        GradientDrawable backgroundShape = new GradientDrawable();
        backgroundShape.setShape(GradientDrawable.OVAL);
        int color = ContextCompat.getColor(context, bgColor);
        backgroundShape.setColor(color);

        Drawable[] layers = new Drawable[] { backgroundShape, pressedDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(0, reverseInset[0], reverseInset[1], reverseInset[2], reverseInset[3]);
        layerDrawable.setLayerInset(1, imgInset[0], imgInset[1], imgInset[2], imgInset[3]);
        return layerDrawable;
    }
}
