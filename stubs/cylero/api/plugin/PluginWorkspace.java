// Stand-in for the host application's API, which can't be had: the part of the host's window a
// plug-in reaches.
package cylero.api.plugin;

public interface PluginWorkspace
{
  PeerActionsRegistrar peerActions();

  /**
   * Shows the content the plug-in bound in its tab, opening the tab if needed.
   */
  void openOrFocusTab(String identifier, String title);

  void setStatusMessage(String text);
}
