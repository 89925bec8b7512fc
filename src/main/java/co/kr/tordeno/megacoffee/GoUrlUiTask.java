/*
 * Runs on the UI thread and routes a GoUrlTask's URL. If the URL's path equals the top web view's
 * root path, that view reloads. URLs containing the order base go to openExternalApp, and all
 * others go to openOtherUrl. In the order case a relative URL always gets the web base and
 * webuiVersion folder prefixed; in the other case it only does while the top page is under that
 * folder's main page.
 */
package co.kr.tordeno.megacoffee;

import app.config.AppConfig;

import co.kr.tordeno.megacoffee.Webview.WaldWebView;

public class GoUrlUiTask implements Runnable {
    public final GoUrlTask task;

    public GoUrlUiTask(GoUrlTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        WaldWebView wv = (WaldWebView)task.activity.getTopWebView();

        if (wv.getRootPath().equalsIgnoreCase(wv.toPath(task.url))) {
            task.activity.getTopWebView().reload();
        } else
        if (task.url.contains(AppConfig.orderBaseUrl)) {

            String loadUrl = task.url;
            // Any URL without "http" in it is treated as relative.
            if (!loadUrl.contains("http")) {
                loadUrl = AppConfig.webBaseUrl + "/" + AppConfig.webuiVersion + "/" + task.url;
            }

            task.activity.openExternalApp(loadUrl);

        } else {
            if (task.activity.getTopWebView().getUrl().contains(AppConfig.webuiVersion + "/main")) {
                String url = task.url;
                if (!url.contains("http"))
                    url = AppConfig.webBaseUrl + "/" + AppConfig.webuiVersion + "/" + task.url;
                task.activity.openOtherUrl(url);
            }
            else {

                task.activity.openOtherUrl(task.url);
            }
        }
    }
}
