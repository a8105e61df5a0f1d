/*
 * Lists the photo galleries from Global.localData.galleries. A tap opens either ActivityAddPhoto
 * or ActivityPhotogallery, with the chosen gallery's id in "ID_GALLERY". Two Intent extras steer
 * it. "chooseGalleryForInsert" only picks the label and toolbar title, while "insertDirectly"
 * alone decides which screen opens. A fromBack flag set in onPause makes the screen close itself
 * on return when just one gallery exists; otherwise it refreshes the list.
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

public class ActivityChooseGallery extends BaseActivity {
    //region variabili

    private PostListAdapter listViewAdapter;
    private ListView listViewPhotoGallery;
    private boolean fromBack = false;
    private TextView lblChoseGallery;
    private boolean chooseGalleryForInsert, insertDirectly;

    //endregion

    // region override Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        // Both extras default to false when absent, which gives the view-only title and the
        // ActivityPhotogallery path.
        chooseGalleryForInsert  = intent.getBooleanExtra("chooseGalleryForInsert", false);
        insertDirectly          = intent.getBooleanExtra("insertDirectly", false);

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

        // This flag changes only the texts. The destination on click is decided by insertDirectly.
        if (chooseGalleryForInsert) {
            lblChoseGallery.setText("SCEGLI IN QUALE ALBUM INSERIRE LA TUA FOTO");
            setMenuTitle("INSERISCI FOTO");
        }else{
            lblChoseGallery.setText("SCEGLI L'ALBUM DA VISUALIZZARE");
            setMenuTitle("PHOTOGALLERY");
        }

        listViewAdapter = new PostListAdapter(this);
        listViewPhotoGallery = (ListView) findViewById(R.id.listViewPhotoGallery) ;

        listViewPhotoGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> a, View v, int i, long id) {

                // The two flags are read independently, so the title and the destination match
                // only if the caller sets both consistently. When true, the gallery id goes to
                // ActivityAddPhoto, which forwards it to ActivityNewPhoto.
                if (insertDirectly) {
                    Intent intent = new Intent(ActivityChooseGallery.this, ActivityAddPhoto.class);
                    // Position i indexes galleries directly, the same list getView uses to draw
                    // row i.
                    intent.putExtra("ID_GALLERY", Global.localData.galleries.get(i).id_gallery);
                    ActivityChooseGallery.this.startActivity(intent);
                }else
                {
                    Intent intent = new Intent(ActivityChooseGallery.this, ActivityPhotogallery.class);
                    intent.putExtra("ID_GALLERY", Global.localData.galleries.get(i).id_gallery);
                    ActivityChooseGallery.this.startActivity(intent);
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
            // Example: with galleries size 1, returning from ActivityAddPhoto or
            // ActivityPhotogallery immediately goes back again, skipping a single-choice list.
            if (Global.localData.galleries.size() == 1)
                onBackPressed();
        }

        listViewAdapter.notifyDataSetChanged();
    }

    @Override
    protected  void onPause(){
        super.onPause();

        // Set on every pause, including when the app just goes to the background. A resume from
        // the background therefore also runs the single-gallery check.
        fromBack = true;
    }
    // endregion

    // region metodi
    public class PostListAdapter extends BaseAdapter {

        public Context context;

        public PostListAdapter(Context context) {
            this.context = context;
        }

        public long getItemId(int position) {
            return 0;
        }

        public Object getItem(int position) {
            return null;
        }

        /**
         * The row count tracks the shared galleries list, so notifyDataSetChanged in onResume
         * picks up any size change.
         */
        public int getCount() {
            return Global.localData.galleries.size();
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView;

            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated fresh for every row, with convertView ignored. The title comes from the
            // gallery at the same position the click listener uses.
            rowView = inflater.inflate(R.layout.list_view_photogallery,parent,false);

            TextView txtViewTitolo = (TextView) rowView.findViewById(R.id.txtViewTitolo);

            txtViewTitolo.setTypeface(Global.font);
            txtViewTitolo.setText(Global.localData.galleries.get(position).titolo_gallery);

            return rowView;

        }

    }
    // endregion
}
