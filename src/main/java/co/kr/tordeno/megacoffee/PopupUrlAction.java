/*
 * Runs on the UI thread and starts hiding the side menu, passing a PopupUrlCallback that navigates
 * once the slide-out ends.
 */
package co.kr.tordeno.megacoffee;

public class PopupUrlAction implements Runnable {

    public final PopupUrlTask task;

    public PopupUrlAction(PopupUrlTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        MainActivity.hideSideMenu(task.activity, new PopupUrlCallback(this));
    }
}
