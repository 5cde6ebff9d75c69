// Stand-in for the host application's API, which can't be had: which presence entries an action
// fits.
package cylero.application.peeractions;

public enum PeerActionTarget
{
  ALL_PEERS, SINGLE_PEER
}
