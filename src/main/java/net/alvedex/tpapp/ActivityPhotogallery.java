/*
 * Shows the photos of one gallery, chosen by the ID_GALLERY intent extra, in a grid and keeps them
 * in step with a server. On each resume and each swipe-to-refresh it starts a PhotoAsyncTask when
 * the network is up, and that task calls back genericResult, which merges the received photos into
 * the shared Global.localData.photo list, saves it and calls setPhotos. Offline, setPhotos runs
 * directly and filters the shared list by gallery id into arrayPhotos, the list the inner
 * ImageAdapter reads. Each cell takes its thumbnail from a local file or, failing that, downloads
 * it and stores the full image and thumbnail for later.
 */
package net.alvedex.tpapp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.alvedex.structures.Gallery;
import net.alvedex.structures.Photo;
import net.alvedex.utility.DataManagement;
import net.alvedex.webservices.PhotoAsyncTask;

public class ActivityPhotogallery extends BaseActivity implements PhotoAsyncTask.OnAsynkTaskEndListener{

    public static final String TAG = "ActivityPhotogallery";
    private GridView gridView;
    private ImageAdapter gridAdapter;
    private RelativeLayout viewAddPhoto;
    private TextView textViewMyPhoto;
    private Gallery gallery;
    private TextView textViewInserisciFoto;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Holds only the current gallery's photos, in their order within Global.localData.photo; grid
     * positions index straight into it, so the adapter and the item click handler both depend on
     * it.
     */
    private ArrayList<Photo> arrayPhotos;


    @Override
    public void onBackPressed() {

        // getRunningTasks(10) returns at most ten tasks, most recent first, and only the first one
        // is read; if that task holds just this activity, a plain back would leave the app, so
        // ActivityHome is opened instead and this activity finishes.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);
        if(taskList.get(0).numActivities == 1 &&
                taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
            Log.i(TAG, "This is last activity in the stack");
            Intent intent = new Intent(ActivityPhotogallery.this, ActivityHome.class);
            startActivity(intent);
            finish();
        }else{
            super.onBackPressed();
        }
    }

    private boolean notFirstTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photogallery);

        arrayPhotos = new ArrayList<Photo>();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setMenu();

        setMenuTitle("PHOTOGALLERY");

        // The chevron goes through onBackPressed so the same last-activity check applies to it.
        textViewMenu.setText(getString(R.string.fa_chevron_left));
        textViewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                Log.d(TAG, "refreshato");

                if (isNetworkAvailable()) {
                    // The same request as in onResume except for the last argument, which is false
                    // here and true there.
                    PhotoAsyncTask photoAsyncTask = new PhotoAsyncTask(Global.localData.utente.id_utente, gallery.id_gallery, ActivityPhotogallery.this, ActivityPhotogallery.this, false);
                    photoAsyncTask.execute(new String[]{Constants.URL_PHOTO});
                }else{
                    // Offline, the grid is rebuilt from local data, and setPhotos also stops the
                    // refresh spinner.
                    setPhotos();
                }
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        gridView = (GridView) findViewById(R.id.gridView);
        viewAddPhoto = (RelativeLayout) findViewById(R.id.viewAddPhoto);
        textViewMyPhoto = (TextView) findViewById(R.id.textViewMyPhoto);
        textViewMyPhoto.setTypeface(Global.font);
        textViewInserisciFoto = (TextView) findViewById(R.id.textViewInserisciFoto);
        textViewInserisciFoto.setTypeface(Global.font);


        // getIntExtra gives 0 when the extra is missing, and that id is passed to the lookup as it
        // is.
        gallery = DataManagement.getGallery(getIntent().getIntExtra("ID_GALLERY", 0));//gallery scelta dall'utente

        textViewMyPhoto.setText(gallery.titolo_gallery.toUpperCase());

        viewAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityPhotogallery.this, ActivityAddPhoto.class);
                intent.putExtra("ID_GALLERY", gallery.id_gallery);
                startActivity(intent);
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(ActivityPhotogallery.this, ActivityPhotogalleryDetail.class);
                // The position is an index into arrayPhotos, because getCount returns that list's
                // size.
                intent.putExtra("ID_PHOTO", arrayPhotos.get(position).id_foto);
                startActivity(intent);
            }
        });

        gridAdapter = new ImageAdapter(this);
        gridView.setAdapter(gridAdapter);
    }

    /**
     * Runs after onCreate and again on every return to this screen, for example from
     * ActivityAddPhoto, so the grid picks up changes made elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isNetworkAvailable()){
            PhotoAsyncTask photoAsyncTask = new PhotoAsyncTask(Global.localData.utente.id_utente, gallery.id_gallery, this, this, true);
            photoAsyncTask.execute(new String[]{Constants.URL_PHOTO});
        }else{
            setPhotos();
        }
    }

    /*
        Aggiorna la lista delle foto
     */
    public void setPhotos() {
        // The list is cleared and refilled rather than replaced, because the adapter reads this
        // same instance.
        arrayPhotos.clear();

        for (int i = 0; i < Global.localData.photo.size(); i++) {
            if (Global.localData.photo.get(i).id_gallery == gallery.id_gallery) {
                arrayPhotos.add(Global.localData.photo.get(i));
            }
        }

        gridAdapter.notifyDataSetChanged();
        // Ends the spinner on both the swipe path and the resume path.
        swipeContainer.setRefreshing(false);
    }

    /**
     * Reads arrayPhotos of the enclosing activity directly; getItem and getItemId return null and
     * 0, so item data is always taken from arrayPhotos by position.
     */
    public class ImageAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return arrayPhotos.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View v = view;
            PictureHolder pictureHolder;
            // A recycled cell already carries its PictureHolder as a tag, which avoids a fresh
            // findViewById each time.
            if (v == null) {
                v = mInflater.inflate(R.layout.griditem_photogllery, viewGroup, false);
                pictureHolder = new PictureHolder();
                pictureHolder.picture = (ImageView) v.findViewById(R.id.picture);
                v.setTag(pictureHolder);
            } else {
                pictureHolder = (PictureHolder) v.getTag();
            }
            final Photo photo = arrayPhotos.get(i);

            // White marks a photo whose syncToServer is true, red any other.
            if (photo.syncToServer) {
                v.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                v.setBackgroundColor(Color.parseColor("#FF0000"));
            }

            // For a photo with id_foto 42 the thumbnail is read from thummbimages/img42.jpg, but
            // when both syncToServer and syncPhotoToServer are false it is read from
            // tempimages/img42.jpg instead.
            String filePath = Global.appPath + "/tpAppLocalData/thummbimages/img" + photo.id_foto + ".jpg";
              /*
                    in caso in cui la foto è stata flaggata come offline caricherà dalla cartella tempimages
                 */
            if (!photo.syncToServer && !photo.syncPhotoToServer) {
                filePath = Global.appPath + "/tpAppLocalData/tempimages/img" + photo.id_foto + ".jpg";
            }

            File image = new File(filePath);
            // A recycled cell must not keep the previous photo's bitmap.
            pictureHolder.picture.setImageDrawable(null);

            if(image.exists()) { //se esiste uno screen lo carico
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
                    // A damaged file decodes to null: it is handled like a failed decode.
                    if (bitmap == null)
                        throw new IllegalStateException("immagine danneggiata");
                    pictureHolder.picture.setImageBitmap(bitmap);
                } catch (Exception e) {//altrimenti prendo online la thum
                    Log.e(TAG, "IMMAGINE E' STATA INDIVIDUATA UN'IMMAGINE DANNEGGIATA , AVVIO PROCCEDURA DI RIPRISTINO");
                    // Deleting the damaged file means a later call for this cell finds no file and
                    // takes the download path below.
                    Global.deleteFileOnPath(image.getParent(), image);
                    if (isNetworkAvailable()) {
                        // Offline the cell is left empty, because the drawable was cleared above.
                        ImageViewLoadWithCache loadImage = new ImageViewLoadWithCache(getApplicationContext(), Constants.URL_CLIENT_GALLERY + photo.path_thumbnail, pictureHolder.picture);
                        loadImage.execute();
                    }
                }
            }else{
                if(isNetworkAvailable()){
                    ImageViewLoadWithCache loadImage = new ImageViewLoadWithCache(getApplicationContext(), Constants.URL_CLIENT_GALLERY + photo.path_thumbnail, pictureHolder.picture);
                    loadImage.execute();

                    // The full photo is fetched off the UI thread, scaled to dimensione_massima on
                    // both sides, turned into a thumbnail, and both are written under the app
                    // path, so a later getView finds the thumbnail locally. Any exception is
                    // dropped, which leaves no file, so the download is tried again on the next
                    // getView.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap picture = Global.getBitmapFromURL(Constants.URL_CLIENT_GALLERY + photo.path_foto);
                            if (picture != null) {
                                try {
                                    picture = Global.getResizedBitmap(picture, Global.localData.utente.dimensione_massima, Global.localData.utente.dimensione_massima, true);
                                    Bitmap thumb = Global.getFormatedThumb(picture, getApplicationContext());
                                    Global.saveBitmapToLocalStorage(Global.appPath + "/tpAppLocalData/images/", "img" + photo.id_foto + ".jpg", picture, true);//be, questo ci va in locale!
                                    Global.saveBitmapToLocalStorage(Global.appPath + "/tpAppLocalData/thummbimages/", "img" + photo.id_foto + ".jpg", thumb, true);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }).start();
                }
            }

            return v;
        }
    }

    static class PictureHolder {
        ImageView picture;
    }


    /**
     * Merges received photos into Global.localData.photo. A received photo matches a local one
     * when both id_gallery and id_foto are equal. A synced local match is removed and the received
     * photo is inserted in its place by the rule below; an unsynced local match is kept and the
     * received copy is dropped. A received photo with no match is appended at the end.
     */
    @Override
    public void genericResult(ArrayList<Photo> result) {

        ArrayList<Photo> tempPhotosArray = result;
        for(int i=0; i<tempPhotosArray.size(); i++){
            Photo tempPhotoObject = tempPhotosArray.get(i);//assegna la foto temporanea
            Boolean canBeAdd = true;
            /*
                controllo nei photo di locadata se c'è gia' la stessa foto della stessa gallery
                    se la foto locale è sincronizzata la cancello e la sostituisco con quella appena ricevuta
                    in ogni caso la foto ricevuta non viene aggiunta in coda
             */
            for(int k=0; k<Global.localData.photo.size(); k++){
                if (Global.localData.photo.get(k).id_gallery == tempPhotoObject.id_gallery){
                    if (tempPhotoObject.id_foto == Global.localData.photo.get(k).id_foto){
                        if (Global.localData.photo.get(k).syncToServer){
                            Global.localData.photo.remove(k);
                            // Stays 0 when no synced photo remains after the removal. Example:
                            // with i = 2, a first synced photo at index 5 puts the new photo at 5;
                            // a first synced photo at index 1 puts it at 2. The index i comes from
                            // the received list but is used as a position in the local list.
                            int firstSync = 0;
                            for(int a=0; a<Global.localData.photo.size(); a++){
                                if (Global.localData.photo.get(a).syncToServer){
                                    firstSync = a;
                                    break;
                                }
                            }
                            /*
                                se la posizione della prima sincronizzata è maggiore della posizione della foto controllata inserisce a quella posizione
                                altrimenti la aggiunge alla posizione della foto controllata
                             */
                            if (firstSync>i){
                                Global.localData.photo.add(firstSync, tempPhotoObject);
                            }else{
                                Global.localData.photo.add(i, tempPhotoObject);
                            }
                        }
                        // Set on any match, synced or not, so a photo already present locally is
                        // never appended a second time.
                        canBeAdd = false;
                    }
                }
            }
            if (canBeAdd){
                Global.localData.photo.add(tempPhotoObject);
            }
        }
        // The merged list is saved before the grid is rebuilt from it.
        Global.writeLocalSettingsFile(getApplicationContext());
        setPhotos();
    }
}
