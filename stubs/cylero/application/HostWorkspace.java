// Stand-in for the host application, which can't be had: the workspace of one user, with the
// presence list and its peer-action menu on the left, the plug-in's tab, the status line and the
// "Conectado" check box. ExampleHost puts it into a window; tests use it headless.
package cylero.application;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import cylero.api.plugin.PeerActionsRegistrar;
import cylero.api.plugin.PluginWorkspace;
import cylero.application.peeractions.PeerAction;
import cylero.application.peeractions.PeerActionTarget;
import cylero.application.peeractions.PeerTarget;
import cylero.application.presence.UserPeerView;
import cylero.control.ConnectionManager;
import cylero.models.Plugin;

public class HostWorkspace extends JPanel implements PluginWorkspace, PeerActionsRegistrar
{
  private final ConnectionManager connectionManager;
  private final Plugin plugin;
  private final List<PeerAction> peerActions = new ArrayList<>();
  private final DefaultListModel<UserPeerView> presenceModel = new DefaultListModel<>();
  private final JList<UserPeerView> presenceList = new JList<>(presenceModel);
  private final JTabbedPane tabs = new JTabbedPane();
  private final JLabel statusLine = new JLabel(" ");
  private final JCheckBox connected = new JCheckBox("Conectado", true);

  /**
   * Loads the plug-in, then joins the network, as a host loads its plug-ins before it connects.
   */
  public HostWorkspace(ConnectionManager connectionManager, Plugin plugin)
  {
    super(new BorderLayout());
    this.connectionManager = connectionManager;
    this.plugin = plugin;

    presenceList.setCellRenderer(new DefaultListCellRenderer()
    {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
          boolean cellHasFocus)
      {
        UserPeerView view = (UserPeerView) value;
        String text = view.isSelf() ? view.getDisplayName() + " (você)" : view.getDisplayName();
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
      }
    });
    presenceList.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent e)
      {
        showPeerActionMenu(e);
      }

      @Override
      public void mouseReleased(MouseEvent e)
      {
        showPeerActionMenu(e);
      }
    });
    JScrollPane presence = new JScrollPane(presenceList);
    presence.setPreferredSize(new Dimension(160, 0));
    connected.addActionListener(e ->
    {
      if (connected.isSelected())
        connectionManager.join();
      else
        connectionManager.leave();
    });
    JPanel south = new JPanel(new BorderLayout());
    south.add(statusLine, BorderLayout.CENTER);
    south.add(connected, BorderLayout.EAST);
    add(presence, BorderLayout.WEST);
    add(tabs, BorderLayout.CENTER);
    add(south, BorderLayout.SOUTH);

    plugin.createPlugin(connectionManager, this);
    connectionManager.addPlugin(plugin);
    connectionManager.addPeerListener(peers -> SwingUtilities.invokeLater(this::refreshPresence));
    refreshPresence();
    connectionManager.join();
  }

  private void refreshPresence()
  {
    presenceModel.clear();
    connectionManager.getPresenceService().listPeerViews().forEach(presenceModel::addElement);
  }

  private void showPeerActionMenu(MouseEvent e)
  {
    int index = presenceList.locationToIndex(e.getPoint());
    if (!e.isPopupTrigger() || index < 0)
      return;
    presenceList.setSelectedIndex(index);
    peerActionMenu(presenceModel.get(index)).show(presenceList, e.getX(), e.getY());
  }

  /**
   * The registered peer actions that fit the entry: ALL_PEERS ones on every entry, SINGLE_PEER
   * ones on another user.
   */
  public JPopupMenu peerActionMenu(UserPeerView view)
  {
    JPopupMenu menu = new JPopupMenu();
    boolean peer = !view.isSelf() && !view.isBroadcastTarget();
    for (PeerAction action : peerActions)
    {
      if (action.target() == PeerActionTarget.SINGLE_PEER && !peer)
        continue;
      PeerTarget target = action.target() == PeerActionTarget.ALL_PEERS ? new PeerTarget.AllPeers()
          : new PeerTarget.Single(view);
      JMenuItem item = new JMenuItem(action.label());
      item.addActionListener(e -> action.handler().accept(target));
      menu.add(item);
    }
    return menu;
  }

  @Override
  public void register(PeerAction action)
  {
    peerActions.add(action);
  }

  @Override
  public PeerActionsRegistrar peerActions()
  {
    return this;
  }

  /**
   * The example host loads a single plug-in, so its tab is the only one.
   */
  @Override
  public void openOrFocusTab(String identifier, String title)
  {
    JComponent content = plugin.getShellWorkspaceContent();
    if (tabs.indexOfComponent(content) < 0)
      tabs.addTab(title, content);
    tabs.setSelectedComponent(content);
  }

  @Override
  public void setStatusMessage(String text)
  {
    statusLine.setText(text);
  }
}
