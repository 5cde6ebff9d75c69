/*
 * The two colours, each with a display label, the row step its men take when moving forward, and
 * the row where a man is crowned. White moves toward row 0 and is crowned there, black moves
 * toward row 7, and opposite swaps the two.
 */
package cylero.damas.game;

public enum Side {
    WHITE("brancas", -1, 0),
    BLACK("pretas", 1, DamasGame.SIZE - 1);

    private final String label;
    private final int forwardRow;
    private final int promotionRow;

    Side(String label, int forwardRow, int promotionRow) {
        this.label = label;
        this.forwardRow = forwardRow;
        this.promotionRow = promotionRow;
    }

    public String getLabel() { return label; }
    public int getForwardRow() { return forwardRow; }
    /** Linha onde um homem CHEGA e é coroado (nunca por simples passagem). */
    public int getPromotionRow() { return promotionRow; }
    public Side opposite() { return this == WHITE ? BLACK : WHITE; }
}
