/*
 * Records one chess move between two board squares, with what goes along with it: the piece code
 * that stood on the destination when the move was built, a promotion piece, the rook's squares for
 * a castle, and the square a two-step pawn push skips over. Moves come either from the square
 * constructor, with the extra parts added later through the setters, or from a JSON object written
 * by toJson, and the two must share the same key names. animate slides the destination square's
 * view in from the source square.
 */
package roche.chessgame.engine;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class representing a single chess move
 */
public class Move {
    /**
     * Set by the square constructor when a pawn reaches the far row, and by the JSON constructor
     * when the stored promotion piece is non-zero; setPromotionPiece leaves it as it is.
     */
    private boolean promotion; //Does this move create a promotion?
    private Square from;
    private Square to;
    /**
     * Piece code to promote to; the JSON constructor reads 0 as no promotion.
     */
    private int promotionPiece;
    /**
     * Piece code found on the destination when the move was built, 0 when that square was empty.
     */
    private int capped; //What piece was on the ending square?

    private Square rookFrom; //Information regarding a rook move from a castling
    private Square rookTo;
    private boolean hasRookMove;

    /**
     * Square a two-step pawn push passes over, which pawnCaptures accepts as a capture target;
     * only meaningful while hasEnPassant is true.
     */
    private Square enPassant;
    private boolean hasEnPassant;

    public Move(Square initialSquare, Square finalSquare) {
        from = initialSquare;
        to = finalSquare;
        promotion = false;
        hasEnPassant = false;
        hasRookMove = false;
        // Read at construction, so it keeps the piece that stood there then, even after the board
        // changes.
        capped = finalSquare.getPiece();
        // && binds tighter than ||, so this is a white pawn (1) reaching row 7, or a black pawn
        // (7) reaching row 0.
        if(initialSquare.getPiece()==1 && finalSquare.getRow() == 7 || initialSquare.getPiece()==7 && finalSquare.getRow()==0) {
            promotion = true;
        }
    }

    public Move(JSONObject o, Board board) {
        try {
            // getSquare takes column then row. The keys mirror toJson, with epCol and fromRkCol
            // marking the optional parts; if a required key is missing, the JSONException stops
            // reading there and the later fields keep their defaults.
            to = board.getSquare(o.getInt("toCol"), o.getInt("toRow"));
            from = board.getSquare(o.getInt("fromCol"), o.getInt("fromRow"));
            if(o.has("epCol")) {
                enPassant = board.getSquare(o.getInt("epCol"), o.getInt("epRow"));
                hasEnPassant = true;
            }
            if(o.has("fromRkCol")) {
                rookFrom = board.getSquare(o.getInt("fromRkCol"), o.getInt("fromRkRow"));
                rookTo = board.getSquare(o.getInt("toRkCol"), o.getInt("toRkRow"));
                hasRookMove = true;
            }
            promotionPiece = o.getInt("promotionPiece");
            if(promotionPiece != 0) {
                promotion = true;
            }
            capped = o.getInt("capped");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes each square as a column/row pair, and adds the en passant and rook keys only when
     * their flags are set, so the JSON constructor's has() tests rebuild the same flags.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("toCol", to.getCol());
            o.put("toRow", to.getRow());
            o.put("fromCol", from.getCol());
            o.put("fromRow", from.getRow());


            if(hasEnPassant) {
                o.put("epCol", enPassant.getCol());
                o.put("epRow", enPassant.getRow());
            }

            if(hasRookMove) {
                o.put("fromRkCol", rookFrom.getCol());
                o.put("fromRkRow", rookFrom.getRow());
                o.put("toRkCol", rookTo.getCol());
                o.put("toRkRow", rookTo.getRow());

            }
            o.put("promotionPiece", promotionPiece);
            o.put("capped", capped);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }


    public void setPromotionPiece(int promotionPiece) {
        this.promotionPiece = promotionPiece;
    }


    public void setEnPassant(Square enPassant) {
        hasEnPassant = true;
        this.enPassant = enPassant;
    }

    /**
     * For a castle, the king's Move also carries the rook's start and end squares.
     */
    public void setRookMove(Square rookStart, Square rookEnd) {
        hasRookMove = true;
        rookFrom = rookStart;
        rookTo = rookEnd;
    }

    public void animate() {
        // Offsets are source minus destination, so the destination view starts where the piece
        // came from and slides to rest at zero offset; for dX 30 and dY 40 the distance, and so
        // the duration, is 50 ms.
        float dX = from.getX()-to.getX();
        float dY = from.getY()-to.getY();


        //Duration in milliseconds equals the distance travelled in pixels
        long distance = Math.round(Math.sqrt(Math.pow(dX, 2.0)+Math.pow(dY, 2.0)));
        TranslateAnimation a = new TranslateAnimation(dX,0,dY,0);
        a.setDuration(distance);
        a.setInterpolator(new AccelerateDecelerateInterpolator());

        // Clearing first cancels any animation still running on this view before the new one
        // starts.
        to.clearAnimation();
        to.startAnimation(a);
    }

    public boolean hasEnPassant(){
        return hasEnPassant;
    }

    public boolean hasRookMove() {
        return  hasRookMove;
    }

    public boolean isCapped() {
        return capped!=0;
    }

    public Square getRookFrom() {
        return rookFrom;
    }

    public Square getRookTo() {
        return rookTo;
    }



    public Square getEnPassant() {
        return enPassant;
    }

    public int getPromotionPiece() {
        return promotionPiece;
    }
    public boolean isPromotion() {
        return promotion;
    }

    public int getCapped() {
        return capped;
    }


    public Square getTo() {
        return to;
    }

    public Square getFrom() {
        return from;
    }


}
