// Stand-in for the Baidu map SDK's BaiduMap: no renderer; it keeps the overlays put on it and the
// view (MapStatusUpdate) last set.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	private final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	private MapStatusUpdate mapStatusUpdate;

	public void clear() {
		overlays.clear();
	}

	/**
	 * Returns nothing here; the SDK's addOverlay returns the Overlay it drew.
	 */
	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
	}

	public void setMapStatus(MapStatusUpdate update) {
		mapStatusUpdate = update;
	}

	public List<OverlayOptions> getOverlays() {
		return overlays;
	}

	public MapStatusUpdate getMapStatusUpdate() {
		return mapStatusUpdate;
	}
}
