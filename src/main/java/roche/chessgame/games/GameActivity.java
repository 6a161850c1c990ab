/*
 * Shows one board in an activity, acts as its listener, and keeps the board's JSON data in the
 * activity's private preferences. On create it restores that data when it exists and parses, or
 * starts a new game otherwise. Every update then rewrites the stored data, sets the status text,
 * scores and avatars, and re-enables input or shows the ending. When play goes on and the player
 * cannot move, it asks the CPU to move.
 */
package roche.chessgame.games;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import roche.chessgame.R;
import roche.chessgame.engine.ChessGame;

/**
 * The start: one ChessGame against the CPU. Intent extras: int "difficulty" (default 0) and
 * boolean "flipped" (the player plays black). The game is saved on every update and restored on
 * start.
 */
public class GameActivity extends Activity implements GameListener {
  /**
   * Preferences key for the board's JSON; tests write under the same literal to plant a game.
   */
  private static final String SAVED_GAME = "game";
  private ChessGame game;
  private boolean flipped;
  private SharedPreferences prefs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_game);
    prefs = getPreferences(MODE_PRIVATE);
    flipped = getIntent().getBooleanExtra("flipped", false);
    game = new ChessGame(this);
    game.difficulty = getIntent().getIntExtra("difficulty", 0);
    // The listener is set before any state is loaded, so later moves report back here.
    game.gameListener = this;
    ((ViewGroup) findViewById(R.id.board)).addView(game);
    findViewById(R.id.new_game).setOnClickListener(v -> newGame());

    // A missing key gives null, and text the JSONObject constructor rejects throws; both fall
    // through to newGame.
    String saved = prefs.getString(SAVED_GAME, null);
    try {
      if(saved != null) {
        GameState state = new GameState(new JSONObject(saved));
        game.loadState(state);
        // Whether play continues comes from the loaded board, and playSlide replays the last
        // move's animation.
        onGameUpdated(state, state.getData(), !game.isGameOver(), true);
        return;
      }
    }
    catch(JSONException ex) {
      ex.printStackTrace();
    }
    newGame();
  }

  private void newGame() {
    game.resetGame();
    // The saved data passed on comes from the board's saveState, not from this empty object.
    game.gameState = new GameState(new JSONObject());
    onGameUpdated(game.gameState, game.saveState(), true, false);
  }

  @Override
  public void onGameUpdated(GameState state, JSONObject data, boolean gameContinues, boolean playSlide) {
    // Writing on every update is what lets a restart resume at the latest position.
    prefs.edit().putString(SAVED_GAME, data.toString()).apply();
    TextView status = findViewById(R.id.status);
    if(gameContinues) {
      status.setText("");
      game.enableInput(flipped);
    }
    else {
      // Any ending that is not checkmate is shown as a draw.
      status.setText(game.isCheckmate() ? R.string.checkmate : R.string.draw);
    }
    TextView ply1 = findViewById(R.id.ply1_score);
    ply1.setText(String.valueOf(game.getPly1Score()));
    ply1.setCompoundDrawablesWithIntrinsicBounds(game.getPly1ImgResource(), 0, 0, 0);
    TextView ply2 = findViewById(R.id.ply2_score);
    ply2.setText(String.valueOf(game.getPly2Score()));
    ply2.setCompoundDrawablesWithIntrinsicBounds(game.getPly2ImgResource(), 0, 0, 0);
    ((ImageView) findViewById(R.id.ply_avatar)).setImageResource(game.getPlyAvatar());
    ((ImageView) findViewById(R.id.opp_avatar)).setImageResource(game.getOppAvatar());
    if(playSlide) {
      game.redrawLastMove();
    }
    // For example, when flipped at the start it is white to move and the player plays black, so
    // the CPU makes the first move.
    if(gameContinues && !game.canPlayerMove()) {
      game.requestCpuMove();
    }
  }
}
