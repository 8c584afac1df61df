package com.welnerio.mobile.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Laid over the camera preview: darkens everything around a centre square, the scan area, and
 * frames that square.
 */
public class ScannerOverlay extends View {
	private final Paint shade = new Paint();
	private final Paint frame = new Paint();

	public ScannerOverlay(Context context) {
		super(context);
		shade.setColor(Color.argb(160, 0, 0, 0));
		frame.setColor(Color.WHITE);
		frame.setStyle(Paint.Style.STROKE);
		frame.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// The square's side is 60% of the shorter edge.
		int side = Math.min(width, height) * 3 / 5;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		int right = left + side;
		int bottom = top + side;

		canvas.drawRect(0, 0, width, top, shade);
		canvas.drawRect(0, bottom, width, height, shade);
		canvas.drawRect(0, top, left, bottom, shade);
		canvas.drawRect(right, top, width, bottom, shade);
		canvas.drawRect(left, top, right, bottom, frame);
	}
}
