package adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ArrayAdapter;

import display.ScreenResolution;
import tools.soft.screenrecorder.R;

/**
 * The resolution spinner's choices: the "WxH" titles of pref_resolution_list_titles laid out for an
 * orientation, the long side across in landscape and down in portrait.
 */
public final class ResolutionAdapter extends ArrayAdapter<ScreenResolution> {
    private ResolutionAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public static ResolutionAdapter create(Context context, int orientation) {
        ResolutionAdapter adapter = new ResolutionAdapter(context);
        for (String title : context.getResources().getStringArray(R.array.pref_resolution_list_titles)) {
            String[] sides = title.split("x");
            int longSide = Integer.parseInt(sides[0]);
            int shortSide = Integer.parseInt(sides[1]);
            adapter.add(orientation == Configuration.ORIENTATION_PORTRAIT
                    ? new ScreenResolution(shortSide, longSide, orientation)
                    : new ScreenResolution(longSide, shortSide, orientation));
        }
        return adapter;
    }
}
