package callbacks;

import model.LoanFigures;
import model.LoanSummary;

/**
 * The parent of the loan application steps: each step reports its result here, and the parent
 * moves on to the next step.
 */
public interface MediaListener {

    /** The loan figures step is done. */
    void onMediaItem(LoanFigures figures);

    /** The customer data step is done. */
    void onMediaSource(LoanSummary summary);

    /** The consent step is done; true when the terms were accepted. */
    void setPlaying(boolean agreed);

    /** The review step asks to change an earlier step: 0 and 1 the loan figures, 2 the customer data. */
    void onProgress(int step);

    /** The review step has sent the application. */
    void onSubmitStarted();
}
