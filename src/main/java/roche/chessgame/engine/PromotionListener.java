/*
 * Turns the chosen item of the promotion dialog into the piece id for the mover's colour and
 * stores it on the move. It then resubmits the move through onMoveMade, whose makeMove applies a
 * promotion once the piece is nonzero.
 */
package roche.chessgame.engine;

import android.content.DialogInterface;

class PromotionListener implements DialogInterface.OnClickListener {
  final ChessGame game;
  final Move move;
  final boolean isWhite;
  
  PromotionListener(ChessGame g, Move m, boolean whitePiece) {
    game = g;
    move = m;
    isWhite = whitePiece;
  }
  
  /**
   * Items follow the dialog's order: 0 knight, 1 bishop, 2 rook, 3 queen; white choosing 3 gives
   * piece 2.
   */
  public void onClick(DialogInterface dialog, int which) {
    switch(which) {
    // Knight
    case 0:
      move.setPromotionPiece(isWhite ? 3 : 9);
      break;
    // Bishop
    case 1:
      move.setPromotionPiece(isWhite ? 6 : 12);
      break;
    // Rook
    case 2:
      move.setPromotionPiece(isWhite ? 5 : 11);
      break;
    // Queen
    case 3:
      move.setPromotionPiece(isWhite ? 2 : 8);
      break;
    }
    game.onMoveMade(move, false);
  }
}
