// Stand-in for the host application's API, which can't be had: an entry of the presence list.
package cylero.application.presence;

public class UserPeerView
{
  private final String instanceId;
  private final String displayName;
  private final boolean self;
  private final boolean broadcastTarget;

  public UserPeerView(String instanceId, String displayName, boolean self, boolean broadcastTarget)
  {
    this.instanceId = instanceId;
    this.displayName = displayName;
    this.self = self;
    this.broadcastTarget = broadcastTarget;
  }

  public String getInstanceId()
  {
    return instanceId;
  }

  public String getDisplayName()
  {
    return displayName;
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
