/*
 * An IOException for a failed API request whose message is also kept as the public errorCode
 * field.
 */
package com.quararex.in.maiku.exception;

import java.io.IOException;

public class ApiRequestErrorException extends IOException {

	public String errorCode;
	
	public ApiRequestErrorException(String message){
		super(message);
		errorCode = message;
	}
}
