/*
 * Runnable for a worker thread that only hands its activity and URL to a GoUrlUiTask, which then
 * runs on the activity's UI thread.
 */
package co.kr.tordeno.megacoffee;

public class GoUrlTask implements Runnable {
    public final MainTabActivity activity;
    public final String url;

    public GoUrlTask(MainTabActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new GoUrlUiTask(this));
    }
}
