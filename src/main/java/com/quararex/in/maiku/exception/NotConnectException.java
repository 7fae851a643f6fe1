/*
 * An IOException subtype that carries only a message and adds no state.
 */
package com.quararex.in.maiku.exception;

import java.io.IOException;

public class NotConnectException extends IOException {
	public NotConnectException(String message) {
		super(message);
	}
}
