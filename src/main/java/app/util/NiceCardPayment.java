package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * NiceCard Payment
 */
public class NiceCardPayment {

    /** 카드 결제 창을 엑티비티 결과로서 호출할 때 사용할 코드 */
    public static int requestCode = 302;

    public static String payPrice, idCode, otc;
    public static Activity currentActivity;

    /** 결제 파라미터에서 받은 idCode 값 */
    public static String getIdCode() {
        return idCode;
    }

    /** 나이스카드 앱에서 다시 받아온 OTC 토큰 값 */
    public static String getOtc() {
        return otc;
    }

    /** 나이스카드 앱을 설치하도록 사용자에게 안내하는 대화창 */
    public static void showInstallDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("알림");  //제목

        builder.setMessage("안전한 결제를 위한 앱 설치가 필요합니다.\n모바일결제 통합모듈을 설치하시겠습니까?");  //메시지

        //버튼

        builder.setNegativeButton("취소",null);
        builder.setPositiveButton("설치", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog , int which){
                dialog.dismiss();
                String schemeUrl = "market://search?q=pname:com.nice.appcard"; // 나이스카드 앱의 마켓 검색 URI
                Uri uri = Uri.parse(schemeUrl);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(goToMarket);
            }
        });
        builder.show();

    }

    /** 나이스카드 앱이 설치되었는지 여부를 반환하는 메서드 */
    public static boolean isCardAppInstalled(final Activity activity) {
        final PackageManager pm = activity.getPackageManager();
        try {
            // Any installed package with this name counts. The returned info is discarded, so
            // GET_META_DATA changes nothing here.
            pm.getApplicationInfo("com.nice.appcard", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 카드 결제를 시작한다. 나이스카드 앱이 없으면 설치 안내 대화창을 띄운다.
     * @param activity - 결제를 호출하는 화면
     * @param paymentInfo - 파이프(|)로 구분된 결제 파라미터 문자열
     */
    public static void startPayment(Activity activity, String paymentInfo) {
        // Kept in a static field; it is the activity used for both the payment launch and the
        // install dialog.
        currentActivity = activity;
        if(isCardAppInstalled(currentActivity)) {
            NiceCardPayment.launchPayment(currentActivity, paymentInfo, NiceCardPayment.requestCode);
        } else {
            NiceCardPayment.showInstallDialog(currentActivity);
        }

    }

    /**
     * 결제 결과 인텐트에서 OTC 값을 꺼내고, 성공이면 콜백을 호출함
     * @param data - OnActivityResult에 받은 인텐트를 넣어 줄 것
     * @param paymentCallback - idCode 와 OTC 값을 전달 받을 콜백
     */
    public static void handleOtcResult(Intent data, PaymentCallback paymentCallback) {
        // otc is stored even when the result is not success. A result with no Intent or no
        // resultMsg (a cancelled payment) is not a success.
        if (data == null) {
            return;
        }
        otc = data.getStringExtra("OTC");
        if("success".equalsIgnoreCase(data.getStringExtra("resultMsg"))) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // idCode comes from the most recent launchPayment, not from this result
                    // Intent.
                    paymentCallback.onPaymentResult(getIdCode(), getOtc());
                }
            });

            thread.run();
        }

    }

    /**
     * 결제 창을 호출하면서 파라미터를 전달해 주는 본문 함수
     * @param activity - 결제 창을 호출하는 액티비티
     * @param param - 파이프(|)로 구분된 결제 파라미터 문자열
     * @param requestCode - startActivityForResult 에 사용할 요청 코드
     */
    public static void launchPayment(Activity activity, String param, int requestCode)  {

        String uri = "";
        String partner_id_tmp, partner_id = "";
        String partner_cd = "";
        String merchant_cd_tmp, merchant_cd = "";
        String van_id_tmp, van_id = "";
        String pay_order = "A";

        // The pipe must be escaped because split takes a regex. Fields by index are: 0 idCode, 1
        // partner_cd, 2 partner_id, 3 merchant_cd, 4 van_id, 5 payPrice. split drops trailing
        // empty fields, so an empty payPrice leaves only five entries and arg[5] throws.
        String[] arg = param.split("\\|");

        partner_id_tmp = arg[2];
        partner_cd = arg[1];
        merchant_cd_tmp = arg[3];
        van_id_tmp = arg[4];
        payPrice = arg[5]; // 구매할 금액
        idCode = arg[0];

        Intent in = new Intent(Intent.ACTION_VIEW);
        in.addCategory(Intent.CATEGORY_DEFAULT);

        // 값 암호화 실시
        String curDateTime = CryptoUtil.getDateTime();
        // All three values get the same curDateTime suffix before encryption, so their ciphertexts
        // change from call to call.
        String partner_id_hash_tmp = partner_id_tmp + curDateTime;
        String merchant_cd_hash_tmp = merchant_cd_tmp + curDateTime;
        String van_id_hash_tmp = van_id_tmp + curDateTime;
        String privateKey = "YOUR_16_BYTE_KEY";

        try {
            partner_id = CryptoUtil.encrypt(partner_id_hash_tmp, privateKey);
            merchant_cd = CryptoUtil.encrypt(merchant_cd_hash_tmp, privateKey);
            van_id = CryptoUtil.encrypt(van_id_hash_tmp, privateKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The hash covers partner_cd plus the plain partner_id, not its encrypted form.
        String hash_tmp = partner_cd + partner_id_tmp;
        String hash = CryptoUtil.hash(hash_tmp);


        uri += "niceappcard://payment";
        uri += "?partner_cd=" + partner_cd;
        uri += "&partner_id=" + partner_id;
        uri += "&merchant_cd=" + merchant_cd;
        uri += "&van_id=" + van_id;
        uri += "&pay_order=" + pay_order;
        uri += "&partner_rgb=" + "000000";
        uri += "&payPrice=" + payPrice;
        uri += "&id_cd=" + idCode;
        uri += "&h=" + hash;

        in.setData(Uri.parse(uri));

        // The result comes back to the activity's onActivityResult with requestCode; pass that
        // Intent to handleOtcResult.
        activity.startActivityForResult(in, requestCode);
    }

    /**
     * idCode 와 OTC 값을 전달 받기 위한 콜백 인터페이스.
     */
    public interface PaymentCallback {
        void onPaymentResult(String idCode, String otc);
    }

}
