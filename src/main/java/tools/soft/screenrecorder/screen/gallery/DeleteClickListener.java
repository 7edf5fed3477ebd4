/*
 * Asks the user to confirm deleting one gallery image. DELETE hands this listener to
 * DeleteConfirmListener, which reads adapter and position from it; CANCEL only dismisses the
 * dialog.
 */
package tools.soft.screenrecorder.screen.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

class DeleteClickListener implements View.OnClickListener {
    final GalleryAdapter adapter;
    /**
     * Index into adapter.paths, captured when the cell was bound. GalleryAdapter creates a new
     * listener on every bind, so after a deletion and rebind it points at the cell's current
     * image.
     */
    final int position;

    DeleteClickListener(GalleryAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        builder.setMessage("Do you want to delete this photo?");
        builder.setPositiveButton("DELETE", new DeleteConfirmListener(this));
        builder.setNegativeButton("CANCEL",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
