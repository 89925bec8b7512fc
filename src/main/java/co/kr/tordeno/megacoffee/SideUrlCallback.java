/*
 * Runs once the side alert is hidden. If the current main URL already contains the target's page
 * name, the URL is loaded in place; otherwise openOtherUrl opens it in a new screen.
 */
package co.kr.tordeno.megacoffee;

public class SideUrlCallback implements MainActivity.AnimationEndCallback {

    public final SideUrlAction action;

    public SideUrlCallback(SideUrlAction action) {
        this.action = action;
    }

    @Override
    public void onDone() {

        String url = action.task.url;
        String pageName = action.task.activity.extractPageName(url);

        if (!action.task.activity.mainWebView.getUrl().contains(pageName)) {
            action.task.activity.openOtherUrl(url);
        } else {
            action.task.activity.mainWebView.loadUrl(url);
        }
    }

}
