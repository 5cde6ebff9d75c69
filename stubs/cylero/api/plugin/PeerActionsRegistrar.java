// Stand-in for the host application's API, which can't be had: where plug-ins add peer actions.
package cylero.api.plugin;

import cylero.application.peeractions.PeerAction;

public interface PeerActionsRegistrar
{
  void register(PeerAction action);
}
