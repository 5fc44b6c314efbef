// Stand-in for the game's host Activity, which the game that loads this plug-in provides.
package com.jalrorel.sdk.android;

import android.app.Activity;
import android.os.Bundle;

public class HCApplication extends Activity {
	private static HCApplication instance;

	public static HCApplication getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}
}
