/*
 * A checked exception, so callers must catch or declare it. It carries only a message.
 */
package com.melraro.android;

/** A screen was opened without the user, school or class index it needs. */
public class InvalidIndexException extends Exception {

	public InvalidIndexException(String message) {
		super(message);
	}
}
