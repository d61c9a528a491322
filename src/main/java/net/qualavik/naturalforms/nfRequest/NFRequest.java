/*
 * Picks the protocol version to use for each server command and holds the per-request state that
 * request subclasses share while they run. getCommandVersion compares the client's preferred
 * version with the minimum and maximum versions the server advertised, which are stored as a JSON
 * array in a preference. Each instance keeps the first error reported, a session token, a running
 * flag and a flow log opened by openLog and closed by requestComplete.
 */
package net.qualavik.naturalforms.nfRequest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.BufferedWriter;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.LogUtil;

public class NFRequest {
    /**
     * Returns the preferred version when the server's range allows it, otherwise the server's
     * maximum if that is not below the default, otherwise 0. Example for getTemplate (preferred 2,
     * default 1): range 1..3 gives 2, range 1..1 gives 1, range 3..4 gives 0, and an unlisted
     * command gives 1.
     */
    public static int getCommandVersion(CommandType commandType) {
        int commandVersion = 1;
        int defaultVersion = 1;//Returned when the server does not list the command

        // Commands not listed here prefer version 1 with default 1.
        switch(commandType) {
            case changePassword: {commandVersion = 2; defaultVersion = 2; break;}
            case clientDelta:    {commandVersion = 2; break;}
            case getTemplate:    {commandVersion = 2; break;}
        }

        try {
            String commandsString = SharedPreferenceManager.getPreference(R.string.preference_commands);
            // With no stored command list, the default version is returned.
            if (commandsString != null && commandsString.length() > 0) {
                ArrayNode commandsJA = ((ArrayNode) NaturalFormsApplication.objectMapper.readTree(commandsString));
                for (int i = 0; i < commandsJA.size(); i++) {
                    JsonNode commandJO = commandsJA.get(i);
                    String name = commandJO.get("name").textValue();
                    // Names are matched case-insensitively, so "GETTEMPLATE" from the server
                    // matches getTemplate.
                    if (commandType.toString().toUpperCase().equals(name.toUpperCase())) {
                        int minVersion = commandJO.get("minVersion").intValue();
                        int maxVersion = commandJO.get("maxVersion").intValue();
                        if (commandVersion <= maxVersion && commandVersion >= minVersion) {
                            return commandVersion; //return since command version is between maximum and minimum
                        } else if (maxVersion <= commandVersion && maxVersion >= defaultVersion) {
                            return maxVersion; //return using maximum version since it is not below the default version and not above the command version
                        } else {
                            return 0; //command not supported
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing "name" field or a non-array preference, falls through
            // to the default version.
            e.printStackTrace();
        }

        return defaultVersion;
    }

    public enum CommandType {
        changePassword,
        checkMissingAttachments,
        clientDelta,
        deviceSignIn,
        getApi,
        getDataSource,
        getPdf,
        getServerDetails,
        getTemplate,
        getTemplateScript,
        signOut,
        submitAttachment,
        submitDocument,

        NoValue;
    }

    public enum ContentPathType {
        JSON;
    }

    /**
     * Stays null until openLog runs, so flow entries logged before then get a null writer.
     */
    private BufferedWriter logBufferedWriter = null;
    private String         error             = null;
    private String         token             = null;
    private boolean        running           = true;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        logFlow("NFRequest.setError error=" + error, null);
        // Only the first non-empty error is kept; later errors are still written to the flow log.
        if (this.error == null || this.error.length() == 0) {
            this.error = error;
        }
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        // The token value is masked in the log.
        logFlow("NFRequest.setToken token=" + (token == null ? "null" : "***"), null);
        this.token = token;
    }

    public void requestComplete() {
        // Stops the command executor and closes the log before clearing the running flag.
        NFCommands.stopExecutor();
        closeLog();
        running = false;
    }

    public boolean isRunning() { return running; }

    /** Runs the request's commands; NFSync and NFSubmit override it. */
    public void connect() {
    }

    protected void openLog(String logName) {
        logBufferedWriter = LogUtil.openLog(logName);
    }

    public void logFlow(String entry, Exception e) {
        LogUtil.log(entry, e, logBufferedWriter);
    }

    private void closeLog() {
        LogUtil.closeLog(logBufferedWriter);
    }
}
