package walletresponses;

/**
 * The result of the wallet's SetDefault screen; a failure carries the screen's result code.
 */
public class SetDefaultResponse extends BaseResponse {

    private SetDefaultResponse(Status status, Integer errorCode) {
        super(status, null, errorCode);
    }

    public static SetDefaultResponse createSuccess() {
        return new SetDefaultResponse(Status.Ok, null);
    }

    public static SetDefaultResponse createCancelled() {
        return new SetDefaultResponse(Status.Cancelled, null);
    }

    public static SetDefaultResponse createFailure(int resultCode) {
        return new SetDefaultResponse(Status.Failure, resultCode);
    }
}
