/*
 * Gives every Listener callback an empty body, so subclasses override only what they need; reset,
 * which is not part of Listener, also does nothing.
 */
package fuck_you;

public class ListenerAdapter
        implements Listener
{
    @Override
    public void onResult(Result result) {}

    @Override
    public void onStart() {}

    @Override
    public void onDone() {}

    @Override
    public void onStatus(String status) {}

    @Override
    public void onError(Exception error) {}

    public void reset() {}
}
