// Stand-in for the host application's API, which can't be had: what a peer action runs on.
package cylero.application.peeractions;

import cylero.models.User;

public sealed interface PeerTarget
{
  /**
   * The target of a SINGLE_PEER action: the peer it was picked on.
   */
  record Single(User peer) implements PeerTarget
  {
  }

  /**
   * The target of an ALL_PEERS action.
   */
  record AllPeers() implements PeerTarget
  {
  }
}
