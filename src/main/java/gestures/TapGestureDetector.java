package gestures;

import android.content.Context;
import android.view.GestureDetector;

/** Detects single and double taps: the listener's double-tap callbacks are used when it has them. */
public class TapGestureDetector extends GestureDetector {
    public TapGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
        super(context, listener);
    }
}
