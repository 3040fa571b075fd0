/*
 * A background service that uploads the current user's positions to the trace service, using the
 * userid from the app properties. onCreate builds the client, the Trace and a one-shot timer task;
 * each start call begins tracing and sets the static isOpenBaiDu flag. onDestroy clears the flag
 * and schedules the task. When the task runs, it stops tracing only if no start has set the flag
 * again, so a quick reopening of the map screen keeps the trace going.
 */
package com.rensanix.dt.baidu.trackshow;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.OnEntityListener;
import com.baidu.trace.OnStartTraceListener;
import com.baidu.trace.OnStopTraceListener;
import com.baidu.trace.Trace;
import com.baidu.trace.TraceLocation;
import com.rensanix.dt.h5.impl.PublicAppServiceImpl;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * Description:跟踪服务
 * </p>
 */

@SuppressLint("NewApi")
public class TrackService extends Service {

    private long serviceId = 109692;

    Trace trace;
    /**
     * 轨迹服务客户端
     */
    LBSTraceClient client;
    /**
     * 轨迹服务类型（0 : 不上传位置数据，也不接收报警信息; 1 : 不上传位置数据，但接收报警信息;
     * 2 : 上传位置数据，且接收报警信息）
     */
    int traceType = 2;
    /**
     * 开启轨迹服务监听器
     */
    OnStartTraceListener startTraceListener;

    /**
     * 停止轨迹服务监听器
     */
    OnStopTraceListener stopTraceListener;

    /**
     * entity标识
     */
    String entityName;

    protected static OnEntityListener entityListener = null;

    /**
     * Static so the delayed task can see a start made after this service was destroyed, including
     * one made by a new instance.
     */
    public static boolean isOpenBaiDu = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 第一次打开服务
    @Override
    public void onCreate() {
        // A daemon timer, so its thread does not keep the process alive.
        timer = new Timer(true);
        // 服务停止后延时执行：若服务未被重新开启则停止轨迹服务
        this.timeTask = new TimerTask() {

            @Override
            public void run() {
                if (!TrackService.isOpenBaiDu) {

                    Log.v("-------------", "real停止服务");
                    client.stopTrace(trace, stopTraceListener);
                }
                // The one task has run: end the timer's thread.
                timer.cancel();

            }
        };
        PublicAppServiceImpl pasimpl = new PublicAppServiceImpl(
                null, null, null);
        // Passed to the Trace as it is, and lowercased only for addEntity.
        entityName = pasimpl.getProObject().getProperty(
                "userid");
        // 初始化实时监控监听器
        entityListener = new OnEntityListener() {

            @Override
            public void onRequestFailedCallback(String arg0) {
            }

            @Override
            public void onAddEntityCallback(String arg0) {
            }

            @Override
            public void onQueryEntityListCallback(String message) {
            }

            @Override
            public void onReceiveLocation(TraceLocation location) {
            }
        };
        Log.v("-------------", "entity=" + entityName);

        /**
         * 初始化轨迹服务
         */
        client = new LBSTraceClient(getApplicationContext());

        // 定位周期(单位:秒)
        int gatherInterval = 10;
        // 打包回传周期(单位:秒)
        int packInterval = 60;
        client.setInterval(gatherInterval, packInterval);
        /**
         * 初始化Trace
         */
        trace = new Trace(getApplicationContext(), serviceId, entityName,
                traceType);
        startTraceListener = new OnStartTraceListener() {

            // 开启轨迹服务监听器
            @Override
            public void onTraceCallback(int arg0, String arg1) {
                Log.v("-------------", "开启轨迹服务回调接口消息 [消息编码 : " + arg0 + "，消息内容 : "
                        + arg1 + "]");
            }

            @Override
            public void onTracePushCallback(byte arg0, String arg1) {
                Log.v("-------------", "推送消息 [消息编码 : " + arg0 + "，消息内容 : " + arg1
                        + "]");
            }
        };
        stopTraceListener = new OnStopTraceListener() {

            // 轨迹服务停止成功
            @Override
            public void onStopTraceSuccess() {
                Log.v("-------------", "停止服务成功");

            }

            // 轨迹服务停止失败
            @Override
            public void onStopTraceFailed(int arg0, String arg1) {
            }
        };
        // 初始化实时监控entity
        client.addEntity(serviceId, entityName.toLowerCase(), "",
                entityListener);
    }

    Timer timer;
    TimerTask timeTask;

    /**
     * Runs on every startService call, so each new map screen sets the flag again and restarts the
     * trace.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.v("-------------", "开启服务");
        TrackService.isOpenBaiDu = true;
        client.startTrace(trace, startTraceListener);
    }

    // 服务被销毁时调用此方法，两分钟后再判断是否停止轨迹服务
    @Override
    public void onDestroy() {
        Log.v("-------------", "开始停止服务");
        TrackService.isOpenBaiDu = false;
        // Example: if the service is destroyed at time t in milliseconds, the task runs at t +
        // 120000; a start before then leaves the trace running.
        long timecurrent = System.currentTimeMillis() + 1000 * 120;
        Date date = new Date(timecurrent);
        // A TimerTask can be scheduled only once; onCreate builds a new task for each service
        // instance.
        timer.schedule(timeTask, date);

    }

}
