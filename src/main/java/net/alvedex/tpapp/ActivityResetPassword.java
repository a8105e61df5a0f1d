/*
 * Lets a user request password recovery. A non-empty username is sent with
 * RecoverPasswordAsyncTask to the login URL, and genericResult toasts the server's message and
 * then leaves the screen.
 */
package net.alvedex.tpapp;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.alvedex.model.JSONTpAppResponse;
import net.alvedex.webservices.RecoverPasswordAsyncTask;

public class ActivityResetPassword extends BaseActivity implements RecoverPasswordAsyncTask.OnAsynkTaskEndListener {
	private TextView txtViewAnnulla,txtViewRecupera;
	private EditText editTextUsername;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		txtViewAnnulla = (TextView) findViewById(R.id.txtViewAnnulla);
		txtViewRecupera = (TextView) findViewById(R.id.txtViewRecupera);
		editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		txtViewAnnulla.setTypeface(Global.font);
		txtViewRecupera.setTypeface(Global.font);
		editTextUsername.setTypeface(Global.font);
		
		txtViewAnnulla.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
		txtViewRecupera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Only an empty field is rejected. A username of spaces is sent as typed, without
				// trimming.
				if(editTextUsername.getText().toString().length()>0){
					new RecoverPasswordAsyncTask(editTextUsername.getText().toString(), ActivityResetPassword.this).execute(Constants.URL_LOGIN);
				}else{
					Toast.makeText(getApplicationContext(), "Inserire l'username", Toast.LENGTH_SHORT).show();
				}
			}
		});
	
		
	}
	
	@Override
	public void genericResult(JSONTpAppResponse result) {
		// The server's message is shown and the screen is closed whatever the outcome, so a failed
		// request also returns to the previous screen.
		Toast.makeText(getApplicationContext(), result.header.messaggio, Toast.LENGTH_SHORT).show();
		// Calls BaseActivity's onBackPressed through the qualified super reference, since this
		// class does not override it.
		ActivityResetPassword.super.onBackPressed();
		
	}
}
