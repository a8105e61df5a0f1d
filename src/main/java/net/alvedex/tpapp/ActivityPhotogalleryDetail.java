/*
 * Shows one stored photo, found by the id passed in the intent, and lets the user retitle, upload,
 * delete or share it. onCreate loads the Photo record, picks where its image comes from and wires
 * the click handlers. Each handler chooses between a server task and a local-only list edit based
 * on network state and the photo's two sync flags. The task callbacks below update
 * Global.localData.photo, persist it with Global.writeLocalSettingsFile and close the screen. The
 * photo field and the drawable in imgAddPhoto are shared state: the upload callback reads the
 * bitmap back from the view to save it.
 */
package net.alvedex.tpapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.belnovia.mysharelibrary.CustomDialog;
import it.belnovia.mysharelibrary.IShareProvider;
import it.belnovia.mysharelibrary.ShareProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import net.alvedex.model.JSONTpAppResponse;
import net.alvedex.structures.Photo;
import net.alvedex.utility.DataManagement;
import net.alvedex.webservices.DeletePhotoAsyncTask;
import net.alvedex.webservices.InsertPhotoAsyncTask2;
import net.alvedex.webservices.ModifyPhotoAsyncTask;

/**
 * Implements the three task listener interfaces so each async task can report back to this
 * instance, and IShareProvider so the share library can report success, cancel or error.
 */
public class ActivityPhotogalleryDetail extends BaseActivity implements DeletePhotoAsyncTask.OnAsynkTaskEndListener,
    ModifyPhotoAsyncTask.OnAsynkTaskEndListener, InsertPhotoAsyncTask2.OnAsynkTaskEndListener,
    IShareProvider {

  private EditText editTextDescription;
  private TextView txtViewData, textView1, textView2;
  private ImageView imgAddPhoto, imgViewDelete;
  private RelativeLayout viewModifica;
  /**
   * Record loaded in onCreate; the handlers change its fields in place and pass this same object
   * to remove and add on Global.localData.photo.
   */
  private Photo photo;
  /**
   * Request code sent by dispatchTakePictureIntent and matched again in onActivityResult.
   */
  static final int REQUEST_IMAGE_CAPTURE = 1;
  /**
   * Local image file chosen in onCreate: under tempimages while the photo is unsynced, otherwise
   * under images.
   */
  private File fFoto;

  private static final String TWITTER_KEY = "";
  private static final String TWITTER_SECRET = "";
  /**
   * Built once per activity from the two constants; share() delegates to it, and onActivityResult
   * forwards every result to it.
   */
  private ShareProvider mSP = new ShareProvider(TWITTER_KEY, TWITTER_SECRET);


  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photogallery_detail);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    setMenu();
    setShareView();
    setMenuTitle("PHOTOGALLERY");
    textViewMenu.setText(getString(R.string.fa_chevron_left));
    textViewMenu.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });

    editTextDescription = (EditText) findViewById(R.id.editTextDescription);
    txtViewData = (TextView) findViewById(R.id.txtViewData);
    textView1 = (TextView) findViewById(R.id.textView1);
    textView2 = (TextView) findViewById(R.id.textView2);
    imgAddPhoto = (ImageView) findViewById(R.id.imgAddPhoto);
    imgViewDelete = (ImageView) findViewById(R.id.imgViewDelete);
    viewModifica = (RelativeLayout) findViewById(R.id.viewModifica);

    // The current time is shown first, then replaced by the photo's own date further down.
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy - HH:mm");
    String currentDateandTime = sdf.format(new Date());

    txtViewData.setText(currentDateandTime);

    editTextDescription.setTypeface(Global.font);
    txtViewData.setTypeface(Global.font);
    textView1.setTypeface(Global.font);
    textView2.setTypeface(Global.font);

    // The id comes from the "ID_PHOTO" extra, or 0 when the extra is absent.
    photo = DataManagement.getPhoto(getIntent().getIntExtra("ID_PHOTO", 0));

    // Keeps the soft keyboard hidden on open, even though the description field can take focus.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // An unsynced photo only exists in tempimages; a synced one is read from images and, if
    // missing there, downloaded when online. Offline with no local file, the view keeps its layout
    // image.
    if (!photo.syncPhotoToServer && !photo.syncPhotoToServer) {
      fFoto = new File(Global.appPath + "/tpAppLocalData/tempimages/img" + photo.id_foto + ".jpg");
      if (fFoto.exists()) {
        Bitmap bitmap = BitmapFactory.decodeFile(fFoto.getPath());
        imgAddPhoto.setImageBitmap(bitmap);
      }
    } else {
      fFoto = new File(Global.appPath + "/tpAppLocalData/images/img" + photo.id_foto + ".jpg");
      if (fFoto.exists()) {
        Bitmap bitmap = BitmapFactory.decodeFile(fFoto.getPath());
        imgAddPhoto.setImageBitmap(bitmap);
      } else {
        if (isNetworkAvailable()) {
          new ImageViewLoadWithCache(this,
              Constants.URL_CLIENT_GALLERY + photo.path_foto,
              imgAddPhoto).execute();
        }
      }
    }

    imgAddPhoto.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(ActivityPhotogalleryDetail.this, ActivityFullScreenImage.class);
        // The full-screen activity reads its image from a static field, so it is set before the
        // activity starts.
        ActivityFullScreenImage.bitmap = ((BitmapDrawable) imgAddPhoto.getDrawable()).getBitmap();
        startActivity(intent);
      }
    });

    String reformattedStr;
    // The stored date is parsed in the server pattern and printed in the display pattern, so the
    // seconds are dropped. If parsing fails, the raw stored string is shown instead.
    SimpleDateFormat currentFormat = new SimpleDateFormat("dd-MM-yyyy - HH:mm");
    SimpleDateFormat newFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
    String data_inserimento = photo.data_inserimento;

    try {
      reformattedStr = currentFormat.format(newFormat.parse(photo.data_inserimento));
    } catch (ParseException e) {
      e.printStackTrace();
      reformattedStr = photo.data_inserimento;
    }

    editTextDescription.setText(photo.titolo_foto);
    txtViewData.setText(reformattedStr);

    imgViewDelete.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        // A photo that is online and has either sync flag set is deleted on the server after
        // confirmation. A photo that was never synced is removed locally, which also works
        // offline. Any other case is a synced photo while offline, so only the toast is shown.
        if (isNetworkAvailable() && (photo.syncToServer || photo.syncPhotoToServer)) {

          AlertDialog.Builder ab = new AlertDialog.Builder(ActivityPhotogalleryDetail.this);
          ab.setMessage("Sei sicuro di voler eliminare la foto ?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  new DeletePhotoAsyncTask(photo.id_foto, ActivityPhotogalleryDetail.this,
                      ActivityPhotogalleryDetail.this).execute(Constants.URL_PHOTO);
                }
              }).setNegativeButton("No", null).show();

        } else if (!photo.syncToServer && !photo.syncPhotoToServer) {
          AlertDialog.Builder ab = new AlertDialog.Builder(ActivityPhotogalleryDetail.this);
          ab.setMessage("Sei sicuro di voler eliminare la foto ?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // The photo exists only in the local list, so removing it and rewriting the
                  // settings file is the whole delete.
                  Global.localData.photo.remove(photo);
                  Global.writeLocalSettingsFile(getApplicationContext());
                  onBackPressed();
                }
              }).setNegativeButton("No", null).show();
        } else if (!isNetworkAvailable()) {
          Toast.makeText(getApplicationContext(), "Nessuna connessione ad internet !!", Toast.LENGTH_SHORT)
              .show();
        }
      }
    });

    viewModifica.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        String titolo = editTextDescription.getText().toString();
        // An empty title blocks every save path below.
        if (titolo.equals("") || titolo.length() < 1) {
          Toast.makeText(getApplicationContext(), "Il titolo della foto è obbligatorio.", Toast.LENGTH_LONG)
              .show();
        } else {
          // Online with either flag set, the server record is retitled. Online but never synced,
          // the whole photo is uploaded from its temp file. Offline, the title is saved locally
          // and marked pending.
          if (isNetworkAvailable() && (photo.syncToServer || photo.syncPhotoToServer)) {
            photo.titolo_foto = editTextDescription.getText().toString();

            new ModifyPhotoAsyncTask(photo, ActivityPhotogalleryDetail.this,
                ActivityPhotogalleryDetail.this).execute(Constants.URL_PHOTO);
          } else if ((isNetworkAvailable() && !photo.syncToServer && !photo.syncPhotoToServer)) {

            String pathImage = Global.appPath + "/tpAppLocalData/tempimages/img" + photo.id_foto + ".jpg";
            File image = new File(pathImage);
            if (image.exists()) {
              Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
              // The temp image is redrawn here because genericResult later takes the bitmap from
              // imgAddPhoto and saves it under the new server id.
              imgAddPhoto.setImageBitmap(bitmap);
              // The file's byte length is passed along with the photo and its path.
              new InsertPhotoAsyncTask2(image.length(), photo, pathImage, //Le informazioni della foto
                  ActivityPhotogalleryDetail.this,
                  ActivityPhotogalleryDetail.this).execute(Constants.URL_PHOTO);
            } else {
              Toast.makeText(getApplicationContext(), "Foto non trovata !!", Toast.LENGTH_SHORT)
                  .show();
            }
          } else if (!isNetworkAvailable()) {

            photo.titolo_foto = editTextDescription.getText().toString();
            // Clearing syncToServer marks the title change as not yet sent; add(0, ...) moves the
            // photo to the front of the list.
            photo.syncToServer = false;
            Global.localData.photo.remove(photo);
            Global.localData.photo.add(0, photo);
            Global.writeLocalSettingsFile(getApplicationContext());
            onBackPressed();
          }
        }
      }
    });
  }

  /**
   * The camera starts only if some app can handle the capture intent; its result returns through
   * onActivityResult under REQUEST_IMAGE_CAPTURE.
   */
  private void dispatchTakePictureIntent() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
      startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every result goes to the share provider first, so share flows that launch other activities
    // get their results, whatever the request code.
    mSP.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
      // The capture intent returns a small bitmap in the "data" extra; it is only shown in the
      // view and not written to disk.
      Bundle extras = data.getExtras();
      Bitmap imageBitmap = (Bitmap) extras.get("data");

      Log.d("WIDTH", String.valueOf(imageBitmap.getWidth()));
      Log.d("Height", String.valueOf(imageBitmap.getHeight()));
      imgAddPhoto.setImageBitmap(imageBitmap);
    }
  }

  @Override public void asyncTaskResultDelete(JSONTpAppResponse result) {
    // A header type of "D" means success, and the photo is dropped from the local list. For "E",
    // the message is shown only when output is 1. The screen closes in every case.
    if (result != null && result.header.tipo.equals("D")) {
      Global.localData.photo.remove(photo);
      Global.writeLocalSettingsFile(getApplicationContext());
    } else if (result != null && result.header.tipo.equals("E")) {
      if (result.header.output == 1)
        Toast.makeText(this, result.header.messaggio, Toast.LENGTH_SHORT).show();
    }
    onBackPressed();
  }

  @Override public void asyncTaskResultModifyPhoto(JSONTpAppResponse result) {

    // The server message is shown for any non-null reply, whether it reports success or an error.
    if (result != null)
      Toast.makeText(this, result.header.messaggio, Toast.LENGTH_SHORT).show();
    // The photo is marked as synced only when the server took the change, and moved to the end of
    // the list.
    photo.syncToServer = result != null && result.header.tipo.equals("D");
    Global.localData.photo.remove(photo);
    Global.localData.photo.add(photo);
    Global.writeLocalSettingsFile(getApplicationContext());
    onBackPressed();
  }

  /**
   * Completion of the InsertPhotoAsyncTask2 upload. A null result means the request failed, and
   * the screen stays open so the user can retry.
   */
  @Override public void genericResult(JSONTpAppResponse result) {

    if (result == null) {//Errore del server
      Toast.makeText(this, "Errore nell'invio della foto", Toast.LENGTH_SHORT).show();
    } else {
      if (result.header.tipo.equals("D")) {
        if (result.header.output == 1)
          Toast.makeText(this, result.header.messaggio, Toast.LENGTH_SHORT).show();

        // On success the reply's "foto" list holds one map, and its "id_foto" value is the
        // server's id as a string.
        ArrayList<Object> m = (ArrayList<Object>) result.dati.get("foto");
        Map<String, String> map = (Map<String, String>) m.get(0);
        /**
         * METTO IL NUOVO id_foto AL BEAN
         * Sostituisco nel bean i valori che mi ha dato il server
         */

        int newId = Integer.parseInt(map.get("id_foto"));
        // The local id is replaced by the server id, so the saved file name and later lookups use
        // the new id.
        photo.id_foto = newId;

        Bitmap bitmap = ((BitmapDrawable) imgAddPhoto.getDrawable()).getBitmap();

        File directory = new File(Global.appPath + "/tpAppLocalData/images/");
        if (!directory.exists()) {
          directory.mkdirs();
        }
        String fname = "img" + photo.id_foto + ".jpg";
        File file = new File(directory, fname);
        try {
          // createNewFile only creates the file when it is absent; an existing file is overwritten
          // by the stream below either way.
          if (file.createNewFile()) {
            Log.d("----FILE CREATED ------", fname);
          }
        } catch (IOException e) {
          e.printStackTrace();
        }

        FileOutputStream fileOutputStream = null;

        try {
          fileOutputStream = new FileOutputStream(Global.appPath + "/tpAppLocalData/images/" + fname);
          // Written as JPEG at quality 100, the highest setting.
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (IOException e) {
          e.printStackTrace();
        }

        // The stream is closed in its own try, so it is still closed after a failed compress, as
        // long as it opened.
        try {
          if (fileOutputStream != null) {
            fileOutputStream.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }

        // Setting both flags makes the next open read from the images folder, and makes delete and
        // modify use the server paths.
        photo.syncToServer = true;
        photo.syncPhotoToServer = true;
        // Both paths get the bare file name, which share() appends to URL_CLIENT_GALLERY.
        photo.path_thumbnail = "img" + photo.id_foto + ".jpg";
        photo.path_foto = "img" + photo.id_foto + ".jpg";
        // The gallery title is looked up locally by id_gallery.
        photo.nome_gallery = DataManagement.getGallery(photo.id_gallery).titolo_gallery;

        // The synced photo is moved to the end of the list before the list is persisted.
        Global.localData.photo.remove(photo);
        Global.localData.photo.add(photo);

        Global.writeLocalSettingsFile(this);
      } else if (result.header.tipo.equals("E")) {
        if (result.header.output == 1)
          Toast.makeText(this, result.header.messaggio, Toast.LENGTH_SHORT).show();
      }
      // The screen closes after both "D" and "E" replies.
      onBackPressed();
    }
  }

  @Override protected void share() {
    // The unencoded URL is kept only as a fallback in case encoding throws. Since UTF-8 is always
    // supported in Java, the encoded form normally replaces it. For example, the title "Lago blu"
    // becomes "Lago+blu".
    String url =
        Global.localData.utente.url_gallery_sito + "?id_gallery=" + photo.id_gallery + "&id_foto="
            + photo.id_foto + "&title=" + photo.titolo_foto;

    try {
      url = Global.localData.utente.url_gallery_sito
          + "?id_gallery="
          + photo.id_gallery
          + "&id_foto="
          + photo.id_foto
          + "&title="
          + URLEncoder.encode(photo.titolo_foto, "utf-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    // Both the remote image URL and the local file path are passed, so the library can use
    // whichever form it needs.
    mSP.share(this, this, photo.titolo_foto, photo.descrizione_foto, url,
        Constants.URL_CLIENT_GALLERY + photo.path_foto,
        Global.appPath + "/tpAppLocalData/images/img" + photo.id_foto + ".jpg", ShareProvider.SHARE_TYPE_LINK,
        ShareProvider.SHARE_MODE_PHOTO);
  }

  /**
   * Returns null when the view's drawable is not a BitmapDrawable or when writing the file fails.
   */
  public Uri getLocalBitmapUri(ImageView imageView) {
    // Extract Bitmap from ImageView drawable
    Drawable drawable = imageView.getDrawable();
    Bitmap bmp = null;
    if (drawable instanceof BitmapDrawable) {
      bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    } else {
      return null;
    }
    // Store image in the app's external pictures directory
    Uri bmpUri = null;
    try {
      // Use methods on Context to access package-specific directories on external storage.
      File file =
          new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
      FileOutputStream out = new FileOutputStream(file);
      // PNG is lossless, so the quality value 90 has no effect on the output.
      bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
      out.close();
      bmpUri = Uri.fromFile(file);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bmpUri;
  }

  /**
   * Success, cancel and error all show the library's message the same way, passing the source code
   * and 3 unchanged.
   */
  @Override public void onSuccess(int source, String message) {
    new CustomDialog(Typeface.DEFAULT, message, this).ShowToast(source, this, 3);
  }

  @Override public void onCancel(int source, String message) {
    new CustomDialog(Typeface.DEFAULT, message, this).ShowToast(source, this, 3);
  }

  @Override public void onError(int source, String message) {
    new CustomDialog(Typeface.DEFAULT, message, this).ShowToast(source, this, 3);
  }
}
