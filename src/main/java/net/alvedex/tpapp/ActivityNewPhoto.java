/*
 * Creates a photo for one gallery. On start it opens the camera or the image picker, as chosen by
 * the TAKE_FOTO extra, and shows the returned picture, rotated as its EXIF data says and resized
 * to the user's maximum size. Saving needs a title: the photo gets a temporary id from a counter
 * kept in a private file, is written as a JPEG into the temp images folder, and is then either
 * uploaded through InsertPhotoAsyncTask2 or, when offline, stored in the local data as not yet
 * sent. genericResult takes the server's id for an uploaded photo, stores it and reopens the
 * gallery.
 */
package net.alvedex.tpapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import net.alvedex.model.JSONTpAppResponse;
import net.alvedex.structures.Photo;
import net.alvedex.utility.DataManagement;
import net.alvedex.webservices.InsertPhotoAsyncTask2;

public class ActivityNewPhoto extends BaseActivity implements
		InsertPhotoAsyncTask2.OnAsynkTaskEndListener
		{

	private ImageView imgViewDelete;
	private TextView textView1;
	private TextView textView2;
	private TextView txtViewData;
	private EditText editTextDescription;
	private RelativeLayout viewSalva;
	/**
	 * -1 when no extra was passed (no picker is opened), 1 for the camera, any other value for the
	 * image picker.
	 */
	private int takeFoto;
	private int idGallery;
	private Photo photo;
	
	/**
	 * Both request codes are 222, so the single check in onActivityResult accepts camera and
	 * picker results alike.
	 */
	public final static int MEDIA_TYPE_IMAGE = 222;
    public static final int PICK_IMAGE = 222;
    private ImageView imgAddPhoto;
    private Uri attachmentURI;
    private String attachmentPath;
	private long imageSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_photo);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setMenu();
		setMenuTitle("INSERISCI FOTO");
		textViewMenu.setText(getString(R.string.fa_chevron_left));

		textViewMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		
        Intent intent = getIntent();
        // -1 when the calling screen passed no gallery id.
        idGallery = intent.getIntExtra("ID_GALLERY", -1);
		takeFoto = intent.getIntExtra("TAKE_FOTO", -1);
		
		if (takeFoto != -1) 
			dispatchTakePictureIntent();


		editTextDescription = ((EditText) (findViewById(R.id.editTextDescription)));
		txtViewData = ((TextView) (findViewById(R.id.txtViewData)));
		textView1 = ((TextView) (findViewById(R.id.textView1)));
		textView2 = ((TextView) (findViewById(R.id.textView2)));
		imgAddPhoto = ((ImageView) (findViewById(R.id.imgAddPhoto)));
		imgViewDelete = (ImageView) (findViewById(R.id.imgViewDelete));
		viewSalva = ((RelativeLayout) (findViewById(R.id.viewSalva)));
		
		photo = new Photo();
		
		// This text is stored as data_inserimento when the photo is saved.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy - HH:mm");
		String currentDateandTime = sdf.format(new Date());

		txtViewData.setText(currentDateandTime);

	
		editTextDescription.setTypeface(Global.font);
		txtViewData.setTypeface(Global.font);
		textView1.setTypeface(Global.font);
		textView2.setTypeface(Global.font);


	
		imgViewDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ActivityNewPhoto.this)
				.setMessage("Sei sicuro di voler eliminare la foto ?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int id) {
								onBackPressed();

							}
						}).setNegativeButton("No", null)
				.show();
				
			}
		});
		
		viewSalva.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String titolo = editTextDescription.getText().toString(); 
					
				// In effect a non-empty check: an empty title only shows the error toast.
				if(!titolo.equals("") && titolo.length()>=1){
				
				photo.titolo_foto  = editTextDescription.getText().toString();
				photo.data_inserimento = txtViewData.getText().toString();
				photo.id_gallery = idGallery;
				photo.fk_id_utente = Global.localData.utente.id_utente;
				// Every save consumes a new counter value, even when the upload then fails.
				photo.id_foto = getTempId();
			
				
			    
			    
			    Bitmap bitmap = ((BitmapDrawable) imgAddPhoto.getDrawable()).getBitmap();
	            // Scales to the user's dimensione_massima in both directions before writing the
	            // JPEG.
	            bitmap = Global.getResizedBitmap(bitmap, Global.localData.utente.dimensione_massima, Global.localData.utente.dimensione_massima,true);
                
	 
                File directory = new File(Global.appPath + "/tpAppLocalData/tempimages/");
                if(!directory.exists()) {
                	directory.mkdirs();
                }
                // The file name comes from the temporary id: id 7 gives img7.jpg. The offline
                // branch stores this same name as path_foto and path_thumbnail.
                String fname= "img" + photo.id_foto + ".jpg" ;
                File file = new File(directory,fname);
              
                try {
					if(file.createNewFile()) {
						 Log.d("----FILE CREATED ------",fname);
	             }
				} catch (IOException e1) {
					e1.printStackTrace();
				}
                
                FileOutputStream fileOutputStream = null;
    			try {
    				fileOutputStream = new FileOutputStream(Global.appPath + "/tpAppLocalData/tempimages/" + fname);
    				// JPEG quality 75 out of 100.
    				bitmap.compress(Bitmap.CompressFormat.JPEG, 75,
    						fileOutputStream);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    			
    			try {
    				fileOutputStream.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
                
			
				if (isNetworkAvailable()) {
					
					new InsertPhotoAsyncTask2(imageSize, photo, Global.appPath + "/tpAppLocalData/tempimages/" + fname, ActivityNewPhoto.this, ActivityNewPhoto.this).execute(Constants.URL_PHOTO);
					
					
				} else {
					
					// Both flags false mark the record and its picture as still to be sent. The
					// record goes to the front of the list and is saved at once, so it outlives
					// the app being closed.
					photo.syncPhotoToServer = false;
				    photo.syncToServer = false;
				    photo.path_thumbnail = "img" +	photo.id_foto + ".jpg";
				    photo.path_foto = "img" +	photo.id_foto + ".jpg";
				    
				    // Needs the gallery for id_gallery to be present in the local data.
				    photo.nome_gallery = DataManagement.getGallery(photo.id_gallery).titolo_gallery;
					
					Global.localData.photo.add(0,photo);

					Global.writeLocalSettingsFile(ActivityNewPhoto.this);
					
					Toast.makeText(getApplicationContext(),
							" Nessuna connessione riprova ad inviarlo quando c'è connessione." , Toast.LENGTH_LONG)
							.show();
					Intent intent = new Intent(ActivityNewPhoto.this, ActivityPhotogallery.class);
					intent.putExtra("ID_GALLERY", idGallery);
					startActivity(intent);
				}
				
			
				}else{
					Toast.makeText(getApplicationContext(),
							"Errore titolo vuoto " , Toast.LENGTH_LONG)
							.show();
					
				}
			}
		});
		
	}
	
	/** Returns a locally persisted counter and stores it incremented by one */
	public int getTempId() {
		// Starts at 0 when the file is missing or unreadable. Example: a stored 4 returns 4 and
		// writes 5; with no file it returns 0 and writes 1.
		int lastId = 0;
		try {
			FileInputStream fis = openFileInput("integer.int");
			ObjectInputStream is = new ObjectInputStream(fis);
			lastId = (int) is.readObject();
			is.close();
			fis.close();
		} catch (FileNotFoundException | StreamCorruptedException e) {
			lastId = 0;
		} catch (IOException | ClassNotFoundException e) {
			lastId = 0;
		}
		// The incremented value is written even when reading failed, so the counter restarts from
		// 1.
		try {
			FileOutputStream fos = openFileOutput("integer.int",
					Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(new Integer(lastId + 1));
			os.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return lastId;
	}

	public void dispatchTakePictureIntent() {


	    // The camera writes its picture to the file Uri prepared here. The picker returns its Uri
	    // in the result intent, so attachmentURI is cleared.
	    if (takeFoto==1) {

	        attachmentURI = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);

	        Intent pickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

	        pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, attachmentURI);

	        startActivityForResult(pickIntent, MEDIA_TYPE_IMAGE);
	    } else {
	        attachmentURI = null;
	        Intent intent = new Intent(Intent.ACTION_PICK);

	        intent.setType("image/*");

	        startActivityForResult(Intent.createChooser(intent, ""), PICK_IMAGE);
	    }

	}

    /** Create a file Uri for saving an image */
    private static Uri getOutputMediaFileUri(int type){
         // The returned file is inside the public Pictures folder, in a tpApp subfolder.
         return Uri.fromFile(getOutputMediaFile(type));
    }

    /** Create a File for saving an image */
    @SuppressLint("SimpleDateFormat")
    private static File getOutputMediaFile(int type){
         // To be safe, you should check that the SDCard is mounted
         // using Environment.getExternalStorageState() before doing this.

         File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                   Environment.DIRECTORY_PICTURES), "tpApp");
         // This location works best if you want the created images to be shared
         // between applications and persist after your app has been uninstalled.

         // Create the storage directory if it does not exist
         if (! mediaStorageDir.exists()){
             if (! mediaStorageDir.mkdirs()){
                 Log.d("tpApp", "failed to create directory");
                 return  null;
             }
         }

         // Create a media file name
         String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
         // Named after the current second, as IMG_yyyyMMdd_HHmmss.jpg, so two shots within the
         // same second get the same name.
         File mediaFile;
         if (type == MEDIA_TYPE_IMAGE){
             mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                   "IMG_"+ timeStamp + ".jpg");
         } else {
             // Null for any type other than MEDIA_TYPE_IMAGE, and also when the folder cannot be
             // created.
             return null;
         }
        return mediaFile;
         }
    
    
    public String getPathByUri(Uri uri){
        String filepath  = null;
        Uri filepath_uri = uri;
      
        // A content Uri is looked up through the media store's DATA column, and a file Uri gives
        // its path directly. Any other scheme, or a query with no rows, gives null.
        if (uri.getScheme().compareTo("content") == 0) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor =  getContentResolver().query(uri, projection, null, null ,null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst())
                    filepath = cursor.getString(column_index);
                cursor.close();
            }
        } else if (uri.getScheme().compareTo("file") == 0){
            filepath = filepath_uri.getPath();
            
        }
        return filepath;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
	    super.onActivityResult(requestCode, resultCode, returnIntent);

	    // Any other outcome, such as a cancelled camera or picker, leaves the screen through
	    // onBackPressed.
	    if (requestCode==MEDIA_TYPE_IMAGE && resultCode==Activity.RESULT_OK) {

	        
	        // A camera may answer with an intent that has no data: it wrote to attachmentURI.
	        if (returnIntent!=null && returnIntent.getData()!=null) {
	            attachmentURI = returnIntent.getData();
	        }
	       
	        attachmentPath = getPathByUri(attachmentURI);
	        // A pick without a readable file path is handled like a failed pick.
	        if (attachmentPath == null) {
	            onBackPressed();
	            return;
	        }
	        File imageObj = new File(attachmentPath);
	        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	        Bitmap bmp  = BitmapFactory.decodeFile(imageObj.getAbsolutePath(),
	               bmOptions);
	        
	       try {

	           Matrix m = new Matrix();

	           // EXIF orientation is read from the file and undone by rotating the bitmap. Values
	           // other than 90, 180 and 270 keep it as decoded, and any exception keeps the
	           // unrotated bitmap.
	           ExifInterface exif = new ExifInterface(attachmentPath);
	           int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	                   ExifInterface.ORIENTATION_NORMAL);

	           if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
	               m.postRotate(180);

	               bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
	                       m, true);

	           } else
	            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
	               m.postRotate(90);

	               bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
	                       m, true);


	           } else
	            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
	               m.postRotate(270);

	               bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
	                       m, true);

	           }
	       } catch (Exception e) {
	           e.printStackTrace();
	       }
	      
	        
	        // Resized with the last argument false here, while the save path passes true.
	        bmp = Global.getResizedBitmap(bmp, Global.localData.utente.dimensione_massima, Global.localData.utente.dimensione_massima,false);
	        // Only the camera's own file is replaced by the resized copy; a picked picture stays as it is.
	        if (takeFoto == 1)
				Global.saveBitmapToLocalStorage(imageObj.getParent() + File.separator, imageObj.getName(), bmp, false);
			// The save handler later reads the bitmap back from this ImageView.
			imgAddPhoto.setImageBitmap(bmp);

	    } else {
	        
	    	onBackPressed();
	    	
	    }
	}

	/**
	 * Callback of InsertPhotoAsyncTask2. A null result only shows an error and stays here, so the
	 * user can press save again.
	 */
	@Override
	public void genericResult(JSONTpAppResponse result) {
		
		if(result == null){
			Toast.makeText(this, "Errore nell'invio della foto", Toast.LENGTH_SHORT).show();
		} else {
		
			// "D" is handled as success and "E" as an error. A message is shown only when output
			// is 1.
			if (result.header.tipo.equals("D")) {
				if (result.header.output == 1) {
					Toast.makeText(this, result.header.messaggio,
							Toast.LENGTH_SHORT).show();
				}
	
				ArrayList<Object> m = (ArrayList<Object>) result.dati.get("foto");
	
				// Reads the first entry of the "foto" list in dati and parses its id_foto string
				// as the photo's new id; for example "123" becomes 123.
				int newId = Integer
						.valueOf((String) (((Map<String, String>) m.get(0))
								.get("id_foto")));
	
				
				photo.id_foto = newId;
				// Both flags true: the uploaded record needs no later send. It is added at the end
				// of the list, while offline records go to the front.
				photo.syncToServer = true;
				photo.syncPhotoToServer = true;
				photo.path_thumbnail = "img" +	photo.id_foto + ".jpg";
				photo.path_foto = "img" +	photo.id_foto + ".jpg";
				photo.nome_gallery = DataManagement.getGallery(photo.id_gallery).titolo_gallery;
				
				Global.localData.photo.add(photo);
				Global.writeLocalSettingsFile(this);
				
				
			} else if (result.header.tipo.equals("E")) {
				if (result.header.output == 1) {
					Toast.makeText(this, result.header.messaggio,
							Toast.LENGTH_SHORT).show();
				}
			}
			
			// Reached for any non-null result. NEW_TASK together with CLEAR_TASK removes the
			// earlier screens, so going back from the gallery does not return here.
			Intent intent = new Intent(this, ActivityPhotogallery.class);
			intent.putExtra("ID_GALLERY", idGallery);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	                  | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}

	}

	
}
