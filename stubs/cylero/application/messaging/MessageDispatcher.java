// Stand-in for the host application's API, which can't be had: sends over the stand-in network
// of ConnectionManager.
package cylero.application.messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

import cylero.control.ConnectionManager;
import cylero.models.Messages.Message;

public final class MessageDispatcher
{
  private MessageDispatcher()
  {
  }

  /**
   * As multicast does, every member of the network, the sender too, gets its own serialized copy.
   * A sender off the network sends nothing.
   */
  public static void send(ConnectionManager sender, Message message, SendTarget target, TransportMode mode)
  {
    if (!sender.isConnected())
      return;
    byte[] bytes = serialize(message);
    for (ConnectionManager member : ConnectionManager.network())
      member.deliver(deserialize(bytes));
  }

  private static byte[] serialize(Message message)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes))
    {
      out.writeObject(message);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }

  private static Message deserialize(byte[] bytes)
  {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)))
    {
      return (Message) in.readObject();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    catch (ClassNotFoundException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
