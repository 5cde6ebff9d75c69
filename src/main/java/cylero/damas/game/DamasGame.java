/*
 * Implements checkers rules on a 64-entry board array indexed row*8+col, with black men starting
 * on rows 0–2 and white men on rows 5–7. The legal moves of the side to move are recomputed and
 * cached after every change of position, and apply accepts a path only if it equals one of them,
 * so validation and generation share one code path. Captures are found by a backtracking search
 * that lifts the moving piece off the board, and only the longest captures survive. The result is
 * decided right after each move: no replies means the mover wins, otherwise 40 quiet king plies
 * make a draw.
 */
package cylero.damas.game;

import java.util.ArrayList;
import java.util.List;

/**
 * Regras de damas em Java puro: tabuleiro 8x8, dama voadora, captura obrigatória
 * pela maior quantidade de peças, promoção ao chegar na última linha e empate após
 * 20 lances de cada lado só com damas, sem captura.
 */
public final class DamasGame {

    public static final int SIZE = 8;
    private static final int INITIAL_ROWS = 3;
    private static final int DRAW_QUIET_PLIES = 40; // 20 lances de cada lado
    /**
     * Each entry is {row delta, col delta}. A row delta of -1 points toward row 0, white's forward
     * direction.
     */
    private static final int[][] DIRECTIONS = {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}};

    private final Piece[] board = new Piece[SIZE * SIZE];
    private Side turn = Side.WHITE; // brancas começam
    private int quietPlies;
    private GameResult result = GameResult.IN_PROGRESS;
    private Move lastMove;
    /**
     * Kept in step with board and turn: the constructor, fromRows and applyLegal all recompute it
     * after changing the position.
     */
    private List<Move> legalMoves;

    public DamasGame() {
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                // Only squares with an odd row+col are used, e.g. (0,1) gets a black man and (7,0)
                // a white man, giving 12 of each.
                if (!isDarkSquare(row, col)) continue;
                if (row < INITIAL_ROWS) {
                    board[square(row, col)] = Piece.BLACK_MAN;
                } else if (row >= SIZE - INITIAL_ROWS) {
                    board[square(row, col)] = Piece.WHITE_MAN;
                }
            }
        }
        legalMoves = computeLegalMoves();
    }

    /** Construtor de teste: linhas de 'W','B','w','b'; qualquer outro caractere é vazio. */
    static DamasGame fromRows(Side turn, String... rows) {
        // Starts from a normal game and overwrites all 64 squares, so it needs 8 strings of at
        // least 8 characters. The result and quiet count keep their defaults.
        DamasGame game = new DamasGame();
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                game.board[square(row, col)] = switch (rows[row].charAt(col)) {
                    case 'W' -> Piece.WHITE_KING;
                    case 'B' -> Piece.BLACK_KING;
                    case 'w' -> Piece.WHITE_MAN;
                    case 'b' -> Piece.BLACK_MAN;
                    default -> null;
                };
            }
        }
        game.turn = turn;
        game.legalMoves = game.computeLegalMoves();
        return game;
    }

    /**
     * Example: square(5, 0) is 40, and rowOf(40) is 5 and colOf(40) is 0.
     */
    public static int square(int row, int col) { return row * SIZE + col; }
    public static int rowOf(int square) { return square / SIZE; }
    public static int colOf(int square) { return square % SIZE; }
    public static boolean isDarkSquare(int row, int col) { return (row + col) % 2 == 1; }

    public Piece pieceAt(int square) { return board[square]; }
    public Side getTurn() { return turn; }
    public GameResult getResult() { return result; }
    public Move getLastMove() { return lastMove; }
    public List<Move> getLegalMoves() { return legalMoves; }

    public int countPieces(Side side) {
        int count = 0;
        for (Piece piece : board) {
            if (piece != null && piece.getSide() == side) count++;
        }
        return count;
    }

    /** Aplica a jogada comparando o caminho com os lances legais: rejeição estrutural e
     *  rejeição de jogada ilegal são o MESMO caso. Devolve o lance aplicado ou null. */
    public Move apply(List<Integer> path) {
        // Once a result is set, every path is rejected.
        if (result != GameResult.IN_PROGRESS) return null;
        for (Move move : legalMoves) {
            // The whole path is compared in order, so a capture must list every landing square. A
            // correct start and end with a different middle landing is rejected.
            if (move.path().equals(path)) {
                applyLegal(move);
                return move;
            }
        }
        return null;
    }

    private void applyLegal(Move move) {
        Piece piece = board[move.from()];
        board[move.from()] = null;
        // Captured pieces leave the board only after the whole chain. During generation they
        // stayed on it.
        for (int captured : move.captured()) {
            board[captured] = null;
        }
        // Promoção só por CHEGADA: passar pela última linha no meio de uma captura não vira dama.
        boolean promotes = !piece.isKing() && rowOf(move.to()) == piece.getSide().getPromotionRow();
        board[move.to()] = promotes ? piece.promoted() : piece;

        // Only a king move without capture adds to the count. Any man move or any capture resets
        // it to 0.
        quietPlies = piece.isKing() && move.captured().isEmpty() ? quietPlies + 1 : 0;
        lastMove = move;
        Side mover = turn;
        turn = mover.opposite();
        legalMoves = computeLegalMoves();
        // An empty list means the side now to move has no pieces or is fully blocked, so the mover
        // wins. This is checked before the draw rule.
        if (legalMoves.isEmpty()) {
            result = mover == Side.WHITE ? GameResult.WHITE_WINS : GameResult.BLACK_WINS;
        } else if (quietPlies >= DRAW_QUIET_PLIES) {
            result = GameResult.DRAW;
        }
    }

    // --- Geração de lances. ---

    private List<Move> computeLegalMoves() {
        List<Move> captures = new ArrayList<>();
        for (int square = 0; square < board.length; square++) {
            Piece piece = board[square];
            if (piece == null || piece.getSide() != turn) continue;
            // Peça sai do tabuleiro durante a busca (evita voltar em si mesma).
            board[square] = null;
            List<Integer> path = new ArrayList<>(List.of(square));
            collectCaptures(square, piece, path, new ArrayList<>(), captures);
            board[square] = piece;
        }
        // Capturing is mandatory: any capture found excludes all simple moves.
        if (!captures.isEmpty()) {
            return keepLargestCaptures(captures);
        }
        List<Move> moves = new ArrayList<>();
        for (int square = 0; square < board.length; square++) {
            Piece piece = board[square];
            if (piece != null && piece.getSide() == turn) {
                collectSimpleMoves(square, piece, moves);
            }
        }
        return moves;
    }

    private static List<Move> keepLargestCaptures(List<Move> captures) {
        int largest = 0;
        // Example: chains capturing 1, 2 and 2 pieces give largest 2, so only the two 2-piece
        // chains are kept.
        for (Move move : captures) largest = Math.max(largest, move.captured().size());
        List<Move> kept = new ArrayList<>();
        for (Move move : captures) {
            if (move.captured().size() == largest) kept.add(move);
        }
        return kept;
    }

    private void collectCaptures(int from, Piece piece, List<Integer> path,
                                 List<Integer> captured, List<Move> out) {
        // Tracks whether any capture continues from this square. A chain is recorded only where it
        // cannot continue, so every move is a maximal chain.
        boolean extended = false;
        for (int[] direction : DIRECTIONS) {
            int victim = findVictim(from, direction, piece, captured);
            if (victim < 0) continue;
            // Qualquer casa vazia além da vítima é pouso legal da dama voadora.
            int row = rowOf(victim) + direction[0];
            int col = colOf(victim) + direction[1];
            // Victims stay on the board during the search, so the flight stops at them, and
            // findVictim refuses to take them twice.
            while (isOnBoard(row, col) && board[square(row, col)] == null) {
                extended = true;
                path.add(square(row, col));
                captured.add(victim);
                // The recursion is followed by undoing the last path and capture entries. Recorded
                // moves keep their content because Move copies both lists.
                collectCaptures(square(row, col), piece, path, captured, out);
                captured.remove(captured.size() - 1);
                path.remove(path.size() - 1);
                if (!piece.isKing()) break; // homem pousa uma casa após a vítima
                row += direction[0];
                col += direction[1];
            }
        }
        // The starting call with no capture records nothing.
        if (!extended && !captured.isEmpty()) {
            out.add(new Move(path, captured));
        }
    }

    /** Primeira peça ao longo da direção: inimiga capturável, ou -1. Dama voa até a peça. */
    private int findVictim(int from, int[] direction, Piece piece, List<Integer> captured) {
        int row = rowOf(from) + direction[0];
        int col = colOf(from) + direction[1];
        while (isOnBoard(row, col)) {
            Piece found = board[square(row, col)];
            if (found != null) {
                // A piece already taken in this chain blocks the line but cannot be captured
                // again.
                boolean capturable = found.getSide() != piece.getSide()
                        && !captured.contains(square(row, col));
                return capturable ? square(row, col) : -1;
            }
            // This applies in all four directions, so men may also capture backward.
            if (!piece.isKing()) return -1; // homem alcança só a casa adjacente
            row += direction[0];
            col += direction[1];
        }
        return -1;
    }

    private void collectSimpleMoves(int from, Piece piece, List<Move> out) {
        for (int[] direction : DIRECTIONS) {
            // Simple moves for men go forward only. Example: a white man on 40 (5,0) can only step
            // {-1,1}, to 33.
            if (!piece.isKing() && direction[0] != piece.getSide().getForwardRow()) continue;
            int row = rowOf(from) + direction[0];
            int col = colOf(from) + direction[1];
            while (isOnBoard(row, col) && board[square(row, col)] == null) {
                out.add(new Move(List.of(from, square(row, col)), List.of()));
                if (!piece.isKing()) break;
                row += direction[0];
                col += direction[1];
            }
        }
    }

    private static boolean isOnBoard(int row, int col) {
        return row >= 0 && row < SIZE && col >= 0 && col < SIZE;
    }
}
