/*
 * Drives the attachment screen under Robolectric for a document made through the AppTest helpers:
 * it finds the photo and location rows, feeds a simulated GPS position through the shadow location
 * manager, and polls the database until that position is stored as the "Site" attachment's
 * metadata. It then follows the location row's first choice into the map popup and reads the
 * marker text shown there. The second test checks that no listener is registered without
 * permission and that stamping a photo then returns quickly. It also checks that, once permission
 * is granted, the first position removes the listeners of both enabled providers. Location
 * requests register on their own threads, so the tests poll with bounded sleeps instead of only
 * idling the main looper.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.ui.AttachmentsActivity;
import net.qualavik.naturalforms.ui.MapV2PopupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The attachment rows, a location captured and shown on the map popup. */
public class AttachmentsTest extends AppTest {

    /**
     * Returns the index of the first adapter item whose "type" entry equals type and that has no
     * "header" entry, or -1 if none matches; header items are skipped so a section heading of the
     * same type is not taken for the row. Each item is cast to Map, so any other item type throws
     * ClassCastException.
     */
    private static int rowOfType(ListView list, String type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            // Calling equals on type rather than on the row's value means a row without a "type"
            // key simply does not match instead of throwing.
            if (type.equals(row.get("type")) && row.get("header") == null) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void rowsListedAndLocationCapturedAndMapped() throws Exception {
        NFXTemplate template = template("Survey");
        NFXDocument document = document(template, "Field trip");
        // The provider is enabled and fine location granted before the activity is built, because
        // the screen requests a location as soon as it opens.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager locations = shadowOf(manager);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // The document id is cast to int, so the extra is stored as an int extra.
        Intent intent = new Intent().putExtra("templateId", template.getTemplateId()).putExtra("documentId", (int) document.getDocumentId());
        AttachmentsActivity activity = Robolectric.buildActivity(AttachmentsActivity.class, intent).setup().get();
        // Runs the work the activity posted during setup, so the list is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.attachment_list);
        int photo = rowOfType(list, "PHOTO");
        int gps = rowOfType(list, "GPS");
        assertTrue("the template's photo row", photo >= 0);
        assertTrue("the template's location row", gps >= 0);
        assertEquals("Front", ((Map<?, ?>) list.getAdapter().getItem(photo)).get("Description"));

        // the screen asks for a location when it opens, and again when the row is tapped
        waitForListeners(locations, 1);
        // Taps the location row with no row view; position and id are both the row index.
        list.performItemClick(null, gps, gps);
        // waitForListeners gives up silently after its timeout, so a request that never registers
        // shows up later as a missing attachment rather than here.
        waitForListeners(locations, 2);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.25);
        here.setLongitude(16.5);
        here.setTime(System.currentTimeMillis());
        locations.simulateLocation(here);
        NFXDocumentAttachment site = null;
        // Up to 200 rounds of 20 ms, about 4 seconds, until the "Site" attachment exists and has
        // metadata. Each round re-reads and refreshes the document, since the attachment is
        // written off the main thread. If the loop runs out, site can still be null and the next
        // assertion throws NullPointerException.
        for (int i = 0; i < 200 && (site == null || site.getMetadata() == null); i++) {
            Thread.sleep(20); // the location arrives on the location thread
            NFXDocument stored = NFXDocument.queryForId(document.getDocumentId());
            NFXDocument.refresh(stored);
            site = stored.getNamedAttachment("Site");
        }
        // Lets main-thread work posted by the location callback finish before the stored values
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.25, site.getMetadata().get("Latitude").asDouble(), 1e-9);
        assertEquals("application/vnd.qualavik.gps+json", site.getMimeType());

        // With a location now stored, tapping the row again opens a dialog of choices; item 0
        // leads to the map popup.
        list.performItemClick(null, gps, gps);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choices).clickOnItem(0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapV2PopupActivity.class.getName(), map.getComponent().getClassName());

        // The popup is built from the intent the screen started, so it receives the same extras.
        MapV2PopupActivity popup = Robolectric.buildActivity(MapV2PopupActivity.class, map).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<TextView> texts = new ArrayList<>();
        // The marker and zoom are expected as text in a TextView placed directly inside a MapView.
        // If none is found, shown stays empty and the assertion fails, printing that empty text.
        collect(popup.getWindow().getDecorView(), texts);
        String shown = texts.isEmpty() ? "" : texts.get(0).getText().toString();
        // The marker carries the attachment name and the coordinates simulated above: "Site" at
        // 48.25, 16.5.
        assertTrue(shown, shown.contains("Marker \"Site\" at lat/lng: (48.25,16.5)"));
        assertTrue(shown, shown.contains("zoom 17.0"));
    }

    @Test
    public void theFirstFixStopsBothProvidersAndWithoutPermissionNoneIsAsked() throws Exception {
        NFXTemplate template = template("Survey");
        Intent intent = new Intent().putExtra("templateId", template.getTemplateId())
                .putExtra("documentId", (int) document(template, "Field trip").getDocumentId());
        // Both providers are enabled, but no location permission has been granted yet.
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AttachmentsActivity screen = Robolectric.buildActivity(AttachmentsActivity.class, intent).setup().get(); // asks for a location when it opens
        // Gives any location thread time to register before checking that none did.
        Thread.sleep(300);
        assertEquals(0, locations.getLocationUpdateListeners().size());
        long start = System.currentTimeMillis();
        // Stamps a fresh image attachment with the current time, as a newly taken photo is;
        // without permission no position can arrive, so the call must return within 2 seconds.
        screen.setLocation(new Date().toGMTString(), NFXDocumentAttachment.createDocumentAttachment("Front", null, "", 0,
                intent.getIntExtra("documentId", 0), "image/jpeg")); // as a photo taken now is stamped
        assertTrue("no wait for a location that can't come", System.currentTimeMillis() - start < 2000);

        // Both fine and coarse permissions are granted, and a new screen is built so that its
        // opening request runs with them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(AttachmentsActivity.class, intent).setup();
        // Two listeners are expected, one for each enabled provider.
        waitForListeners(locations, 2);
        // A GPS position with only a time set; its coordinates stay at their defaults.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setTime(System.currentTimeMillis());
        locations.simulateLocation(here);
        // Polls up to 250 × 20 ms, about 5 seconds, for both listeners to be removed.
        for (int i = 0; i < 250 && !locations.getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(0, locations.getLocationUpdateListeners().size());
    }

    /**
     * Polls every 20 ms, up to 250 times (about 5 seconds), until at least count listeners are
     * registered. It never fails on timeout; the caller's later assertions catch that case.
     */
    private static void waitForListeners(ShadowLocationManager locations, int count) throws InterruptedException {
        for (int i = 0; i < 250 && locations.getLocationUpdateListeners().size() < count; i++) {
            Thread.sleep(20); // each request registers on its own location thread
        }
    }

    /**
     * Depth-first walk of the view tree that collects, in layout order, each TextView whose parent
     * is a MapView; every other ViewGroup is searched child by child.
     */
    private static void collect(View view, List<TextView> texts) {
        if (view instanceof TextView && view.getParent() instanceof MapView) {
            texts.add((TextView) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
