// Stand-in for the host application's API, which can't be had: to whom a message goes. Only the
// broadcast to all is used.
package cylero.application.messaging;

public final class SendTarget
{
  private static final SendTarget BROADCAST_ALL = new SendTarget();

  private SendTarget()
  {
  }

  public static SendTarget broadcastAll()
  {
    return BROADCAST_ALL;
  }
}
