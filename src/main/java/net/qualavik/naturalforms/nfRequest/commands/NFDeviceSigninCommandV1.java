/*
 * Sends the device sign-in request as a POST whose JSON body is a freshly built device profile,
 * then reads the reply. A "token" field, when present, becomes the request's token. The same reply
 * is then written into the local user record and passed on unchanged.
 */
package net.qualavik.naturalforms.nfRequest.commands;

import com.fasterxml.jackson.databind.JsonNode;

import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXUser;
import net.qualavik.naturalforms.nfRequest.NFJsonResponseCommandJO;
import net.qualavik.naturalforms.nfRequest.NFRequest;
import net.qualavik.naturalforms.nfRequest.model.requests.DeviceProfileRequest;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

public class NFDeviceSigninCommandV1 extends NFJsonResponseCommandJO<JsonNode> {

    public NFDeviceSigninCommandV1(NFRequest nfRequest, String endpoint, Object obj) {
        super(nfRequest, endpoint, "POST");
        setCommandName(NFRequest.CommandType.deviceSignIn.toString());
        setVersion(NFRequest.getCommandVersion(NFRequest.CommandType.deviceSignIn));
    }

    @Override
    protected void GettingObservable() {
        DeviceProfileRequest deviceProfileRequest = new DeviceProfileRequest();
        nfRequest.logFlow("devicesigninJO=" + deviceProfileRequest.getDeviceProfile().toString(), null);
        // The profile is built when this method runs, so it carries the stored user name and
        // password as they are at that moment.
        setBodyObject(deviceProfileRequest);
    }

    @Override
    protected JsonNode Map(JsonNode nfResponse) throws Exception {

        // textValue gives null for a non-text node, so a "token" that is not a string sets a null
        // token.
        if (nfResponse.has("token")) {
            String token = nfResponse.get("token").textValue();
            nfRequest.setToken(token);
        }

        // Looks up the user under the id kept in shared preferences. With no match, a new record
        // is created from the reply; otherwise the existing one is overwritten.
        NFXUser nfUser = NFXUser.queryForId(SharedPreferenceManager.getPreference(R.string.preference_userId));

        if (nfUser != null) {
            nfUser.fromJson(nfResponse);
            NFXUser.update(nfUser);
        } else {
            nfUser = new NFXUser();
            nfUser.fromJson(nfResponse);
            NFXUser.create(nfUser);
        }
        return nfResponse;
    }
}
