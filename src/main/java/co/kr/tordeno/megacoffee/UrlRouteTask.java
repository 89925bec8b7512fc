/*
 * Carries the activity and URL from navigate() onto a background thread, whose only job is posting
 * UrlRouteRunnable to the UI thread.
 */
package co.kr.tordeno.megacoffee;

public class UrlRouteTask implements Runnable {
    public final OrderMainActivity activity;
    public final String url;

    public UrlRouteTask(OrderMainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new UrlRouteRunnable(this));
    }
}
