/*
 * Started on a worker thread by openUrl; it only posts a UrlOpenUiAction, carrying the activity
 * and the URL, to the UI thread.
 */
package co.kr.tordeno.megacoffee;

public class UrlOpenTask implements Runnable {

    public final MainActivity activity;

    public final String url;

    public UrlOpenTask(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new UrlOpenUiAction(this));
    }
}
