package walletresponses;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The answer the wallet bridge hands the page: a status, and on errors the message and code.
 */
public class BaseResponse {

    public enum Status {
        Ok, Error, Cancelled, Failure
    }

    @SerializedName("status")
    private final Status status;
    @SerializedName("errorMessage")
    private final String errorMessage;
    @SerializedName("errorCode")
    private final Integer errorCode;

    protected BaseResponse(Status status, String errorMessage, Integer errorCode) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
