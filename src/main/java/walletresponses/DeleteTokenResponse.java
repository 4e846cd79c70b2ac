package walletresponses;

/**
 * The result of the wallet's DeleteToken screen; a failure carries the screen's result code.
 */
public class DeleteTokenResponse extends BaseResponse {

    private DeleteTokenResponse(Status status, Integer errorCode) {
        super(status, null, errorCode);
    }

    public static DeleteTokenResponse createSuccess() {
        return new DeleteTokenResponse(Status.Ok, null);
    }

    public static DeleteTokenResponse createCancelled() {
        return new DeleteTokenResponse(Status.Cancelled, null);
    }

    public static DeleteTokenResponse createFailure(int resultCode) {
        return new DeleteTokenResponse(Status.Failure, resultCode);
    }
}
