/*
 * Supplies one UpdateState built at class load, with every field null or false except version,
 * which is "0".
 */
package payment;

public abstract class StateHolder {
    /**
     * All callers share this single instance, so a change made through any reference is seen
     * everywhere.
     */
    public static final UpdateState defaultState;

    static {
        UpdateState updateState = new UpdateState();
        updateState.name = null;
        updateState.source = null;
        updateState.digest = null;
        updateState.directory = null;
        updateState.version = "0";
        updateState.entry = null;
        updateState.extra = null;
        updateState.downloading = false;
        defaultState = updateState;
    }
}
