/*
 * Location helper for a screen. updateLocation registers this object as a listener on each enabled
 * provider and seeds the fields from the last known fix; onLocationChanged keeps latitude and
 * longitude current; stopUsingGps unregisters it. Callers must hold location permission before
 * calling updateLocation, and the coordinates read 0 until a fix arrives.
 */
package co.kr.tordeno.megacoffee.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * LocationManager 로 현재 위치(위도/경도)를 가져오는 유틸리티.
 * 위치 권한은 호출하는 화면에서 확인한다.
 */
public class GpsInfo implements LocationListener {

    // 위치 갱신 최소 간격(1분)과 최소 거리(10m)
    private static final long MIN_TIME_UPDATES = 1000 * 60;
    private static final float MIN_DISTANCE_UPDATES = 10;

    /**
     * Kept for the settings dialog, which needs an activity context to be shown.
     */
    public Context context;
    public LocationManager locationManager;

    /**
     * Both stay 0 until the first fix, so 0,0 is also what callers see when no location is known.
     */
    public double latitude = 0;
    public double longitude = 0;

    public GpsInfo(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** GPS 또는 네트워크 위치 사용이 켜져 있는지 여부 */
    public boolean isLocationAvailable() {
        // True when either provider is switched on; this says nothing about whether a fix has been
        // received.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** 위치 갱신을 요청하고, 마지막으로 알려진 위치를 저장한다. */
    @SuppressLint("MissingPermission")
    public void updateLocation() {
        // Network comes first, then GPS, so when both have a last known location the GPS one is
        // applied last and wins.
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (!locationManager.isProviderEnabled(provider)) continue;

            // Registering this same listener again on each call replaces its earlier request for
            // the provider instead of adding another.
            locationManager.requestLocationUpdates(provider, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES, this);
            Location location = locationManager.getLastKnownLocation(provider);
            // getLastKnownLocation can return null when there is no fix yet; the fields then keep
            // their previous values.
            if (location != null) onLocationChanged(location);
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** 위치 갱신 중지 */
    public void stopUsingGps() {
        // Removes this listener from all providers at once.
        locationManager.removeUpdates(this);
    }

    /** 위치 설정이 꺼져 있을 때 설정 화면으로 안내하는 대화창 */
    public void showSettingsAlert() {
        new AlertDialog.Builder(context)
                .setTitle("위치 서비스 설정")
                .setMessage("위치 서비스가 꺼져 있습니다. 설정 화면으로 이동하시겠습니까?")
                .setPositiveButton("설정", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // NEW_TASK lets the settings screen start even when the stored context is
                        // not an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("취소", null)
                .show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Called both by the system and directly from updateLocation; the newest call overwrites
        // both fields.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    /**
     * The remaining listener callbacks are required by the interface but unused; updateLocation
     * checks which providers are enabled each time it runs.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
