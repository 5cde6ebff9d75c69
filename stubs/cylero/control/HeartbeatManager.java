// Stand-in for the host application's API, which can't be had: it only holds the instance id.
package cylero.control;

import java.util.UUID;

public class HeartbeatManager
{
  /**
   * Made once per instance; it stays the same when the user leaves the network and joins again.
   */
  private final String instanceId = UUID.randomUUID().toString();

  public String getInstanceId()
  {
    return instanceId;
  }
}
