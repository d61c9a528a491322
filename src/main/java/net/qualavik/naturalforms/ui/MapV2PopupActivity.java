/*
 * Shows a single marked location on a Google map. onCreate inflates the map layout and requests
 * the map asynchronously. When the map is ready, onMapReady reads the integer coordinates and name
 * from the intent extras, places a titled marker and zooms the camera to it.
 */
package net.qualavik.naturalforms.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

/**
 *
 * This class extends FragmentActivity. And this provides interface for map.
 *
*/

public class MapV2PopupActivity extends FragmentActivity implements OnMapReadyCallback {

	private GoogleMap mMap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_map);
		SupportMapFragment mapFragment = (SupportMapFragment)
				getSupportFragmentManager().findFragmentById(R.id.map);

		// The map arrives later through onMapReady. Until then, mMap stays null.
		mapFragment.getMapAsync(this);

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		mMap = googleMap;
		Bundle bundle=getIntent().getExtras();
		// Clears the paused flag once the map is shown.
		SharedPreferenceManager.setPreference(R.string.preference_is_paused, false);


		// Coordinates arrive as integer microdegrees
		double latitude = bundle.getInt("latitude")/1E6;
		// For example, a latitude extra of 37422000 becomes 37.422 degrees. A missing extra is
		// read by Bundle.getInt as 0.
		double longitude = bundle.getInt("longitude")/1E6;

		LatLng position = new LatLng(latitude, longitude);
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// Position the marker and set the title
		mMap.addMarker(new MarkerOptions().position(position)
				.title(bundle.getString("name")));

		// Zoom the camera in on the marker
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 17.0f));


	}
}
