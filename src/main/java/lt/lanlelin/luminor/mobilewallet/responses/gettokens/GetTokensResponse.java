/*
 * Response for a tokens request, built only through its two factories, so the status, token list
 * and error fields always come in one of two matching sets.
 */
package lt.lanlelin.luminor.mobilewallet.responses.gettokens;

import walletresponses.BaseResponse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetTokensResponse extends BaseResponse {
    /**
     * Null on error; on success holds the summaries list as given, possibly empty.
     */
    @SerializedName("tokens")
    private final List<TokenSummary> tokens;

    private GetTokensResponse(BaseResponse.Status status, List<TokenSummary> tokens, String errorMessage, Integer errorCode) {
        super(status, errorMessage, errorCode);
        this.tokens = tokens;
    }

    public static GetTokensResponse createError(String errorMessage, Integer errorCode) {
        return new GetTokensResponse(Status.Error, null, errorMessage, errorCode);
    }

    public static GetTokensResponse createSuccess(List<TokenSummary> summaries) {
        return new GetTokensResponse(Status.Ok, summaries, null, null);
    }

    public List<TokenSummary> getTokens() {
        return tokens;
    }
}
