/*
 * Holds app-wide settings as mutable static fields: server base URLs, a store code, an app key,
 * the push token endpoint, activity request codes, and API path and version values. None are
 * final, so any code can reassign them at runtime and change what later readers see.
 */
package app.config;

/**
 * 앱 공통 환경 설정 및 공용 상수 값 보관.
 */
public class AppConfig {

    public static String webBaseUrl = "https://app.example";

    public static String apiBaseUrl = "https://app.example";

    public static String orderBaseUrl = "https://shop.example";

    public static String storeCode = "K0060000";

    public static String appKey = "YOUR_APP_KEY";

    public static String pushTokenUrl = "https://api-push.cloud.toast.com/push/v2.0/appkeys/YOUR_APP_KEY/tokens";


    public static int requestCodeCard = 303;
    public static int requestCodeFileChooser = 304;
    public static int requestCodeContactPick = 501;
    public static int requestCodeContactMultiPick = 502;

    public static String webuiVersion = "webui_v4";
    public static String apiPath = "/api/v1";

    public static int versionCode = 107;
}
