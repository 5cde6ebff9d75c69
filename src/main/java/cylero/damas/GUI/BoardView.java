/*
 * Draws a checkers board for a DamasGame and turns mouse clicks into move paths. setState installs
 * the game, the side to view from and whether clicks count, and it resets the selection.
 * mousePressed maps a pixel to a game square, and onSquareClicked grows partialPath one square at
 * a time by matching it against the game's legal moves. A finished path goes to the onMove
 * callback. paintComponent redraws squares, pieces and hints from the same game and partialPath,
 * so the board shows the piece mid-jump before the move is sent.
 */
package cylero.damas.GUI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;

import cylero.damas.game.DamasGame;
import cylero.damas.game.Move;
import cylero.damas.game.Piece;
import cylero.damas.game.Side;

/**
 * The square board: click a piece, then the landing squares of the current
 * multi-jump path. This class only draws and translates clicks.
 */
final class BoardView extends JComponent {

    private static final Color LIGHT_SQUARE = new Color(238, 217, 181);
    private static final Color DARK_SQUARE = new Color(148, 98, 64);
    private static final Color LAST_MOVE = new Color(186, 162, 72);
    private static final Color MOVABLE = new Color(90, 200, 120);
    private static final Color SELECTED = new Color(250, 210, 60);
    private static final Color WHITE_PIECE = new Color(245, 240, 228);
    private static final Color BLACK_PIECE = new Color(44, 40, 38);
    private static final Color CROWN = new Color(214, 160, 40);

    /**
     * Receives each completed path as an unmodifiable copy; BoardView never applies the move
     * itself.
     */
    private final Consumer<List<Integer>> onMove;
    /**
     * Squares clicked so far for the move being built: index 0 is the selected piece's square and
     * later entries are landing squares; empty means nothing is selected.
     */
    private final List<Integer> partialPath = new ArrayList<>();

    private DamasGame game;
    private Side viewSide = Side.WHITE;
    private boolean interactive;

    BoardView(Consumer<List<Integer>> onMove) {
        this.onMove = onMove;
        setPreferredSize(new Dimension(520, 520));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int square = squareAt(e.getX(), e.getY());
                // interactive is false whenever game is null (see setState), so the click handling
                // below can call game.getLegalMoves() without a null check.
                if (interactive && square >= 0) {
                    onSquareClicked(square);
                }
            }
        });
    }

    /**
     * Called for each new state; the selection is always discarded, so a half-built path never
     * carries over into the new position.
     */
    void setState(DamasGame game, Side viewSide, boolean interactive) {
        this.game = game;
        this.viewSide = viewSide != null ? viewSide : Side.WHITE;
        this.interactive = interactive && game != null;
        partialPath.clear();
        setCursor(Cursor.getPredefinedCursor(this.interactive ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        repaint();
    }

    /** Extends the partial path with the clicked square, or starts a new selection. */
    private void onSquareClicked(int square) {
        // Every candidate's path is longer than partialPath, so get(partialPath.size()) is in
        // range; with an empty partialPath the condition fails for every move and the first click
        // falls through to selection. Example: partialPath [a] and legal path [a, b, c]; clicking
        // b gives [a, b]; clicking c gives [a, b, c], whose size equals the path's, so it is sent.
        for (Move move : candidates()) {
            if (!partialPath.isEmpty() && move.path().get(partialPath.size()) == square) {
                partialPath.add(square);
                if (move.path().size() == partialPath.size()) {
                    // Copied before the clear, otherwise the callback would receive the emptied
                    // list.
                    List<Integer> complete = List.copyOf(partialPath);
                    partialPath.clear();
                    onMove.accept(complete);
                }
                repaint();
                return;
            }
        }
        // Not a continuation: start a new selection (or clear it).
        partialPath.clear();
        // Clicking another movable piece switches the selection to it; clicking any other square
        // leaves nothing selected.
        if (isMovable(square)) {
            partialPath.add(square);
        }
        repaint();
    }

    /** Legal moves that extend the partial path so far. */
    private List<Move> candidates() {
        List<Move> matching = new ArrayList<>();
        for (Move move : game.getLegalMoves()) {
            // A move matches when its path starts with partialPath and still has at least one more
            // square, so an empty partialPath matches every legal move with a non-empty path.
            if (move.path().size() > partialPath.size()
                    && move.path().subList(0, partialPath.size()).equals(partialPath)) {
                matching.add(move);
            }
        }
        return matching;
    }

    private boolean isMovable(int square) {
        return game.getLegalMoves().stream().anyMatch(move -> move.from() == square);
    }

    /** The largest square board that fits the component, centred. */
    private int boardSize() {
        return Math.min(getWidth(), getHeight());
    }

    private int cellSize() {
        // Integer division; the pixels it drops are split into equal margins by originX and
        // originY. A side shorter than SIZE pixels gives 0, which squareAt treats as no board.
        return boardSize() / DamasGame.SIZE;
    }

    private int originX() {
        return (getWidth() - cellSize() * DamasGame.SIZE) / 2;
    }

    private int originY() {
        return (getHeight() - cellSize() * DamasGame.SIZE) / 2;
    }

    private int toView(int index) {
        // Seen from black, both rows and columns are reversed, turning the board 180 degrees. The
        // mapping is its own inverse, so it serves both squareAt (view to game) and cellX/cellY
        // (game to view).
        return viewSide == Side.WHITE ? index : DamasGame.SIZE - 1 - index;
    }

    /** The square under a pixel, or -1 outside the board. */
    private int squareAt(int x, int y) {
        int cell = cellSize();
        if (cell == 0) {
            return -1;
        }
        // floorDiv rather than / so margin pixels left of or above the board give -1: with cell 60
        // and x - originX() = -5, floorDiv yields -1 where plain division would give 0 and hit the
        // first column.
        int viewCol = Math.floorDiv(x - originX(), cell);
        int viewRow = Math.floorDiv(y - originY(), cell);
        if (viewCol < 0 || viewRow < 0 || viewCol >= DamasGame.SIZE || viewRow >= DamasGame.SIZE) {
            return -1;
        }
        return DamasGame.square(toView(viewRow), toView(viewCol));
    }

    /** Top-left pixel of a square given in game coordinates. */
    private int cellX(int square) {
        return originX() + toView(DamasGame.colOf(square)) * cellSize();
    }

    private int cellY(int square) {
        return originY() + toView(DamasGame.rowOf(square)) * cellSize();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Works on a copy so the antialiasing hint and strokes set below do not leak into the
        // caller's Graphics; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Order matters: squares first, pieces over them, hints on top.
        paintSquares(g);
        if (game != null) {
            paintPieces(g);
            if (interactive) {
                paintHints(g);
            }
        }
        g.dispose();
    }

    private void paintSquares(Graphics2D g) {
        Move lastMove = game != null ? game.getLastMove() : null;
        int cell = cellSize();
        for (int square = 0; square < DamasGame.SIZE * DamasGame.SIZE; square++) {
            boolean dark = DamasGame.isDarkSquare(DamasGame.rowOf(square), DamasGame.colOf(square));
            // Every square on the last move's path, origin and each landing, takes the highlight
            // instead of its normal colour.
            boolean highlighted = lastMove != null && lastMove.path().contains(square);
            g.setColor(highlighted ? LAST_MOVE : dark ? DARK_SQUARE : LIGHT_SQUARE);
            g.fillRect(cellX(square), cellY(square), cell, cell);
        }
    }

    private void paintPieces(Graphics2D g) {
        List<Integer> capturedSoFar = capturedSoFar();
        Piece moving = partialPath.isEmpty() ? null : game.pieceAt(partialPath.get(0));
        for (int square = 0; square < DamasGame.SIZE * DamasGame.SIZE; square++) {
            Piece piece = game.pieceAt(square);
            // The selected piece is hidden on its origin and redrawn after the loop at the last
            // square of partialPath, above the other pieces; with a one-square path that square is
            // the origin itself.
            boolean movedAway = !partialPath.isEmpty() && partialPath.get(0) == square;
            if (piece != null && !movedAway) {
                paintPiece(g, piece, square, capturedSoFar.contains(square));
            }
        }
        if (moving != null) {
            paintPiece(g, moving, partialPath.get(partialPath.size() - 1), false);
        }
    }

    /** Pieces whose capture the current partial selection has already committed. */
    private List<Integer> capturedSoFar() {
        // A single square in the path means no jump has been made yet.
        if (partialPath.size() < 2) {
            return List.of();
        }
        List<Move> matching = candidates();
        if (matching.isEmpty() || matching.get(0).captured().isEmpty()) {
            return List.of();
        }
        // Takes captured() in jump order: a path of k squares has made k-1 jumps, so the first k-1
        // captures are dimmed, e.g. [a, b, c] dims subList(0, 2). Only the first candidate is
        // read.
        return matching.get(0).captured().subList(0, partialPath.size() - 1);
    }

    private void paintPiece(Graphics2D g, Piece piece, int square, boolean dimmed) {
        int cell = cellSize();
        // With cell 64: margin 8, a 48-pixel disc, and an inner ring offset by 8 with diameter 32.
        int margin = cell / 8;
        int size = cell - 2 * margin;
        int x = cellX(square) + margin;
        int y = cellY(square) + margin;

        Color fill = piece.getSide() == Side.WHITE ? WHITE_PIECE : BLACK_PIECE;
        // The outline uses the other side's colour so each disc stands out against its own fill.
        Color edge = piece.getSide() == Side.WHITE ? BLACK_PIECE : WHITE_PIECE;
        if (dimmed) {
            // Alpha 90 of 255 leaves captured pieces faint but visible.
            fill = new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), 90);
            edge = new Color(edge.getRed(), edge.getGreen(), edge.getBlue(), 90);
        }
        g.setColor(fill);
        g.fillOval(x, y, size, size);
        g.setColor(edge);
        g.setStroke(new BasicStroke(Math.max(1f, cell / 40f)));
        g.drawOval(x, y, size, size);
        g.drawOval(x + size / 6, y + size / 6, size * 2 / 3, size * 2 / 3);

        if (piece.isKing()) {
            paintCrown(g, x, y, size);
        }
    }

    private void paintCrown(Graphics2D g, int x, int y, int size) {
        // Seven-point crown: two base corners, three peaks and two valleys between them. For size
        // 48 it spans x+12 to x+36, with peaks at y+14, valleys at y+24 and base at y+32.
        int left = x + size / 4;
        int right = x + size * 3 / 4;
        int top = y + size * 3 / 10;
        int bottom = y + size * 2 / 3;
        int mid = (left + right) / 2;
        int inner = y + size / 2;
        g.setColor(CROWN);
        g.fillPolygon(
                new int[] {left, left, (left + mid) / 2, mid, (mid + right) / 2, right, right},
                new int[] {bottom, top, inner, top, inner, top, bottom},
                7);
    }

    private void paintHints(Graphics2D g) {
        int cell = cellSize();
        g.setStroke(new BasicStroke(Math.max(2f, cell / 20f)));
        if (partialPath.isEmpty()) {
            g.setColor(MOVABLE);
            for (Move move : game.getLegalMoves()) {
                // Inset by 1 pixel and drawn 3 pixels smaller than the cell so the stroke stays
                // inside the square; a piece with several moves is outlined once per move.
                g.drawRect(cellX(move.from()) + 1, cellY(move.from()) + 1, cell - 3, cell - 3);
            }
            return;
        }
        int current = partialPath.get(partialPath.size() - 1);
        g.setColor(SELECTED);
        g.drawRect(cellX(current) + 1, cellY(current) + 1, cell - 3, cell - 3);
        int dot = cell / 3;
        for (Move move : candidates()) {
            // Next landing square of each matching move; moves sharing that square draw the same
            // dot, a third of the cell wide and centred.
            int next = move.path().get(partialPath.size());
            g.fillOval(cellX(next) + (cell - dot) / 2, cellY(next) + (cell - dot) / 2, dot, dot);
        }
    }
}
