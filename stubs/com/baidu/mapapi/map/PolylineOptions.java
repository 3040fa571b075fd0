// Stand-in for the Baidu map SDK's PolylineOptions: a line overlay (the map screen only declares one).
package com.baidu.mapapi.map;

public class PolylineOptions extends OverlayOptions {
}
