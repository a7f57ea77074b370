/*
 * View holder for one export-image grid item; the adapter fills its three view fields right after
 * inflation and reads them on every bind.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

public final class ExportItemHolder extends RecyclerView.ViewHolder {
    public ShapeableImageView image;
    public TextView badge;
    public View border;

    public ExportItemHolder(@NonNull View itemView) {
        super(itemView);
    }
}
