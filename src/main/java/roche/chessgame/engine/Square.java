/*
 * A board square that is also the view drawing it: it holds its column and row, the piece code on
 * it and the matching FEN letter. setPiece changes the code, the image and the letter together,
 * and the background setters switch between drawable resources for the highlight states.
 */
package roche.chessgame.engine;

import android.content.Context;
import android.widget.ImageView;

import roche.chessgame.R;

/**
 * A single square in a chessgame
 */
public class Square extends ImageView {
    /**
     * Column and row stay 0 until setPosition is called; the label lookups need both in the range
     * 0 to 7.
     */
    private int col; //The column of the board this square is found at.
    private int row; //The square's row
    private static String[] fileLabels = new String[]{"a","b","c","d","e","f","g","h"};
    private static String[] rankLabels = new String[]{"1","2","3","4","5","6","7","8"};
    /**
     * Piece code: 0 is empty, 1 to 6 are white and 7 to 12 are black.
     */
    private int piece;
    /**
     * FEN letter for the piece: upper case for white, lower case for black, '-' when empty.
     */
    private char fenChar;


    public Square(Context context) {
        super(context);
        reset();
    }

    /**
     * Resets only the fields; the image is set only by setPiece.
     */
    private void reset() {
        fenChar = '-';
        piece = 0;
    }

    public void setPosition(int col, int row) {
        this.col = col;
        this.row = row;
    }
    public boolean isOccupied() {
        return piece != 0;
    }

    public void setAccentBackground() {
        setBackgroundResource(R.drawable.accent);
    }

    public void setSelectedBackground() {
        setBackgroundResource(R.drawable.accent_selected);
    }

    public void setEmptyBackground() {
        setBackgroundResource(R.drawable.empty);
    }

    public int getCol() {
        return col;
    }
    /**
     * Column 4 gives "e".
     */
    public String getFenCol() {
        return fileLabels[col];
    }

    public char getFenPiece() {
        return fenChar;
    }
    /**
     * Row 1 gives "2", since rows count from 0.
     */
    public String getFenRow() {
        return rankLabels[row];
    }

    public int getPiece() {
        return piece;
    }

    public int getRow() {
        return row;
    }

    /**
     * The code is stored as given; a code outside 1 to 12 falls to default and shows the empty
     * image with '-', yet still counts as occupied because it is non-zero.
     */
    public void setPiece(int piece) {
        this.piece = piece;
        switch (piece) {
            default:
                setImageResource(R.drawable.empty);
                fenChar = '-';
                break;
            case 1:
                setImageResource(R.drawable.w_pw);
                fenChar = 'P';
                break;
            case 2:
                setImageResource(R.drawable.w_qu);
                fenChar = 'Q';
                break;
            case 3:
                setImageResource(R.drawable.w_kn);
                fenChar = 'N';
                break;
            case 4:
                setImageResource(R.drawable.w_kg);
                fenChar = 'K';
                break;
            case 5:
                setImageResource(R.drawable.w_rk);
                fenChar = 'R';
                break;
            case 6:
                setImageResource(R.drawable.w_bs);
                fenChar = 'B';
                break;
            case 7:
                setImageResource(R.drawable.b_pw);
                fenChar = 'p';
                break;
            case 8:
                setImageResource(R.drawable.b_qu);
                fenChar = 'q';
                break;
            case 9:
                setImageResource(R.drawable.b_kn);
                fenChar = 'n';
                break;
            case 10:
                setImageResource(R.drawable.b_kg);
                fenChar = 'k';
                break;
            case 11:
                setImageResource(R.drawable.b_rk);
                fenChar = 'r';
                break;
            case 12:
                setImageResource(R.drawable.b_bs);
                fenChar = 'b';
                break;
        }
    }
}
