// Replacement for the Baidu trace SDK's LBSTraceClient: a small working stand-in for the trace
// server that every phone reports to. One store per process keeps each entity's latest point (entity
// names in lower case). While a trace is started, the phone's location is taken from Android's
// LocationManager every gather interval and recorded for the trace's entity; queryEntityList answers
// from the store. Every answer is delivered on the main thread.
package com.baidu.trace;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBSTraceClient {

	/** entity name -> realtime_point of its latest report */
	private static final Map<String, JSONObject> POINTS = new HashMap<String, JSONObject>();

	private final Handler main = new Handler(Looper.getMainLooper());
	private final LocationManager locationManager;
	private int gatherInterval = 5;
	private Trace trace;

	private final Runnable gather = new Runnable() {
		@Override
		public void run() {
			Location location = phoneLocation();
			if (location != null) {
				record(trace.entityName, location);
			}
			main.postDelayed(this, gatherInterval * 1000L);
		}
	};

	public LBSTraceClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Points are stored as soon as they are gathered, so the pack interval plays no part. */
	public void setInterval(int gatherInterval, int packInterval) {
		this.gatherInterval = gatherInterval;
	}

	/** There is only the one local store, so the protocol plays no part. */
	public void setProtocolType(int type) {
	}

	/** No history tracks are kept, so this listener is never called. */
	public void setOnTrackListener(OnTrackListener listener) {
	}

	/** Any name may report; the store knows an entity from its first point on. */
	public void addEntity(long serviceId, String entityName, String columnKey,
			final OnEntityListener listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onAddEntityCallback("{\"status\":0,\"message\":\"成功\"}");
			}
		});
	}

	/**
	 * onTracePushCallback is never called here; the SDK calls it for messages its server pushes.
	 */
	public void startTrace(Trace trace, final OnStartTraceListener listener) {
		this.trace = trace;
		main.removeCallbacks(gather);
		main.post(gather);
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onTraceCallback(0, "轨迹服务已开启");
			}
		});
	}

	/**
	 * Always succeeds: onStopTraceFailed is never called here, while the SDK reports a failed stop
	 * through it.
	 */
	public void stopTrace(Trace trace, final OnStopTraceListener listener) {
		main.removeCallbacks(gather);
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onStopTraceSuccess();
			}
		});
	}

	public void onDestroy() {
		main.removeCallbacks(gather);
	}

	/** The phone's current location goes to onReceiveLocation, or a failure when there is none. */
	public void queryRealtimeLoc(long serviceId, final OnEntityListener listener) {
		final Location location = phoneLocation();
		main.post(new Runnable() {
			@Override
			public void run() {
				if (location == null) {
					listener.onRequestFailedCallback("未获取到位置");
					return;
				}
				TraceLocation traceLocation = new TraceLocation();
				traceLocation.setLatitude(location.getLatitude());
				traceLocation.setLongitude(location.getLongitude());
				traceLocation.setRadius(location.getAccuracy());
				traceLocation.setSpeed(location.getSpeed());
				traceLocation.setDirection(location.getBearing());
				traceLocation.setTime(String.valueOf(System.currentTimeMillis() / 1000));
				listener.onReceiveLocation(traceLocation);
			}
		});
	}

	/**
	 * Answers with the latest points of the names asked (comma separated) that reported since
	 * activeTime (seconds since the epoch). The map screen asks for two names, so one page holds them.
	 */
	public void queryEntityList(long serviceId, String entityNames, String columnKey,
			int returnType, int activeTime, int pageSize, int pageIndex,
			final OnEntityListener listener) {
		final JSONObject answer = new JSONObject();
		try {
			JSONArray entities = new JSONArray();
			for (String name : entityNames.split(",")) {
				name = name.trim().toLowerCase();
				JSONObject point;
				synchronized (POINTS) {
					point = POINTS.get(name);
				}
				if (point != null && point.getLong("loc_time") >= activeTime) {
					entities.put(new JSONObject().put("entity_name", name).put("realtime_point", point));
				}
			}
			answer.put("status", 0).put("message", "成功").put("size", entities.length())
					.put("entities", entities);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryEntityListCallback(answer.toString());
			}
		});
	}

	private Location phoneLocation() {
		try {
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			return location;
		} catch (SecurityException e) {
			// no location permission granted: no location
			return null;
		}
	}

	private static void record(String entityName, Location location) {
		try {
			JSONObject point = new JSONObject();
			point.put("location", new JSONArray().put(location.getLongitude()).put(location.getLatitude()));
			point.put("radius", location.getAccuracy());
			point.put("speed", location.getSpeed());
			point.put("direction", location.getBearing());
			// Stamped with the time of recording, not the fix's own time, so an old cached fix
			// reads as fresh to queryEntityList; the SDK reports when the point was located.
			point.put("loc_time", System.currentTimeMillis() / 1000);
			synchronized (POINTS) {
				POINTS.put(entityName.toLowerCase(), point);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
