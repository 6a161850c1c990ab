package roche.chessgame.engine;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

public class Board {
    /**
     * Indexed [column][row] with row 0 as white's back rank. Ids 1-6 are white pieces and 7-12 are
     * black, each black id being the white id plus 6. For example, 4 (white king) sits at column
     * 4, row 0, and 10 (black king) at column 4, row 7.
     */
    private static final int[][] INITIAL_LAYOUT = {{5,1,0,0,0,0,7,11},{3,1,0,0,0,0,7,9},{6,1,0,0,0,0,7,12},
            {2,1,0,0,0,0,7,8},{4,1,0,0,0,0,7,10},{6,1,0,0,0,0,7,12},{3,1,0,0,0,0,7,9},{5,1,0,0,0,0,7,11},};
	private int height;
	private int width;
	private Square[][] squares;
	
	// King squares for fast access
	private Square whiteKing;
	private Square blackKing;
	
	public Board(int w, int h, Context context) {
		height = h;
		width = w;
		
		// One border cell on every side, so (col,row) lives at squares[col+1][row+1]. An 8x8 board
		// uses a 10x10 array. Border cells stay null, so getSquare(-1, r) returns null instead of
		// throwing.
		squares = new Square[w + 2][h + 2];
		for(int j = 0; j < w; j++) {
			for(int i = 0; i < h; i++) {
				squares[j + 1][i + 1] = new Square(context);
				squares[j + 1][i + 1].setPosition(j, i);
			}
		}
	}
	
	/**
	 * Material from white's view: pawn 1, knight and bishop 3, rook 5, queen 9, king 0, with black
	 * pieces subtracted. A white extra rook scores 5 for white and -5 for black.
	 */
	public int evaluateMaterial(boolean isWhite) {
	  int bScore = 0;
	  
	  for(int j = 0; j < width; j++) {
	    for(int i = 0; i < height; i++) {
	      switch(getSquare(j, i).getPiece()) {
	        case 1: bScore++; break;
	        case 2: bScore += 9; break;
	        case 3: bScore += 3; break;
	        case 5: bScore += 5; break;
	        case 6: bScore += 3; break;
	        case 7: bScore--; break;
	        case 8: bScore -= 9; break;
	        case 9: bScore -= 3; break;
	        case 11: bScore -= 5; break;
	        case 12: bScore -= 3; break;
	      }
	    }
	  }
	  return isWhite ? bScore : -1 * bScore;
	}
	
	/**
	 * Same [column][row] layout that loadPieces reads back.
	 */
	public JSONArray piecesToJson() {
	  JSONArray data = new JSONArray();
	  try {
	    for(int j = 0; j < width; j++) {
	      JSONArray row = new JSONArray();
	      for(int i = 0; i < height; i++) {
	        row.put(i, getSquare(j, i).getPiece());
	      }
	      data.put(j, row);
	    }
	  }
	  catch(JSONException ex) {
	    ex.printStackTrace();
	  }
	  return data;
	}
	
	public Square getSquare(int col, int row) {
	  return squares[col + 1][row + 1];
	}
	
	/**
	 * A king square is updated only when a king is found. On a JSONException the loop stops,
	 * leaving the squares read so far already set.
	 */
	public void loadPieces(JSONArray boardState) {
	  try {
      for(int j = 0; j < width; j++) {
        JSONArray row = boardState.getJSONArray(j);
        for(int i = 0; i < height; i++) {
          int pieceId = row.getInt(i);
          // Set piece and remember king squares
          getSquare(j, i).setPiece(pieceId);
          if(pieceId == 4) {
            whiteKing = getSquare(j, i);
          }
          if(pieceId == 10) {
            blackKing = getSquare(j, i);
          }
        }
      }
    }
    catch(JSONException ex) {
      ex.printStackTrace();
    }
	}

	/**
	 * The moving piece is read before its square is cleared. The piece on the destination is
	 * simply overwritten, so undoMove relies on the Move's getCapped value. En passant removal and
	 * promotion are handled in ChessGame.makeMove.
	 */
	public void applyMove(Move m) {	  
	  // Update the king square as well if a king moved
	  int pieceId = m.getFrom().getPiece();
	  if(pieceId == 4) {
	    whiteKing = m.getTo();
	  }
	  else if(pieceId == 10) {
	    blackKing = m.getTo();
	  }
	  
	  // Move pieces
	  m.getFrom().setPiece(0);
	  m.getTo().setPiece(pieceId);
	  
	  // Move a rook if applicable
	  if(m.hasRookMove()) {
	    pieceId = m.getRookFrom().getPiece();
	    m.getRookFrom().setPiece(0);
	    m.getRookTo().setPiece(pieceId);
	  }
	}

	public Square getBlackKing() {
    return blackKing;
  }
	
  /**
   * Inverse of applyMove: the captured piece from the Move goes back on the destination square.
   */
  public void undoMove(Move m) {
    // Update the king square as well if applicable
    int pieceId = m.getTo().getPiece();
    if(pieceId == 4) {
      whiteKing = m.getFrom();
    }
    else if(pieceId == 10) {
      blackKing = m.getFrom();
    }
    
    // Move pieces (including capped piece if applicable)
    m.getTo().setPiece(m.getCapped());
    m.getFrom().setPiece(pieceId);
    
    // Move the rook backwards if applicable
    if(m.hasRookMove()) {
      pieceId = m.getRookTo().getPiece();
      m.getRookTo().setPiece(0);
      m.getRookFrom().setPiece(pieceId);
    }
  }
  
  public Square getWhiteKing() {
    return whiteKing;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public void setupInitialPosition() {    
    whiteKing = getSquare(4, 0);
    blackKing = getSquare(4, 7);
    
    for(int j = 0; j < width; j++) {
      for(int i = 0; i < height; i++) {
        getSquare(j, i).setPiece(INITIAL_LAYOUT[j][i]);
      }
    }
  }
  
  /**
   * FEN piece placement, top row first. Runs of empty squares ('-') become digits and rows are
   * joined by '/'. A row holding one piece at column 4 becomes "4", the piece letter, then "3". An
   * empty row becomes "8".
   */
  public String toFenBoard() {
    String fenBoard = "";
    int numEmptyBefore = 0;
    
    // Process from top row to bottom
    for(int i = height - 1; i >= 0; i--) {
      for(int j = 0; j < width; j++) {
        char pieceCh = getSquare(j, i).getFenPiece();
        
        // Is it the end of an empty squares sequence?
        if(pieceCh != '-') {
          // If so, append number of empty squares
          if(numEmptyBefore > 0) {
            fenBoard += numEmptyBefore;
          }
          fenBoard += pieceCh;
          numEmptyBefore = 0;
        }
        // Keep track of number of empty squares otherwise
        else numEmptyBefore++;
      }
      // Add numEmptyBefore at end of row if there is a sequence that finished at the end of the row
      if(numEmptyBefore > 0) {
        fenBoard += numEmptyBefore;
        numEmptyBefore = 0;
      }
      if(i > 0) fenBoard += "/";
    }
    return fenBoard;
  }
}
