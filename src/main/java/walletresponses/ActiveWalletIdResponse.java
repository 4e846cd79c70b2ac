/*
 * Response for the active wallet id. createSuccess sets status Ok with the id and no error.
 * createError sets status Error with a message, a code and a null id, which Gson's default output
 * leaves out of the JSON.
 */
package walletresponses;

import com.google.gson.annotations.SerializedName;

public class ActiveWalletIdResponse extends BaseResponse {

    @SerializedName("activeWalletId")
    private final String activeWalletId;

    private ActiveWalletIdResponse(Status status, String activeWalletId, String errorMessage, Integer errorCode) {
        super(status, errorMessage, errorCode);
        this.activeWalletId = activeWalletId;
    }

    public static ActiveWalletIdResponse createSuccess(String activeWalletId) {
        return new ActiveWalletIdResponse(Status.Ok, activeWalletId, null, null);
    }

    public static ActiveWalletIdResponse createError(String errorMessage, Integer errorCode) {
        return new ActiveWalletIdResponse(Status.Error, null, errorMessage, errorCode);
    }
}
