// Stand-in for the host application's API, which can't be had: the presence list of one user.
package cylero.application.presence;

import java.util.ArrayList;
import java.util.List;

import cylero.control.ConnectionManager;

public class PresenceService
{
  private final ConnectionManager owner;

  public PresenceService(ConnectionManager owner)
  {
    this.owner = owner;
  }

  /**
   * The broadcast entry, the own user marked self, then every other member while the own user is
   * on the network.
   */
  public List<UserPeerView> listPeerViews()
  {
    List<UserPeerView> views = new ArrayList<>();
    views.add(new UserPeerView("*", "Todos", false, true));
    views.add(new UserPeerView(owner.getHeartbeatManager().getInstanceId(), owner.getUserName(), true, false));
    if (owner.isConnected())
    {
      for (ConnectionManager member : ConnectionManager.network())
      {
        if (member != owner)
          views.add(new UserPeerView(member.getHeartbeatManager().getInstanceId(), member.getUserName(), false, false));
      }
    }
    return views;
  }
}
