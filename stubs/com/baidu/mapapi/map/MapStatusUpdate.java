// Stand-in for the Baidu map SDK's MapStatusUpdate: a view to show, either a status or bounds to fit.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {

	public final MapStatus status;
	public final LatLngBounds bounds;

	MapStatusUpdate(MapStatus status, LatLngBounds bounds) {
		this.status = status;
		this.bounds = bounds;
	}
}
