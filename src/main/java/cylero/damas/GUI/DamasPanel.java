/*
 * Builds the checkers screen: a BoardView in the centre and, to its right, a column whose
 * CardLayout shows one of five cards (lobby, invitation sent, invitation received, game in
 * progress, game over) above a notice area. Every button and the board's completed-move callback
 * only call DamasController; nothing here redraws after those calls. The owner keeps the screen
 * current through refresh and refreshPeers. refresh reads phase, game, turn, invitation and notice
 * from the controller, and refreshPeers rebuilds the opponent list from the presence service.
 */
package cylero.damas.GUI;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTextAreaUI;

import cylero.application.presence.UserPeerView;
import cylero.control.ConnectionManager;
import cylero.damas.control.DamasController;
import cylero.damas.game.DamasGame;
import cylero.damas.game.Side;

/**
 * This is the whole checkers page: lobby list, invitation cards, the
 * game screen and the end-of-game choices, in one panel that swaps its
 * contents with CardLayout.
 *
 * The panel knows nothing about sockets: connectionManager is used only for
 * the presence peer list. Messaging goes through the controller.
 */
public final class DamasPanel extends JPanel {

    private final DamasController controller;
    private final ConnectionManager connectionManager;
    /**
     * Created with controller::play, so each completed click path goes straight to the controller.
     */
    private final BoardView boardView;

    /**
     * Keys under which the cards are registered in cardHost; refresh shows a card by the same key.
     */
    private static final String CARD_LOBBY = "lobby";
    private static final String CARD_INVITE_SENT = "inviteSent";
    private static final String CARD_INVITE_RECEIVED = "inviteReceived";
    private static final String CARD_PLAYING = "playing";
    private static final String CARD_FINISHED = "finished";

    private final CardLayout cards = new CardLayout();
    private final JPanel cardHost = new JPanel(cards);
    /**
     * Status line under the cards; refresh hides it when the notice is empty or when the finished
     * card already shows it.
     */
    private final JTextArea noticeText = wrappedText();

    private final DefaultListModel<PeerItem> peerModel = new DefaultListModel<>();
    private final JList<PeerItem> peerList = new JList<>(peerModel);
    private final JButton inviteButton = new JButton("Convidar");

    private final JTextArea inviteSentText = wrappedText();
    private final JTextArea inviteReceivedText = wrappedText();

    private final JTextArea playingText = wrappedText();
    private final JTextArea awayText = wrappedText();
    private final JButton resignButton = new JButton("Desistir");

    private final JTextArea finishedText = wrappedText();

    public DamasPanel(DamasController controller, ConnectionManager connectionManager) {
        this.controller = controller;
        this.connectionManager = connectionManager;
        this.boardView = new BoardView(controller::play);

        setLayout(new BorderLayout(8, 0));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(boardView, BorderLayout.CENTER);
        add(buildSidePanel(), BorderLayout.EAST);

        refreshPeers();
        refresh();
    }

    // ===== Layout =====

    private JComponent buildSidePanel() {
        cardHost.add(buildLobbyCard(), CARD_LOBBY);
        cardHost.add(buildInviteSentCard(), CARD_INVITE_SENT);
        cardHost.add(buildInviteReceivedCard(), CARD_INVITE_RECEIVED);
        cardHost.add(buildPlayingCard(), CARD_PLAYING);
        cardHost.add(buildFinishedCard(), CARD_FINISHED);

        JPanel side = new JPanel(new BorderLayout(0, 8));
        // Width 220 sets the column; the height of 0 does not matter because BorderLayout.EAST
        // stretches the column to the panel's height.
        side.setPreferredSize(new Dimension(220, 0));
        side.add(cardHost, BorderLayout.CENTER);
        side.add(noticeText, BorderLayout.SOUTH);
        return side;
    }

    private JComponent buildLobbyCard() {
        peerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        peerList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Swing renders label text starting with <html> as HTML; this property keeps
                // display names shown as plain text.
                label.putClientProperty("html.disable", Boolean.TRUE);
                return label;
            }
        });
        // Selection changes re-evaluate the invite button, which also depends on
        // controller.canInvite().
        peerList.addListSelectionListener(e -> updateInviteButton());
        inviteButton.addActionListener(e -> {
            PeerItem selected = peerList.getSelectedValue();
            if (selected != null) {
                controller.invite(selected.id(), selected.name());
            }
        });
        JPanel card = new JPanel(new BorderLayout(0, 6));
        card.add(titleLabel("Escolha um adversário"), BorderLayout.NORTH);
        card.add(new JScrollPane(peerList), BorderLayout.CENTER);
        card.add(inviteButton, BorderLayout.SOUTH);
        return card;
    }

    private JComponent buildInviteSentCard() {
        return stackedCard("Convite enviado", inviteSentText,
                button("Cancelar", controller::cancelInvite));
    }

    private JComponent buildInviteReceivedCard() {
        return stackedCard("Convite recebido", inviteReceivedText,
                button("Aceitar", controller::acceptInvite),
                button("Recusar", controller::declineInvite));
    }

    private JComponent buildPlayingCard() {
        // resignButton is a field rather than built with button() because updatePlayingCard
        // changes its label.
        resignButton.addActionListener(e -> confirmResign());
        return stackedCard("Partida", playingText, awayText, resignButton);
    }

    private JComponent buildFinishedCard() {
        return stackedCard("Fim de partida", finishedText,
                button("Jogar de novo", this::rematch),
                button("Escolher outro adversário", controller::backToLobby));
    }

    private void confirmResign() {
        // With the opponent away, the game ends without asking; otherwise resigning needs a Yes in
        // the dialog.
        if (controller.isOpponentAway()) {
            controller.resign();
            return;
        }
        int answer = JOptionPane.showConfirmDialog(this, "Desistir desta partida?",
                "Damas", JOptionPane.YES_NO_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            controller.resign();
        }
    }

    /** Re-invites the previous opponent. */
    private void rematch() {
        // Uses the id and name the controller still holds from the finished game.
        controller.invite(controller.getOpponentId(), controller.getOpponentName());
    }

    // ===== Rendering =====

    /** Updates the board and the side panel from the controller's state. */
    public void refresh() {
        DamasController.Phase phase = controller.getPhase();

        DamasGame game = controller.getGame();
        // Clicks count only on the player's turn; setState also drops any half-built selection on
        // every refresh.
        boardView.setState(game, controller.getMySide(), controller.isMyTurn());

        // An incoming invitation takes precedence over the phase's card.
        DamasController.IncomingInvite invite = controller.getIncomingInvite();
        if (invite != null) {
            // The invitation carries the inviter's side, so the player is told the opposite
            // colour.
            String color = invite.inviterSide().opposite().getLabel();
            inviteReceivedText.setText(invite.fromName()
                    + " convidou você para uma partida. Você jogaria de " + color + ".");
            cards.show(cardHost, CARD_INVITE_RECEIVED);
        } else {
            switch (phase) {
                case LOBBY -> cards.show(cardHost, CARD_LOBBY);
                case INVITE_SENT -> {
                    inviteSentText.setText("Aguardando resposta de " + controller.getOpponentName() + "…");
                    cards.show(cardHost, CARD_INVITE_SENT);
                }
                case PLAYING -> {
                    updatePlayingCard(game);
                    cards.show(cardHost, CARD_PLAYING);
                }
                case FINISHED -> {
                    finishedText.setText(controller.getNotice());
                    cards.show(cardHost, CARD_FINISHED);
                }
                // Other phases switch no card, so the card shown before stays visible.
                default -> {
                }
            }
        }

        // The finished card already shows the notice; other phases show it below the cards.
        boolean showNotice = phase != DamasController.Phase.FINISHED
                && !controller.getNotice().isEmpty();
        noticeText.setText(showNotice ? controller.getNotice() : "");
        // Hidden rather than left empty so it takes no room under the cards.
        noticeText.setVisible(showNotice);
        // canInvite may change with the phase, so the button is re-checked on every refresh.
        updateInviteButton();
    }

    private void updatePlayingCard(DamasGame game) {
        Side me = controller.getMySide();
        Side other = me.opposite();
        String turn = controller.isMyTurn() ? "Sua vez." : "Vez de " + controller.getOpponentName() + ".";
        // Reads only the first legal move and shows the hint when that move captures; get(0)
        // requires a non-empty move list on the player's turn.
        String mustCapture = (controller.isMyTurn()
                && !game.getLegalMoves().get(0).captured().isEmpty()) ? "\nCaptura obrigatória." : "";
        // Produces two lines of side labels and piece counts (e.g. "(12 peças)"), a blank line,
        // then the turn line and the optional capture hint.
        playingText.setText("Você: " + me.getLabel() + " (" + game.countPieces(me) + " peças)\n"
                + controller.getOpponentName() + ": " + other.getLabel()
                + " (" + game.countPieces(other) + " peças)\n\n" + turn + mustCapture);

        boolean away = controller.isOpponentAway();
        awayText.setText(away
                ? controller.getOpponentName() + " saiu da rede. A partida continua se voltar." : "");
        awayText.setVisible(away);
        // While the opponent is away the same button ends the game, and confirmResign then skips
        // the dialog.
        resignButton.setText(away ? "Encerrar partida" : "Desistir");
    }

    public void refreshPeers() {
        // The selection is saved before the model is cleared and restored only if an equal item
        // returns; PeerItem is a record, so equality needs both id and name, and a renamed peer
        // loses its selection.
        PeerItem selected = peerList.getSelectedValue();
        List<UserPeerView> views = connectionManager.getPresenceService().listPeerViews();
        peerModel.clear();
        for (UserPeerView view : views) {
            // Broadcast targets and this instance are left out, so only other peers can be
            // invited.
            if (!view.isBroadcastTarget() && !view.isSelf()) {
                peerModel.addElement(new PeerItem(view.getInstanceId(), view.getDisplayName()));
            }
        }
        if (selected != null && peerModel.contains(selected)) {
            // false restores the selection without scrolling the list to it.
            peerList.setSelectedValue(selected, false);
        }
        updateInviteButton();
    }

    private void updateInviteButton() {
        inviteButton.setEnabled(peerList.getSelectedValue() != null && controller.canInvite());
    }

    // ===== Helpers =====

    private static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        return button;
    }

    private static JLabel titleLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    /**
     * Stacks the title, then each row, top to bottom with an 8-pixel gap before every row.
     */
    private static JPanel stackedCard(String title, JComponent... rows) {
        JPanel stack = new JPanel();
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        JLabel titleLabel = titleLabel(title);
        titleLabel.setAlignmentX(LEFT_ALIGNMENT);
        stack.add(titleLabel);
        for (JComponent row : rows) {
            stack.add(Box.createVerticalStrut(8));
            row.setAlignmentX(LEFT_ALIGNMENT);
            if (row instanceof JButton) {
                // Buttons may widen to the full column but keep their preferred height; otherwise
                // BoxLayout would hold them at preferred width.
                row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
            }
            stack.add(row);
        }
        JPanel card = new JPanel(new BorderLayout());
        // NORTH keeps the stack at its preferred height at the top instead of spreading it over
        // the card.
        card.add(stack, BorderLayout.NORTH);
        return card;
    }

    private static JTextArea wrappedText() {
        // Read-only, non-focusable and transparent with the label font and colour, so it looks
        // like a label but wraps long text at word boundaries.
        JTextArea area = new JTextArea();
        area.setUI(new BasicTextAreaUI());
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setBorder(null);
        area.setForeground(UIManager.getColor("Label.foreground"));
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(UIManager.getFont("Label.font"));
        return area;
    }

    /**
     * toString returns the name because DefaultListCellRenderer displays each item's toString.
     */
    private record PeerItem(String id, String name) {
        @Override
        public String toString() {
            return name;
        }
    }
}
