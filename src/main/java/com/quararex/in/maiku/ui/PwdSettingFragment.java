/*
 * Dialog that reads a 4-digit code typed into a hidden EditText, stored per user in the default
 * SharedPreferences under "key_" plus the user id. The "type" argument from newInstance picks the
 * mode: "isSetting" sets a new code entered twice, or changes it (old code, then the new one
 * twice) when a 4-character code already exists. "isClose" checks the code and then stores an
 * empty one, and any other type just checks it to unlock. A TextWatcher acts each time the text
 * reaches 4 characters, with step counting the stages. Success broadcasts SETTING_CONFIG_CHANGE
 * and dismisses the dialog.
 */
package com.quararex.in.maiku.ui;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.in.maiku.R;
import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.util.UIUtil;

public class PwdSettingFragment extends DialogFragment implements TextView.OnEditorActionListener {

	private EditText editTexthide;
	boolean isSetting = false;
	boolean isUpdatePwd = false;
	boolean isClose = false;
	/**
	 * First entry of the new code, kept to compare with the confirming entry.
	 */
	private String newInputOnePwd;
	/**
	 * Stage within the current mode: 0 to 1 when setting a code, 0 to 2 when changing one.
	 */
	private int step = 0;
	private ViewGroup root;
	private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        root = (ViewGroup)inflater.inflate(R.layout.pwdsetting, null);
		editTexthide = (EditText) root.findViewById(R.id.p_editviewide);
		editTexthide.setOnEditorActionListener(this);
		editTexthide.addTextChangedListener(watcher);
		String type = getArguments().getString("type");

		// A missing type matches neither flag, so the dialog only checks the code to unlock.
		if (type == null) {
			type = "";
		}
		isSetting = "isSetting".equals(type);
		isClose = "isClose".equals(type);
		String currentPwd = getCurrentPwd();
		// a 4-digit password already exists, so setting it means changing it
		if(currentPwd != null && currentPwd.length() == 4 && isSetting && !isClose){
			isUpdatePwd = true;
		}
		
		initView();
        
        return root;
    }
	
	private void initView(){
		titleView = (TextView) root.findViewById(R.id.pwd_tip_title);
		if(isSetting && !isUpdatePwd){
			titleView.setText(getString(R.string.pwd_setting_simple_password_hint));
		}else if(isSetting && isUpdatePwd){
			titleView.setText(getString(R.string.pwd_setting_simple_old_password_hint));
		}else{
			titleView.setText(getString(R.string.pwd_need_input_password_hint));
		}
		
		TextView navTitleView = (TextView) root.findViewById(R.id.nav_title_label);
		navTitleView.setText(getString(R.string.local_pwd_setting));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The keyboard is shown on resume so the hidden field can take input.
		UIUtil.popKeyboardWithEditText(editTexthide, getActivity());

	}

	@Override
	public void onPause() {
		super.onPause();
		 UIUtil.hideKeyboardWithEditText(editTexthide, getActivity());
	}

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			int length = s.length();
			// Only a length of exactly 4 is checked. The setText("") calls below re-enter this
			// watcher with length 0, which falls here and does nothing.
			if (length != 4) {
			}else{
				String newInputPwd = editTexthide.getText().toString();
				// 设置：1.2次输入密码是否相同 2.记录用户设置的密码
				if (isSetting && !isUpdatePwd) {
					if (step == 0) {
						// 需要保存用户输入的密码 ,用于第2次输入密码时比较是否相同
						newInputOnePwd = newInputPwd;
						editTexthide.setText("");
						step++;
						titleView.setText(getString(R.string.pwd_setting_simple_password_again_hint));
					} else if (step == 1) {
						if (newInputOnePwd.equals(newInputPwd)) {
							savePwd(newInputPwd);
							getActivity().sendBroadcast(new Intent("SETTING_CONFIG_CHANGE"));
							dismiss();
						} else {
							Toast.makeText(getActivity(), getString(R.string.pwd_setting_error_repeat), Toast.LENGTH_LONG).show();;
							editTexthide.setText("");
						}
					}
				} else if(isSetting && isUpdatePwd){
					// Example: with 1234 stored, typing 1234 moves to step 1, 5678 moves to step
					// 2, and 5678 again saves the new code.
					if(step ==0){
						String oldPwd = getCurrentPwd();
						if(newInputPwd.equals(oldPwd) ){
							step ++;
							editTexthide.setText("");
							titleView.setText(getString(R.string.pwd_setting_simple_password_hint));
						}else{
							Toast.makeText(getActivity(), 
									getString(R.string.pwd_setting_error_hint), 
									Toast.LENGTH_LONG).show();
							editTexthide.setText("");
						}
					}else if(step ==1){
						titleView.setText(getString(R.string.pwd_setting_simple_password_again_hint));
						editTexthide.setText("");
						newInputOnePwd = newInputPwd;
						step++;
					}else if(step == 2){
						if(newInputOnePwd.equals(newInputPwd)){
							savePwd(newInputPwd);
							getActivity().sendBroadcast(new Intent("SETTING_CONFIG_CHANGE"));
							dismiss();
						}else{
							Toast.makeText(getActivity(), getString(R.string.pwd_setting_error_repeat), Toast.LENGTH_LONG).show();
							editTexthide.setText("");
						}
					}
				}else if(isClose){
					String oldPwd = getCurrentPwd();
					if(newInputPwd.equals(oldPwd)){
						Inote.needLock = false;
						savePwd("");
						getActivity().sendBroadcast(new Intent("SETTING_CONFIG_CHANGE"));
						dismiss();
					}else{
						Toast.makeText(getActivity(), getString(R.string.pwd_setting_error_hint), Toast.LENGTH_LONG).show();
						editTexthide.setText("");
					}

					
				}else{
					// Unlock mode clears Inote.needLock without changing the stored code.
					String oldPwd = getCurrentPwd();
					if(newInputPwd.equals(oldPwd)){
						Inote.needLock = false;
						getActivity().sendBroadcast(new Intent("SETTING_CONFIG_CHANGE"));
						dismiss();
					}else{
						Toast.makeText(getActivity(), getString(R.string.pwd_setting_error_hint), Toast.LENGTH_LONG).show();
						editTexthide.setText("");
					}
					
				}
			}
		}
	};

	public static PwdSettingFragment newInstance(String type) {
		PwdSettingFragment f = new PwdSettingFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		f.setArguments(args);
		return f;
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

		// Returning false leaves editor actions to the default handling.
		return false;
	}
	

    /**
     * commit writes synchronously. Saving also clears Inote.needLock.
     */
    public void savePwd(String pwd){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
		String userPwdKey = "key_" + Inote.getUserSndaID();
		sharedPreferences.edit().putString(userPwdKey, pwd)
        .commit();
		
		Inote.needLock = false;
    }
    
    public String getCurrentPwd(){
    	 SharedPreferences sharedPreferences = PreferenceManager
                 .getDefaultSharedPreferences(getActivity());
 		String userPwdKey = "key_" + Inote.getUserSndaID();
    	 // Returns null when no code is stored, so no input can match it.
    	 return sharedPreferences.getString(userPwdKey, null);
    }

}
