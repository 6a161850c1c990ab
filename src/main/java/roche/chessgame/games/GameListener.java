/*
 * Receives each board update: its saved data, whether play continues, and whether to animate.
 */
package roche.chessgame.games;

import org.json.JSONObject;

/**
 * Told of each move a board plays, with the board's saved data.
 */
public interface GameListener {
  void onGameUpdated(GameState state, JSONObject data, boolean gameContinues, boolean playSlide);
}
