/*
 * Handles the promotion dialog's Cancel button by doing nothing, so the pending promotion move is
 * not made.
 */
package roche.chessgame.engine;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
  final ChessGame game;
  DismissListener(ChessGame g) {
    game = g;
  }
  
  public void onClick(DialogInterface dialog, int which) {
    // Do nothing
  }
}
