package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;

import net.qualavik.naturalforms.nfRequest.NFRequest;
import net.qualavik.naturalforms.nfRequest.NFRequest.CommandType;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

import org.junit.Test;

/** The command versions the client picks from the server's list (getServerDetails), which name each command's URL. */
public class CommandVersionTest extends AppTest {
    private static void serverLists(String commands) {
        SharedPreferenceManager.setPreference(R.string.preference_commands, commands);
    }

    @Test
    public void theClientsWishWithinTheRangeElseTheServersHighestElseNone() {
        serverLists("[{\"name\":\"clientDelta\",\"minVersion\":1,\"maxVersion\":1},"
                + "{\"name\":\"GETTEMPLATE\",\"minVersion\":1,\"maxVersion\":3},"
                + "{\"name\":\"changePassword\",\"minVersion\":1,\"maxVersion\":1},"
                + "{\"name\":\"submitDocument\",\"minVersion\":2,\"maxVersion\":4}]");
        assertEquals(1, NFRequest.getCommandVersion(CommandType.clientDelta)); // wish 2 above the range: the highest
        assertEquals(2, NFRequest.getCommandVersion(CommandType.getTemplate)); // wish 2 within the range
        assertEquals(0, NFRequest.getCommandVersion(CommandType.changePassword)); // the highest is below the default 2
        assertEquals(0, NFRequest.getCommandVersion(CommandType.submitDocument)); // wish 1 below the range
        assertEquals(1, NFRequest.getCommandVersion(CommandType.deviceSignIn)); // not listed: the default
    }

    @Test
    public void withoutAListEachCommandHasItsDefault() {
        serverLists("");
        assertEquals(1, NFRequest.getCommandVersion(CommandType.getTemplate));
        assertEquals(1, NFRequest.getCommandVersion(CommandType.clientDelta));
        assertEquals(2, NFRequest.getCommandVersion(CommandType.changePassword));
    }
}
