/*
 * Started on a worker thread by onSideMenuClicked; it only posts a PopupUrlAction, carrying the
 * activity and the tapped URL, to the UI thread.
 */
package co.kr.tordeno.megacoffee;

public class PopupUrlTask implements Runnable {

    public final MainActivity activity;

    public final String url;

    public PopupUrlTask(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new PopupUrlAction(this));
    }
}
