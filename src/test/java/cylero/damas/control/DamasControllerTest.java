/*
 * Runs two DamasController instances, Ana ("a") and Bruno ("b"), against each other with no
 * network: each one's outgoing messages pile up in its own list, and exchange hands them to the
 * other side until both lists stay empty. Tests either deliver with exchange or withhold, replay,
 * forge and tick messages by hand to check invitation and resend limits, acknowledgements,
 * duplicates, busy answers, stale game ids, peers leaving and a game played to its end. Phase,
 * notice and game state are read through getters, so the listener does nothing.
 */
package cylero.damas.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import cylero.damas.control.DamasController.Phase;
import cylero.damas.game.GameResult;
import cylero.damas.game.Side;
import cylero.damas.net.DamasMessage;
import cylero.damas.net.DamasMessage.Type;

class DamasControllerTest {

    private static final DamasController.Listener NO_LISTENER = new DamasController.Listener() {
        @Override
        public void onStateChanged() {
        }

        @Override
        public void onAttentionNeeded() {
        }
    };

    /** What each side has sent and nobody has received yet; a test drops it by clearing it. */
    private final List<DamasMessage> fromAna = new ArrayList<>();
    private final List<DamasMessage> fromBruno = new ArrayList<>();
    /**
     * The ids "a" and "b" are the addresses the tests use in every message they build by hand.
     */
    private final DamasController ana = new DamasController("a", () -> "Ana", fromAna::add, NO_LISTENER);
    private final DamasController bruno = new DamasController("b", () -> "Bruno", fromBruno::add, NO_LISTENER);
    /**
     * Game id of the invitation sent in startGame, for the messages the tests forge in that game.
     */
    private String gameId;

    /** Hands what was sent to the other side until both are quiet. */
    private void exchange() {
        // Delivering can make a side send again (acknowledgements, answers), so rounds repeat
        // until no list has anything left; copying and clearing both lists before delivery puts
        // what is sent during a round into the next one.
        while (!fromAna.isEmpty() || !fromBruno.isEmpty()) {
            List<DamasMessage> toBruno = List.copyOf(fromAna);
            List<DamasMessage> toAna = List.copyOf(fromBruno);
            fromAna.clear();
            fromBruno.clear();
            toBruno.forEach(bruno::receive);
            toAna.forEach(ana::receive);
        }
    }

    private void startGame() {
        ana.invite("b", "Bruno");
        // Ana's last sent message is her invitation, whose game id the game then keeps.
        gameId = fromAna.get(fromAna.size() - 1).getGameId();
        exchange();
        bruno.acceptInvite();
        exchange();
    }

    private DamasController mover() {
        // Relies on Ana's view alone: whenever it is not Ana's turn, Bruno is taken as the mover.
        return ana.isMyTurn() ? ana : bruno;
    }

    private DamasController waiting() {
        return mover() == ana ? bruno : ana;
    }

    private String idOf(DamasController side) {
        return side == ana ? "a" : "b";
    }

    private static List<Type> types(List<DamasMessage> messages) {
        return messages.stream().map(DamasMessage::getType).toList();
    }

    @Test
    void anInvitationNeverAcknowledgedGivesUpAfterItsResends() {
        ana.invite("b", "Bruno");
        // Each tick resends the unacknowledged invitation, so the list holds the first send plus
        // one per attempt; the next tick sends nothing and drops the invitation.
        for (int i = 0; i < DamasController.INVITE_MAX_ATTEMPTS; i++) ana.tick();
        assertEquals(1 + DamasController.INVITE_MAX_ATTEMPTS, fromAna.size());
        ana.tick();
        assertEquals(1 + DamasController.INVITE_MAX_ATTEMPTS, fromAna.size());
        assertEquals(Phase.LOBBY, ana.getPhase());
        assertEquals("Bruno não respondeu ao convite.", ana.getNotice());
    }

    @Test
    void aMoveIsResentWithoutLimitWhileItsGamePlaysAndBoundedOnceItEnds() {
        startGame();
        DamasController white = mover();
        List<DamasMessage> sent = white == ana ? fromAna : fromBruno;
        // Nothing is exchanged, so this move stays unacknowledged; clearing the list leaves only
        // resends to count.
        white.play(white.getGame().getLegalMoves().get(0).path());
        sent.clear();
        // MESSAGE_MAX_ATTEMPTS + 1 ticks give as many resends: while the game plays the limit does
        // not apply.
        for (int i = 0; i <= DamasController.MESSAGE_MAX_ATTEMPTS; i++) white.tick();
        assertEquals(DamasController.MESSAGE_MAX_ATTEMPTS + 1, sent.size());

        // After resigning the game is over, so the same number of ticks gives one resend fewer,
        // and the set of types shows that only the RESIGN is still resent, not the pending move.
        white.resign();
        sent.clear();
        for (int i = 0; i <= DamasController.MESSAGE_MAX_ATTEMPTS; i++) white.tick();
        assertEquals(DamasController.MESSAGE_MAX_ATTEMPTS, sent.size());
        assertEquals(Set.of(Type.RESIGN), Set.copyOf(types(sent)));
    }

    @Test
    void aDuplicateIsAcknowledgedAgainButHandledOnce() {
        ana.invite("b", "Bruno");
        DamasMessage invite = fromAna.get(0);
        exchange();
        bruno.acceptInvite();
        exchange();
        // exchange left fromBruno empty, so it holds only the answer to this second delivery of
        // the invitation.
        bruno.receive(invite);
        // Handled again, it would be answered BUSY, as Bruno is playing.
        assertEquals(List.of(Type.ACK), types(fromBruno));
    }

    @Test
    void anAckFromAnotherPeerOrGameLeavesTheMessagePending() {
        ana.invite("b", "Bruno");
        // Removing the invitation from the list leaves it pending in Ana but the list empty, so
        // the list shows only what tick resends.
        DamasMessage invite = fromAna.remove(0);
        // One ACK comes from "c" instead of the invited peer and the other names a game that is
        // not this one, though its sequence number matches; neither counts.
        ana.receive(DamasMessage.ack(invite, "c"));
        ana.receive(DamasMessage.control(Type.ACK, "another game", "b", "a", null, invite.getSeq()));
        ana.tick();
        assertEquals(List.of(Type.INVITE), types(fromAna));

        // The matching ACK from "b" clears the pending invitation, so a tick after clearing the
        // list resends nothing.
        ana.receive(DamasMessage.ack(invite, "b"));
        fromAna.clear();
        ana.tick();
        assertEquals(List.of(), fromAna);
    }

    @Test
    void anInvitationWhilePlayingOrHoldingOneIsAnsweredBusy() {
        ana.invite("b", "Bruno");
        exchange();
        // Bruno holds Ana's invitation unanswered here; Carla's is acknowledged and refused busy,
        // and Ana's stays the one he holds.
        bruno.receive(DamasMessage.invite("g2", "c", "b", "Carla", 1, Side.WHITE));
        assertEquals(List.of(Type.ACK, Type.BUSY), types(fromBruno));
        assertEquals("a", bruno.getIncomingInvite().fromId());

        exchange();
        bruno.acceptInvite();
        exchange();
        // exchange emptied fromBruno, so only the replies to this invitation are in it.
        bruno.receive(DamasMessage.invite("g3", "c", "b", "Carla", 2, Side.WHITE));
        assertEquals(List.of(Type.ACK, Type.BUSY), types(fromBruno));
        assertEquals(Phase.PLAYING, bruno.getPhase());
    }

    @Test
    void aMoveTheLocalBoardRejectsEndsTheGame() {
        startGame();
        DamasController waiting = waiting();
        // The message belongs to the running game and comes from the opponent, so only its path,
        // which the waiting side's board refuses, can end the game.
        waiting.receive(DamasMessage.move(gameId, waiting.getOpponentId(), idOf(waiting), "?", 99,
                List.of(0, 9)));
        assertEquals(Phase.FINISHED, waiting.getPhase());
        assertEquals("Partida interrompida: lance inválido recebido de " + waiting.getOpponentName() + ".",
                waiting.getNotice());
    }

    @Test
    void lateAnswersAndMessagesOfAnOlderGameAreIgnored() {
        ana.invite("b", "Bruno");
        String oldGame = fromAna.get(0).getGameId();
        exchange();
        // The cancel and the accept cross: both sides end in the lobby.
        ana.cancelInvite();
        bruno.acceptInvite();
        exchange();
        assertEquals(Phase.LOBBY, ana.getPhase());
        assertEquals(Phase.LOBBY, bruno.getPhase());
        assertEquals("Ana cancelou o convite.", bruno.getNotice());

        ana.invite("b", "Bruno");
        // A BUSY for the old game id leaves the new invitation waiting.
        ana.receive(DamasMessage.control(Type.BUSY, oldGame, "b", "a", "Bruno", 50));
        assertEquals(Phase.INVITE_SENT, ana.getPhase());

        exchange();
        bruno.acceptInvite();
        exchange();
        DamasController waiting = waiting();
        // The same refused path that ends a game in aMoveTheLocalBoardRejectsEndsTheGame changes
        // nothing here, because it carries the old game id.
        waiting.receive(DamasMessage.move(oldGame, waiting.getOpponentId(), idOf(waiting), "?", 51,
                List.of(0, 9)));
        assertEquals(Phase.PLAYING, waiting.getPhase());
    }

    @Test
    void aPeerLeavingCancelsItsInvitationsAndMarksTheOpponentAwayUntilItComesBack() {
        // Each side first sees the other present, so the empty sets below are departures.
        ana.onPeersChanged(Set.of("b"));
        bruno.onPeersChanged(Set.of("a"));
        ana.invite("b", "Bruno");
        exchange();
        ana.onPeersChanged(Set.of());
        bruno.onPeersChanged(Set.of());
        assertEquals(Phase.LOBBY, ana.getPhase());
        assertEquals("Bruno saiu da rede; convite cancelado.", ana.getNotice());
        assertNull(bruno.getIncomingInvite());
        assertEquals("Ana saiu da rede; convite cancelado.", bruno.getNotice());

        ana.onPeersChanged(Set.of("b"));
        startGame();
        ana.onPeersChanged(Set.of());
        // A peer set without "b" keeps the opponent away even when another peer appears; only "b"
        // coming back clears it.
        ana.onPeersChanged(Set.of("c"));
        assertTrue(ana.isOpponentAway());
        ana.onPeersChanged(Set.of("b", "c"));
        assertFalse(ana.isOpponentAway());
    }

    @Test
    void aGamePlayedToTheEndNamesTheWinnerOnBothSides() {
        startGame();
        // Each round the side to move plays its first legal move and it is delivered; the loop
        // ends when Ana's phase leaves PLAYING.
        while (ana.getPhase() == Phase.PLAYING) {
            mover().play(mover().getGame().getLegalMoves().get(0).path());
            exchange();
        }
        // Always taking the first legal move, Black wins.
        assertEquals(GameResult.BLACK_WINS, ana.getGame().getResult());
        // Colours are read from Ana's side, as the tests do not fix who plays Black.
        DamasController black = ana.getMySide() == Side.BLACK ? ana : bruno;
        DamasController white = black == ana ? bruno : ana;
        assertEquals(Phase.FINISHED, white.getPhase());
        assertEquals("Você venceu!", black.getNotice());
        assertEquals(white.getOpponentName() + " venceu.", white.getNotice());
    }
}
