package com.example.leddpf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Paints the cells of a Width x Height picture. After each change the whole picture goes to the
 * controller as one frame of Width * Height * 3 bytes, LED by LED in the wiring order of "Sculpt",
 * each LED's bytes in the order of "RGB".
 */
public class ActivityDoodle extends Activity {
	int width, height, rgb, sculpt;
	int color = 0xFF0000;
	int[] cells, order;
	View board;

	public native void SendFrame(byte[] frame);
	static {
		System.loadLibrary("native-lib");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doodle);
		Intent intent = getIntent();
		width = intent.getIntExtra("Width", 16);
		height = intent.getIntExtra("Height", 16);
		rgb = intent.getIntExtra("RGB", 0);
		sculpt = intent.getIntExtra("Sculpt", 0);
		cells = new int[width * height];
		order = ledOrder(getSharedPreferences("H806SB", MODE_PRIVATE).getString("CustomSculpt", ""));
		board = new View(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				Paint paint = new Paint();
				float w = (float) getWidth() / width, h = (float) getHeight() / height;
				for (int c = 0; c < cells.length; c++) {
					paint.setColor(0xFF000000 | cells[c]);
					canvas.drawRect(c % width * w + 1, c / width * h + 1, (c % width + 1) * w, (c / width + 1) * h, paint);
				}
			}

			@Override
			public boolean onTouchEvent(MotionEvent e) {
				int x = (int) (e.getX() * width / getWidth()), y = (int) (e.getY() * height / getHeight());
				if (x >= 0 && x < width && y >= 0 && y < height && cells[y * width + x] != color) {
					cells[y * width + x] = color;
					invalidate();
					SendFrame(frame());
				}
				return true;
			}
		};
		((FrameLayout) findViewById(R.id.board)).addView(board);
	}

	/** Called by the colour buttons; the black one erases. */
	public void pick(View v) {
		color = ((ColorDrawable) v.getBackground()).getColor() & 0xFFFFFF;
	}

	/**
	 * The cell (row * width + column, row 0 at the top) of each LED in wiring order. Sculpt 0 to 3
	 * start at the left bottom and go up, 4 to 7 start at the left top and go down; even ones run
	 * along columns, odd ones along rows; 0, 1, 4 and 5 turn back at each end (snake). Sculpt 8 is
	 * the stored custom order, or order 0 when none of this size is stored.
	 */
	int[] ledOrder(String custom) {
		int[] o = new int[width * height];
		String[] s = custom.split(",");
		if (sculpt == 8 && s.length == o.length + 2 && s[0].equals("" + width) && s[1].equals("" + height)) {
			for (int k = 0; k < o.length; k++) o[k] = Integer.parseInt(s[k + 2]);
			return o;
		}
		int sc = sculpt % 8;
		boolean vertical = sc % 2 == 0, snake = sc % 4 < 2;
		int n = vertical ? height : width;
		for (int k = 0; k < o.length; k++) {
			int line = k / n, pos = k % n;
			if (snake && line % 2 == 1) pos = n - 1 - pos;
			int x = vertical ? line : pos, y = vertical ? pos : line;
			if (sc < 4) y = height - 1 - y;
			o[k] = y * width + x;
		}
		return o;
	}

	byte[] frame() {
		byte[] f = new byte[order.length * 3];
		String bytes = "RGBRBGGRBGBRBRGBGR".substring(rgb * 3, rgb * 3 + 3);
		for (int k = 0; k < order.length; k++)
			for (int j = 0; j < 3; j++)
				f[k * 3 + j] = (byte) (cells[order[k]] >> (16 - 8 * "RGB".indexOf(bytes.charAt(j))));
		return f;
	}
}
