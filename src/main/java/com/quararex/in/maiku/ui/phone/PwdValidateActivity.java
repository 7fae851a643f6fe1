/*
 * Lock screen that asks for a four-character local password before the app can be used again.
 * onCreate loads the layout, wires the input field to an editor-action listener and a text
 * watcher, then sets the title texts and a sign-out button. The watcher compares the field with
 * the password stored in default shared preferences under a key built from the current user id. A
 * match clears Inote.needLock and closes the screen; a mismatch shows an error toast and empties
 * the field. The keyboard is raised in onResume and hidden in onPause.
 */
package com.quararex.in.maiku.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.util.UIUtil;

public class PwdValidateActivity extends Activity
        implements TextView.OnEditorActionListener
{


	private EditText editTextView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pwdvalidate);
        editTextView = (EditText) findViewById(R.id.p_editviewide);
        // The editor-action handler returns false, so the keyboard's action key keeps the
        // platform's default handling.
        editTextView.setOnEditorActionListener(this);
        editTextView.addTextChangedListener(watcher);
        initView();
    }
    
    
    
    private void initView(){
    	TextView titleView = (TextView) findViewById(R.id.pwd_tip_title);
        titleView.setText(getString(R.string.pwd_need_input_password_hint));
        
        Button btn = (Button) findViewById(R.id.nav_left_btn);
        btn.setText(getString(R.string.sign_out));
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Signing out also clears the lock flag; the welcome screen then replaces this
				// one.
				Inote.needLock = false;
				Inote.instance.loginOut();
				WelcomeActivity.show(context);
				finish();
				
			}
		});
        
        TextView tv = (TextView) findViewById(R.id.nav_title_label);
        tv.setText(getString(R.string.local_pwd_setting));
        
    }

    /**
     * Set at construction, before onCreate, so the button listener and the watcher can use it as
     * the Activity context.
     */
    private Activity context = this;
    @Override
    public void onResume(){
    	super.onResume();
    	// Runs on every resume, so the keyboard comes back each time the screen returns to the
    	// foreground.
    	UIUtil.popKeyboardWithEditText(editTextView, context);
    }
    @Override
    public void onPause(){
    	super.onPause();
    	UIUtil.hideKeyboardWithEditText(editTextView, context);
    }

	@Override
	public boolean onEditorAction(TextView textView, int keyCode, KeyEvent keyEvent) {
		return false;
	}
	
	
	  // checks the input once four characters have been entered
	  private TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Checks only at exactly four characters: typing "12" then "34" triggers it on the
				// fourth key, but a paste that jumps from three to five characters is not checked.
				if(s.length()==4){
					String input = editTextView.getText().toString();
					String local = getCurrentPwd();
					// When no password is stored, getCurrentPwd returns null and equals is false,
					// so every input counts as wrong.
					if(input.equals(local)){
						Inote.needLock = false;
						finish();
					}
					else{
						Toast.makeText(context, getString(R.string.pwd_setting_error_hint), Toast.LENGTH_LONG).show();
						// Clearing the field runs afterTextChanged again with length 0, which does
						// nothing, so the user can start over.
						editTextView.setText("");
					}
				}
				
			}
		};
		
		
	
	public String getCurrentPwd(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Passwords are kept per user id; the lookup gives null when none is set for this user.
		String key =  "key" + "_" + Inote.getUserSndaID();
        return prefs.getString(key, null);
	}
	
	/**
	 * No intent flags are added, so the caller should be an Activity; starting from another
	 * context needs FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void showForLock(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PwdValidateActivity.class);
        context.startActivity(intent);
    }
}
