/*
 * Drives the whole activity by taps and checks the FEN and status text. The tests cover the start
 * position, selecting and moving with a CPU reply, the CPU opening when flipped, and the promotion
 * dialog. They also cover restoring a save on restart, checkmate and stalemate, threefold
 * repetition and the hundred-ply counter, and the new-game button.
 */
package roche.chessgame.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import roche.chessgame.BoardTestBase;
import roche.chessgame.R;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest extends BoardTestBase {
  @Test
  public void startsInInitialPositionWithWhiteToMove() {
    start(false);
    assertEquals(START, game.getGameFen());
    assertTrue(game.isPlayerTurn());
  }

  @Test
  public void tapsPlayTheMoveAndCpuReplies() throws Exception {
    start(false);
    tap("e2");
    // The tapped piece gets the selected drawable, and its two pushes get the target drawable.
    assertTrue(highlighted("e2", R.drawable.accent_selected));
    assertTrue(highlighted("e3", R.drawable.accent));
    assertTrue(highlighted("e4", R.drawable.accent));
    assertFalse(highlighted("e5", R.drawable.accent));

    // Tapping a square that is not a target drops the selection without moving.
    tap("e5");
    assertEquals(START, game.getGameFen());
    assertFalse(highlighted("e4", R.drawable.accent));

    tap("e2", "e4");
    // After the double push, the FEN carries e3 as the en passant square and black to move.
    String played = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1";
    assertEquals(played, game.getGameFen());
    // Input stays off while the CPU replies.
    assertFalse(game.isPlayerTurn());

    awaitPlayerTurn();
    String replied = game.getGameFen();
    assertFalse(replied.startsWith("rnbqkbnr/pppppppp/"));
    assertTrue(replied.contains(" w "));
    assertTrue(game.isPlayerTurn());
    // The engine file stockfish6, beside the files directory, must not be writable by others.
    assertFalse(Files.getPosixFilePermissions(Paths.get(activity.getFilesDir().getParent(), "stockfish6"))
        .contains(PosixFilePermission.OTHERS_WRITE));
  }

  @Test
  public void cpuOpensAsWhiteWhenFlipped() throws Exception {
    start(true);
    awaitPlayerTurn();
    assertTrue(game.getGameFen().contains(" b "));
    assertFalse(game.getGameFen().contains("/PPPPPPPP/RNBQKBNR "));
  }

  @Test
  public void promotionDialogPromotesOrCancels() throws Exception {
    start(false);
    // This leaves a white pawn on g7 that can capture the rook on h8.
    play("h2h4 g7g5 h4g5 h7h6 g5h6 f8g7 h6g7 e7e6");
    String before = game.getGameFen();
    tap("g7", "h8");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The neutral button cancels, leaving the position unchanged.
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    idle();
    assertEquals(before, game.getGameFen());

    tap("g7", "h8");
    // List item 3 promotes to a queen, as the Q on h8 in the expected FEN shows.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
    idle();
    assertTrue(game.getGameFen().startsWith("rnbqk1nQ/pppp1p2/4p3/8/8/8/PPPPPPP1/RNBQKBNR b"));
    awaitPlayerTurn();
  }

  @Test
  public void savedGameComesBackOnRestart() throws Exception {
    start(false);
    tap("d2", "d4");
    awaitPlayerTurn();
    String saved = game.getGameFen();
    start(false);
    assertEquals(saved, game.getGameFen());
  }

  @Test
  public void gameOverShowsCheckmateOrDraw() {
    start(false);
    play("e2e4 f7f6 d2d4 g7g5");
    // Queen to h5 mates; a further tap then must not move anything.
    tap("d1", "h5");
    assertEquals(activity.getString(R.string.checkmate), status());
    String mated = game.getGameFen();
    tap("h5", "h6");
    assertEquals(mated, game.getGameFen());

    activity.findViewById(R.id.new_game).performClick();
    play("e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6");
    // This sequence ends in a stalemate, which shows the draw text.
    tap("c8", "e6");
    assertEquals(activity.getString(R.string.draw), status());
  }

  @Test
  public void drawsOnThreefoldRepetitionOrAHundredQuietPlies() throws Exception {
    start(false);
    play("e2e4 g8f6 g1f3 f6g8 f3g1 g8f6 g1f3 f6g8");
    // The knight shuffles bring the same position back a third time with this move.
    tap("f3", "g1");
    assertEquals(activity.getString(R.string.draw), status());

    activity.findViewById(R.id.new_game).performClick();
    play("g1f3 g8f6");
    // Setting the saved halfMoves counter to 99 and restarting loads it, so the next quiet move
    // makes 100 plies.
    String quiet = game.saveState().put("halfMoves", 99).toString();
    activity.getPreferences(0).edit().putString("game", quiet).commit();
    start(false);
    // The status is still empty after loading, so the draw comes from the knight move and not from
    // the load.
    assertEquals("", status());
    tap("b1", "c3");
    assertEquals(activity.getString(R.string.draw), status());
  }

  private String status() {
    return ((TextView) activity.findViewById(R.id.status)).getText().toString();
  }

  @Test
  public void newGameRestoresStartPosition() {
    start(false);
    play("e2e4 e7e5 g1f3");
    activity.findViewById(R.id.new_game).performClick();
    idle();
    assertEquals(START, game.getGameFen());
    assertTrue(game.isPlayerTurn());
  }
}
