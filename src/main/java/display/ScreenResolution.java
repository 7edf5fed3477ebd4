package display;

import android.content.res.Configuration;

/** A screen's size in pixels and its orientation (a Configuration orientation). */
public class ScreenResolution {
    public int width;
    public int height;
    private int orientation;

    public ScreenResolution(int width, int height, int orientation) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    /** Turns the screen a quarter: the sides swap and portrait becomes landscape, or back. */
    public void rotate() {
        int oldWidth = width;
        width = height;
        height = oldWidth;
        orientation = orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ScreenResolution)) return false;
        ScreenResolution that = (ScreenResolution) other;
        return width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
