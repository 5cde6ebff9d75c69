// Stand-in for the host application's API, which can't be had: the base class of a plug-in.
package cylero.models;

import java.util.List;

import javax.swing.JComponent;

import cylero.api.plugin.PeerActionsRegistrar;
import cylero.api.plugin.PluginWorkspace;
import cylero.control.ConnectionManager;
import cylero.models.Messages.Message;

public abstract class Plugin
{
  private JComponent shellWorkspaceContent;

  public abstract void createPlugin(ConnectionManager connectionManager, PluginWorkspace workspace);

  public abstract void installPeerActions(PeerActionsRegistrar registrar);

  /**
   * The message classes this plug-in is handed by the messaging layer.
   */
  public abstract List<Class<? extends Message>> getMessages();

  public abstract void receiveMessage(Message message);

  public abstract String getName();

  public abstract String getDisplayName();

  public abstract String getAuthor();

  public abstract String getVersion();

  public abstract String getIdentifier();

  /**
   * Keeps the content the workspace shows in the plug-in's tab.
   */
  protected void bindShellWorkspaceContent(JComponent content)
  {
    shellWorkspaceContent = content;
  }

  public JComponent getShellWorkspaceContent()
  {
    return shellWorkspaceContent;
  }
}
