/*
 * Runs on the UI thread for navigate(). A target whose path matches the root path reloads the
 * page. From the main page, the target is opened through openOrderCart. From any other page, the
 * activity finishes with returnToUrl so a parent handles the URL.
 */
package co.kr.tordeno.megacoffee;

import app.config.AppConfig;

public class UrlRouteRunnable implements Runnable {
    public final UrlRouteTask routeTask;

    public UrlRouteRunnable(UrlRouteTask routeTask) {
        this.routeTask = routeTask;
    }

    @Override
    public void run() {
        String rootPath = routeTask.activity.orderWebView.getRootPath();
        if (rootPath.equalsIgnoreCase(routeTask.activity.orderWebView.extractPath(routeTask.url))) {
            routeTask.activity.orderWebView.reload();
        } else if (routeTask.activity.orderWebView.getUrl().contains(AppConfig.webuiVersion + "/main")) {
            String next = routeTask.url;
            // A target without "http" is treated as relative; "x.php" becomes webBaseUrl + "/" +
            // webuiVersion + "/x.php".
            if (!next.contains("http")) {
                next = AppConfig.webBaseUrl + "/" + AppConfig.webuiVersion + "/" + routeTask.url;
            }
            routeTask.activity.openOrderCart(next);
        } else {
            OrderMainActivity.setReturnToUrl(routeTask.activity, true);
            OrderMainActivity.setResultUrl(routeTask.activity, routeTask.url);
            routeTask.activity.finish();
        }
    }
}
