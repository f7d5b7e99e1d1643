/*
 * Draws the held polylines and markers, fitted into the view, on a plain background instead of map
 * tiles; getMapAsync just posts the callback, and the lifecycle methods do nothing, unlike the
 * real MapView.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Stand-in for the Google Maps API (stubs/): the real library needs Google Play services, which
 * these machines lack. Only the members TourMapFragment calls.
 */
public class MapView extends FrameLayout {

	private final GoogleMap mMap = new GoogleMap(this);
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(232, 240, 226));
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		post(() -> callback.onMapReady(mMap));
	}

	/**
	 * Draws the polylines and markers it holds, scaled into the view.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		double south = Double.MAX_VALUE, north = -Double.MAX_VALUE, west = Double.MAX_VALUE, east = -Double.MAX_VALUE;
		for (PolylineOptions line : mMap.getPolylines()) {
			for (LatLng p : line.getPoints()) {
				south = Math.min(south, p.latitude);
				north = Math.max(north, p.latitude);
				west = Math.min(west, p.longitude);
				east = Math.max(east, p.longitude);
			}
		}
		if (south > north) {
			return;
		}
		float margin = 40f;
		double scale = Math.min((getWidth() - 2 * margin) / Math.max(east - west, 1e-9),
				(getHeight() - 2 * margin) / Math.max(north - south, 1e-9));
		for (PolylineOptions line : mMap.getPolylines()) {
			Path path = new Path();
			for (LatLng p : line.getPoints()) {
				float x = (float) (margin + (p.longitude - west) * scale);
				float y = (float) (getHeight() - margin - (p.latitude - south) * scale);
				if (path.isEmpty()) path.moveTo(x, y);
				else path.lineTo(x, y);
			}
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(line.getWidth());
			mPaint.setColor(line.getColor());
			canvas.drawPath(path, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
		for (MarkerOptions marker : mMap.getMarkers()) {
			mPaint.setColor(Color.HSVToColor(new float[]{marker.getIcon().hue, 1f, 1f}));
			canvas.drawCircle((float) (margin + (marker.getPosition().longitude - west) * scale),
					(float) (getHeight() - margin - (marker.getPosition().latitude - south) * scale), 16f, mPaint);
		}
	}
}
