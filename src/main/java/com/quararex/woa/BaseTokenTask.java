/*
 * Abstract AsyncTask base that gives subclasses one token string, which they set and read through
 * the accessors.
 */
package com.quararex.woa;

import android.os.AsyncTask;

public abstract class BaseTokenTask extends AsyncTask {
	private String token;

	public String getToken(){
		return this.token;
	}

	public void setToken(String token){
		this.token = token;
	}
}
