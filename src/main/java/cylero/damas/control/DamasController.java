/*
 * Coordinates a two-player checkers match over an unreliable message link. Local UI actions
 * (invite, accept, play, resign) change the phase and queue outgoing messages, and receive handles
 * incoming ones. Every outgoing message except ACK goes through sendReliable into the pending
 * list, which tick resends until an ACK removes it or its attempt limit is reached. Incoming
 * messages are acked and deduplicated by sender, gameId and seq before dispatch, and the handlers
 * compare gameId and sender with the current match, so traffic from other matches changes nothing.
 * Rules live in DamasGame: the controller only applies paths to it and reads its result, and it
 * calls the Listener after each visible change.
 */
package cylero.damas.control;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Supplier;

import cylero.damas.game.DamasGame;
import cylero.damas.game.GameResult;
import cylero.damas.game.Side;
import cylero.damas.net.DamasMessage;

/**
 * Controlador do jogo em rede. Pura lógica: o envio é feito pelo {@code link}
 * recebido no construtor.
 *
 * <p><b>Confiabilidade:</b> mensagens com seq são retransmitidas até
 * receber ACK; o destinatário deduplica por (from, gameId, seq). Recomeço (rematch)
 * usa um gameId novo, e mensagens de partidas velhas são ignoradas.
 *
 * <p>Um lance MOVE inválido vindo do adversário (estado divergente) encerra a partida.
 * MOVE não tem limite de retentativas enquanto a partida correspondente estiver ativa.
 */
public final class DamasController {

    /**
     * LOBBY is idle, INVITE_SENT waits for a reply, and PLAYING means game is non-null. FINISHED
     * keeps the last board for display and still allows a new invite (rematch) until backToLobby.
     */
    public enum Phase { LOBBY, INVITE_SENT, PLAYING, FINISHED }

    public interface Listener {
        /** Qualquer mudança de estado; a UI re-renderiza. */
        void onStateChanged();
        /** Situações que pedem a atenção do usuário (convite recebido, partida iniciada). */
        void onAttentionNeeded();
    }

    /**
     * At most one received invitation is held at a time, because onInvite answers BUSY while this
     * field is set.
     */
    public record IncomingInvite(String gameId, String fromId, String fromName, Side inviterSide) {}

    /** Limites de retransmissão: INVITE é curto, MOVE da partida ativa não tem teto,
     *  demais mensagens usam MESSAGE_MAX_ATTEMPTS. */
    static final int INVITE_MAX_ATTEMPTS = 20;
    /**
     * Limits count tick calls, not time, so the real timeout depends on how often the caller
     * ticks.
     */
    static final int MESSAGE_MAX_ATTEMPTS = 120;

    private final String selfId;
    private final Supplier<String> selfName;
    private final Consumer<DamasMessage> link;
    private final Listener listener;

    /**
     * Messages still waiting for an ACK, in send order, so each tick resends them in that order.
     */
    private final List<Pending> pending = new ArrayList<>();
    /**
     * Holds "from|gameId|seq" keys of every dispatched message. A repeat is acked again but not
     * handled a second time.
     */
    private final Set<String> processed = new HashSet<>();
    /**
     * Presence snapshot from the previous update. It starts empty, so a peer only counts as having
     * left after it has been seen once.
     */
    private Set<String> knownPeers = Set.of();
    /**
     * One counter is shared by every message and every match. Each send post-increments it, so
     * together with gameId it identifies a message from this sender.
     */
    private int nextSeq = 1;

    private Phase phase = Phase.LOBBY;
    private String gameId;
    private String opponentId;
    private String opponentName;
    private Side mySide;
    private DamasGame game;
    /**
     * Only updated while PLAYING. It is reset by startGame and invite.
     */
    private boolean opponentAway;
    private IncomingInvite incomingInvite;
    /**
     * UI text for the last event. It is cleared whenever a new invite or game starts.
     */
    private String notice = "";

    /**
     * attempts counts resends made by tick. The first transmission in sendReliable is not counted.
     */
    private static final class Pending {
        private final DamasMessage message;
        private int attempts;
        private Pending(DamasMessage message) { this.message = message; }
    }

    /**
     * @param link envia uma mensagem pela rede.
     */
    public DamasController(String selfId, Supplier<String> selfName,
                           Consumer<DamasMessage> link, Listener listener) {
        this.selfId = selfId;
        this.selfName = selfName;
        this.link = link;
        this.listener = listener;
    }

    // --- Consultas para a UI. ---

    public Phase getPhase() { return phase; }
    public DamasGame getGame() { return game; }
    public Side getMySide() { return mySide; }
    public String getOpponentId() { return opponentId; }
    public String getOpponentName() { return opponentName; }
    public boolean isOpponentAway() { return opponentAway; }
    public IncomingInvite getIncomingInvite() { return incomingInvite; }
    public String getNotice() { return notice; }

    public boolean isMyTurn() {
        // The phase is checked first because game is only guaranteed non-null while PLAYING.
        return phase == Phase.PLAYING && game.getTurn() == mySide;
    }

    /** Vale no lobby; após encerramento serve como "jogar de novo" (rematch). */
    public boolean canInvite() {
        // A received invite that is still pending blocks sending one, so the user must accept or
        // decline it first.
        return (phase == Phase.LOBBY || phase == Phase.FINISHED) && incomingInvite == null;
    }

    /** Envia o convite; o sorteio de lados acontece aqui (50/50). */
    public boolean invite(String peerId, String peerName) {
        if (!canInvite()) return false;
        // A fresh gameId for each invite makes replies and retransmissions from earlier matches
        // fail isCurrentGame.
        gameId = UUID.randomUUID().toString();
        opponentId = peerId;
        opponentName = peerName;
        // The side is drawn here and carried in the INVITE. The accepter takes the opposite side
        // in acceptInvite, so both ends agree.
        mySide = ThreadLocalRandom.current().nextBoolean() ? Side.WHITE : Side.BLACK;
        // Clears the board of a finished match, so a rematch does not show it while waiting.
        game = null;
        opponentAway = false;
        phase = Phase.INVITE_SENT;
        notice = "";
        sendReliable(DamasMessage.invite(gameId, selfId, peerId, selfName.get(),
                nextSeq++, mySide));
        listener.onStateChanged();
        return true;
    }

    public void cancelInvite() {
        if (phase != Phase.INVITE_SENT) return;
        // The unacked INVITE is dropped before CANCEL is queued, so it is not resent after the
        // cancel. The CANCEL is added afterwards and is therefore kept.
        forgetCurrentGameMessages();
        sendControl(DamasMessage.Type.CANCEL);
        phase = Phase.LOBBY;
        notice = "";
        listener.onStateChanged();
    }

    /** Aceitar inicia a partida IMEDIATAMENTE. */
    public void acceptInvite() {
        IncomingInvite invite = incomingInvite;
        if (invite == null) return;
        incomingInvite = null;
        gameId = invite.gameId();
        opponentId = invite.fromId();
        opponentName = invite.fromName();
        mySide = invite.inviterSide().opposite();
        // ACCEPT is sent and the local game starts at once. The inviter starts its own game when
        // onAccept sees this message, and both build a fresh DamasGame, so the boards match
        // without sending any state.
        sendControl(DamasMessage.Type.ACCEPT);
        startGame();
    }

    public void declineInvite() {
        IncomingInvite invite = incomingInvite;
        if (invite == null) return;
        incomingInvite = null;
        // The invite's own gameId and sender are used because the gameId and opponent fields may
        // describe another match and are left unchanged.
        sendReliable(DamasMessage.control(DamasMessage.Type.DECLINE, invite.gameId(),
                selfId, invite.fromId(), selfName.get(), nextSeq++));
        listener.onStateChanged();
    }

    /** Jogada do local (vinda do tabuleiro). Recusada fora da vez/ilegal. */
    public boolean play(List<Integer> path) {
        // apply both validates and mutates. Thanks to short-circuiting it only runs on our turn,
        // and the opponent replays the same path through its own apply.
        if (!isMyTurn() || game.apply(path) == null) return false;
        sendReliable(DamasMessage.move(gameId, selfId, opponentId, selfName.get(),
                nextSeq++, path));
        // The finish check runs after the send, so the final move still reaches the opponent. Once
        // the phase leaves PLAYING, that MOVE falls back to MESSAGE_MAX_ATTEMPTS.
        finishIfGameOver();
        listener.onStateChanged();
        return true;
    }

    /** Desistência: declara fim da partida; perde quem desistiu. */
    public void resign() {
        if (phase != Phase.PLAYING) return;
        // RESIGN is queued even if the opponent is away, and it is retried up to
        // MESSAGE_MAX_ATTEMPTS.
        sendControl(DamasMessage.Type.RESIGN);
        phase = Phase.FINISHED;
        notice = opponentAway ? "Partida encerrada: " + opponentName + " saiu da rede."
                : "Você desistiu. " + opponentName + " venceu.";
        listener.onStateChanged();
    }

    public void backToLobby() {
        if (phase != Phase.FINISHED) return;
        phase = Phase.LOBBY;
        // gameId and opponentId are kept, but every handler also checks the phase, so late
        // messages of the ended match change nothing.
        game = null;
        notice = "";
        listener.onStateChanged();
    }

    /** Retransmissão periódica das mensagens ainda sem ACK. */
    public void tick() {
        boolean changed = false;
        Iterator<Pending> it = pending.iterator();
        while (it.hasNext()) {
            Pending item = it.next();
            // The limit is checked before incrementing. An INVITE is sent once by sendReliable
            // plus 20 resends, then dropped on the 21st tick. maxAttempts reads the current phase,
            // so a MOVE gains a limit as soon as its match ends.
            if (item.attempts >= maxAttempts(item.message)) {
                it.remove();
                // Silêncio em convite pendente = adversário presumivelmente ausente.
                if (item.message.getType() == DamasMessage.Type.INVITE
                        && isCurrentGame(item.message) && phase == Phase.INVITE_SENT) {
                    // Only the expiry of the current unanswered invite changes state. Other
                    // expired messages are dropped silently.
                    phase = Phase.LOBBY;
                    notice = opponentName + " não respondeu ao convite.";
                    changed = true;
                }
                continue;
            }
            item.attempts++;
            link.accept(item.message);
        }
        if (changed) listener.onStateChanged();
    }

    /** Atualização da lista de presença. */
    public void onPeersChanged(Set<String> peerIds) {
        Set<String> previous = knownPeers;
        // The copy keeps later changes to the caller's set out of the snapshot used in the next
        // comparison.
        knownPeers = Set.copyOf(peerIds);
        boolean changed = false;
        // Departure is detected only as a transition from present to absent, so an inviter never
        // seen in presence does not cancel the invite.
        if (incomingInvite != null && previous.contains(incomingInvite.fromId())
                && !peerIds.contains(incomingInvite.fromId())) {
            notice = incomingInvite.fromName() + " saiu da rede; convite cancelado.";
            incomingInvite = null;
            changed = true;
        }
        if (phase == Phase.INVITE_SENT && previous.contains(opponentId)
                && !peerIds.contains(opponentId)) {
            // No CANCEL is sent because the peer is gone. The INVITE is only removed from the
            // retransmission queue.
            forgetCurrentGameMessages();
            phase = Phase.LOBBY;
            notice = opponentName + " saiu da rede; convite cancelado.";
            changed = true;
        }
        if (phase == Phase.PLAYING) {
            // Ausente se acabou de sair ou se continua fora desde uma saída anterior.
            boolean away = (previous.contains(opponentId) && !peerIds.contains(opponentId))
                    || (opponentAway && !peerIds.contains(opponentId));
            if (away != opponentAway) {
                opponentAway = away;
                changed = true;
            }
        }
        if (changed) listener.onStateChanged();
    }

    /** Mensagem vinda da rede. */
    public void receive(DamasMessage message) {
        // Messages for other peers or without a sender or gameId are dropped without an ACK.
        if (!selfId.equals(message.getTo()) || message.getFrom() == null
                || message.getGameId() == null) {
            return;
        }
        if (message.getType() == DamasMessage.Type.ACK) {
            // An ACK is matched on seq and gameId, and its sender must be the peer the pending
            // message went to.
            pending.removeIf(item -> item.message.getSeq() == message.getSeq()
                    && item.message.getGameId().equals(message.getGameId())
                    && item.message.getTo().equals(message.getFrom()));
            return;
        }
        // Reitera o ack mesmo se duplicada: o ack anterior pode ter sido perdido.
        link.accept(DamasMessage.ack(message, selfId));
        // Example key: sender "p1", game "g", seq 7 gives "p1|g|7".
        String key = message.getFrom() + "|" + message.getGameId() + "|" + message.getSeq();
        if (!processed.add(key)) return;

        switch (message.getType()) {
            case INVITE -> onInvite(message);
            case ACCEPT -> onAccept(message);
            case DECLINE -> onInviteRefused(message, " recusou o convite.");
            case BUSY -> onInviteRefused(message, " está ocupado no momento.");
            case CANCEL -> onCancel(message);
            case MOVE -> onMove(message);
            case RESIGN -> onResign(message);
            // Other types are acked and recorded but change nothing.
            default -> { }
        }
    }

    private void onInvite(DamasMessage message) {
        // An invite without a side is ignored, although it has already been acked.
        if (message.getInviterSide() == null) return;
        // We are busy while an invite is sent, a game is PLAYING, or another invite is held. BUSY
        // carries the invite's gameId, which is how the inviter's isFromOpponent matches it.
        if (!canInvite()) {
            sendReliable(DamasMessage.control(DamasMessage.Type.BUSY, message.getGameId(),
                    selfId, message.getFrom(), selfName.get(), nextSeq++));
            return;
        }
        incomingInvite = new IncomingInvite(message.getGameId(), message.getFrom(),
                message.getFromName(), message.getInviterSide());
        listener.onStateChanged();
        listener.onAttentionNeeded();
    }

    private void onAccept(DamasMessage message) {
        // A duplicate or late ACCEPT after the game started is ignored because the phase is
        // already PLAYING.
        if (phase == Phase.INVITE_SENT && isFromOpponent(message)) {
            startGame();
        }
    }

    private void onInviteRefused(DamasMessage message, String reason) {
        // Um BUSY tardio não pode apagar uma partida recém-iniciada.
        if (phase == Phase.INVITE_SENT && isFromOpponent(message)) {
            phase = Phase.LOBBY;
            notice = opponentName + reason;
            listener.onStateChanged();
        }
    }

    private void onCancel(DamasMessage message) {
        // The first branch matches a held invite by gameId alone. The second handles a CANCEL that
        // arrives after we accepted: cancelInvite only sends it from INVITE_SENT, so the peer
        // cancelled before our ACCEPT reached it, and our started game is dropped.
        if (incomingInvite != null && incomingInvite.gameId().equals(message.getGameId())) {
            notice = incomingInvite.fromName() + " cancelou o convite.";
            incomingInvite = null;
            listener.onStateChanged();
            return;
        }
        if (phase == Phase.PLAYING && isFromOpponent(message)) {
            phase = Phase.LOBBY;
            game = null;
            notice = opponentName + " cancelou o convite.";
            listener.onStateChanged();
        }
    }

    private void onMove(DamasMessage message) {
        // A MOVE with no path is ignored, as is one from another match or sender.
        if (phase != Phase.PLAYING || !isFromOpponent(message) || message.getPath() == null) {
            return;
        }
        // Lance do adversário recebido na nossa vez é ignorado, não tratado como divergência.
        if (isMyTurn()) return;
        // A null result means the path is not among our legal moves, including after the game
        // already ended, so the two boards no longer agree.
        if (game.apply(message.getPath()) == null) {
            // Estado divergente: encerra a partida.
            phase = Phase.FINISHED;
            notice = "Partida interrompida: lance inválido recebido de " + opponentName + ".";
        } else {
            finishIfGameOver();
        }
        listener.onStateChanged();
    }

    private void onResign(DamasMessage message) {
        if (phase == Phase.PLAYING && isFromOpponent(message)) {
            phase = Phase.FINISHED;
            notice = opponentName + " desistiu. Você venceu!";
            listener.onStateChanged();
        }
    }

    private void startGame() {
        // Every game starts from the standard position with white to move, so whoever drew WHITE
        // plays first.
        game = new DamasGame();
        phase = Phase.PLAYING;
        opponentAway = false;
        notice = "";
        listener.onStateChanged();
        listener.onAttentionNeeded();
    }

    private void finishIfGameOver() {
        GameResult result = game.getResult();
        if (result == GameResult.IN_PROGRESS) return;
        phase = Phase.FINISHED;
        if (result == GameResult.DRAW) {
            notice = "Empate: 20 lances de cada lado só com damas, sem captura.";
        } else {
            Side winner = result == GameResult.WHITE_WINS ? Side.WHITE : Side.BLACK;
            // Example: result BLACK_WINS with mySide BLACK gives "Você venceu!".
            notice = winner == mySide ? "Você venceu!" : opponentName + " venceu.";
        }
    }

    private boolean isFromOpponent(DamasMessage message) {
        return isCurrentGame(message) && message.getFrom().equals(opponentId);
    }

    private boolean isCurrentGame(DamasMessage message) {
        // gameId is null before any invite, and then the comparison is false.
        return message.getGameId().equals(gameId);
    }

    private int maxAttempts(DamasMessage message) {
        return switch (message.getType()) {
            // A MOVE never expires while its own match is PLAYING, so a lost move cannot silently
            // desynchronise the game.
            case MOVE -> phase == Phase.PLAYING && isCurrentGame(message)
                    ? Integer.MAX_VALUE : MESSAGE_MAX_ATTEMPTS;
            case INVITE -> INVITE_MAX_ATTEMPTS;
            default -> MESSAGE_MAX_ATTEMPTS;
        };
    }

    private void forgetCurrentGameMessages() {
        pending.removeIf(item -> isCurrentGame(item.message));
    }

    private void sendControl(DamasMessage.Type type) {
        // Uses the current gameId and opponentId, so it is only meaningful while they refer to the
        // match in question.
        sendReliable(DamasMessage.control(type, gameId, selfId, opponentId, selfName.get(),
                nextSeq++));
    }

    private void sendReliable(DamasMessage message) {
        // The message is queued before the first transmission, so an ACK arriving during
        // link.accept still finds it.
        pending.add(new Pending(message));
        link.accept(message);
    }
}
