// Stands in for Google Pay's issuer.TokenInfo (tapandpay SDK): a token in the wallet.
package com.google.android.gms.tapandpay.issuer;

public class TokenInfo {

    private String issuerTokenId;
    private boolean isDefaultToken;
    private int tokenState;

    public String getIssuerTokenId() {
        return issuerTokenId;
    }

    public boolean getIsDefaultToken() {
        return isDefaultToken;
    }

    public int getTokenState() {
        return tokenState;
    }
}
