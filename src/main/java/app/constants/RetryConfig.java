package app.constants;

/**
 * Per product type (1 credit limit, 2 mortgage, 3 leasing, 20 consumer credit) the loan form's
 * limits for when the data document leaves one out. Amounts in Eur, terms in months.
 */
public final class RetryConfig {

    private static final int[] DEFAULT_AMOUNTS = {0, 1000, 60000, 15000};
    private static final int[] MIN_AMOUNTS = {0, 300, 10000, 3000};
    private static final int[] MAX_AMOUNTS = {0, 5000, 300000, 60000};
    private static final int[] AMOUNT_STEPS = {0, 100, 1000, 500};
    private static final int[] DEFAULT_TERMS = {0, 0, 240, 48};
    private static final int[] MIN_TERMS = {0, 0, 60, 12};
    private static final int[] MAX_TERMS = {0, 0, 360, 84};
    private static final int[] TERM_STEPS = {0, 0, 12, 6};
    /** Share of the income that the liabilities may take. */
    private static final double[] INCOME_RATIOS = {0, 0.4, 0.35, 0.4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.4};

    private RetryConfig() {
    }

    public static int[] getMaxDelays() {
        return DEFAULT_AMOUNTS;
    }

    public static int[] getInitialTimeouts() {
        return MIN_AMOUNTS;
    }

    public static int[] getMaxTimeouts() {
        return MAX_AMOUNTS;
    }

    public static int[] getInitialDelays() {
        return AMOUNT_STEPS;
    }

    public static int[] getRetryLimits() {
        return DEFAULT_TERMS;
    }

    public static int[] getRetryCounts() {
        return MIN_TERMS;
    }

    public static int[] getRetryIntervals() {
        return MAX_TERMS;
    }

    public static int[] getRetryDelays() {
        return TERM_STEPS;
    }

    public static double[] getBackoffFactors() {
        return INCOME_RATIOS;
    }
}
