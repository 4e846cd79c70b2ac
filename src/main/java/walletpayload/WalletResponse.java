/*
 * Wraps PayloadData in the shared response shape, with one factory per outcome; the private
 * constructor forces callers through them. Only createSuccess sets data, and BaseResponse's plain
 * Gson skips nulls, so other outcomes have no data key.
 */
package walletpayload;

import com.google.gson.annotations.SerializedName;

import walletresponses.BaseResponse;

public class WalletResponse extends BaseResponse {

    @SerializedName("data")
    private final PayloadData data;

    private WalletResponse(Status status, PayloadData data, String errorMessage, Integer errorCode) {
        super(status, errorMessage, errorCode);
        this.data = data;
    }

    public static WalletResponse createSuccess(PayloadData data) {
        return new WalletResponse(Status.Ok, data, null, null);
    }

    public static WalletResponse createError(String errorMessage, Integer errorCode) {
        return new WalletResponse(Status.Error, null, errorMessage, errorCode);
    }

    public static WalletResponse createCancelled() {
        return new WalletResponse(Status.Cancelled, null, null, null);
    }

    /**
     * The result code lands in errorCode with no message, e.g. 5 serializes as errorCode 5.
     */
    public static WalletResponse createFailure(int resultCode) {
        return new WalletResponse(Status.Failure, null, null, resultCode);
    }
}
