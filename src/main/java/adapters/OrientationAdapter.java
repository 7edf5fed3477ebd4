package adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ArrayAdapter;

/** The orientation spinner's choices: the current orientation (the default) and the two fixed ones. */
public final class OrientationAdapter extends ArrayAdapter<String> {
    private OrientationAdapter(Context context, String[] orientations) {
        super(context, android.R.layout.simple_spinner_item, orientations);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public static OrientationAdapter create(Context context, Configuration configuration) {
        return new OrientationAdapter(context,
                new String[]{"ORIENTATION_CURRENT", "ORIENTATION_PORTRAIT", "ORIENTATION_LANDSCAPE"});
    }
}
