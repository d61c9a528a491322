package net.qualavik.naturalforms.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

/**
 * [MapPopupActivity] if the class associated with the popup window that houses
 * the MapView to display latitude/longitude information.
 *
 */

public class MapPopupActivity extends FragmentActivity {

	protected LoginDialog loginDialog = null;
	MapView mapView = null;
	LatLng geoPoint = null;
	GoogleMap map = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);



	}
	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferenceManager.setPreference(R.string.preference_is_paused, true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The LoginDialog is created on the first resume only, then reused for every later timeout
		// check.
		if (this.loginDialog == null)
		{ this.loginDialog = new LoginDialog(this);
		}
		this.loginDialog.checkTimeOut();
	}


	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// With no map, every key goes unhandled, so the default key handling runs.
		if (map == null) {
			return false;
		}
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_I:
				map.animateCamera(CameraUpdateFactory.zoomIn());
				return true;
			case KeyEvent.KEYCODE_M:
				map.setMapType(map.MAP_TYPE_NORMAL);
				return true;
			case KeyEvent.KEYCODE_O:
				map.animateCamera(CameraUpdateFactory.zoomOut());
				return true;
			case KeyEvent.KEYCODE_S:
				map.setMapType(map.MAP_TYPE_HYBRID);
				return true;
		}
		// Keys other than I, M, O and S are left for the default handling.
		return false;
	}


}
