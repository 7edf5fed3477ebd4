package adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import tools.soft.screenrecorder.screen.activities.RecordSettingsFragment;
import tools.soft.screenrecorder.screen.gallery.ImagesFragment;

/** The gallery's pages: the captured images, then the record settings. */
public class CreationPagerAdapter extends FragmentPagerAdapter {
    private static final String[] TITLES = {"Images", "Settings"};

    public CreationPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new ImagesFragment() : new RecordSettingsFragment();
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
