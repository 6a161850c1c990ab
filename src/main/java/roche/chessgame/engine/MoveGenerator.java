/*
 * Builds candidate moves for each piece type from a square on a Board, and decides whether a king
 * is in check. Pieces are integer codes: 0 is empty, 1 to 6 are white (pawn, queen, knight, king,
 * rook, bishop) and 7 to 12 are the black pieces in the same order. The sliding pieces share
 * slideMoves, which walks each direction until it leaves the board or meets a piece, while kings,
 * knights and pawns probe fixed offsets. isInCheck reuses these generators from the king's own
 * square, and parseMove turns a coordinate string such as e2e4 into a Move.
 */
package roche.chessgame.engine;

import java.util.ArrayList;

/**
 * Provides static methods which identify legal and illegal moves
 * given a specific board
 */
public class MoveGenerator {
    /**
     * Each pair is a {column, row} step; the knight offsets are {column, row} jumps.
     */
    private static final int[][] ORTHOGONAL_DIRS = new int[][]{{0,1},{1,0},{0,-1},{-1,0}};
    private static final int[][] DIAGONAL_DIRS   = new int[][]{{-1,-1},{1,1},{1,-1},{-1,1}};
    private static final int[][] ALL_DIRS = new int[][]{{0,1},{1,0},{0,-1},{-1,0},{-1,-1},{1,1},{1,-1},{-1,1}};
    private static final int[][] KNIGHT_OFFSETS = new int[][]{{2,-1},{-1,2},{2,1},{1,2},{-2,1},{1,-2},{-2,-1},{-1,-2}};

    /**
     * @param algebraic A file letter (a-h) or rank digit (1-8)
     * @return The zero-based index, or -1 if the character is not recognised
     */
    private static int charToIndex(char algebraic) {
        // File letters and rank digits share indices, so 'e' and '5' both give 4; upper-case
        // letters and anything else give -1.
        switch (algebraic) {
            case '1':
            case 'a':
                return 0;
            case '2':
            case 'b':
                return 1;
            case '3':
            case 'c':
                return 2;
            case '4':
            case 'd':
                return 3;
            case '5':
            case 'e':
                return 4;
            case '6':
            case 'f':
                return 5;
            case '7':
            case 'g':
                return 6;
            case '8':
            case 'h':
                return 7;
            default:
                return -1;
        }
    }


    /**
     * Maps a lower-case promotion letter to a piece code, where black codes are the white code
     * plus 6: 'q' gives 2 for white and 8 for black. Any other letter, 'k' and 'p' included, gives
     * 0.
     */
    private static int pieceFromLetter(char letter, boolean white) {
        switch (letter) {
            case 'b':
                return white? 6 : 12;
            case 'n':
                return white? 3 : 9;
            case 'r':
                return white? 5 : 11;
            case 'q':
                return white? 2 : 8;
            default:
                return 0;
        }
    }



    public static ArrayList<Move> rookMoves(Square s, Board b){
        return slideMoves(ORTHOGONAL_DIRS, s, b);
    }

    /**
     * @param s The piece's starting square
     * @param board The current board state
     * @param enPassant (optional) The current en passant square on the board
     * @return A list of possible moves
     */
    public static ArrayList<Move> pawnMoves(Square s, Board board, final Square enPassant) {
        int col = s.getCol();
        int row = s.getRow();
        int dir;
        ArrayList<Move> moves;
        // Rows grow toward black, so white pawns step +1 and black pawns -1.
        if(isWhitePiece(s.getPiece()))
            dir = 1;
        else
            dir = -1;
        if(!s.isOccupied()) {
            moves = new ArrayList<>();
        } else {
            // Captures come first in the list, then the pushes.
            moves = pawnCaptures(s, board, enPassant);
            Square ahead = board.getSquare(col, row+dir);
            // The two-step push is tried only when the one-step square is free, since a pawn
            // cannot jump over a piece.
            if(ahead!=null && !ahead.isOccupied()) {
                moves.add(new Move(s, ahead));
                if(isOnStartRank(s)) {
                    // From row 1 (white) or row 6 (black) the square two ahead is row 3 or row 4,
                    // so it exists on an eight-row board.
                    Square twoAhead = board.getSquare(col,row+(dir*2));
                    if(!twoAhead.isOccupied()) {
                        Move e = new Move(s, twoAhead);
                        // The skipped square is recorded as the en passant target: a white pawn
                        // going from row 1 to row 3 marks row 2 of the same column.
                        Square ep = board.getSquare(col, row+dir);
                        e.setEnPassant(ep);
                        moves.add(e);
                    }
                }
            }
        }
        return moves;
    }

    /**
     * qCastle and kCastle say which sides the caller still allows; each is dropped here when any
     * square between king and rook is occupied. The king is expected to stand far enough from the
     * edges that every probed square exists.
     */
    public static ArrayList<Move> castleMoves(boolean qCastle, boolean kCastle, Square s, Board b) {
        ArrayList<Move> moves = new ArrayList<>();
        if(qCastle) {
            // With the king on column 4, the queenside test covers columns 3, 2 and 1; the king
            // lands on column 2 and the rook goes from column 0 to column 3.
            for(int i=1; i<=3;i++) {
                Square between = b.getSquare(s.getCol()-i, s.getRow());
                if(between.isOccupied()) {
                    qCastle = false;
                    break;
                }
            }
            if(qCastle) {
                Square end = b.getSquare(s.getCol()-2, s.getRow());
                Move castle = new Move(s, end);
                Square a1 = b.getSquare(0, s.getRow());
                Square d1 = b.getSquare(s.getCol()-1, s.getRow());
                castle.setRookMove(a1, d1);
                moves.add(castle);
            }
        }
        if(kCastle) {
            // With the king on column 4, the kingside test covers columns 5 and 6; the king lands
            // on column 6 and the rook goes from column 7 to column 5.
            for(int i=1; i<=2;i++) {
                Square between = b.getSquare(s.getCol()+i, s.getRow());
                if(between.isOccupied()) {
                    kCastle = false;
                    break;
                }
            }
            if(kCastle) {
                Square end = b.getSquare(s.getCol()+2, s.getRow());
                Move castle = new Move(s, end);
                Square h1 = b.getSquare(7, s.getRow());
                Square f1 = b.getSquare(s.getCol()+1, s.getRow());
                castle.setRookMove(h1,f1);
                moves.add(castle);
            }
        }
        return moves;
    }

    /**
     * An empty start square gives no moves, since there is no colour to test captures against.
     */
    private static ArrayList<Move> slideMoves(int[][] directions, Square start, Board board) {
        ArrayList<Move> moves = new ArrayList<>();
        if(!start.isOccupied())
            return moves;
        for(int[] dir : directions) {
            int col = start.getCol() + dir[0];
            int row = start.getRow() + dir[1];
            Square s;
            // getSquare returning null marks the board edge and ends the ray; a piece also ends
            // it, and is added as a target first only when canCapture allows.
            while((s = board.getSquare(col, row))!=null) {
                if(!s.isOccupied()) {
                    moves.add(new Move(start, s));
                    col += dir[0];
                    row += dir[1];
                } else {
                    if(canCapture(start.getPiece(), s.getPiece())) {
                        moves.add(new Move(start, s));
                    }
                    break;
                }
            }
        }
        return moves;
    }


    public static Move parseMove(String str, Board b) {
        // Accepts long coordinate notation, four characters or five with a promotion letter such
        // as e7e8q; any other length gives null.
        if(str.length()>5 || str.length()<4)
            return null;
        // charToIndex turns e2 into column 4, row 1.
        Square initial = b.getSquare(charToIndex(str.charAt(0)), charToIndex(str.charAt(1)));
        Square fin = b.getSquare(charToIndex(str.charAt(2)), charToIndex(str.charAt(3)));
        Move m = new Move(initial, fin);
        if(str.length()==5) {
            // The promotion colour comes from the piece on the start square, so that square must
            // still hold the pawn when the string is parsed.
            m.setPromotionPiece(pieceFromLetter(str.charAt(4), isWhitePiece(initial.getPiece())));
        }
        return m;
    }

    /**
     * Codes 1 to 6 are white; 0 (empty) and 7 to 12 count as not white.
     */
    public static boolean isWhitePiece(int p) {
        return p!=0 && p<=6;
    }

    public static boolean canCapture(int p1, int p2) {
        // The colours must differ and the target must not be a king (4 or 10): a white rook (5)
        // against a black queen (8) gives true. An empty square reads as not white, so the callers
        // here test isOccupied first.
        return (isWhitePiece(p1)^isWhitePiece(p2)) && p2!=10 && p2!= 4;
    }

    /** Is the piece on its starting rank?
     * @param s The Square its on
     * @return true only for a pawn standing on its starting rank
     */
    private static boolean isOnStartRank(Square s) {
        // Only pawns count: a white pawn on row 1 or a black pawn on row 6.
        if(s.getPiece() == 1) {
            return s.getRow()==1;
        } else if(s.getPiece() == 7) {
            return s.getRow()==6;
        }
        return false;
    }

    public static ArrayList<Move> bishopMoves(Square s, Board b) {
        return slideMoves(DIAGONAL_DIRS, s, b);
    }

    public static ArrayList<Move> pawnCaptures(Square s, Board b, Square enPassant) {
        int col = s.getCol();
        int row = s.getRow();
        int dir;
        ArrayList<Move> moves = new ArrayList<>();
        if(isWhitePiece(s.getPiece()))
            dir = 1;
        else
            dir = -1;
        Square upper = b.getSquare(col+1,row+dir);
        // A diagonal square counts when it holds a capturable piece or equals the en passant
        // square; passing null for enPassant leaves only real captures.
        if(upper != null && ( upper.isOccupied() && canCapture(s.getPiece(), upper.getPiece()) || upper.equals(enPassant))) {
            moves.add(new Move(s, upper));
        }
        Square lower = b.getSquare(col-1,row+dir);
        if(lower != null && ( lower.isOccupied() && canCapture(s.getPiece(), lower.getPiece()) || lower.equals(enPassant))) {
            moves.add(new Move(s, lower));
        }
        return moves;
    }

    public static ArrayList<Move> queenMoves(Square s, Board b) {
        return slideMoves(ALL_DIRS, s, b);
    }


    public static ArrayList<Move> kingMoves(Square s, Board b) {
        ArrayList<Move> moves = new ArrayList<>();
        if(!s.isOccupied())
            return moves;


        // One step in each of the eight directions onto an empty or capturable square; squares off
        // the board come back null and are skipped.
        for(int[] offset : ALL_DIRS) {
            int col = s.getCol() + offset[0];
            int row = s.getRow() + offset[1];

            Square target = b.getSquare(col, row);
            if(target!=null && ((target.isOccupied() && canCapture(s.getPiece(), target.getPiece()))
                || !target.isOccupied())){
                moves.add(new Move(s, target));
            }
        }
        return moves;
    }

    /**
     * Looks outward from the king's square as if the king were each piece type in turn, and any
     * enemy piece of that type reached this way attacks it. The generators take their capture
     * colour from the king itself, so only enemy pieces are reached.
     */
    public static boolean isInCheck(Square k, Board b) {
        int offset;
        // offset points at the enemy's codes: a white king looks for 2 + 6 = 8, the black queen,
        // while a black king keeps offset 0 and looks for 2, the white queen.
        if(isWhitePiece(k.getPiece())) {
            offset = 6;
        } else
            offset = 0;
        ArrayList<Move> otherMoves = queenMoves(k, b);
        for(Move m : otherMoves) {
            if(m.getTo().getPiece()==2 + offset) {
                return true;
            }
        }
        otherMoves = knightMoves(k, b);
        for(Move m : otherMoves) {
            if(m.getTo().getPiece()==3 + offset) {
                return true;
            }
        }
        otherMoves = rookMoves(k, b);
        for(Move m : otherMoves) {
            if(m.getTo().getPiece()==5 + offset) {
                return true;
            }
        }
        otherMoves = bishopMoves(k, b);
        for(Move m : otherMoves) {
            if(m.getTo().getPiece()==6 + offset) {
                return true;
            }
        }
        // canCapture never treats a king as a target, so the enemy king is found by checking the
        // eight neighbouring squares directly.
        for(int[] offsets : ALL_DIRS) {
            Square target = b.getSquare(k.getCol()+offsets[0], k.getRow()+offsets[1]);
            if(target!=null &&target.getPiece()==4+offset)
                return true;
        }
        // Pawn captures from the king's square use the king's own forward direction, which is
        // where an enemy pawn attacking it must stand.
        otherMoves = pawnCaptures(k,b,null);
        for(Move m : otherMoves) {
            if(m.getTo().getPiece()==1 + offset) {
                return true;
            }
        }
        return false;
    }

    public static ArrayList<Move> knightMoves(Square s, Board b) {
        ArrayList<Move> moves = new ArrayList<>();
        int maxCol = b.getWidth();
        int maxRow = b.getHeight();
        if(!s.isOccupied())
            return moves;


        for(int[] offset : KNIGHT_OFFSETS) {
            int col = s.getCol() + offset[0];
            int row = s.getRow() + offset[1];

            // Bounds are checked here before getSquare, where the other generators rely on it
            // returning null.
            if(col>=0 && col < maxCol && row >= 0 && row < maxRow) {
                Square target = b.getSquare(col, row);
                if((target.isOccupied() && canCapture(s.getPiece(), target.getPiece()))
                        || !target.isOccupied()){
                    moves.add(new Move(s, target));
                }
            }

        }


        return moves;
    }
}
