/*
 * Launches the activity through the package's launch intent and plays on its board with taps. The
 * board is found as the first child of the board container. Each step idles the main looper so
 * queued UI work runs before the next assertion. play applies moves straight to the engine for
 * setup, and awaitPlayerTurn polls until input comes back after a CPU reply.
 */
package roche.chessgame;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import roche.chessgame.engine.ChessGame;
import roche.chessgame.engine.Square;
import roche.chessgame.games.GameActivity;

/** Starts the app as the launcher does and plays on its board as a player taps. */
public abstract class BoardTestBase {
  protected static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
  protected GameActivity activity;
  protected ChessGame game;

  protected void start(boolean flipped) {
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("roche.chessgame").putExtra("flipped", flipped);
    // Calling start again builds a fresh activity, which reads the preferences the last one saved.
    activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    game = (ChessGame) ((ViewGroup) activity.findViewById(R.id.board)).getChildAt(0);
    idle();
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Squares are the board's children, added row by row from a1. */
  protected Square square(String name) {
    // The index is rank times 8 plus file, so "e2" gives 1 * 8 + 4 = 12.
    return (Square) game.getChildAt((name.charAt(1) - '1') * 8 + name.charAt(0) - 'a');
  }

  protected void tap(String... names) {
    for(String name : names) {
      long now = SystemClock.uptimeMillis();
      // Only a down event is sent, at coordinates 0, 0, and the looper is idled after each tap.
      square(name).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
      idle();
    }
  }

  protected boolean highlighted(String name, int drawable) {
    Drawable background = square(name).getBackground();
    // A square with no background counts as not highlighted.
    return background != null && shadowOf(background).getCreatedFromResId() == drawable;
  }

  /** Plays UCI moves straight on the board, as setup: no listener hears them, so no CPU moves. */
  protected void play(String moves) {
    for(String move : moves.split(" ")) {
      game.makeMove(game.findLegalMove(move));
    }
  }

  /** Moves the looper clock, which runs the search's stop timer, until the CPU has moved. */
  protected void awaitPlayerTurn() throws InterruptedException {
    // It allows up to 300 rounds of 100 ms of looper time plus 20 ms of real sleep for other
    // threads, then returns quietly; a test that times out fails on its next assertion.
    for(int i = 0; i < 300 && !game.isPlayerTurn(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
  }
}
