/*
 * Declares four cloud connection types: None, DirectHttp, RelayHttp and PeerToPeer.
 */
package net.rendadex.mobile.ui.player

enum class CloudConnectionType {
    None,
    DirectHttp,
    RelayHttp,
    PeerToPeer
}
