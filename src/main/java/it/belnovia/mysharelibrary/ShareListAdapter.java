/*
 * Turns a list of SocialItem into rows for CustomDialog's share list. It inflates the layout named
 * cell and caches that layout's text and image views in a ViewHolder stored as the row's tag, so
 * recycled rows skip the view lookups. Each row then takes its item's background color, icon and
 * label, and the shared typeface is applied to the label.
 */
package it.belnovia.mysharelibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ShareListAdapter extends ArrayAdapter<SocialItem> {

    private Typeface mFont;
    private Context mActivity;

    public ShareListAdapter(Context context, int textViewResourceId,List<SocialItem> objects, Typeface p_font) {
        // textViewResourceId goes to ArrayAdapter, but getViewStatic inflates the cell layout
        // itself.
        super(context, textViewResourceId, objects);
        this.mFont=p_font;
        mActivity=context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewStatic(position, convertView, parent);
    }

    public View getViewStatic(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A recycled row already carries the ViewHolder tag set below, so only new rows inflate
        // and look up views.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mActivity.getResources().getIdentifier("cell", "layout", mActivity.getPackageName()), null);

            viewHolder = new ViewHolder();

            viewHolder.testo = (TextView) convertView.findViewById(mActivity.getResources().getIdentifier("testo", "id", mActivity.getPackageName()));
            viewHolder.img = (ImageView) convertView.findViewById(mActivity.getResources().getIdentifier("image", "id", mActivity.getPackageName()));

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SocialItem row_pos = getItem(position);
        // The back color must be a string Color.parseColor accepts, such as "#RRGGBB" or
        // "#AARRGGBB", or it throws.
        convertView.setBackgroundColor(Color.parseColor(row_pos.getSocialBackColor()));
        viewHolder.img.setImageResource(row_pos.getSocialImageId());
        viewHolder.testo.setText(row_pos.getSocialText());
        viewHolder.testo.setTypeface(mFont);
        return convertView;
    }

    private class ViewHolder {

        public TextView testo;

        public ImageView img;
    }

}
