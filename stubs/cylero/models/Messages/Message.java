// Stand-in for the host application's API, which can't be had: the base of every message sent
// over the network.
package cylero.models.Messages;

import java.io.Serializable;

public abstract class Message implements Serializable
{
  private static final long serialVersionUID = 1L;
}
