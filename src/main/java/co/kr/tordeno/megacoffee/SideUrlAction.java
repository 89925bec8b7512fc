/*
 * Runs on the UI thread and starts hiding the side alert, passing a SideUrlCallback that navigates
 * once the slide-out ends.
 */
package co.kr.tordeno.megacoffee;

public class SideUrlAction implements Runnable {

    public final SideUrlTask task;

    public SideUrlAction(SideUrlTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        MainActivity.hideSideAlert(task.activity, new SideUrlCallback(this));
    }
}
