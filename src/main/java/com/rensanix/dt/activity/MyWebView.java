/*
 * A WebView whose onDraw sets the view held in mywebView visible before each normal draw.
 */
package com.rensanix.dt.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {
	public MyWebView mywebView;

	public MyWebView(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mywebView.setVisibility(VISIBLE);
		super.onDraw(canvas);
	}


}
