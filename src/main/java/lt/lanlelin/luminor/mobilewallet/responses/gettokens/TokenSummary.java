/*
 * Immutable per-token entry in the tokens response. The annotations, not the field names, fix the
 * JSON keys tokenID, isDefault and tokenState that the page reads.
 */
package lt.lanlelin.luminor.mobilewallet.responses.gettokens;

import com.google.gson.annotations.SerializedName;

public class TokenSummary {
    @SerializedName("tokenID")
    final String tokenId;
    @SerializedName("isDefault")
    final Boolean isDefault;
    @SerializedName("tokenState")
    final Integer tokenState;

    public TokenSummary(String tokenId, Boolean isDefault, Integer tokenState) {
        this.tokenId = tokenId;
        this.isDefault = isDefault;
        this.tokenState = tokenState;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public String getTokenId() {
        return tokenId;
    }

    public Integer getTokenState() {
        return tokenState;
    }
}
