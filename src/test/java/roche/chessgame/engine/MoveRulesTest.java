/*
 * Checks move rules through the board's highlighting. After setup moves are played straight on the
 * engine, tapping a piece should mark exactly its legal targets with the accent drawable. The
 * tests cover king steps and knight jumps, a knight check that limits replies, and castling rights
 * that each side keeps or loses.
 */
package roche.chessgame.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roche.chessgame.BoardTestBase;
import roche.chessgame.R;

@RunWith(RobolectricTestRunner.class)
public class MoveRulesTest extends BoardTestBase {
  private boolean offered(String name) {
    return highlighted(name, R.drawable.accent);
  }

  @Test
  public void kingStepsAndKnightJumps() {
    start(false);
    play("e2e4 e7e5");
    // After e4 e5 the king has only e2; d3 and f3 are not adjacent.
    tap("e1");
    assertTrue(offered("e2"));
    assertFalse(offered("d3"));
    assertFalse(offered("f3"));

    tap("g1");
    assertTrue(offered("f3"));
    assertTrue(offered("h3"));
    assertTrue(offered("e2"));
    assertFalse(offered("g2"));
  }

  @Test
  public void knightCheckMustBeAnswered() {
    start(false);
    // The knight on f3 gives check, so the a-pawn has no move and the g-pawn's only move is to
    // capture on f3.
    play("e2e4 b8c6 a2a3 c6d4 a3a4 d4f3");
    tap("a4");
    assertFalse(offered("a5"));
    tap("g2");
    assertTrue(offered("f3"));
    assertFalse(offered("g3"));
  }

  @Test
  public void castlingFollowsEachSidesRight() throws Exception {
    start(false);
    // The h1 rook goes to g1 and back, which drops kingside castling while queenside stays open
    // with b1, c1 and d1 cleared.
    play("e2e3 a7a6 f1d3 a6a5 g1f3 a5a4 d1e2 h7h6 b1c3 h6h5 b2b3 h5h4 c1b2 b7b6 h1g1 b6b5 g1h1 g7g6");
    tap("e1");
    assertTrue(offered("c1"));
    assertFalse(offered("g1"));

    start(false);
    play("e2e3 a7a6 f1e2 a6a5 g1f3 a5a4");
    // Tapping the king and then g1 castles; the FEN shows king g1, rook f1, and only black's
    // rights left.
    tap("e1", "g1");
    assertTrue(game.getGameFen().contains("/RNBQ1RK1 b kq "));
    // Lets the CPU reply finish before the test ends.
    awaitPlayerTurn();
  }
}
