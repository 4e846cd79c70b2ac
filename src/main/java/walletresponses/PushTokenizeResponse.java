package walletresponses;

/**
 * The result of the wallet's PushTokenize screen; a failure carries the screen's result code.
 */
public class PushTokenizeResponse extends BaseResponse {

    private PushTokenizeResponse(Status status, Integer errorCode) {
        super(status, null, errorCode);
    }

    public static PushTokenizeResponse createSuccess() {
        return new PushTokenizeResponse(Status.Ok, null);
    }

    public static PushTokenizeResponse createCancelled() {
        return new PushTokenizeResponse(Status.Cancelled, null);
    }

    public static PushTokenizeResponse createFailure(int resultCode) {
        return new PushTokenizeResponse(Status.Failure, resultCode);
    }
}
