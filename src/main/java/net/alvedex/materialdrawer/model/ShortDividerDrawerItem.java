/*
 * Defines a drawer row that draws only a short divider. The drawer library asks it for its view
 * type and layout, builds its holder through getViewHolder, and binds it through bindView, which
 * switches the row view off before passing it to the post-bind hook.
 */
package net.alvedex.materialdrawer.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mikepenz.materialdrawer.model.AbstractDrawerItem;

import net.alvedex.tpapp.R;

import java.util.List;

/**
 * Drawer divider whose line stops short of the drawer's edges. It takes a position in the list like
 * any item, but it can be neither selected nor clicked.
 */
public class ShortDividerDrawerItem extends AbstractDrawerItem<ShortDividerDrawerItem, ShortDividerDrawerItem.ViewHolder> {

    public ShortDividerDrawerItem() {
        // Set when the item is built, so the drawer never treats this row as a selectable entry.
        withSelectable(false);
    }

    @Override
    public int getType() {
        return R.id.material_drawer_item_short_divider;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.material_drawer_item_short_divider;
    }

    @Override
    public void bindView(ViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);
        // Done after the base binding, so these settings are the last ones applied to the row view
        // before the post-bind hook receives it.
        viewHolder.itemView.setClickable(false);
        viewHolder.itemView.setEnabled(false);
        onPostBindView(this, viewHolder.itemView);
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }
}
