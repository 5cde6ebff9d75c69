/*
 * Runs whole users of the example host in one process: each User builds a ConnectionManager, a
 * HostWorkspace and a DamasPlugin, and the tests drive them through buttons, the lobby list, the
 * presence list's peer-action menu and clicks on the board, reading back the visible texts, the
 * status line and the controller. Every action runs on the Swing event thread through edt, and
 * flush then waits for what it posted, so assertions see the settled screen. Users leave the
 * network after each test.
 */
package cylero.damas.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import cylero.application.HostWorkspace;
import cylero.application.presence.UserPeerView;
import cylero.control.ConnectionManager;
import cylero.damas.GUI.DamasPanel;
import cylero.damas.control.DamasController;
import cylero.damas.game.DamasGame;
import cylero.damas.game.Side;
import cylero.damas.net.DamasMessage;

/** The jobs, with users joined as the example host joins them, headless. */
class DamasPluginTest {

    /** One user of the example host: its connection, workspace and loaded plug-in. */
    private static final class User {
        final ConnectionManager connection;
        final DamasPlugin plugin = new DamasPlugin();
        final HostWorkspace workspace;
        /**
         * Last text the workspace was given as status, kept by the override below.
         */
        String status = "";

        User(String name) {
            connection = new ConnectionManager(name);
            workspace = new HostWorkspace(connection, plugin) {
                @Override
                public void setStatusMessage(String text) {
                    // super keeps the status line shown, while the copy lets tests read it.
                    super.setStatusMessage(text);
                    status = text;
                }
            };
        }

        JComponent panel() {
            return plugin.getShellWorkspaceContent();
        }

        DamasController controller() throws ReflectiveOperationException {
            // Reads the plug-in's private field named controller by reflection, so renaming that
            // field breaks these tests.
            var field = DamasPlugin.class.getDeclaredField("controller");
            field.setAccessible(true);
            return (DamasController) field.get(plugin);
        }

        boolean tabShown() {
            var tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, panel());
            // Null until the plug-in's content has been put in a tabbed pane; shown means it is
            // the selected tab.
            return tabs != null && tabs.getSelectedComponent() == panel();
        }

        /** The texts of the panel's card and notice as they are shown. */
        String screen() {
            // Only visible components are searched, so texts on hidden cards never match.
            return shown(panel(), JTextComponent.class).stream().map(JTextComponent::getText)
                    .collect(Collectors.joining("\n"));
        }

        void click(String button) throws Exception {
            // Exact text match on a visible button; orElseThrow fails the test when none is shown.
            AbstractButton found = shown(panel(), AbstractButton.class).stream()
                    .filter(b -> b.getText().equals(button)).findFirst().orElseThrow();
            edt(found::doClick);
        }

        String name() {
            return connection.getUserName();
        }

        /** The host's peer-action menu on another user's entry in the presence list. */
        List<JMenuItem> menu(String peer) {
            UserPeerView view = connection.getPresenceService().listPeerViews().stream()
                    .filter(v -> v.getDisplayName().equals(peer)).findFirst().orElseThrow();
            // The menu is built as a popup trigger on that entry would build it; every item
            // HostWorkspace adds is a JMenuItem, so the cast holds.
            return List.of(workspace.peerActionMenu(view).getComponents()).stream().map(JMenuItem.class::cast)
                    .toList();
        }

        void peerAction(String peer, String label) throws Exception {
            JMenuItem item = menu(peer).stream().filter(i -> i.getText().equals(label)).findFirst().orElseThrow();
            edt(item::doClick);
        }

        @SuppressWarnings("unchecked")
        JList<Object> lobby() {
            // The first visible list under the panel is taken as the lobby.
            return shown(panel(), JList.class).get(0);
        }

        List<String> lobbyNames() {
            var model = lobby().getModel();
            // Names are the toString of each lobby entry.
            return IntStream.range(0, model.getSize()).mapToObj(i -> model.getElementAt(i).toString()).toList();
        }

        /** Plays a move by clicking on the board, which White sees the right way up. */
        void clickMove(List<Integer> path) throws Exception {
            // The board is taken to be the panel's first child; at 400 by 400 pixels each cell is
            // 50, so row 0, column 0 is pressed at (25, 25), not mirrored as for Black.
            JComponent board = (JComponent) panel().getComponent(0);
            board.setSize(400, 400);
            for (int square : path) {
                int x = DamasGame.colOf(square) * 50 + 25;
                int y = DamasGame.rowOf(square) * 50 + 25;
                edt(() -> board.dispatchEvent(new MouseEvent(board, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1,
                        false, MouseEvent.BUTTON1)));
            }
        }
    }

    private final List<User> users = new ArrayList<>();

    private User join(String name) throws Exception {
        // A one-cell array carries the user out of the lambda, which can't assign a local.
        User[] user = new User[1];
        // HostWorkspace makes Swing components and joins the network in its constructor, so it is
        // built on the event thread.
        SwingUtilities.invokeAndWait(() -> user[0] = new User(name));
        users.add(user[0]);
        // Lets the presence updates that joining posted run before the test goes on.
        flush();
        return user[0];
    }

    @AfterEach
    void leaveTheNetwork() {
        users.forEach(user -> user.connection.leave());
    }

    /** Runs on the event thread, then lets what that posted run too. */
    private static void edt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
        flush();
    }

    private static void flush() throws Exception {
        // Each empty invokeAndWait returns only after everything queued before it has run, so six
        // of them let work that posts further work settle up to six rounds deep; what other
        // threads post later is not waited for.
        for (int i = 0; i < 6; i++) SwingUtilities.invokeAndWait(() -> { });
    }

    private static <T> List<T> shown(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            // An invisible component is skipped with all its children.
            if (!child.isVisible()) continue;
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container container) found.addAll(shown(container, type));
        }
        return found;
    }

    @Test
    void loadingBindsTheTabRegistersThePeerActionsAndTheMessage() throws Exception {
        User ana = join("Ana");
        join("Bruno");
        assertTrue(ana.panel() instanceof DamasPanel);
        // DamasMessage is the only message type the plug-in declares.
        assertEquals(List.of(DamasMessage.class), ana.plugin.getMessages());
        // Bruno's entry shows exactly the plug-in's two actions, in the order they were
        // registered.
        assertEquals(List.of("Abrir damas", "Convidar para uma partida"),
                ana.menu("Bruno").stream().map(JMenuItem::getText).toList());

        ana.peerAction("Bruno", "Abrir damas");
        // Abrir damas brings the plug-in's tab to the front.
        assertTrue(ana.tabShown());
    }

    @Test
    void theLobbyFollowsThePeersAndInvitationsAreCancelledDeclinedOrBusy() throws Exception {
        User ana = join("Ana");
        User bruno = join("Bruno");
        User carla = join("Carla");
        // The lobby lists the other users present, not Ana herself, and drops Carla once her
        // leaving has been handled.
        assertEquals(List.of("Bruno", "Carla"), ana.lobbyNames());
        carla.connection.leave();
        flush();
        assertEquals(List.of("Bruno"), ana.lobbyNames());

        // Bruno is the only lobby entry; Convidar invites the selected one.
        edt(() -> ana.lobby().setSelectedIndex(0));
        ana.click("Convidar");
        assertTrue(bruno.screen().contains("Ana convidou você"));
        ana.click("Cancelar");
        assertTrue(bruno.screen().contains("Ana cancelou o convite."));
        // Once the invitation is cancelled, Bruno's lobby offers Ana.
        assertEquals(List.of("Ana"), bruno.lobbyNames());

        ana.click("Convidar");
        bruno.click("Recusar");
        assertTrue(ana.screen().contains("Bruno recusou o convite."));

        carla.connection.join();
        flush();
        ana.click("Convidar");
        // With Ana's invitation pending at Bruno, Carla's invitation from the peer list is
        // answered busy.
        carla.peerAction("Bruno", "Convidar para uma partida");
        assertTrue(carla.screen().contains("Bruno está ocupado no momento."));
    }

    @Test
    void anInvitationFromThePeerListIsAcceptedPlayedAndResigned() throws Exception {
        User ana = join("Ana");
        User bruno = join("Bruno");
        // Inviting from the peer menu opens the tab on both sides and sets both status lines.
        ana.peerAction("Bruno", "Convidar para uma partida");
        assertTrue(ana.tabShown());
        assertEquals("Damas: aguardando resposta de Bruno", ana.status);
        assertTrue(bruno.tabShown());
        // Ana's controller holds both colours: Bruno plays the opposite of hers.
        Side brunoSide = ana.controller().getMySide().opposite();
        assertTrue(bruno.screen().contains("Você jogaria de " + brunoSide.getLabel() + "."));
        assertEquals("Damas: Ana convidou você para uma partida", bruno.status);

        bruno.click("Aceitar");
        assertEquals(brunoSide, bruno.controller().getMySide());
        User white = brunoSide == Side.WHITE ? bruno : ana;
        User black = white == ana ? bruno : ana;
        // White moves first: its status names the opponent, while Black's names whose turn it is.
        assertEquals("Damas: sua vez contra " + black.name(), white.status);
        assertEquals("Damas: vez de " + white.name(), black.status);

        List<Integer> move = white.controller().getGame().getLegalMoves().get(0).path();
        // The move travels from White's board clicks to Black's game.
        white.clickMove(move);
        assertEquals(move, black.controller().getGame().getLastMove().path());
        assertEquals("Damas: sua vez contra " + white.name(), black.status);

        DamasController blackController = black.controller();
        // Resigning is called straight on Black's controller, on the event thread.
        edt(blackController::resign);
        assertTrue(white.screen().contains(black.name() + " desistiu. Você venceu!"));
        assertEquals("Damas: " + black.name() + " desistiu. Você venceu!", white.status);

        // After the game White can go back to the lobby, which lists Black, while Black's Jogar de
        // novo invites White to another game.
        white.click("Escolher outro adversário");
        assertEquals(List.of(black.name()), white.lobbyNames());
        black.click("Jogar de novo");
        assertTrue(white.screen().contains(black.name() + " convidou você"));
    }

    @Test
    void anOpponentWhoComesBackGetsTheMoveAndOneWhoStaysAwayEndsTheGameWithoutAsking() throws Exception {
        User ana = join("Ana");
        User bruno = join("Bruno");
        ana.peerAction("Bruno", "Convidar para uma partida");
        bruno.click("Aceitar");
        User white = ana.controller().getMySide() == Side.WHITE ? ana : bruno;
        User black = white == ana ? bruno : ana;

        // With Black away White is told so, yet may still play; the move waits unacknowledged.
        black.connection.leave();
        flush();
        assertTrue(white.screen().contains(black.name() + " saiu da rede."));
        List<Integer> move = white.controller().getGame().getLegalMoves().get(0).path();
        white.clickMove(move);
        black.connection.join();
        // The move reaches Black only through the resend timer.
        for (int i = 0; i < 40 && black.controller().getGame().getLastMove() == null; i++) {
            Thread.sleep(50);
            flush();
        }
        assertEquals(move, black.controller().getGame().getLastMove().path());
        // The game goes on: White still has the Desistir button.
        assertTrue(shown(white.panel(), AbstractButton.class).stream()
                .anyMatch(button -> button.getText().equals("Desistir")));

        white.connection.leave();
        flush();
        // With White gone, Black ends the game at once, and the notice names White as the one who
        // left.
        black.click("Encerrar partida");
        assertTrue(black.screen().contains("Partida encerrada: " + white.name() + " saiu da rede."));
    }
}
