/*
 * Checks that BoardView turns presses on its squares into one move path for its callback,
 * reporting the path only once it is complete and only while the view is told it is the player's
 * turn. Presses are synthetic MOUSE_PRESSED events at square centres of a 400-pixel board seen
 * from Black, and each reported path is appended to moves.
 */
package cylero.damas.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import cylero.damas.game.DamasGame;
import cylero.damas.game.Side;

class BoardViewTest {

    private final List<List<Integer>> moves = new ArrayList<>();
    private final BoardView board = new BoardView(moves::add);

    /** Presses the middle of a square as Black sees it: cells of 50 pixels, the board turned round. */
    private void clickAsBlack(int square) {
        // Black's view is turned round, so column 0, row 0 is pressed at x = y = 375, in the
        // bottom-right cell.
        int x = (7 - DamasGame.colOf(square)) * 50 + 25;
        int y = (7 - DamasGame.rowOf(square)) * 50 + 25;
        board.dispatchEvent(new MouseEvent(board, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false,
                MouseEvent.BUTTON1));
    }

    @Test
    void clicksThroughAMultiJumpHandTheWholePathOnceAndOnlyOnThePlayersTurn() {
        DamasGame game = new DamasGame();
        game.apply(List.of(44, 37));
        game.apply(List.of(19, 26));
        game.apply(List.of(42, 35));
        // Black must now take 35 and 37: 26 -> 44 -> 30.
        board.setSize(400, 400);

        board.setState(game, Side.BLACK, false);
        List.of(26, 44, 30).forEach(this::clickAsBlack);
        assertEquals(List.of(), moves);

        board.setState(game, Side.BLACK, true);
        clickAsBlack(26);
        clickAsBlack(44);
        assertEquals(List.of(), moves);
        clickAsBlack(30);
        assertEquals(List.of(List.of(26, 44, 30)), moves);
    }
}
