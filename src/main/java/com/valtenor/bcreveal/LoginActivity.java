/*
 * Login screen. When both trimmed fields are non-empty it starts StartActivity with the
 * credentials; otherwise it shows a toast. When it is launched with an EXTRA_LOGIN_ERROR extra, it
 * refills the fields from the package-named shared preferences and shows the error.
 */
package com.valtenor.bcreveal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class LoginActivity extends Activity {
    private static String LOG_TAG = "LoginActivity";
    TextView usernameView;
    TextView passwordView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_login);
		Button loginButton = (Button)findViewById(R.id.button_login);
		usernameView = (TextView)findViewById(R.id.text_username);
		passwordView = (TextView)findViewById(R.id.text_password);
		
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View myview) {
				
				// Trimmed length must be at least 1, so an entry of only spaces such as '   '
				// trims to length 0 and is rejected.
				if (usernameView.getText().toString().trim().length() >= 1 && passwordView.getText().toString().trim().length() >= 1) {
					Intent intent = new Intent(LoginActivity.this, StartActivity.class);
					// StartActivity receives this action name and the trimmed values under the
					// extras 'user' and 'pass'.
					intent.setAction("ACTION_FROM_LOGIN");
					intent.putExtra("user", usernameView.getText().toString().trim());
					intent.putExtra("pass", passwordView.getText().toString().trim());

					startActivity(intent);
				}
				else {
					//login fields are blank
					Toast.makeText(LoginActivity.this, "Invalid username or password.", Toast.LENGTH_LONG).show();

				}
			}//onClick
		});
		
		
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String errorMsg = extras.getString("EXTRA_LOGIN_ERROR");					
				if (errorMsg != null) {
					SharedPreferences prefs = this.getSharedPreferences(
						      getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
					
					// Reads the same keys that MainActivity.logOut overwrites with null, so after
					// a logout both fields are set to null.
					String username = prefs.getString(StartActivity.userKey, null);
					String password = prefs.getString(StartActivity.passKey, null);
					usernameView.setText(username);
					passwordView.setText(password);
					
					Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_LONG).show();
				}//errorMsg
			}//extras
		}//intent
		
		
	}//onCreate
	
	
}//LoginActivity
