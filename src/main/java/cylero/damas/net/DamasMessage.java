/*
 * Immutable message that carries one game event between peers. Instances come only from the static
 * factories, each of which fills the fields its Type needs and leaves the rest null. A move path
 * travels as an int array and is turned back into a list when read, and an ack is derived from a
 * received message.
 */
package cylero.damas.net;

import java.util.Arrays;
import java.util.List;

import cylero.damas.game.Side;
import cylero.models.Messages.Message;

/**
 * Plain data message exchanged by the Damas plugin.
 */
public class DamasMessage extends Message
{
  private static final long serialVersionUID = 1L;

  public static enum Type
  {
    INVITE, ACCEPT, DECLINE, BUSY, CANCEL, MOVE, RESIGN, ACK
  }

  private final Type type;
  private final String gameId;
  private final String from;
  private final String to;
  private final String fromName;
  private final int seq;
  private final Side inviterSide;
  /**
   * Squares of a move in order; null unless the message was built by move.
   */
  private final int[] path;

  private DamasMessage(Type type, String gameId, String from, String to, String fromName, int seq, Side inviterSide, int[] path)
  {
    this.type = type;
    this.gameId = gameId;
    this.from = from;
    this.to = to;
    this.fromName = fromName;
    this.seq = seq;
    this.inviterSide = inviterSide;
    this.path = path;
  }

  public static DamasMessage invite(String gameId, String from, String to, String fromName, int seq, Side inviterSide)
  {
    return new DamasMessage(Type.INVITE, gameId, from, to, fromName, seq, inviterSide, null);
  }

  public static DamasMessage move(String gameId, String from, String to, String fromName, int seq, List<Integer> path)
  {
    // A null path or a null element throws NullPointerException here, during the stream or the
    // unboxing.
    int[] squares = path.stream().mapToInt(Integer::intValue).toArray();
    return new DamasMessage(Type.MOVE, gameId, from, to, fromName, seq, null, squares);
  }

  public static DamasMessage control(Type type, String gameId, String from, String to, String fromName, int seq)
  {
    return new DamasMessage(type, gameId, from, to, fromName, seq, null, null);
  }

  public static DamasMessage ack(DamasMessage received, String from)
  {
    // The ack is addressed back to the received message's sender and echoes its gameId and seq, so
    // an ack for seq 7 carries seq 7; fromName stays null.
    return new DamasMessage(Type.ACK, received.gameId, from, received.from, null, received.seq, null, null);
  }

  public Type getType()
  {
    return type;
  }

  public String getGameId()
  {
    return gameId;
  }

  public String getFrom()
  {
    return from;
  }

  public String getTo()
  {
    return to;
  }

  public String getFromName()
  {
    return fromName;
  }

  public int getSeq()
  {
    return seq;
  }

  public Side getInviterSide()
  {
    return inviterSide;
  }

  public List<Integer> getPath()
  {
    // Builds a new unmodifiable list on every call, so callers cannot change the stored array.
    return path == null ? null : Arrays.stream(path).boxed().toList();
  }
}
