package sharex;

import android.content.Context;

public final class DensityUtils {

    /**
     * Rounds to the nearest pixel: 74dp is 222px and 8dp is 24px at density 3.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
