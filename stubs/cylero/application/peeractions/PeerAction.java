// Stand-in for the host application's API, which can't be had: an entry of the presence list's
// menu.
package cylero.application.peeractions;

import java.util.function.Consumer;

public record PeerAction(String id, String label, PeerActionTarget target, Consumer<PeerTarget> handler)
{
  public static PeerAction of(String id, String label, PeerActionTarget target, Consumer<PeerTarget> handler)
  {
    return new PeerAction(id, label, target, handler);
  }
}
