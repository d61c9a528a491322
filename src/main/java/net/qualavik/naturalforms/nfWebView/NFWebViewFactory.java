/*
 * Chooses the script loader: NFWebViewV2 when the clientDelta command version is 2, and
 * NFWebViewV1 for any other version.
 */
package net.qualavik.naturalforms.nfWebView;

import net.qualavik.naturalforms.nfRequest.NFRequest;

class NFWebViewFactory {
    static NFWebView CreateNFSWebView(NFWebViewBase nfsWebViewBase){

        return NFRequest.getCommandVersion(NFRequest.CommandType.clientDelta) == 2 ? new NFWebViewV2(nfsWebViewBase) : new NFWebViewV1(nfsWebViewBase);
    }
}
