/*
 * Lists the post categories held in Global.localData.categoriesPost. A tap opens either the
 * new-post screen or the storyboard for that category, depending on the "willUseForInsertPost"
 * extra. The adapter reads the shared list directly by position, so row i and a click on row i
 * refer to the same entry as long as the list does not change in between. onPause and onResume
 * work together through fromBack. After returning, the screen closes itself when only one category
 * exists and otherwise refreshes the rows.
 */
package net.alvedex.tpapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ActivityCategoryPost extends BaseActivity {

    //region variabili
    public ActivityCategoryPost.PostListAdapter listViewAdapter;
    private ListView listViewPhotoGallery;
    /**
     * Set in onPause and consumed in onResume, so it is false on the first resume after onCreate
     * and true on any later one.
     */
    private boolean fromBack = false;
    /**
     * getBooleanExtra returns a primitive, so this boxed field is not null after onCreate. Its
     * false default selects the storyboard path.
     */
    private Boolean willUseForInsertPost;
    //endregion

    // region override Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        willUseForInsertPost = this.getIntent().getBooleanExtra("willUseForInsertPost", false);

        setContentView(R.layout.activity_chose_gallery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setMenu();

        textViewMenu.setText(getString(R.string.fa_chevron_left));
        textViewMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView lblChoseGallery = (TextView) findViewById(R.id.lblChoseGallery);
        lblChoseGallery.setTypeface(Global.font);

        // Both branches set the same label text; only the toolbar title differs.
        if (willUseForInsertPost) {
            lblChoseGallery.setText("SCEGLI CATEGORIA");
            setMenuTitle("INSERISCI POST");
        }else{
            lblChoseGallery.setText("SCEGLI CATEGORIA");
            setMenuTitle("STORYBOARD");
        }

        listViewAdapter = new ActivityCategoryPost.PostListAdapter(this);
        listViewPhotoGallery = (ListView) findViewById(R.id.listViewPhotoGallery) ;
        listViewPhotoGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {

                if (willUseForInsertPost) {
                    Intent intent = new Intent(ActivityCategoryPost.this, ActivityNewPost.class);
                    // The clicked position indexes categoriesPost directly, the same list getView
                    // draws row i from. The category's id travels under the "idCategory" key.
                    intent.putExtra("idCategory", Global.localData.categoriesPost.get(i).id_category);
                    ActivityCategoryPost.this.startActivity(intent);
                }else
                {
                    Intent intent = new Intent(ActivityCategoryPost.this, ActivityStoryboard.class);
                    intent.putExtra("idCategory", Global.localData.categoriesPost.get(i).id_category);
                    ActivityCategoryPost.this.startActivity(intent);
                }
            }
        });


        listViewPhotoGallery.setAdapter(listViewAdapter);

    }

    @Override
    public void onResume(){
        super.onResume();

        if (fromBack){
            fromBack = false;
            // Example: with size 1, coming back from ActivityNewPost or ActivityStoryboard calls
            // onBackPressed and skips a list with one choice. With size 3 the list stays open.
            if (Global.localData.categoriesPost.size() == 1)
                onBackPressed();
        }

        // Redraws the rows in case categoriesPost changed while another screen was on top.
        listViewAdapter.notifyDataSetChanged();
    }

    @Override
    protected  void onPause(){
        super.onPause();

        fromBack = true;
    }
    // endregion

    // region metodi
    public class PostListAdapter extends BaseAdapter {

        public Context context;

        public PostListAdapter(Context context) {
            this.context = context;
        }

        /**
         * The id and item are not used by this list; the click listener works from the position
         * alone.
         */
        public long getItemId(int position) {
            return 0;
        }

        public Object getItem(int position) {
            return null;
        }

        /**
         * The count follows the shared list size, so an empty list shows no rows and no click can
         * occur.
         */
        public int getCount() {
            return Global.localData.categoriesPost.size();
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView;

            // Each call inflates a fresh row and ignores convertView, so no view state from a
            // recycled row carries over.
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.list_view_photogallery,parent,false);

            TextView txtViewTitolo = (TextView) rowView.findViewById(R.id.txtViewTitolo);

            txtViewTitolo.setTypeface(Global.font);
            txtViewTitolo.setText(Global.localData.categoriesPost.get(position).titolo_category);

            return rowView;

        }

    }
    // endregion
}
