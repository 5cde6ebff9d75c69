/*
 * Checks the rules of DamasGame on positions built by fromRows from the side to move and eight row
 * strings, top row first: '.' is empty, 'w' and 'b' are men, 'W' and 'B' kings. Squares are
 * numbered row * 8 + column, so row 6, column 1 is 49. Moves go to apply as paths of squares;
 * apply gives null for a path it refuses, and getLegalMoves lists what the rules allow.
 */
package cylero.damas.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DamasGameTest {

    @Test
    void captureIsMandatoryAndOnlyTheLargestCapturesStay() {
        DamasGame game = DamasGame.fromRows(Side.WHITE,
                "........",
                "........",
                "........",
                "....b...",
                "........",
                "..b.....",
                ".w...b..",
                "......w.");
        // White's man on 49 takes 42 landing on 35, then 28 landing on 21; the man on 62 could
        // take only 53, so the two-piece capture is the only legal move.
        assertEquals(List.of(new Move(List.of(49, 35, 21), List.of(42, 28))), game.getLegalMoves());
        // Neither a quiet move, nor the single capture, nor a chain stopped halfway is taken.
        assertNull(game.apply(List.of(49, 40)));
        assertNull(game.apply(List.of(62, 44)));
        assertNull(game.apply(List.of(49, 35)));
        assertNotNull(game.apply(List.of(49, 35, 21)));
        // Of the black men on 28, 42 and 53, only 53 is left.
        assertEquals(1, game.countPieces(Side.BLACK));
    }

    @Test
    void aManCapturesBackwardsAndAKingFliesPastItsVictim() {
        DamasGame man = DamasGame.fromRows(Side.WHITE,
                "........",
                "........",
                "........",
                "..w.....",
                "...b....",
                "........",
                "........",
                "........");
        // White men move towards row 0, yet the man on 26 takes 35 backwards, landing on 44.
        assertEquals(List.of(new Move(List.of(26, 44), List.of(35))), man.getLegalMoves());

        DamasGame king = DamasGame.fromRows(Side.WHITE,
                "........",
                "........",
                "........",
                "........",
                "...b....",
                "........",
                "........",
                "W.......");
        // The king on 56 slides over 49 and 42, takes 35 and may stop on any empty square beyond
        // it on that diagonal.
        assertEquals(List.of(List.of(56, 28), List.of(56, 21), List.of(56, 14), List.of(56, 7)),
                king.getLegalMoves().stream().map(Move::path).toList());
    }

    @Test
    void aManIsCrownedOnlyWhenItsMoveEndsOnTheLastRow() {
        DamasGame through = DamasGame.fromRows(Side.WHITE,
                "........",
                "..b.b...",
                ".w......",
                "........",
                "........",
                "........",
                "........",
                "........");
        // The man on 17 takes 10 landing on 3, on row 0, then 12 landing on 21, so it ends away
        // from the last row and stays a man.
        through.apply(List.of(17, 3, 21));
        assertEquals(Piece.WHITE_MAN, through.pieceAt(21));

        DamasGame arrival = DamasGame.fromRows(Side.WHITE,
                "........",
                "..w.....",
                "........",
                "........",
                "........",
                "........",
                "........",
                "......b.");
        // Here the move from 10 ends on 1, in row 0, so the man is crowned.
        arrival.apply(List.of(10, 1));
        assertEquals(Piece.WHITE_KING, arrival.pieceAt(1));
    }

    @Test
    void theSideToMoveWithNoMoveLoses() {
        DamasGame game = DamasGame.fromRows(Side.WHITE,
                ".b......",
                "w.w.....",
                "...w....",
                "........",
                "........",
                "........",
                "........",
                "......w.");
        // After 62 to 53, Black's man on 1 finds both forward squares, 8 and 10, taken and no
        // jump, as 8 is on the edge and 19 behind 10 is held, so Black loses with a piece left.
        game.apply(List.of(62, 53));
        assertEquals(GameResult.WHITE_WINS, game.getResult());
        assertEquals(1, game.countPieces(Side.BLACK));
    }

    /** Each king steps back and forth between two squares: 58/49 and 23/14 for White, 1/8 for Black. */
    private static final Map<Integer, Integer> SHUFFLE = Map.of(58, 49, 49, 58, 23, 14, 14, 23, 1, 8, 8, 1);

    private static void kingPlies(DamasGame game, int plies) {
        for (int i = 0; i < plies; i++) {
            // Map.of iterates in no set order, but in this test each side has only one king on a
            // key at a time, so the move played is fixed.
            for (int from : SHUFFLE.keySet()) {
                Piece piece = game.pieceAt(from);
                if (piece != null && piece.isKing() && piece.getSide() == game.getTurn()) {
                    assertNotNull(game.apply(List.of(from, SHUFFLE.get(from))));
                    break;
                }
            }
        }
    }

    @Test
    void fortyQuietKingPliesDrawAndACaptureOrAMansMoveResetsTheCount() {
        DamasGame game = DamasGame.fromRows(Side.WHITE,
                ".B......",
                "........",
                "........",
                "........",
                ".......B",
                "........",
                "........",
                "..W...w.");
        // Plies go White 58 to 49, Black 1 to 8, White 49 back to 58; then Black's king 39 to 30
        // steps onto the diagonal of 58.
        kingPlies(game, 3);
        game.apply(List.of(39, 30));
        // White's king takes 30 from 58, landing on 23: the capture resets the count, and from
        // here White shuffles 23/14 and Black 8/1.
        assertNotNull(game.apply(List.of(58, 23)));
        kingPlies(game, 39);
        assertEquals(GameResult.IN_PROGRESS, game.getResult());
        // After 39 plies it is White's turn; the man's move from 62 resets the count again, so 39
        // more plies still play and the 40th draws.
        game.apply(List.of(62, 55));
        kingPlies(game, 39);
        assertEquals(GameResult.IN_PROGRESS, game.getResult());
        kingPlies(game, 1);
        assertEquals(GameResult.DRAW, game.getResult());
        // The game is over although moves remain.
        assertNull(game.apply(game.getLegalMoves().get(0).path()));
    }
}
