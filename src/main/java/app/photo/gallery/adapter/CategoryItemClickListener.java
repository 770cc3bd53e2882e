/*
 * Handles a tap on a category row: it asks the adapter to rebind, records the tapped position as
 * the selection, and has the listener's activity select that category and load visible thumbnails.
 */
package app.photo.gallery.adapter;

import android.view.View;

import app.gallery.ThumbnailAdapterListener;

public final class CategoryItemClickListener implements View.OnClickListener {
    public final CategoryAdapter categoryAdapter;
    public final int position;

    public CategoryItemClickListener(CategoryAdapter categoryAdapter, int i) {
        this.categoryAdapter = categoryAdapter;
        this.position = i;
    }

    @Override
    public final void onClick(View view) {
        categoryAdapter.notifyDataSetChanged();
        categoryAdapter.selectedPosition = position;
        ((ThumbnailAdapterListener) categoryAdapter.listener).activity.selectCategory(position);
        ((ThumbnailAdapterListener) categoryAdapter.listener).activity.loadVisibleThumbs();
    }
}
