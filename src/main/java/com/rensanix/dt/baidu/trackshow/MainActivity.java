/*
 * Shows a map with live markers for two tracked entities: the other party named in the launching
 * intent and the current user taken from the app properties. onCreate starts TrackService,
 * registers both entities with the trace client, and starts a RefreshThread that polls their
 * latest positions every few seconds. Each JSON reply is parsed by getLoFromJson and passed
 * through showRealtimeTrack to drawRealtimePoint. Each draw clears the map, stores that entity's
 * point and marker in shared static fields, recomputes the camera update and re-adds every overlay
 * through addMarker. closeBaiDu runs on back navigation and in onDestroy; it stops polling,
 * releases the client and stops TrackService for non-staff users.
 */
package com.rensanix.dt.baidu.trackshow;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.OnEntityListener;
import com.baidu.trace.OnTrackListener;
import com.baidu.trace.TraceLocation;
import com.rensanix.dt.R;
import com.rensanix.dt.h5.impl.PublicAppServiceImpl;
import com.rensanix.dt.util.DanTengUtil;
import com.rensanix.dt.util.PublicUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Description: 地图页面
 * </p>
 */
@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity {

    private ImageButton btn_baidu = null;

    /**
     * Seconds between entity-list polls; RefreshThread sleeps gatherInterval * 1000 ms, so 5 gives
     * a 5000 ms pause.
     */
    private int gatherInterval = 5;

    /**
     * Trace service id passed with every addEntity and query call in this screen.
     */
    protected static long serviceId = 109692;

    /**
     * Client, listener, map view and map are static so the static addMarker can reach them;
     * onDestroy nulls the map fields only when they still belong to this screen.
     */
    protected static LBSTraceClient client = null;

    protected static OnEntityListener entityListener = null;

    protected static MapView bmapView = null;

    protected static BaiduMap mBaiduMap = null;

    protected static Context mContext = null;

    protected static OnTrackListener trackListener = null;

    /**
     * Lowercased id of the other tracked entity, taken from the intent; location-map keys are
     * compared against entityNameMy to tell the two entities apart.
     */
    public static String entityName;

    private TextView tv;

    public String tel;

    /**
     * Latest drawn positions of the other entity and of the user; getTwoPointUpdate reads both to
     * choose the camera.
     */
    LatLng point_song = null;
    LatLng point_my = null;
    protected boolean isTraceStart = false;

    protected RefreshThread refreshThread = null;

    /**
     * Marker icons kept across draws; null means drawRealtimePoint picks one on the next draw.
     */
    private static BitmapDescriptor realtimeBitmap = null;
    private static BitmapDescriptor realtimeBitmapMy = null;

    /**
     * Marker options last built for each entity, kept so a single draw can re-add both markers
     * after clearing the map.
     */
    protected static OverlayOptions overlay = null;
    protected static OverlayOptions overlayMy = null;

    private static PolylineOptions polyline = null;

    double longitude2 = 0.0;
    double latitude2 = 0.0;

    // 轨迹点
    private static List<LatLng> pointList = new ArrayList<LatLng>();

    private ImageView imageViewBack;
    private Button phone;

    /**
     * Camera update for the current points: the bounds of both once both are known, otherwise a
     * zoom-19 view of the one known point.
     */
    protected static MapStatusUpdate msUpdate = null;

    protected static boolean isInUploadFragment = true;

    private TextView phone_tv;
    public static String entityNameMy;
    /**
     * isStaff comes from the intent; isStaffMy chooses the user's own icon, while realIsStaffMy
     * keeps the unaltered property value for closeBaiDu.
     */
    private boolean isStaff = false;

    private boolean isStaffMy = false;
    private boolean realIsStaffMy = false;

    public String displayName;

    /**
     * Order matters: the SDK is initialized before the layout inflates the MapView, initComponent
     * sets mBaiduMap before any point is drawn, and the entity listener exists before addEntity
     * and the queries hand it to the client.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKInitializer.initialize(getApplicationContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.baidu_activity_main);

        PublicAppServiceImpl pasimpl = new PublicAppServiceImpl(null, null,
                null);
        // 检测GPS是否开启
        if (!PublicUtil.checkGPS(this.getApplicationContext())) {
            this.disPlayOpenGPS();
        }
        // The user's own entity id, lowercased like the other one so that map keys compare equal.
        entityNameMy = pasimpl.getProObject().getProperty("userid").toLowerCase();
        // These statics outlive the previous instance, so they are reset here. Otherwise the map
        // would never auto-center, and it would show the last map's markers, view and icon roles.
        isupdateBD = false;
        realtimeBitmap = null;
        realtimeBitmapMy = null;
        overlay = overlayMy = null;
        msUpdate = null;
        // Starts uploading this device's positions; closeBaiDu stops the service again for
        // non-staff users.
        Intent intentSend = new Intent(this, TrackService.class);
        startService(intentSend);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry an entityName extra; if it is missing, toLowerCase fails
        // here.
        entityName = bundle.getString("entityName").toLowerCase();
        tel = bundle.getString("tel");
        displayName = bundle.getString("displayName");
        isStaff = bundle.getBoolean("isstaff");
        String isstaffStr = pasimpl.getProObject().getProperty("isstaff");
        // Example: a property of "1" with an intent isstaff of false gives the user the baidu_song
        // icon and the other party baidu_my; if both are staff, isStaffMy is cleared, so the user
        // gets baidu_my and the other party baidu_song.
        if (isstaffStr != null && isstaffStr.equals("1")) {
            isStaffMy = true;
            realIsStaffMy = true;
        }
        if (isStaff) {
            isStaffMy = false;
        }
        tv = (TextView) findViewById(R.id.tv);
        tv.setText(displayName);// 设置标题
        // 初始化轨迹服务客户端
        mContext = getApplicationContext();
        client = new LBSTraceClient(mContext);
        initComponent();

        // 如果我的上次地址有更新到地图上
        LatLng pointtemp = DanTengUtil.getlocation();
        // Draws the last saved own position right away, before the first poll answers;
        // drawRealtimePoint saves every new own position through DanTengUtil.
        if (pointtemp != null) {
            drawRealtimePoint(pointtemp, entityNameMy);
        }
        // 初始化实时监控监听器
        this.initOnEntityListener();
        // 初始化Track监听器
        this.initOnTrackListener();
        client.setOnTrackListener(trackListener);
        // 添加实时监控entity
        this.addEntity();

        this.setRequestType();
        // 查询实时轨迹
        this.queryRealtimeTrack();
        // showRealtimeTrack drops every reply until the refresh thread exists and is refreshing.
        isTraceStart = true;
        // 刷新实时轨迹
        this.startRefreshThread(true);
    }

    /**
     * 初始化Track监听器
     */
    private void initOnTrackListener() {

        // Neither callback draws anything; history replies are only handed on to the superclass.
        trackListener = new OnTrackListener() {

            @Override
            public void onRequestFailedCallback(String arg0) {
            }

            @Override
            public void onQueryHistoryTrackCallback(String arg0) {
                super.onQueryHistoryTrackCallback(arg0);
            }

        };
    }

    /**
     * 添加实时监控entity
     */
    private void addEntity() {
        String columnKey = "";
        // 一个轨迹服务可添加多个entityName
        client.addEntity(serviceId, entityName.toLowerCase(), columnKey,
                entityListener);
        // Both entities share one listener, so its callbacks receive replies for either name.
        client.addEntity(serviceId, entityNameMy.toLowerCase(), columnKey,
                entityListener);
    }

    /**
     * 初始化地图相关组件
     */
    private void initComponent() {
        imageViewBack = (ImageView) findViewById(R.id.tvimageback);
        // Back icon: stops the tracking work before finishing, the same as the back key.
        imageViewBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeBaiDu();
                MainActivity.this.finish();
            }
        });
        btn_baidu = (ImageButton) findViewById(R.id.button_baidu);
        btn_baidu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Re-centers on the latest msUpdate, which stays null until a point has been
                // drawn.
                mBaiduMap.setMapStatus(msUpdate);
            }
        });
        phone = (Button) findViewById(R.id.phone_button);
        phone.setBackgroundResource(R.drawable.phone_image);
        re = (RelativeLayout) findViewById(R.id.re);
        // Tapping the whole row opens the dialer with tel prefilled; the DIAL action needs no call
        // permission and does not place the call itself.
        re.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        "android.intent.action.DIAL",
                        Uri.parse("tel:" + tel));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(intent);
            }
        });

        bmapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = bmapView.getMap();
        bmapView.showZoomControls(false);
    }

    private RelativeLayout re;

    /**
     * 初始化实时监控
     */
    private void initOnEntityListener() {

        // Turns entity-list replies and own location fixes into name-to-location maps for
        // showRealtimeTrack.
        entityListener = new OnEntityListener() {

            @Override
            public void onRequestFailedCallback(String arg0) {
            }

            @Override
            public void onAddEntityCallback(String arg0) {
            }

            @Override
            public void onQueryEntityListCallback(String message) {
                // getLoFromJson can return null, in which case showRealtimeTrack draws nothing.
                Map information = getLoFromJson(message);
                showRealtimeTrack(information);
            }

            @Override
            public void onReceiveLocation(TraceLocation location) {
                Map information = new HashMap();
                // A direct location fix is filed under the user's own name, so it moves the user's
                // marker.
                information.put(entityNameMy, location);
                showRealtimeTrack(information);
                System.out.println("Mylocation : " + location.toString());

            }
        };
    }

    /**
     * Returns the device id, or the text "NULL" if the telephony call throws.
     */
    protected static String getImei(Context context) {
        String mImei;
        try {
            mImei = ((TelephonyManager) context.getSystemService(TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            String errorMsg = "获取IMEI码失败";
            System.out.println(errorMsg);
            mImei = "NULL";
        }
        return mImei;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This screen's own view: the static one may belong to a newer map screen.
        ((MapView) findViewById(R.id.bmapView)).onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MapView) findViewById(R.id.bmapView)).onResume();
    }

    /**
     * closeBaiDu runs here too, so after the back paths it runs a second time on the way out.
     */
    @Override
    protected void onDestroy() {
        closeBaiDu();
        MapView mapView = (MapView) findViewById(R.id.bmapView);
        mapView.onDestroy();
        // The statics are released unless a newer map screen has already set its own.
        if (bmapView == mapView) {
            bmapView = null;
            mBaiduMap = null;
        }
        super.onDestroy();
    }

    /**
     * 设置请求协议
     */
    private void setRequestType() {
        int type = 0;
        client.setProtocolType(type);
    }

    /**
     * 查询实时轨迹
     */
    private void queryEntityList() {
        // Example: names "a" and "b" become "a,b", so one query covers both markers.
        String entityNames = entityName + "," + entityNameMy;
        String columnKey = "";
        int returnType = 0;
        // Only entities active in the last 30 seconds are returned: if now is T seconds since the
        // epoch, activeTime is T - 30.
        int activeTime = (int) (System.currentTimeMillis() / 1000 - 30);
        // Two names fit in one page of 10, so page 1 is enough.
        int pageSize = 10;
        int pageIndex = 1;
        client.queryEntityList(serviceId, entityNames, columnKey, returnType,
                activeTime, pageSize, pageIndex, entityListener);
    }

    /**
     * Draws each entry of a name-to-location map; a null map draws nothing.
     */
    protected void showRealtimeTrack(Map<String, TraceLocation> information) {
        // After closeBaiDu, startRefreshThread(false) leaves refreshThread null, so replies that
        // arrive after closing are ignored.
        if (refreshThread == null || !refreshThread.refresh) {
            return;
        }

        if (information != null) {

            for (String i : information.keySet()) {

                TraceLocation location = information.get(i);

                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                Log.v("99999999999", i + "-" + latitude + "-" + longitude);

                // 跳过无效的 (0, 0) 坐标
                if (Math.abs(latitude - 0.0) < 0.000001
                        && Math.abs(longitude - 0.0) < 0.000001) {
                    continue;
                }

                LatLng latLng = new LatLng(latitude, longitude);

                if (isInUploadFragment) {
                    drawRealtimePoint(latLng, i);
                }
            }

        }
    }

    // 两个点都已定位后地图状态已按范围设置，不再重复设置
    private static boolean isupdateBD = false;

    /**
     * Clearing the map first removes this entity's old marker; the other marker survives only
     * because addMarker re-adds its saved options. The user's own name fills the user's slot, and
     * any other name fills the other party's slot.
     */
    private void drawRealtimePoint(LatLng point, String enName) {
        mBaiduMap.clear();
        // 我的
        if (enName.equals(entityNameMy)) {
            point_my = point;
            // Saving the own position lets the next map screen draw it at once in onCreate.
            DanTengUtil.putlocation(point);
            // The icon is cached in a static field, chosen once per map screen (onCreate clears it).
            if (realtimeBitmapMy == null) {
                if (isStaffMy) {
                    realtimeBitmapMy = BitmapDescriptorFactory
                            .fromResource(R.drawable.baidu_song);
                } else {
                    realtimeBitmapMy = BitmapDescriptorFactory
                            .fromResource(R.drawable.baidu_my);
                }

            }
            // Both markers use zIndex 9 and are draggable, but a dragged marker is replaced on the
            // next redraw because the map is cleared.
            overlayMy = new MarkerOptions().position(point)
                    .icon(realtimeBitmapMy).zIndex(9).draggable(true);
        } else {
            point_song = point;
            if (realtimeBitmap == null) {
                if (isStaff) {
                    realtimeBitmap = BitmapDescriptorFactory
                            .fromResource(R.drawable.baidu_song);
                } else {
                    realtimeBitmap = BitmapDescriptorFactory
                            .fromResource(R.drawable.baidu_my);
                }
            }
            overlay = new MarkerOptions().position(point)
                    .icon(realtimeBitmap).zIndex(9).draggable(true);
        }
        // Must run before addMarker so the camera update already reflects this point.
        getTwoPointUpdate();

        this.addMarker();

    }

    /**
     * Reads only shared static fields; it sets the camera first, then adds the polyline, the other
     * party's marker and the user's marker in that order.
     */
    protected static void addMarker() {
        // Until both points are known the map follows the newest one. getTwoPointUpdate applies the
        // bounds of both once and sets isupdateBD; after that only the locate button applies them.
        if (msUpdate != null && isupdateBD == false) {
            mBaiduMap.setMapStatus(msUpdate);
        }
        if (polyline != null) {
            mBaiduMap.addOverlay(polyline);
        }
        if (overlay != null) {
            mBaiduMap.addOverlay(overlay);
        }
        if (overlayMy != null) {
            mBaiduMap.addOverlay(overlayMy);
        }
    }

    /**
     * A Thread can be started only once, hence the isAlive check; stopping drops the reference so
     * the next start builds a new thread. Example: true, false, true starts one thread, lets it
     * leave its loop after its current sleep, then starts a second.
     */
    protected void startRefreshThread(boolean isStart) {
        if (refreshThread == null) {
            refreshThread = new RefreshThread();
        }

        refreshThread.refresh = isStart;

        if (isStart) {
            if (!refreshThread.isAlive()) {
                refreshThread.start();
            }
        } else {
            refreshThread = null;
        }
    }

    /**
     * Checks refresh once per cycle, so a stop takes effect after at most one sleep of
     * gatherInterval seconds.
     */
    protected class RefreshThread extends Thread {

        protected boolean refresh = true;

        @Override
        public void run() {

            while (refresh) {

                queryEntityList();
                try {
                    // An interrupt only cuts the sleep short; the loop goes on while refresh is
                    // true.
                    Thread.sleep(gatherInterval * 1000);
                } catch (InterruptedException e) {
                    System.out.println("线程休眠失败");
                }
            }
        }

    }

    /**
     * Returns null for empty or unparsable text and for replies whose status is not 0 or whose
     * message differs, so only success replies are mapped. Any exception, such as size exceeding
     * the entities array, discards the whole result.
     */
    private Map<String, TraceLocation> getLoFromJson(String message) {
        Map map = null;
        if (message == null || message.equals("")) {
            return map;
        }

        try {

            JSONObject jsonobject = new JSONObject(message);

            Integer status = jsonobject.getInt("status");
            String mess = jsonobject.getString("message");
            if (mess != null && status.equals(0) && mess.equals("成功")) {

                // A negative size yields null; a size of 0 yields an empty map.
                int size = jsonobject.getInt("size");
                if (size < 0) {
                    return map;
                }
                map = new HashMap();
                JSONArray array = jsonobject.getJSONArray("entities");

                for (int i = 0; i < size; i++) {
                    JSONObject obj = array.getJSONObject(i);

                    String entity_name = obj.getString("entity_name");

                    JSONObject realtime_point = obj
                            .getJSONObject("realtime_point");

                    // location 数组为 [经度, 纬度]
                    JSONArray location = realtime_point
                            .getJSONArray("location");
                    // Example: a location of [116.4, 39.9] gives latitude 39.9 and longitude
                    // 116.4.
                    Double latitude = location.getDouble(1);
                    Double longitude = location.getDouble(0);
                    TraceLocation traLoca = new TraceLocation();
                    traLoca.setRadius(realtime_point.getDouble("radius"));
                    traLoca.setSpeed(realtime_point.getLong("speed"));
                    traLoca.setDirection(realtime_point.getLong("direction"));
                    traLoca.setTime(realtime_point.getString("loc_time"));
                    traLoca.setLatitude(latitude);
                    traLoca.setLongitude(longitude);

                    // A repeated entity_name keeps the later entry.
                    map.put(entity_name, traLoca);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            map = null;
        }

        return map;
    }

    /**
     * Only the first back press, not auto-repeats, closes the screen; other keys return false
     * without reaching the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            closeBaiDu();
            MainActivity.this.finish();

            return true;
        }
        return false;
    }

    /**
     * 查询实时轨迹
     */
    private void queryRealtimeTrack() {
        // One-off request for a current location; its replies reach entityListener just like the
        // poll replies.
        client.queryRealtimeLoc(serviceId, entityListener);
    }

    /**
     * Staff users (property isstaff "1") keep TrackService running after the screen closes; for
     * others it is stopped, which schedules its delayed stop of tracing. The client is destroyed
     * last, after polling has been told to stop.
     */
    private void closeBaiDu() {
        if (!realIsStaffMy) {
            Intent intentSend = new Intent(this, TrackService.class);
            stopService(intentSend);
        }
        isTraceStart = false;
        MainActivity.this.startRefreshThread(false);
        client.onDestroy();
    }

    /**
     * Example: with only point_my set, msUpdate targets it at zoom 19 and addMarker applies it;
     * once point_song arrives, the bounds of both points are applied here once and isupdateBD
     * becomes true.
     */
    private void getTwoPointUpdate() {

        if (point_song != null || point_my != null) {
            if (point_song != null && point_my != null) {
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(point_my).include(point_song)
                        .build();
                msUpdate = MapStatusUpdateFactory.newLatLngBounds(bounds);
                if (!isupdateBD) {
                    mBaiduMap.setMapStatus(msUpdate);
                }
                isupdateBD = true;
            } else if (point_my != null) {
                MapStatus mMapStatus = new MapStatus.Builder().target(point_my)
                        .zoom(19).build();
                msUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            } else {
                MapStatus mMapStatus = new MapStatus.Builder()
                        .target(point_song).zoom(19).build();
                msUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            }

        }

    }

    // 提示用户打开GPS
    private void disPlayOpenGPS() {
        // The dialog only offers the settings page; onCreate does not wait for the user's choice
        // and carries on at once.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("打开GPS提升定位准确度,现在开启?")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    MainActivity.this.startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    // 找不到位置设置页面时打开通用设置页面
                                    intent.setAction(Settings.ACTION_SETTINGS);
                                    try {
                                        MainActivity.this.startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        })
                .setNegativeButton("返回",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
    }
}
