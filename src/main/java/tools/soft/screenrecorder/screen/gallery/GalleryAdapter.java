/*
 * Backs a grid of saved images, with one file path per cell, and wires up each cell's actions.
 * getView inflates a new cell or reuses one, sizes it from the screen metrics, and binds four
 * handlers that read the path at that position: a full-screen zoom dialog, a share chooser,
 * set-as-wallpaper, and delete. The paths list is shared with DeleteConfirmListener, which removes
 * entries from it and calls notifyDataSetChanged. That rebinds every visible cell with fresh
 * positions.
 */
package tools.soft.screenrecorder.screen.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.SplashExit.S_TouchImageView;

public class GalleryAdapter extends BaseAdapter {

    /**
     * The constructor replaces this with the caller's list, so the caller's list and the adapter
     * share every removal made here.
     */
    ArrayList<String> paths = new ArrayList<>();


    /**
     * Context for inflation, dialogs, Glide, intents and the wallpaper manager. The delete
     * listeners also read it.
     */
    Activity activity;

    public GalleryAdapter(Activity activity, ArrayList<String> paths) {
        this.activity = activity;
        this.paths = paths;
    }

    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the index itself, not the path; each handler reads the path from paths by index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        ViewHolder holder = null;

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.image_items, parent, false);
            holder = new ViewHolder();
            // Each cell is half the screen wide and half the screen high minus 80 pixels; for
            // example, 1080x1920 gives 540x880. This is set only on inflation, so a recycled cell
            // keeps the size it got when first created.
            convertView.setLayoutParams(new AbsListView.LayoutParams(width / 2, (height / 2) - 80));
            holder.imageView = (ImageView) convertView.findViewById(R.id.imgIcon);
            // setClipToOutline exists from API 21, so on older devices the image is drawn
            // unclipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.imageView.setClipToOutline(true);
            }

            holder.deleteButton = (LinearLayout) convertView.findViewById(R.id.imgDelete);
            holder.shareButton = (LinearLayout) convertView.findViewById(R.id.imgShare);

            holder.setAsButton = (ImageView) convertView.findViewById(R.id.imgSetAs);

            // Storing the holder as the view's tag lets the else branch skip the findViewById
            // lookups when a cell is reused.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rebound on every call so recycled views open the image of their current position
        holder.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Dialog dialog = new Dialog(activity);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                // requestWindowFeature must be called before setContentView below, or the dialog
                // throws.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.cancel();

                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

                dialog.setContentView(R.layout.s_creation_image);
                S_TouchImageView zoomView = dialog.findViewById(R.id.iv_creationzoom);

                // A square whose sides equal the screen width, with layout weight 17.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().widthPixels, 17f);
                zoomView.setLayoutParams(params);


                zoomView.setImageURI(Uri.parse(paths.get(position)));

                dialog.show();
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.app_name) + " Created By : https://play.google.com/store/app/details?id=" + activity.getPackageName());
                File imageFile = new File(paths.get(position));


                Uri photoURI;
                // From API 23 a FileProvider content URI is sent instead of a file URI. The
                // authority, package name plus ".provider", must match a provider declared by the
                // app, or getUriForFile throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    photoURI = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".provider",
                            imageFile);

                } else {
                    photoURI = Uri.fromFile(imageFile);
                }

                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                activity.startActivity(Intent.createChooser(shareIntent, "Share Image using"));

            }
        });
        holder.setAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWallpaper("Love Photo Frame",paths.get(position));
            }
        });
        // A fresh listener on each bind carries the position this cell now shows.
        holder.deleteButton.setOnClickListener(new DeleteClickListener(this, position));

        // Glide loads and scales the file asynchronously into the cell's image view.
        Glide.with(activity).load(paths.get(position)).into(holder.imageView);

        System.gc();
        return convertView;
    }


    /**
     * Per-cell view references cached in the view's tag. Delete and share are LinearLayouts;
     * set-as is an ImageView.
     */
    static class ViewHolder {
        ImageView imageView;
        ImageView setAsButton;
        LinearLayout deleteButton;
        LinearLayout shareButton;
    }

    /**
     * Decodes the file at full size in ARGB_8888 and installs it as the system wallpaper. It then
     * suggests dimensions of half the screen; for example, 1080x1920 gives 540x960. If setBitmap
     * throws IOException, the stack trace is printed and the toast is skipped. The title argument
     * is not read.
     */
    private void setWallpaper(String title, final String path)
    {
        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
        final Display display =  activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        int mHeight = dm.heightPixels;
        int mWidth = dm.widthPixels;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            wallpaperManager.setBitmap(bitmap);
            wallpaperManager.suggestDesiredDimensions(mWidth/2, mHeight/2);
            Toast.makeText(activity, "Wallpaper Set", Toast.LENGTH_SHORT).show();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
