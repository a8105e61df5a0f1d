/*
 * Lets the user compose a post for the category given by the launching intent, optionally attach a
 * photo, and either send the post to the server or queue it on the device. Tapping the photo opens
 * ActivityAddPostPhoto, whose result code chooses camera or gallery; onActivityResult then decodes
 * the image, rotates it by its EXIF orientation and shows it in imgAddPhoto. Tapping save
 * validates the title and description, fills the shared post object and writes the shown bitmap to
 * a temporary folder. Online, InsertPostAsyncTask reports back through asyncTaskResultSendPost;
 * offline, the post is stored unsynced in Global.localData. attachmentURI is the state shared by
 * these steps and is non-null only while a picked photo is attached.
 */
package net.alvedex.tpapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import net.alvedex.structures.Post;
import net.alvedex.webservices.InsertPostAsyncTask;

/**
 * Implements the task listener so that InsertPostAsyncTask can hand the server reply back to
 * asyncTaskResultSendPost on this activity.
 */
public class ActivityNewPost extends BaseActivity implements InsertPostAsyncTask.OnAsynkTaskEndListener{


	private EditText editTextTitolo;
	private TextView txtViewData;
	private EditText editTextDescription;
	private EditText editTextLink;
	private ImageView imgAddPhoto;
	private ImageView imgViewDelete;
	private ImageView imgViewSave;
	private TextView textView1;
	private TextView textView2;
	/**
	 * Single instance created in onCreate, filled by the save handler and updated again by the
	 * server callback.
	 */
	private Post post;
	/**
	 * Falls back to 0 when the launching intent has no "idCategory" extra, and is passed on to
	 * ActivityStoryboard on every return.
	 */
	public int idCategory;
	public String imageDisplayName;
	public long imageSize;
	public static final int MEDIA_TYPE_IMAGE = 222;
	/**
	 * Request code for the camera or gallery result, kept different from PICK_IMAGE_LOADER (223)
	 * so onActivityResult can tell which step is answering.
	 */
	public static final int PICK_IMAGE = 222;
	public static final int PICK_IMAGE_LOADER = 223;
	public Uri attachmentURI = null;
	/**
	 * 1 selects the camera in dispatchTakePictureIntent; any other value selects the gallery.
	 */
	public int takeFoto;


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);
		
		//recupera la categoria in cui inserisco il post
		Intent intent = getIntent();
		idCategory = intent.getIntExtra("idCategory", 0);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setMenu();
		setMenuTitle("INSERISCI POST");
		textViewMenu.setText(getString(R.string.fa_chevron_left));
		textViewMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		editTextTitolo  = (EditText)findViewById(R.id.editTextTitolo);
		txtViewData  = (TextView)findViewById(R.id.txtViewData);
		editTextDescription = (EditText)findViewById(R.id.editTextDescription);
		editTextLink = (EditText)findViewById(R.id.editTextLink);
		textView1 = (TextView)findViewById(R.id.textView1);
		textView2 = (TextView)findViewById(R.id.textView2);
		imgAddPhoto = (ImageView)findViewById(R.id.imgAddPhoto);
		imgViewDelete = (ImageView)findViewById(R.id.imgViewDelete);
		imgViewSave = (ImageView)findViewById(R.id.imgViewSave);

		// The orange fill marks the empty photo slot; onActivityResult clears it to 0 once an
		// image is shown.
		imgAddPhoto.setBackgroundColor(Color.parseColor("#ee7f00"));

		//prendo una nuova istanza di post
		post = new Post();        
		post.id_category = idCategory;
		
		// One Date is formatted twice: day-month-year and hour:minute for the label, and
		// year/month/day-hour:minute:second for the field sent with the post.
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy - HH:mm");
		String currentDateandTime = sdf.format(d);
		SimpleDateFormat newFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
		post.data_evento = newFormat.format(d);

		txtViewData.setText(currentDateandTime);
		
		//setto i fonts
		editTextLink.setTypeface(Global.font);
		editTextTitolo.setTypeface(Global.font);
		editTextDescription.setTypeface(Global.font);
		txtViewData.setTypeface(Global.font);
		textView1.setTypeface(Global.font);
		textView2.setTypeface(Global.font);
		
		//setto l'evento di aggiunta immagine
		imgAddPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(ActivityNewPost.this, ActivityAddPostPhoto.class);
				
				// Clearing this before the picker opens makes save ignore any image still shown
				// until a new pick completes.
				attachmentURI = null;
				
				startActivityForResult(intent, PICK_IMAGE_LOADER);
			}
		});

		//setto l'evento di salvataggio
		imgViewSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				//leggo titolo e descrizione post
				String titolo = editTextTitolo.getText().toString();
				//genero un id temporaneo index in uso
				post.id_post = getTempPostId();

				if (titolo.equals("") || titolo.length() < 1 )
				{
					Toast.makeText(getApplicationContext(), "Il titolo del post è obbligatorio.", Toast.LENGTH_LONG).show();
				}
				else
				{	
					String descrizione = editTextDescription.getText().toString();

					if (descrizione.equals("") || descrizione.length() < 1 )
					{
						Toast.makeText(getApplicationContext(), "La descrizione del post è obbligatoria.", Toast.LENGTH_LONG).show();
					}
					else
					{
						//valorizzo l'oggetto post che andrà al server
						post.titolo_post = editTextTitolo.getText().toString();
						post.descrizione_post = editTextDescription.getText().toString();						
						post.link_esterno = editTextLink.getText().toString();
						post.fk_id_utente = Global.localData.utente.id_utente;
						
						//salvo fisicamente l'immagine sul dispositivo	
						//creo un nome file univoco
						String fileName = "img" + post.id_post + ".jpg";
						// The file name is built from the temporary id, so the saved copy and the
						// offline path_foto/path_thumbnail names match.
						String path = Global.appPath+"/tpAppLocalData/posttempimages/"; 

						// The bitmap comes from the image view, already rotated and resized by
						// onActivityResult. The cast holds because setImageBitmap installs a
						// BitmapDrawable.
						if(attachmentURI != null)
						{	
							//prende il bitmap dall'imageview
							Bitmap bitmap = ((BitmapDrawable)imgAddPhoto.getDrawable()).getBitmap();
							//ridimensiono
							bitmap = Global.getResizedBitmap(bitmap,Global.localData.utente.dimensione_massima,Global.localData.utente.dimensione_massima,true);
							//salvo la bitmap nella cartella tmp
							Global.saveBitmapToLocalStorage(path, fileName, bitmap, false);	                               		
						}

						if (isNetworkAvailable()) 
						{
							// The task receives a URI for the local copy when a photo is attached,
							// otherwise null. Uri.parse of a plain path yields a URI without a
							// scheme.
							InsertPostAsyncTask task = new InsertPostAsyncTask(imageSize, post, attachmentURI != null ? Uri.parse(path + fileName) : attachmentURI, ActivityNewPost.this);
							task.execute(new String[]{Constants.URL_POST});
						} 
						else 
						{
							// Both sync flags stay false so that the post is recognised as not yet
							// sent. add(0, …) puts it at the head of the list, while the online
							// callback appends at the end.
							post.syncPhotoToServer = false;
							post.syncToServer = false;
							post.path_thumbnail = "img" + post.id_post + ".jpg";
							post.path_foto = "img" + post.id_post + ".jpg";
							Global.localData.post.add(0,post);     
							Toast.makeText(getApplicationContext(),
									" Nessuna connessione riprova ad inviarlo quando c'è la connessione.",
									Toast.LENGTH_LONG).show();

							attachmentURI = null;
							Intent intent = new Intent(ActivityNewPost.this, ActivityStoryboard.class);							
							intent.putExtra("idCategory",idCategory);		        
							startActivity(intent);
							
						}
						//scrivo il file locale
						Global.writeLocalSettingsFile(getApplicationContext());
					} 
				}	
			}
		});
		
		imgViewDelete.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The dialog cannot be dismissed without a choice. "Yes" discards the draft simply
				// by navigating away; nothing is stored.
				new AlertDialog.Builder(ActivityNewPost.this)
				.setMessage("Sei sicuro di voler eliminare il post ?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) 
					{    
						attachmentURI = null;
						Intent intent = new Intent(ActivityNewPost.this, ActivityStoryboard.class);		
						intent.putExtra("idCategory",idCategory);		        
		         		startActivity(intent);
					}
				})
				.setNegativeButton("No", null)
				.show();
			}
		});
		
		
	}
	
	//recupero l'index temporaneo per i nuovi post in locale
	public int getTempPostId()
	{
		// Reads a serialized Integer counter from the private file idPost.int, returns it and
		// stores the value plus one. For example, a stored 4 returns 4 and leaves 5. A missing or
		// unreadable file gives 0 and writes 1. If the write fails, the error is only printed and
		// the same id can be returned again.
		Integer idPost = 0;
		//leggo il file idPost
		try
		{
			FileInputStream fis = openFileInput("idPost.int");
			ObjectInputStream is = new ObjectInputStream(fis);
			idPost = (Integer)is.readObject();
			is.close();
			fis.close();
		}
		catch (FileNotFoundException | StreamCorruptedException e)
		{
			idPost = 0;
		} 	
		catch (IOException | ClassNotFoundException e)
		{
			idPost = 0;
		}
		//riscrivo il file
		try
		{
			// Mode 0 is Context.MODE_PRIVATE, so the file is replaced rather than appended to.
			FileOutputStream fos = openFileOutput("idPost.int", 0);
			ObjectOutputStream os = new ObjectOutputStream(fos);
	        os.writeObject(new Integer(idPost + 1));
	        os.close();
	        fos.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return idPost;
	}
	
	//carica un'immagine tramite intent
	public void dispatchTakePictureIntent() 
	{

		// The camera branch fixes the output file in advance, because with EXTRA_OUTPUT the
		// capture result usually carries no data. The gallery branch gets a content URI back in
		// the result instead.
		if (takeFoto == 1) 
		{
			attachmentURI = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
			Intent pickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, attachmentURI);
			startActivityForResult(pickIntent, PICK_IMAGE);

		} 
		else 
		{
			attachmentURI = null;
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, ""), PICK_IMAGE);		    
		}	        	 	
	}

	private static Uri getOutputMediaFileUri(int type) 
	{
		return Uri.fromFile(getOutputMediaFile(type));
	}

	@SuppressLint("SimpleDateFormat")
	private static File getOutputMediaFile(int type) 
	{	
		// Images go to a "tpApp" folder under the shared Pictures directory. If the folder cannot
		// be created, null is returned.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),  "tpApp" );
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists())
		{
			if (! mediaStorageDir.mkdirs())
			{
				Log.d("tpApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		File mediaFile = null;
		// Names are unique only to the second. A type other than MEDIA_TYPE_IMAGE leaves mediaFile
		// null.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		if (type == MEDIA_TYPE_IMAGE)
		{
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
		}
		return mediaFile;
	}

	// ritorna il path di un URI
	public String getPathByUri(Uri uri)
	{
		// For a content URI, the file path is the DATA column of the first row of a
		// content-resolver query. For a file URI, it is the URI's path. Any other scheme, a null
		// cursor or an empty cursor returns null.
		String filePath = null;

		Uri filePathUri = uri;
		if (uri.getScheme().toString().compareTo("content") == 0)
		{
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null)
			{
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst())
					filePath = cursor.getString(column_index);
				cursor.close();
			}
		}
		else if (uri.getScheme().compareTo("file") == 0)
		{
			filePath = filePathUri.getPath();
		}
		return filePath;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) 
	{
		super.onActivityResult(requestCode, resultCode, returnIntent);
		// ActivityAddPostPhoto answers only through non-OK codes: 1 sets takeFoto to 1 (camera),
		// and any other non-OK code, including a cancel, sets it to 0 (gallery). RESULT_OK itself
		// does nothing.
		if (requestCode == PICK_IMAGE_LOADER) 
		{
			if (resultCode != RESULT_OK) 
			{
				if (resultCode == 1) 
				{
					takeFoto = 1;

				} else 
				{
					takeFoto = 0;
				}

				dispatchTakePictureIntent();

			}
		} 
		else if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) 
		{
			// A camera may answer with an intent that has no data: it wrote to attachmentURI.
			if (returnIntent != null && returnIntent.getData() != null) 
			{
				attachmentURI = returnIntent.getData();
			}


			// Reduces either source, gallery content URI or camera file URI, to a plain file path
			// so that BitmapFactory and ExifInterface can read it. A pick without a readable file
			// path is handled like a failed pick.
			String picked = getPathByUri(attachmentURI);
			if (picked == null)
			{
				attachmentURI = null;
				onBackPressed();
				return;
			}
			// The parsed path has no scheme, so getPath below returns the plain file path that
			// BitmapFactory and ExifInterface need.
			attachmentURI = Uri.parse(picked);

			File imageObj = new File(attachmentURI.getPath());
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();

			Bitmap bmp = BitmapFactory.decodeFile(imageObj.getAbsolutePath(),bmOptions);

			// funzione per allineare bitmap
			try {            	            	

				Matrix m = new Matrix();               
				ExifInterface exif = new ExifInterface(attachmentURI.getPath());
				// EXIF orientation values 3, 6 and 8 mean the picture must be rotated 180, 90 and
				// 270 degrees. Any other value leaves the bitmap as decoded, and an exception only
				// logs and keeps the unrotated image.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				if (orientation == 3) 
				{
					m.postRotate(180);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
				} 
				else if (orientation == 6)
				{
					m.postRotate(90);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
				} 
				else if (orientation == 8) 
				{
					m.postRotate(270);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
				} 		        	
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The preview is resized to the user's dimensione_massima with flag false; save
			// resizes the same bitmap again with flag true.
			bmp = Global.getResizedBitmap(bmp,Global.localData.utente.dimensione_massima,Global.localData.utente.dimensione_massima, false);
			imgAddPhoto.setBackgroundColor(0);
			imgAddPhoto.setImageBitmap(bmp);
		}
		else
		{
			// Reached for any other request code, or when the camera or gallery returns without
			// RESULT_OK; the activity is left without an image.
			onBackPressed();
		}
	}	
	
	@Override
	public void asyncTaskResultSendPost(JSONTpAppResponse result) 
	{			
		// On a null reply the user stays on the screen and nothing is stored, so save can be
		// tapped again, which takes a new temporary id.
		if (result == null) {		
			Toast.makeText(this, "Errore nell'invio del post",
					Toast.LENGTH_SHORT).show();
		} else {
			// A "D" reply carries the saved post as the first element of the "post" list in dati.
			// id_post and ordinale_post arrive as strings and are parsed here.
			if (result.header.tipo.equals("D")) {							
				if (result.header.output==1)
				{
					Toast.makeText(this, result.header.messaggio,
							Toast.LENGTH_SHORT).show();
				}
				ArrayList<Object> m = (ArrayList<Object>) result.dati.get("post");				    					
				Map<String, Object> m1 = (Map<String, Object>) m.get(0);
				int id_post = Integer.valueOf((String) m1.get("id_post"));
				int ordinale_post = Integer.valueOf((String) m1.get("ordinale_post"));
				String data_inserimento = (String) m1.get("data_inserimento");
				String path_foto =  (String) m1.get("path_foto");
				String path_thumbnail =  (String) m1.get("path_thumbnail");


                
                // The temporary id is replaced by the server id and both flags mark the post as
                // synced before it is appended and persisted.
                post.id_post = id_post;
				post.syncToServer = true;
				post.syncPhotoToServer = true;
				post.path_thumbnail = path_thumbnail;
				post.path_foto = path_foto;
				post.data_inserimento = data_inserimento;
				post.ordinale_post = ordinale_post;
				Global.localData.post.add(post);  
				Global.writeLocalSettingsFile(this);

			} else if (result.header.tipo.equals("E")) {
				// An "E" reply only shows the server message. The post is not kept locally, yet
				// the flow still returns to the storyboard below, as it does for any other tipo.
				if (result.header.output==1)
				{
					Toast.makeText(this, result.header.messaggio,
							Toast.LENGTH_SHORT).show();
				}
				

			}			
			// Reached for every non-null reply, so the attachment is dropped and the user returns
			// to the same category.
			attachmentURI = null;
			Intent intent = new Intent(ActivityNewPost.this, ActivityStoryboard.class);						
			intent.putExtra("idCategory",idCategory);		        
			startActivity(intent);

		}
		

	}

	
}
