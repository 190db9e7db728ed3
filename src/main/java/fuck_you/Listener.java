/*
 * Callback contract through which a running task reports that it started, status text, each
 * result, any exception and that it finished.
 */
package fuck_you;

public interface Listener
{
    void onResult(Result result);

    void onStart();

    void onDone();

    void onStatus(String status);

    void onError(Exception error);
}
