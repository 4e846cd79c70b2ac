package tokenrequests;

import com.google.gson.annotations.SerializedName;

/**
 * The page's request, as JSON: the token as the token list names it.
 */
public class DeleteTokenData {

    @SerializedName("tokenID")
    private String tokenId;

    public String getTokenId() {
        return tokenId;
    }
}
