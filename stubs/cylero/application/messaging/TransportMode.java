// Stand-in for the host application's API, which can't be had: how a message travels.
package cylero.application.messaging;

public enum TransportMode
{
  MULTICAST_UDP
}
