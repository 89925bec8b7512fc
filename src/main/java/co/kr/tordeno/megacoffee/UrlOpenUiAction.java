/*
 * Decides what openUrl does with a URL. A URL whose path matches the main view's root path reloads
 * the view, a main page opens the URL through openOtherUrl, and any other screen finishes and
 * returns the URL to its caller.
 */
package co.kr.tordeno.megacoffee;

import app.config.AppConfig;

public class UrlOpenUiAction implements Runnable {

    public final UrlOpenTask task;

    public UrlOpenUiAction(UrlOpenTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        String rootPath = task.activity.mainWebView.getRootPath();

        if (rootPath.equalsIgnoreCase(task.activity.mainWebView.toPath(task.url))) {
            task.activity.mainWebView.reload();
        } else {
            if (task.activity.mainWebView.getUrl().contains(AppConfig.webuiVersion + "/main")) {
                // Uri를 조합해서 URL을 다시 만들어준다.
                String url = task.url;

                // Relative URLs are prefixed with webBaseUrl and the webuiVersion folder, so
                // notice.php becomes webBaseUrl/webuiVersion/notice.php; any URL containing http
                // is kept as it is.
                if (!url.contains("http"))
                    url = AppConfig.webBaseUrl + "/" + AppConfig.webuiVersion + "/" + task
.url;

                task.activity.openOtherUrl(url);
            } else {
                MainActivity.setReturnWithUrl(task.activity, true);
                MainActivity.setResultUrl(task.activity, task.url);
                task.activity.finish();
            }
        }
    }
}
