/*
 * Holds the state of one sync request and starts the work. connect opens a log named "sync", wraps
 * this object in a SyncProcess, and calls init, subscribe and execute on it in that order. The
 * command hash and the map of template hashes are read and replaced through getters and setters,
 * so the process and its commands can share them.
 */
package net.qualavik.naturalforms.nfRequest.nfSync;

import java.util.HashMap;
import java.util.List;

import net.qualavik.naturalforms.nfRequest.NFRequest;

public class NFSync extends NFRequest {
    public static final int TEMPLATE_HASH = 0;
    public static final int PDF_HASH = 1;
    private String commandHash = null;
    private boolean isFirstTime = false;
    /**
     * Starts as an empty map keyed by Long, so it is non-null until a caller passes null to
     * setTemplateHashes.
     */
    private HashMap<Long, List<String>> templateHashes = new HashMap<>();

    public NFSync(boolean isFirstTime) {
        super();
        this.isFirstTime = isFirstTime;
    }

    @Override
    public void connect() {
        super.openLog("sync");
        SyncProcess syncProcess = new SyncProcess(this);
        syncProcess.init();
        syncProcess.subscribe();
        syncProcess.execute();
    }

    public boolean isFirstTime() {
        return isFirstTime;
    }

    public String getCommandHash() {
        return commandHash;
    }

    public void setCommandHash(String commandHash) {
        this.commandHash = commandHash;
    }

    public HashMap<Long, List<String>> getTemplateHashes() {
        return templateHashes;
    }

    public void setTemplateHashes(HashMap<Long, List<String>> templateHashes) {
        this.templateHashes = templateHashes;
    }
}
