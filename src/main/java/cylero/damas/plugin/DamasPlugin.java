/*
 * Connects the checkers game controller to the host application. createPlugin builds the
 * controller with this instance's id, a user-name supplier, the send method and a listener that
 * refreshes the panel and status bar or brings the tab forward. Incoming messages, peer-list
 * changes and a half-second resend timer all reach the controller on the Swing event thread. Every
 * outgoing message is broadcast to all peers over multicast UDP. Peer actions let the user open
 * the tab or invite a chosen peer.
 */
package cylero.damas.plugin;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import cylero.api.plugin.PeerActionsRegistrar;
import cylero.api.plugin.PluginWorkspace;
import cylero.application.messaging.MessageDispatcher;
import cylero.application.messaging.SendTarget;
import cylero.application.messaging.TransportMode;
import cylero.application.peeractions.PeerAction;
import cylero.application.peeractions.PeerActionTarget;
import cylero.application.peeractions.PeerTarget;
import cylero.control.ConnectionManager;
import cylero.damas.GUI.DamasPanel;
import cylero.damas.control.DamasController;
import cylero.damas.net.DamasMessage;
import cylero.models.Messages.Message;
import cylero.models.Plugin;
import cylero.models.User;

/**
 * Checkers plugin: wires the {@link DamasController} to the messaging layer and
 * the peer-action extension point. All damas UI lives in a single tab.
 */
public class DamasPlugin extends Plugin
{
  private static final int RESEND_INTERVAL_MS = 500;

  private ConnectionManager connectionManager;
  private PluginWorkspace workspace;
  private DamasController controller;
  private DamasPanel panel;

  @Override
  public void createPlugin(ConnectionManager connectionManager, PluginWorkspace workspace)
  {
    this.connectionManager = connectionManager;
    this.workspace = workspace;

    this.controller = new DamasController(connectionManager.getHeartbeatManager().getInstanceId(),
                                          connectionManager::getUserName, this::send,
                                          new DamasController.Listener()
                                          {
                                            @Override
                                            public void onStateChanged()
                                            {
                                              // The listener reads the panel field, which is set
                                              // only after the controller is constructed below.
                                              panel.refresh();
                                              updateStatusBar();
                                            }

                                            @Override
                                            public void onAttentionNeeded()
                                            {
                                              openTab();
                                            }
                                          });

    this.panel = new DamasPanel(controller, connectionManager);
    bindShellWorkspaceContent(panel);
    installPeerActions(workspace.peerActions());
    connectionManager.addPeerListener(peers ->
    {
      // Peer ids are collected on the listener's thread, and only the resulting set is handed to
      // the event thread.
      Set<String> ids = peers.stream().map(User::getInstanceId).collect(Collectors.toSet());
      SwingUtilities.invokeLater(() ->
      {
        controller.onPeersChanged(ids);
        panel.refreshPeers();
      });
    });

    // A Swing Timer fires on the event thread, so tick never runs alongside receive or
    // onPeersChanged; it repeats every 500 ms.
    new Timer(RESEND_INTERVAL_MS, e -> controller.tick()).start();
  }

  @Override
  public void installPeerActions(PeerActionsRegistrar registrar)
  {
    registrar.register(PeerAction.of("damas.open", "Abrir damas", PeerActionTarget.ALL_PEERS,
        target -> openTab()));
    registrar.register(PeerAction.of("damas.invite", "Convidar para uma partida", PeerActionTarget.SINGLE_PEER,
        this::inviteFromPeerList));
  }

  private void inviteFromPeerList(PeerTarget target)
  {
    openTab();
    // Only a single-peer target triggers an invite; any other target just opens the tab.
    if (target instanceof PeerTarget.Single single)
      controller.invite(single.peer().getInstanceId(), single.peer().getDisplayName());
  }

  private void openTab()
  {
    workspace.openOrFocusTab(getIdentifier(), getDisplayName());
  }

  private void updateStatusBar()
  {
    String text = statusBarText();
    // A null text, as in the lobby with no pending invite, leaves the previous status message in
    // place.
    if (text != null)
      workspace.setStatusMessage(text);
  }

  private String statusBarText()
  {
    // A pending incoming invite takes priority over whatever phase the game is in.
    if (controller.getIncomingInvite() != null)
      return "Damas: " + controller.getIncomingInvite().fromName() + " convidou você para uma partida";
    return switch (controller.getPhase())
    {
      case LOBBY -> null;
      case INVITE_SENT -> "Damas: aguardando resposta de " + controller.getOpponentName();
      case PLAYING -> controller.isMyTurn() ? "Damas: sua vez contra " + controller.getOpponentName()
                                            : "Damas: vez de " + controller.getOpponentName();
      case FINISHED -> "Damas: " + controller.getNotice();
    };
  }

  private void send(DamasMessage message)
  {
    // The destination is carried inside the message, not by the transport, so every message goes
    // to all peers.
    MessageDispatcher.send(connectionManager, message, SendTarget.broadcastAll(), TransportMode.MULTICAST_UDP);
  }

  @Override
  public List<Class<? extends Message>> getMessages()
  {
    return List.of(DamasMessage.class);
  }

  @Override
  public void receiveMessage(Message message)
  {
    // Other message types are ignored; Damas messages are queued to the event thread, so receive
    // runs there like the timer and peer updates.
    if (message instanceof DamasMessage damasMessage)
      SwingUtilities.invokeLater(() -> controller.receive(damasMessage));
  }

  @Override
  public String getName()
  {
    return "Damas";
  }

  @Override
  public String getDisplayName()
  {
    return "Damas";
  }

  @Override
  public String getAuthor()
  {
    return "Jane Doe";
  }

  @Override
  public String getVersion()
  {
    return "1";
  }

  @Override
  public String getIdentifier()
  {
    return "Cylero.Damas";
  }
}
