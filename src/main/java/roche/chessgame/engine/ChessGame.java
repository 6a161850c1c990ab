package roche.chessgame.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roche.chessgame.R;
import roche.chessgame.games.GameBoard;
import roche.chessgame.games.GameState;

public class ChessGame extends GameBoard {
	private Board board;
	
	// Current en-passant target and the square of the pawn that moved last
	private Square enPassantTarget;
	private Square enPassantPawnSquare;
	private boolean whiteCastleKingSide;
	private boolean whiteCastleQueenSide;
	private boolean blackCastleKingSide;
	private boolean blackCastleQueenSide;
	
	// Rook starting squares, to determine if castling is still possible
  private Square whiteKingRookSquare;
  private Square blackKingRookSquare;
  private Square whiteQueenRookSquare;
  private Square blackQueenRookSquare;
	
	// FEN notation variables
	private int halfMoves; // or the clock (moves since last capture or pawn advance)
	private int fullMoves; // full move number
	
	// Holds the last 9 positions as FEN strings, to check for threefold repetition
	private ArrayList<String> positionHistory;
	
	private Square selected;
	Move lastMove;	// Last move made visible in the interface
	
	public ChessGame(Context context) {
		super(context);
		setupBoard();
	}
	
	private Move findMove(Square from, Square to) {
	  Move valid = null;
	  ArrayList<Move> legalMoves = legalMovesFrom(from);
	  
	  if(!legalMoves.isEmpty()) {
	    Iterator<Move> it = legalMoves.iterator();
	    while(it.hasNext()) {
	      Move m = it.next();
	      if(m.getTo().equals(to)) {
	        valid = m;
	        break;
	      }
	    }
	  }
	  return valid;
	}
	
	private void selectSquare(Square s) {
	  // Clear highlights of previous move options
	  clearMoveHighlights(selected);
	  selected = s;
	  // Show highlights of current move options
	  showMoveHighlights(selected);
	}
	
	/**
	 * Side 0 may move only white pieces and side 1 only black pieces. Null or empty squares never
	 * qualify.
	 */
	private boolean canMoveSide(Square s, int side) {
	  return (s != null && s.isOccupied() && (MoveGenerator.isWhitePiece(s.getPiece()) || side != 0)
          && (!MoveGenerator.isWhitePiece(s.getPiece()) || side != 1));
	}
	
	private void clearMoveHighlights(Square s) {
    ArrayList<Move> legalMoves = legalMovesFrom(s);
    Iterator<Move> it = legalMoves.iterator();
    while(it.hasNext()) {
      it.next().getTo().setEmptyBackground();
    }
    if(s != null) s.setEmptyBackground();
  }
	
	/**
	 * Plays the move and then undoes it. For castling it also checks the rook's landing square,
	 * which the king passes over.
	 */
	private boolean leavesKingInCheck(Move m) {
	  boolean isCheck;
	  board.applyMove(m);
	  
	  isCheck = m.hasRookMove() && MoveGenerator.isInCheck(m.getRookTo(), board);
	  isCheck = isCheck || (side == 0 && MoveGenerator.isInCheck(board.getWhiteKing(), board));
	  isCheck = isCheck || (side == 1 && MoveGenerator.isInCheck(board.getBlackKing(), board));
	  board.undoMove(m);
	  return isCheck;
	}
	
	/**
	 * Reads the piece on the destination square, so it must run after the board update. Only the
	 * two rook home squares clear rook-side rights.
	 */
	private void updateCastlingRights(Move m) {
	  switch(m.getTo().getPiece()) {
    case 4: // White King
      whiteCastleKingSide = false;
      whiteCastleQueenSide = false;
      break;
    case 5: // White Rook
      if(m.getFrom().equals(whiteKingRookSquare)) {
        whiteCastleKingSide = false;
      }
      else if(m.getFrom().equals(whiteQueenRookSquare)) {
        whiteCastleQueenSide = false;
      }
      break;
    case 10: // Black King
      blackCastleQueenSide = false;
      blackCastleKingSide = false;
      break;
    case 11: // Black Rook
      if(m.getFrom().equals(blackKingRookSquare)) {
        blackCastleKingSide = false;
      }
      else if(m.getFrom().equals(blackQueenRookSquare)) {
        blackCastleQueenSide = false;
      }
      break;
    default:
      break;
    }
	}

  private void showMoveHighlights(Square s) {
    ArrayList<Move> legalMoves = legalMovesFrom(s);

    // Highlight the current square if it has available moves
    if(!legalMoves.isEmpty()) {
      s.setSelectedBackground();
    }
    Iterator<Move> it = legalMoves.iterator();
    while(it.hasNext()) {
      Move m = it.next();
      m.getTo().setAccentBackground();
    }
  }

  /**
   * Empty when s is null, empty, or holds a piece of the side not to move. Castling is offered
   * only while the king is not in check.
   */
  private ArrayList<Move> legalMovesFrom(Square s) {
    ArrayList<Move> moves = new ArrayList<>();
    
    if(s != null && canMoveSide(s, side)) {
      switch(s.getPiece()) {
      // White Pawn
      case 1:
      // Black Pawn
      case 7:
        moves = MoveGenerator.pawnMoves(s, board, enPassantTarget);
        break;
      // White King
      case 4:
        moves = MoveGenerator.kingMoves(s, board);
        if(!MoveGenerator.isInCheck(board.getWhiteKing(), board)) {
          moves.addAll(MoveGenerator.castleMoves(whiteCastleQueenSide, whiteCastleKingSide, s, board));
        }
        break;
      // Black King
      case 10:
        moves = MoveGenerator.kingMoves(s, board);
        if(!MoveGenerator.isInCheck(board.getBlackKing(), board)) {
          moves.addAll(MoveGenerator.castleMoves(blackCastleQueenSide, blackCastleKingSide, s, board));
        }
        break;
      // White Knight
      case 3:
      // Black Knight
      case 9:
        moves = MoveGenerator.knightMoves(s, board);
        break;
      // White Bishop
      case 6:
      // Black Bishop
      case 12:
        moves = MoveGenerator.bishopMoves(s, board);
        break;
      // White Rook
      case 5:
      // Black Rook
      case 11:
        moves = MoveGenerator.rookMoves(s, board);
        break;
      // White Queen
      case 2:
      // Black Queen
      case 8:
        moves = MoveGenerator.queenMoves(s, board);
        break;
      default: break;
      }
      
      // Remove moves that would leave the king in check
      for(int i = 0; i < moves.size(); i++) {
        if(leavesKingInCheck(moves.get(i))) {
          // Step back after removing, so the element shifted into index i is also checked.
          moves.remove(i);
          i--;
        }
      }
    }
    return moves;
  }
  
  /**
   * The dialog's choice resubmits the move through onMoveMade with a piece set. Cancel leaves the
   * move unplayed and the turn unchanged.
   */
  private void promptPromotion(final Move m) {
    boolean whitePiece = MoveGenerator.isWhitePiece(m.getFrom().getPiece());

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
    dialogBuilder.setTitle(R.string.pick_promotion);
    
    // Setup click listeners etc
    dialogBuilder.setItems(R.array.promotion_array, 
        new PromotionListener(this, m, whitePiece));
    dialogBuilder.setNeutralButton("Cancel", new DismissListener(this));
    
    // Show the dialog
    AlertDialog promotionDialog = dialogBuilder.create();
    promotionDialog.show();
  }

  /**
   * FEN without the halfmove and fullmove fields, which getGameFen appends. Castling letters come
   * in KQkq order, or '-' when none remain.
   */
  private String getFen() {
    // Add piece positions
    String fen = board.toFenBoard() + " ";
    
    // Add active side
    if(side == 0) fen += "w";
    else fen += "b";
    
    // Add castling rights
    fen += " ";
    if(whiteCastleQueenSide || blackCastleQueenSide || whiteCastleKingSide || blackCastleKingSide) {
      if(whiteCastleKingSide) fen += "K";
      if(whiteCastleQueenSide) fen += "Q";
      if(blackCastleKingSide) fen += "k";
      if(blackCastleQueenSide) fen += "q";
    }
    else fen += "-";
    
    // Add en passant square (or - if it's not possible)
    fen += " ";
    if(enPassantTarget != null) fen = fen + enPassantTarget.getFenCol() + enPassantTarget.getFenRow();
    else fen += "-";
    
    return fen;
  }

  /**
   * Squares are added to the view row by row. Rook home squares are columns 0 and 7 of rows 0 and
   * 7.
   */
  private void setupBoard() {
    board = new Board(boardWidth, boardHeight, getContext());
    
    // Add board squares
    for(int i = 0; i < boardHeight; i++) {
      for(int j = 0; j < boardWidth; j++) {
        Square s = board.getSquare(j, i);
        s.setOnTouchListener(this);
        this.addView(s);
      }
    }
    
    positionHistory = new ArrayList<>(9);
    this.setBackgroundResource(R.drawable.draughts_boardgfx);
    resetGame();
    whiteKingRookSquare = board.getSquare(7, 0);
    blackKingRookSquare = board.getSquare(7, 7);
    whiteQueenRookSquare = board.getSquare(0, 0);
    blackQueenRookSquare = board.getSquare(0, 7);
  }
  
  private void switchTurn() {
    side = side == 1 ? 0 : 1;
  }

  /**
   * Scans every square and stops at the first piece of the side to move that has a legal move.
   */
  private boolean hasNoLegalMoves() {
    boolean noLegal = true;
    
    // Check if the side's pieces have no available moves
    for(int i = 0; i < boardHeight; i++) {
      for(int j = 0; j < boardWidth; j++) {
        Square s = board.getSquare(j, i);
        if(!canMoveSide(s, side)) continue;
        if(!legalMovesFrom(s).isEmpty()) {
          noLegal = false;
          break;
        }
      }
      // Exit early if any have available moves
      if(!noLegal) break;
    }
    return noLegal;
  }

  /**
   * Insufficient only with no pawn, queen or rook, and for each side at most two knights or one
   * bishop with no knight. K+N+N vs K is insufficient, as is K+B vs K+B. K+B+N is sufficient.
   */
  private boolean isInsufficientMaterial() {
    boolean insufficient = true;
    int whiteKnights = 0;
    int blackKnights = 0;
    int whiteBishops = 0;
    int blackBishops = 0;
    
    // Check all pieces until it's confirmed that there is sufficient material
    for(int i = 0; i < boardHeight; i++) {
      for(int j = 0; j < boardWidth; j++) {
        Square s = board.getSquare(j, i);
        if(!s.isOccupied()) continue;
        
        switch(s.getPiece()) {
        // Any pawns, queens or rooks means it's enough material
        case 1:
        case 2:
        case 5:
        case 7:
        case 8:
        case 11:
          insufficient = false;
          break;
        // Only a few combinations of knights and bishops are insufficient
        case 3:
          whiteKnights++;
          if(whiteKnights >= 3 || whiteBishops >= 1) {
            insufficient = false;
          }
          break;
        case 6:
          whiteBishops++;
          if(whiteBishops >= 2 || whiteKnights >= 1) {
            insufficient = false;
          }
          break;
        case 9:
          blackKnights++;
          if(blackKnights >= 3 || blackBishops >= 1) {
            insufficient = false;
          }
          break;
        case 12:
          blackBishops++;
          if(blackBishops >= 2 || blackKnights >= 1) {
            insufficient = false;
          }
          break;
        }
        // Stop checking once there is sufficient material
        if(!insufficient) break;
      }
      if(!insufficient) break;
    }
    return insufficient;
  }
  
  /**
   * Oldest entry is dropped first, so the list holds the last nine positions with the newest at the
   * end.
   */
  private void recordPosition() {
    // Keep at most 9 positions, enough for a position's third occurrence 8 plies after its first
    if(positionHistory.size() >= 9) {
      positionHistory.remove(0);
    }
    // Add most recent position
    positionHistory.add(getFen());
  }

  private boolean isThreefoldRepetition() {
    boolean terminate = false;    
    int repeats = 0;
    
    // Needs at least one entry; resetGame and makeMove each record one. It matches the newest
    // position against two earlier ones, so repeats further apart than the nine-entry window are
    // not seen.
    String currentFen = positionHistory.get(positionHistory.size() - 1);
    for(int i = 0; i < positionHistory.size() - 1; i++) {
      if(currentFen.equals(positionHistory.get(i))) {
        repeats++;
        if(repeats >= 2) {
          terminate = true;
          break;
        }
      }
    }
    return terminate;
  }
  
  @Override
  public synchronized JSONObject saveState() {
    JSONObject data = new JSONObject();
    JSONArray posHist = new JSONArray();
    
    try {
      data.put("halfMoves", halfMoves);
      data.put("fullMoves", fullMoves);
      if(enPassantTarget != null) {
        data.put("epCol", enPassantTarget.getCol());
        data.put("epRow", enPassantTarget.getRow());
      }
      if(enPassantPawnSquare != null) {
        data.put("dpCol", enPassantPawnSquare.getCol());
        data.put("dpRow", enPassantPawnSquare.getRow());
      }
      data.put("activeColour", side);
      // Castling availability
      data.put("wCanCastleQu", whiteCastleQueenSide);
      data.put("wCanCastleKg", whiteCastleKingSide);
      data.put("bCanCastleQu", blackCastleQueenSide);
      data.put("bCanCastleKg", blackCastleKingSide);
      // Convert position history from Java List to JSON Array
      for(int i = 0; i < positionHistory.size(); i++) {
        posHist.put(i, positionHistory.get(i));
      }
      data.put("boardHist", posHist);
      // Convert board to a 2D piece array
      data.put("board", board.piecesToJson());
      
      // Save the last move option
      if(lastMove != null) {
        data.put("lastMoveShown", lastMove.toJson());
      }
    }
    catch(JSONException ex) {
      ex.printStackTrace();
    }
    return data;
  }
  
  /**
   * Parses UCI text such as "e1g1". When it matches a castling move of the side to move, that move
   * is used instead, so the rook move comes along.
   */
  public Move findLegalMove(String uciInput) {
    Move result = MoveGenerator.parseMove(uciInput, board);
    
    // Use the matching castling move of the moving king, if there is one
    Square movingKingSquare = side == 0 ? board.getWhiteKing() : board.getBlackKing();
    Iterator<Move> it = MoveGenerator.castleMoves(side == 0 ? whiteCastleQueenSide : blackCastleQueenSide, 
        side == 0 ? whiteCastleKingSide : blackCastleKingSide, movingKingSquare, board)
        .iterator();

    while(it.hasNext()) {
      Move m = it.next();
      if(m.getFrom().equals(result.getFrom()) && m.getTo().equals(result.getTo())) {
        result = m;
        break;
      }
    }
    return result;
  }

  /**
   * Used by player taps, the engine and the promotion dialog. When makeMove returns false because
   * a promotion awaits a piece, nothing is reported yet.
   */
  public void onMoveMade(Move m, boolean playSlide)  {
    lastMove = m;
    if(makeMove(lastMove)) {
      gameState.setIsWon(isGameOver());
      // The CPU is done once it is the player's turn again
      if(isPlayerTurn()) {
        gameState.setCpuIsThinking(false);
      }
      gameListener.onGameUpdated(gameState, saveState(), !isGameOver(), playSlide);
    }
  }

  @Override
  public synchronized void loadState(GameState state) {
    JSONObject data = state.getData();
    gameState = state;
    try {
      halfMoves = data.getInt("halfMoves");
      fullMoves = data.getInt("fullMoves");
      enPassantTarget = null;
      if(data.has("epCol")) {
        int col = data.getInt("epCol");
        int row = data.getInt("epRow");
        enPassantTarget = board.getSquare(col, row);
      }
      enPassantPawnSquare = null;
      if(data.has("dpCol")) {
        int col = data.getInt("dpCol");
        int row = data.getInt("dpRow");
        enPassantPawnSquare = board.getSquare(col, row);
      }
      side = data.getInt("activeColour");
      // Castling availability
      whiteCastleKingSide = data.getBoolean("wCanCastleKg");
      whiteCastleQueenSide = data.getBoolean("wCanCastleQu");
      blackCastleKingSide = data.getBoolean("bCanCastleKg");
      blackCastleQueenSide = data.getBoolean("bCanCastleQu");
      // Position history
      JSONArray history = data.getJSONArray("boardHist");
      positionHistory.clear();
      for(int i = 0; i < history.length(); i++) {
        positionHistory.add(i, history.getString(i));
      }      
      // Import the piece values
      board.loadPieces(data.getJSONArray("board"));
      // Find the last move option to highlight
      lastMove = null;
      if(data.has("lastMoveShown")) {
        lastMove = new Move(data.getJSONObject("lastMoveShown"), board);
      }
    }
    catch(JSONException ex) {
      ex.printStackTrace();
    }
  }
  
  @Override
  public void enableInput(boolean flipped) {
    inputEnabled = false;
    inputBusy = false;
    if((flipped && side == 1) || (!flipped && side == 0)) inputEnabled = true;
  }

  /**
   * Returns false and leaves the board untouched while a promotion has no piece chosen.
   */
  public synchronized boolean makeMove(Move m) {
    boolean success = false;
    int pieceId = m.getFrom().getPiece();

    if(m.isPromotion() && m.getPromotionPiece() == 0) {
      promptPromotion(m);
    }
    else {
      // Update board position
      board.applyMove(m);
      
      // Capture the en passant pawn when a pawn moves onto the target square
      if(enPassantTarget != null && enPassantTarget.equals(m.getTo()) && (pieceId == 1 || pieceId == 7)) {
        enPassantPawnSquare.setPiece(0);
      }
      
      // Set en passant target square (or remove if it shouldn't exist)
      if(m.hasEnPassant()) {
        enPassantTarget = m.getEnPassant();
        enPassantPawnSquare = m.getTo();
      }
      else {
        enPassantTarget = null;
        enPassantPawnSquare = null;
      }
      
      // Promote pawn if this was a promotion move
      if(m.isPromotion() && m.getPromotionPiece() != 0) {
        m.getTo().setPiece(m.getPromotionPiece());
      }

      // Halfmove clock resets on a pawn move or capture. The fullmove number rises after black's
      // move.
      if(pieceId == 1 || pieceId == 7 || m.isCapped()) {
        halfMoves = 0;
      } else halfMoves++;
      if(side == 1) {
        fullMoves++;
      }
      // Update castling availability
      updateCastlingRights(m);
      // Turn switches before recording, so the stored FEN names the side to move.
      switchTurn();
      recordPosition();
      success = true;
    }
    return success;
  }

  @Override
  public void redrawLastMove() {
    // Show the last move made
    selectSquare(null);
    if(lastMove != null) {
      // Animate the last move once the layout is done
      this.requestLayout();
      this.getViewTreeObserver().addOnGlobalLayoutListener(
          new BoardLayoutListener(this));
    }
  }

  @Override
  public void resetGame() {
    selectSquare(null);
    
    // Start a new game
    board.setupInitialPosition();
    holdSelection = false;
    halfMoves = 0;
    fullMoves = 1;
    side = 0;
    lastMove = null;
    enPassantTarget = null;
    enPassantPawnSquare = null;
    // Castling flags are cleared once the king or rook has moved
    blackCastleKingSide = true;
    blackCastleQueenSide = true;
    whiteCastleKingSide = true;
    whiteCastleQueenSide = true;
    positionHistory.clear();
    // The start position is recorded so a return to it counts toward repetition.
    recordPosition();
  }  
  
  @Override
  public boolean isGameOver() {
    return isCheckmate() || isDraw();
  }

  @Override
  public boolean isCheckmate() {
    Square kingSquare = side == 0 ? board.getWhiteKing() : board.getBlackKing();
    return hasNoLegalMoves() && MoveGenerator.isInCheck(kingSquare, board);
  }

  @Override
  public boolean isDraw() {
    return !isCheckmate() // Exclude checkmate
        && (hasNoLegalMoves() // Deal with stalemate 
            || isInsufficientMaterial() // Insufficient material
            || halfMoves >= 100 // Move limit without capture or pawn move
            || isThreefoldRepetition()); // Position repeated 3 times 
  }  

  @Override
  public boolean canPlayerMove() {
    return isPlayerTurn();
  }

  @Override
  public int getBoardHeight() {
    return 8;
  }

  @Override
  public int getBoardWidth() {
    return 8;
  }
  
  public String getGameFen() {
    return getFen() + " " + halfMoves + " " + fullMoves;
  }

  @Override
  public int getOppAvatar() {
    int res = R.drawable.ch_avatar_wht;
    if(!isPlayerTurn()) {
      res = side == 0 ? res : R.drawable.ch_avatar_blk;
    }
    else {
      res = side == 0 ? R.drawable.ch_avatar_blk : res;
    }
    return res;
  }

  @Override
  public int getPly1ImgResource() {
    return R.drawable.ch_avatar_wht_small;
  }

  @Override
  public int getPly1Score() {
    return board.evaluateMaterial(true);
  }

  @Override
  public int getPly2ImgResource() {
    return R.drawable.ch_avatar_blk_small;
  }

  @Override
  public int getPly2Score() {
    return board.evaluateMaterial(false);
  }

  @Override
  public int getPlyAvatar() {
    int res = R.drawable.ch_avatar_wht;
    if(isPlayerTurn()) {
      res = (side == 0) ? res : R.drawable.ch_avatar_blk;
    }
    else {
      res = side == 0 ? R.drawable.ch_avatar_blk : res;
    }
    return res;
  }

  @Override
  public void requestCpuMove() {
    if(!gameState.isCpuThinking()) {
      gameState.setCpuIsThinking(true);
      EngineSearchTask task = new EngineSearchTask(this, difficulty, getContext());
      task.execute();
    }
  }
  
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    Square s = (Square)view;
    boolean handled = false;

    if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      if(isPlayerTurn() && !isGameOver()) {
        Move found = findMove(selected, s);
        if(found != null) {
          selectSquare(null);
          onMoveMade(found, false);
          if(isDraw() || holdSelection || gameState.holdsSelection()) {
            selectSquare(s);
          }
          else {
            selected = null;
          }
        }
        // User selected a new piece
        else {
          selectSquare(s);
        }
      }
      handled = true;
    }
    return handled;
  }
}
