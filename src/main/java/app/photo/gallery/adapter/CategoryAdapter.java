/*
 * Feeds a RecyclerView with one text row per category string and marks at most one row as
 * activated, the one whose position equals selectedPosition. Each bound row gets a
 * CategoryItemClickListener that carries its position; a tap updates that field and drives the
 * listener's activity.
 */
package app.photo.gallery.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanevex.brilera.R;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {
    public List<String> categories;
    public CategorySelectListener listener;
    /**
     * -1 matches no position, so no row is activated until a tap sets this.
     */
    public int selectedPosition = -1;

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public CategoryViewHolder(View view) {
            super(view);
            this.label = (TextView) view.findViewById(R.id.text);
        }
    }

    public interface CategorySelectListener {
    }

    public CategoryAdapter(List<String> list, CategorySelectListener categorySelectListener) {
        this.categories = list;
        this.listener = categorySelectListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new CategoryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        CategoryViewHolder categoryViewHolder = (CategoryViewHolder) viewHolder;
        // A new listener on each bind ties the click to the position this holder shows now, since
        // holders are reused for other positions.
        categoryViewHolder.itemView.setOnClickListener(new CategoryItemClickListener(this, i));
        categoryViewHolder.label.setText(this.categories.get(i));
        categoryViewHolder.itemView.setActivated(this.selectedPosition == i);
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }
}
