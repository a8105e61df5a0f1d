/*
 * Shows the posts of one category, given by the "idCategory" intent extra, in a pull-to-refresh
 * list, and lets the user open, add or delete them. The shared list Global.localData.post is the
 * store. setSpecificPosts copies its matching entries into the posts field, and the adapter reads
 * that field for its count and rows. Each resume and each swipe starts a PostsAsyncTask when the
 * network is up. Its callback merges the downloaded posts with local posts not yet synced,
 * replaces this category's entries in the shared list, writes the settings file and refreshes the
 * list.
 */
package net.alvedex.tpapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

import net.alvedex.model.JSONTpAppResponse;
import net.alvedex.structures.Post;
import net.alvedex.webservices.DeletePostAsyncTask;
import net.alvedex.webservices.PostsAsyncTask;

public class ActivityStoryboard extends BaseActivity implements PostsAsyncTask.OnAsynkTaskEndListener, DeletePostAsyncTask.OnAsynkTaskEndListener{


    private TextView textView3;
    private RelativeLayout viewAddPhoto;

    /**
     * Category filter for this screen; it is 0 when the launching intent has no "idCategory"
     * extra.
     */
    private int idCategory;
    public static final String TAG = "ActivityPhotogallery";
    private ListView listViewPost;
    private PostListAdapter postAdapter;
    /**
     * Posts of the current category, rebuilt by setSpecificPosts; the adapter and the item click
     * handler both index into it, so it must stay aligned with the rows on screen.
     */
    public ArrayList<Post> posts = new ArrayList<>();
    private SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storyboard);

        idCategory = this.getIntent().getIntExtra("idCategory", 0);
        Log.d("---idCategory--", String.valueOf(idCategory));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        setMenu();
        setMenuTitle("STORYBOARD");
        textViewMenu.setText(getString(R.string.fa_chevron_left));

        textViewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "refreshato");

                Log.d(TAG, "refreshato");
                // Without a network no task runs, so the spinner is stopped here; otherwise
                // asyncTaskResultPosts stops it when the result arrives.
                if(isNetworkAvailable())
                    new PostsAsyncTask(ActivityStoryboard.this, ActivityStoryboard.this, idCategory).execute(Constants.URL_POST);
                else{
                    swipeContainer.setRefreshing(false);
                }
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        textView3 = (TextView)findViewById(R.id.textView3);
        listViewPost = (ListView)findViewById(R.id.listViewPost);
        viewAddPhoto = (RelativeLayout)findViewById(R.id.viewAddPhoto);

        textView3.setTypeface(Global.font);

        // The adapter reads the outer posts list directly, so any change to that list shows only
        // after notifyDataSetChanged.
        postAdapter = new PostListAdapter(ActivityStoryboard.this);
        listViewPost.setAdapter(postAdapter);

        viewAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityStoryboard.this, ActivityNewPost.class);
                intent.putExtra("idCategory", idCategory);
                startActivity(intent);
            }
        });

        listViewPost.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ActivityStoryboard.this, ActivityPostDetail.class);
                // The clicked position is used as an index into posts, which works because
                // getCount and getView use the same list.
                intent.putExtra("ID_POST", posts.get(position).id_post);
                startActivity(intent);
            }
        });

    }




    @Override
    public void onBackPressed() {

        // With more than one post category the normal back navigation runs; with one or none,
        // ActivityHome is started and this screen finishes instead.
        if(Global.localData.categoriesPost.size() > 1)
            super.onBackPressed();
        else {
            Intent intent = new Intent(this, ActivityHome.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stored posts fill the list first, so rows appear even when the server request is not
        // sent or has not returned yet.
        setSpecificPosts();

        if(isNetworkAvailable())
            new PostsAsyncTask(ActivityStoryboard.this, ActivityStoryboard.this, idCategory).execute(Constants.URL_POST);
    }

    /**
     * Keeps the shared entries whose id_category equals idCategory, in the shared list's order;
     * clearing first means repeated calls never duplicate entries.
     */
    public void setSpecificPosts(){
        posts.clear();

        for (int i=0; i < Global.localData.post.size(); i++){
            Post post = Global.localData.post.get(i);
            if (post.id_category == idCategory){
                posts.add(post);
            }
        }
    }



    @Override
    public void asyncTaskResultPosts(ArrayList<Post> result) {


        // tempPostArray is the same list object as result, so the merge below edits the downloaded
        // list in place.
        ArrayList<Post> tempPostArray = result;

        // aggiungo i post fatti in locale che sono ancora da inviare
        // per ogni elemento
        for (int i=0; i < posts.size(); i++) {

            Post recordInLocal = posts.get(i);

            //se il post non è ancora sincronizzato con il server
            if (!recordInLocal.syncToServer) {

                boolean foundInServer = false;

                // cerco se esiste nell'array scaricato dal server
                for (int j=0; j < tempPostArray.size(); j++) {

                    Post recordInServer = tempPostArray.get(j);

                    if (recordInLocal.id_post == recordInServer.id_post) {
                        tempPostArray.set(j, recordInLocal);
                        foundInServer = true;
                        break;
                    }

                }

                // non l'ho trovato nell'array proveniente dal server quindi lo aggiungo
                if (!foundInServer) {
                    tempPostArray.add(0, recordInLocal);
                }

            }

        }

        // butto via i post in locale della categoria relativa all'asynktask
        for (int i=0; i < Global.localData.post.size(); i++) {

            Post post = Global.localData.post.get(i);
            // After remove(i) the next element shifts down into index i, so i-- keeps it from
            // being skipped.
            if (post.id_category == idCategory) {
                Global.localData.post.remove(i);
                i--;
            }

        }

        // riaggiungo i post sistemati
        for (int i=0; i < tempPostArray.size(); i++) {
            // The merged posts are appended after the other categories' entries, so this
            // category's order in the shared list follows the merged order.
            Post post = tempPostArray.get(i);
            Global.localData.post.add(post);
        }

        // posts is rebuilt from the updated shared list before the settings file is written and
        // the adapter is notified, so the screen and the stored data match.
        setSpecificPosts();


        Global.writeLocalSettingsFile(getApplicationContext());
        postAdapter.notifyDataSetChanged();
        swipeContainer.setRefreshing(false);
    }

    @Override
    public void asyncTaskResultDeletePost(JSONTpAppResponse result) {
        // A null result only skips the message; the post was already removed locally before the
        // delete task started.
        if (result != null)
            Toast.makeText(getApplicationContext(), result.header.messaggio, Toast.LENGTH_SHORT).show();
        postAdapter.notifyDataSetChanged();
    }

    public  class PostListAdapter extends BaseAdapter {
        public Context context;


        public PostListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            // Rows are read from posts by position, not through getItemId or getItem.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;

            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final PostHolder postHolder;
            // A new row is inflated and its child views are looked up once and kept in its tag;
            // recycled rows reuse that holder.
            if (v == null) {

                v = inflater.inflate(R.layout.list_view_storyboard, parent, false);

                postHolder = new PostHolder();
                postHolder.imgAddPhoto = (CircleImageView) v.findViewById(R.id.imgAddPhoto);
                postHolder.txtViewTitolo = (TextView)v.findViewById(R.id.txtViewTitolo);
                postHolder.txtViewData = (TextView)v.findViewById(R.id.txtViewData);
                postHolder.imgSearch = (ImageView)v.findViewById(R.id.imgSearch);
                postHolder.imgViewDelete = (ImageView)v.findViewById(R.id.imgViewDelete);

                v.setTag(postHolder);
            } else {

                postHolder = (PostHolder) v.getTag();
            }




            final Post post = posts.get(position);

            // Posts not yet synced with the server get a different row background so they stand
            // out.
            if(post.syncToServer)
                v.setBackgroundColor(Color.parseColor("#FFFFFF"));
            else

                v.setBackgroundColor(Color.parseColor("#FF0000"));


            // The listener is attached again on each getView, so on a recycled row it refers to
            // the post now shown.
            postHolder.imgViewDelete.setTag(posts.get(position));
            postHolder.imgViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new AlertDialog.Builder(ActivityStoryboard.this)
                            .setMessage("Sei sicuro di voler eliminare il post ?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    // Se c'è connessione e il post è già stato sincronizzato col server
                                    if(isNetworkAvailable() && (post.syncPhotoToServer || post.syncToServer) ) {

                                        //cancello il post sul server
                                        new DeletePostAsyncTask(post.id_post, ActivityStoryboard.this, ActivityStoryboard.this).execute(Constants.URL_POST);

                                        // Rimuovo il post dai campi della vista
                                        posts.remove(post);
                                        Global.localData.post.remove(post);
                                        Global.writeLocalSettingsFile(getApplicationContext());
                                        postAdapter.notifyDataSetChanged();

                                    } else if (!isNetworkAvailable() && (post.syncPhotoToServer || post.syncToServer) ) {
                                        Toast.makeText(ActivityStoryboard.this, "Nessuna connessione", Toast.LENGTH_SHORT).show();


                                    } else{
                                        // cancello il post in locale
                                        posts.remove(post);
                                        Global.localData.post.remove(post);
                                        Global.writeLocalSettingsFile(getApplicationContext());
                                        postAdapter.notifyDataSetChanged();

                                    }
                                }
                            })
                            .setNegativeButton("No", null).show();

                }
            });


            postHolder.txtViewTitolo.setTypeface(Global.font);
            postHolder.txtViewData.setTypeface(Global.font);

            postHolder.txtViewTitolo.setText(posts.get(position).titolo_post);
            postHolder.txtViewData.setText(posts.get(position).data_evento);


            // For example, id_post 12 gives postimages/img12.jpg under Global.appPath. A post with
            // neither sync flag set reads from posttempimages instead.
            String filePath = Global.appPath + "/tpAppLocalData/postimages/img" + post.id_post + ".jpg";

            if(!post.syncToServer && !post.syncPhotoToServer)
                filePath = Global.appPath + "/tpAppLocalData/posttempimages/img" + post.id_post + ".jpg";



            File image = new File(filePath);
            // A recycled row must not keep the previous post's image.
            postHolder.imgAddPhoto.setImageDrawable(null);

            if(image.exists()){

                try {
                    // Any exception from decoding or from thumbnail formatting falls through to a
                    // server load when a network is available.
                    Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());

                    // use setImageBitmap on imageView object
                    bitmap = Global.getFormatedThumb(bitmap, getApplicationContext());
                    postHolder.imgAddPhoto.setImageBitmap(bitmap);

                } catch (Exception e) {

                    // Se non è leggibile in locale e c'è la connessione cerco di scaricarla dal server
                    if(isNetworkAvailable())
                        new ImageViewLoadWithCache(getApplicationContext(), Constants.URL_CLIENT_GALLERY_POST + post.path_thumbnail, postHolder.imgAddPhoto).execute();

                }


            }else {

                // Se non è disponibile in locale e c'è la connessione cerco di scaricarla dal server
                if(isNetworkAvailable())
                {

                    // The thumbnail is shown through ImageViewLoadWithCache. A separate thread
                    // downloads it again and saves a resized copy in postimages, so later getView
                    // calls find the file locally.
                    new ImageViewLoadWithCache(getApplicationContext(), Constants.URL_CLIENT_GALLERY_POST + post.path_thumbnail, postHolder.imgAddPhoto).execute();

                    // Ora scarico la miniatura e la salvo in locale ridimensionata
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Bitmap bitmap = Global.getBitmapFromURL(Constants.URL_CLIENT_GALLERY_POST + post.path_thumbnail);

                            if (bitmap != null) {

                                try {
                                    // Both bounds use dimensione_massima from the stored user
                                    // data; if resizing throws, the thread ends without saving.
                                    bitmap = Global.getResizedBitmap(bitmap, Global.localData.utente.dimensione_massima, Global.localData.utente.dimensione_massima, true);
                                } catch (Exception e) {
                                    return;
                                }

                                String fileName = "img" + post.id_post + ".jpg";
                                String pathName = Global.appPath + "/tpAppLocalData/postimages/";

                                Global.saveBitmapToLocalStorage(pathName, fileName, bitmap, true);
                                // The settings file is written from this background thread after
                                // the image is saved.
                                Global.writeLocalSettingsFile(getApplicationContext());
                            }
                        }
                    }).start();

                } else {

                    // se la foto non esiste e non c'è la connessione
                    // carico la stessa foto "no-foto"
                    postHolder.imgAddPhoto.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.no_foto));

                }

            }

            return v;
        }
    }


    /**
     * Holds the child views of one list row and is stored as that row's tag, so findViewById runs
     * only when a row is first inflated.
     */
    static class PostHolder {
        CircleImageView imgAddPhoto;
        TextView txtViewTitolo;
        TextView txtViewData;
        ImageView imgSearch;
        ImageView imgViewDelete;
    }




}
