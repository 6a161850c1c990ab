/*
 * Wraps the JSON data a board saves, set once at construction, together with flags a board or
 * activity can set. One flag records a CPU search in progress. holdsSelection always answers
 * false.
 */
package roche.chessgame.games;

import org.json.JSONObject;

/**
 * One game's record: the data a board saved and loads back, and whether the CPU is searching.
 */
public class GameState {
  private final JSONObject data;
  private boolean won;
  private boolean cpuThinking;

  public GameState(JSONObject data) {
    this.data = data;
  }

  public JSONObject getData() {
    return data;
  }

  public void setIsWon(boolean won) {
    this.won = won;
  }

  public boolean isCpuThinking() {
    return cpuThinking;
  }

  public void setCpuIsThinking(boolean thinking) {
    cpuThinking = thinking;
  }

  /**
   * Whether the moved piece stays selected after a move; this record keeps no selection.
   */
  public boolean holdsSelection() {
    return false;
  }
}
