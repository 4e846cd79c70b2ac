/*
 * Models a response outcome as a success flag and a message, bound by Gson to the JSON keys status
 * and message, with plain accessors.
 */
package model;

import com.google.gson.annotations.SerializedName;

public class ResponseStatus {

	@SerializedName("status")
	private boolean status;

	@SerializedName("message")
	private String message;

	public ResponseStatus(boolean status, String message) {
		this.status = status;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public boolean isStatus() {
		return status;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

}
