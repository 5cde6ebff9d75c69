// Stand-in for the host application's API, which can't be had: a user on the network.
package cylero.models;

public class User
{
  private final String instanceId;
  private final String displayName;

  public User(String instanceId, String displayName)
  {
    this.instanceId = instanceId;
    this.displayName = displayName;
  }

  public String getInstanceId()
  {
    return instanceId;
  }

  public String getDisplayName()
  {
    return displayName;
  }
}
