// Stand-in for the host application's API, which can't be had: one per user. Instead of a LAN,
// all ConnectionManagers of this process that have joined form one network.
package cylero.control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import cylero.application.presence.PresenceService;
import cylero.models.Messages.Message;
import cylero.models.Plugin;
import cylero.models.User;

public class ConnectionManager
{
  private static final CopyOnWriteArrayList<ConnectionManager> network = new CopyOnWriteArrayList<>();

  private final String userName;
  private final HeartbeatManager heartbeatManager = new HeartbeatManager();
  private final PresenceService presenceService = new PresenceService(this);
  private final List<Consumer<List<User>>> peerListeners = new CopyOnWriteArrayList<>();
  private final List<Plugin> plugins = new CopyOnWriteArrayList<>();

  public ConnectionManager(String userName)
  {
    this.userName = userName;
  }

  public String getUserName()
  {
    return userName;
  }

  public HeartbeatManager getHeartbeatManager()
  {
    return heartbeatManager;
  }

  public PresenceService getPresenceService()
  {
    return presenceService;
  }

  /**
   * The listener is given the current peers, self left out, on every join and leave.
   */
  public void addPeerListener(Consumer<List<User>> listener)
  {
    peerListeners.add(listener);
  }

  /**
   * Registers a loaded plug-in for the delivery of the messages it lists.
   */
  public void addPlugin(Plugin plugin)
  {
    plugins.add(plugin);
  }

  public static List<ConnectionManager> network()
  {
    return network;
  }

  public boolean isConnected()
  {
    return network.contains(this);
  }

  public void join()
  {
    if (!network.addIfAbsent(this))
      return;
    announce();
  }

  public void leave()
  {
    if (!network.remove(this))
      return;
    announce();
    // The one that left sees nobody.
    peerListeners.forEach(listener -> listener.accept(List.of()));
  }

  private static void announce()
  {
    for (ConnectionManager member : network)
    {
      List<User> peers = network.stream().filter(other -> other != member).map(ConnectionManager::asUser).toList();
      member.peerListeners.forEach(listener -> listener.accept(peers));
    }
  }

  private User asUser()
  {
    return new User(heartbeatManager.getInstanceId(), userName);
  }

  /**
   * Hands the message to each plug-in whose getMessages lists its class.
   */
  public void deliver(Message message)
  {
    for (Plugin plugin : plugins)
    {
      if (plugin.getMessages().contains(message.getClass()))
        plugin.receiveMessage(message);
    }
  }
}
