/*
 * Checks that the app ends its server session both after a sync and after a submit. It does this
 * by replaying a command with the token the app last stored and expecting HTTP 401. lastToken
 * reads the token from the current user's row, and statusWith posts a minimal client delta command
 * to the local server with that token in the X-NFS-Token header.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXUser;
import net.qualavik.naturalforms.nfRequest.NFRequestBackground;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.ui.DocumentActivity;

import org.junit.Test;

/** The sign-out the app sends after a sync and after a submit ends the session (the menu's sign-out: DocumentScreensTest). */
public class SignOutTest extends ServerJobTest {
    /** The token of the app's last sign-in, as the user row keeps it. */
    private static String lastToken() {
        // The row is found through the userId preference, so it belongs to the user who signed in
        // last.
        return NFXUser.queryForId(SharedPreferenceManager.getPreference(R.string.preference_userId)).getToken();
    }

    /** The server's answer to a command sent with the token. */
    private static int statusWith(String token) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(LocalFormsServer.URL + "/services/clientdelta/1/json"))
                .header("X-NFS-Token", token).POST(HttpRequest.BodyPublishers.ofString("{\"deviceInventory\":{}}")).build();
        // Only the status code matters, so the response body is discarded.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    public void theSessionEndsAfterSyncAndAfterSubmit() throws Exception {
        DocumentActivity documents = firstSignIn();
        String syncToken = lastToken();
        // A 401 for the sync's token shows that the sync's session is already closed.
        assertEquals(401, statusWith(syncToken));

        NFXDocument document = NFXDocument.createDocument(NFXTemplate.queryForId(102L, false), "Receipt", true);
        ArrayList<Integer> ids = new ArrayList<>(List.of(document.getDocumentId()));
        // One document is submitted in foreground mode, bound to the document list activity.
        NFRequestBackground.getNfRequestBackground(documents, NFRequestBackground.MODE_FOREGROUND).submit(documents, ids);
        // A runtime id stored on the document marks the submit as done.
        await("the submit", () -> NFXDocument.queryForId(document.getDocumentId()).getRuntimeId() != null);
        // The wait ends when asking for the background-mode sender with no context returns null.
        await("its sign-out", () -> NFRequestBackground.getNfRequestBackground(null, NFRequestBackground.MODE_BACKGROUND) == null);
        // The submit signed in again, so the stored token has changed, and that new token must be
        // refused as well.
        assertNotEquals(syncToken, lastToken());
        assertEquals(401, statusWith(lastToken()));
    }
}
