/*
 * Holds the algorithm that a signer or verifier uses; it stays null until setAlgorithm is called.
 */
package app.crypto;

/**
 * Settings for one signer or verifier.
 */
public class MacParameters {
    private MacAlgorithm algorithm;

    public MacParameters() {
    }

    public MacAlgorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(MacAlgorithm algorithm) {
        this.algorithm = algorithm;
    }
}
