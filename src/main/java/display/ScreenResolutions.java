package display;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/** Makes ScreenResolution values. */
public final class ScreenResolutions {
    private ScreenResolutions() {
    }

    /** The real size of the default display and the context's current orientation. */
    public static ScreenResolution fromContext(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return new ScreenResolution(size.x, size.y, context.getResources().getConfiguration().orientation);
    }

    public static ScreenResolution copyOf(ScreenResolution resolution) {
        return new ScreenResolution(resolution.width, resolution.height, resolution.getOrientation());
    }
}
