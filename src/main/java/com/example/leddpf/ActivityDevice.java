/*
 * Shows one line with the address from the native GetIP and the file count from GetDatFileNum,
 * read once when the screen is created.
 */
package com.example.leddpf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Shows the controller's address and the number of files it reports. */
public class ActivityDevice extends Activity {
	public native int GetIP();
	public native int GetDatFileNum();
	static {
		System.loadLibrary("native-lib");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device);
		// The lowest byte is the first part of the address: r = 0x0100007F prints 127.0.0.1.
		int r = GetIP();
		((TextView) findViewById(R.id.info)).setText(getText(R.string.address) + ": " + (r & 0xFF) + "." + ((r >> 8) & 0xFF)
				+ "." + ((r >> 16) & 0xFF) + "." + ((r >> 24) & 0xFF) + "\n" + getText(R.string.files) + ": " + GetDatFileNum());
	}
}
