package cylero.damas.game;

/**
 * Outcome of a DamasGame: IN_PROGRESS until applyLegal records a win or draw.
 */
public enum GameResult { IN_PROGRESS, WHITE_WINS, BLACK_WINS, DRAW }
