/*
 * Gets the computer's move by running a UCI engine process on a background thread. The difficulty
 * picks a skill level, search depth and minimum delay. doInBackground posts an EngineStopTask for
 * that delay, does the UCI handshake, sends the game's FEN and a depth search, and reads output
 * until a bestmove line maps to a legal Move. It then waits for the stopped flag before returning.
 * onPostExecute hands the move to ChessGame.onMoveMade.
 */
package roche.chessgame.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

public class EngineSearchTask extends AsyncTask<Void, Void, Move> {
  private ChessGame game;
  private int delayMs;
  private int searchDepth;
  private int skillLevel;
  private Handler handler;
  /**
   * Volatile because EngineStopTask sets it on the handler's thread while doInBackground polls it
   * on the worker thread.
   */
  volatile boolean stopped;
  EngineProcess engine;
  
  public EngineSearchTask(ChessGame chessGame, int difficulty, Context context) {
    game = chessGame;
    handler = new Handler();
    engine = new EngineProcess(context);
    stopped = false;
    // For example, difficulty 3 gives skill 6, depth 6 and 1500 ms; any value other than 0 to 8
    // takes the strongest settings.
    switch(difficulty) {
      case 0:
        skillLevel = 0;
        searchDepth = 1;
        delayMs = 1000;
        break;
      case 1:
        skillLevel = 2;
        searchDepth = 2;
        delayMs = 1000;
        break;
      case 2:
        skillLevel = 4;
        searchDepth = 4;
        delayMs = 1250;
        break;
      case 3:
        skillLevel = 6;
        searchDepth = 6;
        delayMs = 1500;
        break;
      case 4:
        skillLevel = 8;
        searchDepth = 8;
        delayMs = 1750;
        break;
      case 5:
        skillLevel = 10;
        searchDepth = 10;
        delayMs = 2000;
        break;
      case 6:
        skillLevel = 12;
        searchDepth = 12;
        delayMs = 2250;
        break;
      case 7:
        skillLevel = 14;
        searchDepth = 14;
        delayMs = 2500;
        break;
      case 8:
        skillLevel = 17;
        searchDepth = 16;
        delayMs = 2750;
        break;
      default:
        skillLevel = 20;
        searchDepth = 100;
        delayMs = 3000;
        break;
    }
  }
  
  private Move parseBestMove(String out) {
    Move result = null;
    // A UCI result line reads "bestmove <move> ...", so token 1 is the move text; any other line
    // yields null and reading goes on.
    if(out.startsWith("bestmove")) {
      String[] moves = out.split(" ");
      result = game.findLegalMove(moves[1]);
    }
    return result;
  }
  
  private void initEngine() {
    engine.sendCommand("uci");    
    // Lines before uciok are skipped; the loop also ends if the process stops running.
    while(engine.isRunning()) {
      String inLine = engine.readLine();
      if(inLine != null && inLine.equals("uciok")) {
        break;
      }
    }
    engine.sendCommand("setoption name Skill Level value " + skillLevel);
    // isready is sent after the skill option, so readyok confirms the engine has taken the option
    // before the new game starts.
    engine.sendCommand("isready");
    while(engine.isRunning()) {
      String inLine = engine.readLine();
      if(inLine != null && inLine.equals("readyok")) {
        break;
      }      
    }
    engine.sendCommand("ucinewgame");
    // The FEN includes the half-move clock and full-move number from the game.
    engine.sendCommand("position fen " + game.getGameFen());
  }
  
  @Override
  protected Move doInBackground(Void... params) {
    Move cpuMove = null;
    
    // Stop the search after the delay set for this difficulty
    handler.postDelayed(new EngineStopTask(this), delayMs);
    
    engine.start();
    initEngine();
    engine.sendCommand("go depth " + searchDepth);

    // Read engine output until a best move arrives
    while(engine.isRunning()) {
      String inLine = engine.readLine();
      
      // Checks each line readLine returns until it gives null, then the outer loop reads again
      // while the engine runs.
      while(inLine != null) {        
        Move move = parseBestMove(inLine);
        if(move != null) {
          cpuMove = move;
          break;
        }
        inLine = engine.readLine();
      }
      
      if(cpuMove != null) {
        engine.stop();
        break;
      }
    }
    
    // Holds the result until the stop timer fires, so a quick engine reply is still shown only
    // after delayMs.
    while(!stopped) {
      try {
        Thread.sleep(50);
      } catch(InterruptedException ex) {
        ex.printStackTrace();
      }
    }
    return cpuMove;
  }
  
  @Override
  protected void onPostExecute(Move result) {
    // Runs on the UI thread; true asks for the slide animation.
    game.onMoveMade(result, true);
  }
}
