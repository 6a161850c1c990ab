package roche.chessgame.engine;

import android.view.ViewTreeObserver;

/**
 * Defers the animation until layout finishes so square positions are final. It is registered only
 * when lastMove is non-null.
 */
class BoardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  final ChessGame game;
  
  BoardLayoutListener(ChessGame g) {
    game = g;
  }
  
  public void onGlobalLayout() {
    // Must also stop listening afterwards or the function is called continuously
    game.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    game.lastMove.animate();
  }
}
