// Stand-in for the host application's API, which can't be had: an entry of the presence list.
package cylero.application.presence;

import cylero.models.User;

public class UserPeerView extends User
{
  private final boolean self;
  private final boolean broadcastTarget;

  public UserPeerView(String instanceId, String displayName, boolean self, boolean broadcastTarget)
  {
    super(instanceId, displayName);
    this.self = self;
    this.broadcastTarget = broadcastTarget;
  }

  public boolean isSelf()
  {
    return self;
  }

  public boolean isBroadcastTarget()
  {
    return broadcastTarget;
  }
}
