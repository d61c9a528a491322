/*
 * Changes the user's password. The old and new values, set beforehand through the two setters, go
 * into a parameter map that a change-password command sends to the configured server services
 * address. The command's observable is published and subscribed before connect is called. An error
 * records its message and completes the request, and normal completion also completes the request.
 */
package net.qualavik.naturalforms.nfRequest.nfChangePassword;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.nfRequest.NFRequest;
import net.qualavik.naturalforms.nfRequest.nfChangePassword.commands.NFChangePasswordCommandV2;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.observables.ConnectableObservable;

public class NFChangePassword extends NFRequest {
    private String newPassword;
    private String oldPassword;

    public void changePassword(){
        super.openLog("changePassword");

        // Unset passwords go into the map as null values, since HashMap accepts them.
        HashMap<String, String> params = new HashMap<>();
        params.put("newPassword", newPassword);
        params.put("oldPassword", oldPassword);
        String serverServices = NaturalFormsApplication.getServerServices();
        NFChangePasswordCommandV2 cmd = new NFChangePasswordCommandV2(this, serverServices, params);
        ConnectableObservable<JsonNode> changePasswordConObs = cmd.GetObservable().publish();
        changePasswordConObs.subscribe( new Action1<JsonNode>() {
                    public void call(JsonNode jsonNode) {
                        logFlow("changePasswordConObs next: " + jsonNode.textValue(), null);
                    }
                }, new Action1<Throwable>() {
                    public void call(Throwable throwable) {
                        logFlow("changePasswordConObs error: " + throwable.toString(), null);
                        setError(throwable.getMessage());
                        requestComplete();
                    }
                }, new Action0() {
                    public void call() {
                        logFlow("changePasswordConObs completed", null);
                        requestComplete();
                    }
                });
        // Connecting starts the request; subscribing first makes sure the handlers are attached
        // before any event is emitted.
        changePasswordConObs.connect();
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

}
