// Stand-in for the Baidu map SDK's MapView: a plain View in the layout that holds one BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	private final BaiduMap map = new BaiduMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Does nothing here; the SDK's MapView shows or hides its zoom buttons.
	 */
	public void showZoomControls(boolean show) {
	}

	/** There is no renderer to pause or resume. */
	public void onPause() {
	}

	public void onResume() {
	}

	/** Releases what the map holds: its overlays. */
	public void onDestroy() {
		map.clear();
	}
}
