package tools.soft.screenrecorder.screen.gallery;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The gallery's images page: a grid of the PNG captures in GPscreenshots, newest first. The folder
 * is read each time the view is made, so rebuilding the pages shows new captures.
 */
public class ImagesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        File[] files = new File(Environment.getExternalStorageDirectory(), "GPscreenshots").listFiles();
        ArrayList<String> paths = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : files) {
                if (file.getName().toLowerCase().endsWith(".png")) paths.add(file.getAbsolutePath());
            }
        }
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(2);
        grid.setAdapter(new GalleryAdapter(getActivity(), paths));
        return grid;
    }
}
