// Stand-in for the host application, which can't be had: starts the Damas plug-in for each user
// named on the command line (Ana and Bruno when none is), one window each, all on one network.
package cylero.application;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import cylero.control.ConnectionManager;
import cylero.damas.plugin.DamasPlugin;

public final class ExampleHost
{
  private ExampleHost()
  {
  }

  public static void main(String[] args)
  {
    List<String> names = args.length == 0 ? List.of("Ana", "Bruno") : List.of(args);
    SwingUtilities.invokeLater(() ->
    {
      for (int i = 0; i < names.size(); i++)
        open(names.get(i), i);
    });
  }

  private static void open(String userName, int index)
  {
    ConnectionManager connectionManager = new ConnectionManager(userName);
    JFrame frame = new JFrame(userName);
    frame.setContentPane(new HostWorkspace(connectionManager, new DamasPlugin()));
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosed(WindowEvent e)
      {
        // Closing the window leaves the network; the last one ends the program.
        connectionManager.leave();
        if (Arrays.stream(Frame.getFrames()).noneMatch(Frame::isDisplayable))
          System.exit(0);
      }
    });
    frame.setSize(940, 640);
    frame.setLocation(10 + index * 950, 20 + index * 30);
    frame.setVisible(true);
  }
}
