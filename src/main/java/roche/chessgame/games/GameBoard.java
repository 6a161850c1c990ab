/*
 * Abstract view that lays out a grid of square cells, one child per cell, and leaves the rules,
 * input, scores and saved state to subclasses. Its fields hold the side to move, input flags,
 * difficulty, the game's record and its listener. They are shared with subclasses and with classes
 * in the package, such as the activity that sets the listener and record.
 */
package roche.chessgame.games;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * A board of boardWidth x boardHeight cells that a player plays on against the CPU. Subclasses add
 * their cells row by row, from row 0, which is laid out at the bottom.
 */
public abstract class GameBoard extends ViewGroup implements View.OnTouchListener {
  protected int side; // 0 white, 1 black to move
  protected int boardWidth;
  protected int boardHeight;
  protected GameState gameState;
  protected GameListener gameListener;
  protected boolean inputEnabled;
  protected boolean inputBusy;
  protected boolean holdSelection;
  protected int difficulty;

  public GameBoard(Context context) {
    super(context);
    // These run in the super constructor, before any subclass field initialisers, so the subclass
    // must return them without using its own fields.
    boardWidth = getBoardWidth();
    boardHeight = getBoardHeight();
  }

  /**
   * Whether the side to move takes input now, as set by enableInput.
   */
  public boolean isPlayerTurn() {
    return inputEnabled;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    // With no height limit the board is made square from the width.
    int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width
        : Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
    // For example, 800 by 600 on an 8 by 8 board gives min(100, 75) = 75, so every cell is 75 and
    // the board measures 600 by 600.
    int cell = Math.min(width / boardWidth, height / boardHeight);
    int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
    measureChildren(cellSpec, cellSpec);
    setMeasuredDimension(cell * boardWidth, cell * boardHeight);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // The width equals cell times boardWidth from onMeasure, so dividing it gives back the cell
    // size.
    int cell = (r - l) / boardWidth;
    for(int i = 0; i < getChildCount(); i++) {
      int col = i % boardWidth;
      // Rows are flipped so child 0 lands at the bottom left; on 8 by 8, child 9 goes to column 1,
      // row 6 from the top.
      int row = boardHeight - 1 - i / boardWidth;
      getChildAt(i).layout(col * cell, row * cell, (col + 1) * cell, (row + 1) * cell);
    }
  }

  public abstract JSONObject saveState();
  public abstract void loadState(GameState state);
  public abstract void enableInput(boolean flipped);
  public abstract void redrawLastMove();
  public abstract void resetGame();
  public abstract boolean isGameOver();
  public abstract boolean isCheckmate();
  public abstract boolean isDraw();
  public abstract boolean canPlayerMove();
  public abstract int getBoardWidth();
  public abstract int getBoardHeight();
  public abstract int getPly1Score();
  public abstract int getPly1ImgResource();
  public abstract int getPly2Score();
  public abstract int getPly2ImgResource();
  public abstract int getPlyAvatar();
  public abstract int getOppAvatar();
  public abstract void requestCpuMove();
}
