/*
 * Builds page and API addresses from four settings held in static fields, and builds signed
 * parameter maps for server requests. The setters write those statics, so every instance sees the
 * last values set through any instance, and the address getters read them at call time. The
 * setters must therefore run before any address is built; with the empty defaults an API address
 * comes out as "/app/init_code.php". Page addresses join base, folder, page with query, pid and
 * store, and API addresses join base, version path and an /app/ script name. The three signing
 * methods differ only in the two keys they use.
 */
package com.mimerex.stamp;

import java.util.HashMap;

import app.util.CryptoUtil;

/**
 * 웹 서비스의 페이지/API 주소를 만들고, 서버 요청에 쓸 서명 값을 만든다.
 * 설정 값은 모든 인스턴스가 함께 쓴다.
 */
public class WaldNDK {

    private static String titleUrl = "";
    private static String orderTitleUrl = "";
    private static String folderName = "";
    private static String version = "";

    public void setTitleUrl(String url) {
        titleUrl = url;
    }

    public void setOrderTitleUrl(String url) {
        orderTitleUrl = url;
    }

    public void setFolderName(String name) {
        folderName = name;
    }

    public void setVersion(String apiPath) {
        version = apiPath;
    }

    /**
     * "side_menu.php?pid=" 와 같은 페이지/쿼리 뒤에 pid 와 매장 코드를 붙인 페이지 주소.
     * 호출하는 쪽에서 "&key=value" 를 더 붙인다.
     */
    public String getUrlFromUrl(String pageAndQuery, String storeCode, String pid) {
        return titleUrl + "/" + folderName + "/" + pageAndQuery + pid + "&store=" + storeCode;
    }

    public String getMainURL(String storeCode, String pid, String appVersion) {
        return getUrlFromUrl("main.php?pid=", storeCode, pid) + "&v=" + appVersion;
    }

    public String getOrderListUrl(String storeCode, String pid) {
        return getUrlFromUrl("order_list.php?pid=", storeCode, pid);
    }

    public String getInitCodeUrl() {
        return getApiUrl("init_code");
    }

    public String getLocationPermissionUrl() {
        return getApiUrl("location_permission");
    }

    public String getRegisterUrl() {
        return getApiUrl("register_token");
    }

    public HashMap<String, Object> getSigForAppInfo(String appId, String appKey) {
        return sign("app_id", appId, "app_key", appKey);
    }

    public HashMap<String, Object> getSigForLocationPermission(String email, String gccId) {
        return sign("email", email, "gcc_id", gccId);
    }

    public HashMap<String, Object> getSigForRegisterToken(String email, String gccId) {
        return sign("email", email, "gcc_id", gccId);
    }

    private String getApiUrl(String name) {
        return titleUrl + version + "/app/" + name + ".php";
    }

    /**
     * 두 값과 요청 시각(초), 그리고 "값1|값2|시각" 의 SHA-256 해시를 담는다.
     */
    private HashMap<String, Object> sign(String key1, String value1, String key2, String value2) {
        // Whole seconds since the epoch as a decimal string. The same string goes into the map and
        // into the hashed text, so the hashed text can be rebuilt from the map's own values.
        String time = String.valueOf(System.currentTimeMillis() / 1000);

        HashMap<String, Object> map = new HashMap<>();
        map.put(key1, value1);
        map.put(key2, value2);
        map.put("time", time);
        // The values are hashed in argument order. If key1 or key2 is "time" or "sig", that entry
        // is overwritten here.
        map.put("sig", CryptoUtil.hash(value1 + "|" + value2 + "|" + time));
        return map;
    }
}
