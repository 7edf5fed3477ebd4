/*
 * Carries out a confirmed delete. It removes the file, drops its path from the adapter's list,
 * asks the media scanner to rescan that path and refreshes the grid.
 */
package tools.soft.screenrecorder.screen.gallery;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteClickListener deleteClick;

    DeleteConfirmListener(DeleteClickListener deleteClick) {
        this.deleteClick = deleteClick;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The File is built before the path is removed from the list, so the scan below still gets
        // the deleted path.
        File file = new File(deleteClick.adapter.paths.get(deleteClick.position));
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        // The int argument selects remove(int), which removes by index rather than by matching a
        // value.
        deleteClick.adapter.paths.remove(deleteClick.position);
        deleteClick.adapter.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file)));
        deleteClick.adapter.notifyDataSetChanged();
        // Runs after the refresh, so the toast shows only when the last image has just been
        // removed.
        if (deleteClick.adapter.paths.size() == 0) {
            Toast.makeText(deleteClick.adapter.activity, "No Image Found..", Toast.LENGTH_SHORT).show();
        }
    }
}
