package cylero.damas.game;

import java.util.List;

/** Lance como cadeia: path são as casas visitadas (início, pousos...) e captured,
 *  as vítimas na ordem da captura. Movimento simples tem path de 2 e captured vazio. */
public record Move(List<Integer> path, List<Integer> captured) {
    /**
     * The copies keep stored moves from changing as the search reuses its working lists.
     */
    public Move {
        path = List.copyOf(path);
        captured = List.copyOf(captured);
    }

    public int from() { return path.get(0); }
    public int to() { return path.get(path.size() - 1); }
}
