/*
 * Shows one stored post for editing, sharing and deletion. It loads the post from DataManagement
 * by the ID_POST intent extra and fills the form and the image view. The sync flags syncToServer
 * and syncPhotoToServer choose the route: a post the server already has is sent as a modify, a
 * post never sent is inserted with its temporary image, and with no network the edit is only kept
 * in Global.localData and written to the local settings file. The modify, delete and insert tasks
 * answer through the listener methods below, which update the shared local list as needed and
 * leave the screen. A null insert response instead only shows an error toast. Sharing goes through
 * the ShareProvider built in the constructor, whose callbacks all show the same CustomDialog
 * toast.
 */
package net.alvedex.tpapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.Map;

import net.alvedex.model.JSONTpAppResponse;
import net.alvedex.structures.Post;
import net.alvedex.utility.DataManagement;
import net.alvedex.webservices.DeletePostAsyncTask;
import net.alvedex.webservices.InsertPostAsyncTask;
import net.alvedex.webservices.ModifyPostAsyncTask;

public class ActivityPostDetail extends BaseActivity implements
		ModifyPostAsyncTask.OnAsynkTaskEndListener,DeletePostAsyncTask.OnAsynkTaskEndListener,InsertPostAsyncTask.OnAsynkTaskEndListener,IShareProvider {
	private ImageView imgViewSave,imgAddPhoto,imgViewDelete;
	private EditText editTextTitolo,editTextDescription,editTextLink;
	private TextView textView1,textView2,txtViewData;
	private Post post;
	/**
	 * Built once per activity instance in the constructor. It must also receive onActivityResult
	 * so that share flows started from share() can complete.
	 */
	private ShareProvider mSP;
	private static final String TWITTER_KEY = "";
	private static final String TWITTER_SECRET ="";


	public ActivityPostDetail() {
		mSP = new ShareProvider(TWITTER_KEY, TWITTER_SECRET);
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setMenu();
		setShareView();
		setMenuTitle("MODIFICA POST");
		// With no ID_POST extra the lookup uses id 0. Every later step reads and mutates this same
		// Post object, which is also the one held in Global.localData.post.
		post = DataManagement.getPost(getIntent().getIntExtra("ID_POST", 0));
		textViewMenu.setText(getString(R.string.fa_chevron_left));
		textViewMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		editTextTitolo = (EditText) findViewById(R.id.editTextTitolo);

		txtViewData = (TextView) findViewById(R.id.txtViewData);
		editTextDescription = (EditText) findViewById(R.id.editTextDescription);
		editTextLink = (EditText) findViewById(R.id.editTextLink);
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);

		imgAddPhoto = (ImageView) findViewById(R.id.imgAddPhoto);
		imgViewDelete=(ImageView) findViewById(R.id.imgViewDelete);
		imgViewSave=(ImageView) findViewById(R.id.imgViewSave);
		editTextLink.setTypeface(Global.font);
		editTextTitolo.setTypeface(Global.font);
		editTextDescription.setTypeface(Global.font);
		txtViewData.setTypeface(Global.font);
		textView1.setTypeface(Global.font);
		textView2.setTypeface(Global.font);

		SimpleDateFormat currentFormat = new SimpleDateFormat("dd-MM-yyyy - HH:mm");
		SimpleDateFormat newFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
		String data_evento = post.data_evento;
		String reformattedStr = null;
		// Stored dates use the yyyy/MM/dd-HH:mm:ss form and are shown as dd-MM-yyyy - HH:mm, so
		// the seconds are dropped. If parsing fails, the raw stored string is shown unchanged.
		try {
			reformattedStr = currentFormat.format(newFormat.parse(post.data_evento));
		} catch (ParseException e) {
			e.printStackTrace();
			reformattedStr=post.data_evento;
		}
		editTextTitolo.setText(post.titolo_post);
		editTextDescription.setText(post.descrizione_post);
		editTextLink.setText(post.link_esterno);
		txtViewData.setText(reformattedStr);
		textView1.setText("SALVA");

		// A post known to the server keeps its image in postimages under its server id; if that
		// file is absent it is fetched only when online. A post never sent has its image in
		// posttempimages under its local id, and it is never fetched.
		if(post.syncToServer || post.syncPhotoToServer){
			File image = new File(Global.appPath+"/tpAppLocalData/postimages/img"+post.id_post+".jpg");
			if (image.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
				imgAddPhoto.setImageBitmap(bitmap);
			}else{
				if(isNetworkAvailable()){
					new ImageViewLoadWithCache(getApplicationContext(),Constants.URL_CLIENT_GALLERY_POST+post.path_foto, imgAddPhoto).execute();
				}

			}
		}else{
			File image = new File(Global.appPath+"/tpAppLocalData/posttempimages/img"+post.id_post+".jpg");
			if (image.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
				imgAddPhoto.setImageBitmap(bitmap);
			}
		}

		imgAddPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityPostDetail.this,ActivityFullScreenImage.class);
				// The bitmap is handed over through a static field of ActivityFullScreenImage, not
				// through the intent, so it has to be set before startActivity.
				ActivityFullScreenImage.bitmap = ((BitmapDrawable)imgAddPhoto.getDrawable()).getBitmap();
				startActivity(intent);
			}
		});



		imgViewSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String titolo = editTextTitolo.getText().toString();
				// Both tests only reject an empty title. A title made only of spaces passes, and
				// so does such a description below.
				if(!titolo.equals("") && titolo.length()>=1){
					String descrizione = editTextDescription.getText().toString();
					if(!descrizione.equals("") && descrizione.length()>=1){
						// An empty link is stored as a single space rather than an empty string.
						if(editTextLink.getText().toString().isEmpty()){
							post.link_esterno=" ";
						}else{
							post.link_esterno=editTextLink.getText().toString();
						}
						post.titolo_post = editTextTitolo.getText().toString();
						post.descrizione_post= editTextDescription.getText().toString();
						// Invio dei dati solo se ho accesso internet
						if(isNetworkAvailable() && (post.syncToServer || post.syncPhotoToServer)){
							new ModifyPostAsyncTask(post,ActivityPostDetail.this,ActivityPostDetail.this).execute(Constants.URL_POST);
						}
						else if ( isNetworkAvailable() && !post.syncToServer && !post.syncPhotoToServer ) {

							// The insert sends the temp image's byte length and its path as a Uri
							// when the file exists. Otherwise it sends length 0 and a null Uri,
							// which posts the text only.
							File image = new File(Global.appPath+"/tpAppLocalData/posttempimages/img"+post.id_post+".jpg");
							if (image.exists()) {
								Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
								imgAddPhoto.setImageBitmap(bitmap);
								new InsertPostAsyncTask(image.length(),post,Uri.parse(image.getPath()),ActivityPostDetail.this).execute(Constants.URL_POST);
							}else{

								new InsertPostAsyncTask(0,post,null,ActivityPostDetail.this).execute(Constants.URL_POST);
							}


						}
						else{
							// Offline, the edit is kept locally with syncToServer cleared. The
							// post moves to the front of the list, the list is saved and the
							// screen closes. syncPhotoToServer is left unchanged.
							if(!isNetworkAvailable()){
								post.syncToServer = false;
								Global.localData.post.remove(post);
								Global.localData.post.add(0,post);
								Global.writeLocalSettingsFile(getApplicationContext());
								onBackPressed();
							}
						}

					}else{
						Toast.makeText(getApplicationContext(),"La descrizione del post è obbligatoria.",Toast.LENGTH_LONG).show();

					}

				}else{
					Toast.makeText(getApplicationContext(), "Il titolo del post è obbligatorio.", Toast.LENGTH_LONG).show();
				}

			}
		});

		imgViewDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// "Yes" removes the post from the local list before anything is sent. A post the
				// server knows is deleted remotely when online, and asyncTaskResultDeletePost then
				// saves and closes. Otherwise the list is saved at once and the screen stays open.
				new AlertDialog.Builder(ActivityPostDetail.this).setMessage("Sei sicuro di voler eliminare il post ?")
				.setCancelable(false).setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// delete code

						Global.localData.post.remove(post);
						// Invio della richiesta di cancellazione se si ha accesso ad internet
						if(isNetworkAvailable() && (post.syncPhotoToServer || post.syncToServer)){
							new DeletePostAsyncTask(post.id_post,ActivityPostDetail.this,ActivityPostDetail.this).execute(Constants.URL_POST);
						}else{
							Global.writeLocalSettingsFile(getApplicationContext());

						}
					}
				}).setNegativeButton("No", null).show();




			}
		});

	}
	/********* 
	 * ASYNCTASK GESTIONE SALVATAGGIO MODIFICA POST 
	 *******/



	@Override
	public void asyncTaskResultModifyPost(JSONTpAppResponse result) {
		// A null result shows no toast, and the next statement then leaves syncToServer false, so
		// the post goes by the unsynced route next time.
		if (result != null)
			Toast.makeText(ActivityPostDetail.this, result.header.messaggio, Toast.LENGTH_SHORT).show();
		// On a modify result, the post is marked synced only when the server took the change,
		// moved to the end of the local list and saved. The screen then closes.
		post.syncToServer = result != null && result.header.tipo.equals("D");
		Global.localData.post.remove(post);
		Global.localData.post.add(post);
		Global.writeLocalSettingsFile(getApplicationContext());
		onBackPressed();
	}

	/********* 
	 * ASYNCTASK GESTIONE SALVATAGGIO CANCELLAZIONE POST 
	 *******/
	@Override
	public void asyncTaskResultDeletePost(JSONTpAppResponse result) {
		// The post was already removed from the local list in the dialog handler, so this only
		// persists that removal, whatever the server answered.
		if (result != null)
			Toast.makeText(getApplicationContext(), result.header.messaggio, Toast.LENGTH_SHORT).show();
		Global.writeLocalSettingsFile(getApplicationContext());
		onBackPressed();
	}



	@Override
	public void asyncTaskResultSendPost(JSONTpAppResponse result) {
		// A non-null result always closes the screen, whether its type is D, E or anything else.
		// Only type D updates and stores the post.
		if (result != null) {

			if (result.header.tipo.equals("D")) {
				if (result.header.output == 1) {
					Toast.makeText(ActivityPostDetail.this, result.header.messaggio,
							Toast.LENGTH_SHORT).show();

				}

				// The server's answer is the first element of the "post" list in dati. Its numeric
				// fields arrive as strings, so a non-numeric value makes Integer.valueOf throw
				// NumberFormatException.
				ArrayList<Object> m = (ArrayList<Object>) result.dati
						.get("post");
				Map<String, Object> m1 = (Map<String, Object>) m.get(0);
				int id_post = Integer.valueOf((String) m1.get("id_post"));
				int ordinale_post = Integer.valueOf((String) m1.get("ordinale_post"));
				String data_inserimento = (String) m1.get("data_inserimento");
				String path_foto = (String) m1.get("path_foto");
				String path_thumbnail = (String) m1.get("path_thumbnail");
				int id_category = Integer.valueOf((String) m1.get("id_category"));
				String nome_category = (String) m1.get("nome_category");


				// The temp image path is built from the local id; the server id then replaces it, so
				// the copy below is named with the server id.
				File image = new File(Global.appPath+"/tpAppLocalData/posttempimages/img"+post.id_post+".jpg");
				post.id_post=id_post;
				if (image.exists()) {

					// The saved copy is re-encoded from the bitmap shown in imgAddPhoto at JPEG
					// quality 100, not copied byte for byte from the temp file.
					Bitmap bitmap = ((BitmapDrawable)imgAddPhoto.getDrawable()).getBitmap();
					//copy to  /postimages/


					//set path directory with image name
					File directory = new File(Global.appPath+"/tpAppLocalData/postimages/");
					if (!directory.exists())
						directory.mkdirs();
					String fname = "img"+post.id_post+".jpg";
					File file = new File (directory, fname);
					try {
						// createNewFile returns false when the file already exists. The
						// FileOutputStream below overwrites it either way.
						if (file.createNewFile()){
							Log.d("----FILE CREATED ------",fname);
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					FileOutputStream fileOutputStream = null;
					try {
						fileOutputStream=new FileOutputStream(Global.appPath+"/tpAppLocalData/postimages/"+fname);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

					} catch (IOException e) {

						e.printStackTrace();
					}
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// With both flags set, later saves of this post take the modify route, and later
				// deletes are sent to the server.
				post.syncToServer=true;
				post.syncPhotoToServer = true;
				post.path_thumbnail = path_thumbnail;
				post.path_foto = path_foto;
				post.data_inserimento = data_inserimento;
				post.ordinale_post = ordinale_post;
				post.id_category = id_category;
				post.nome_category = nome_category;
				// The inserted post moves to the end of the local list and the list is saved.
				Global.localData.post.remove(post);
				Global.localData.post.add(post);
				Global.writeLocalSettingsFile(ActivityPostDetail.this);
			} else if (result.header.tipo.equals("E")) {
				if (result.header.output == 1) {
					Toast.makeText(ActivityPostDetail.this, result.header.messaggio,
							Toast.LENGTH_SHORT).show();
				}
			}
			onBackPressed();

		} else {
			// On a null response the screen stays open and the post is unchanged, so the user can
			// press save again.
			Toast.makeText(ActivityPostDetail.this, "Errore nell'invio del post",
					Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mSP.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void share() {

		// The unencoded URL is kept only if UTF-8 encoding throws. Otherwise the title is
		// URL-encoded, so a title such as "Nuovo post" becomes "Nuovo+post".
		String url  = Global.localData.utente.url_post_sito+"?id_post="+post.id_post+"&title="+post.titolo_post;

		try {
			url = Global.localData.utente.url_post_sito+"?id_post="+post.id_post+"&title="+URLEncoder.encode(post.titolo_post,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Shares as a link, using the post's title, description, site URL and the full gallery
		// image URL built from path_foto.
		mSP.share(this, this,post.titolo_post, post.descrizione_post, url, Constants.URL_CLIENT_GALLERY_POST+post.path_foto, null,ShareProvider.SHARE_TYPE_LINK,ShareProvider.SHARE_MODE_LINK);
	}


	/**
	 * onSuccess, onCancel and onError all show the provider's message the same way, passing the
	 * source code and the value 3 unchanged to CustomDialog.ShowToast.
	 */
	@Override
	public void onSuccess(int source,String message) {
		CustomDialog dialog = new CustomDialog(Typeface.DEFAULT, message, ActivityPostDetail.this);
		dialog.ShowToast(source, ActivityPostDetail.this, 3);
	}


	@Override
	public void onCancel(int source,String message) {
		CustomDialog dialog = new CustomDialog(Typeface.DEFAULT, message, ActivityPostDetail.this);
		dialog.ShowToast(source, ActivityPostDetail.this, 3);
	}


	@Override
	public void onError(int source,String message) {
		CustomDialog dialog = new CustomDialog(Typeface.DEFAULT, message, ActivityPostDetail.this);
		dialog.ShowToast(source, ActivityPostDetail.this, 3);
	}





}
