/*
 * Runs after the search delay: marks the task stopped and sends the engine "stop".
 */
package roche.chessgame.engine;

class EngineStopTask implements Runnable {
  final EngineSearchTask task;
  
  EngineStopTask(EngineSearchTask t) {
    task = t;
  }
  
  public void run() {
    task.stopped = true;
    task.engine.sendCommand("stop");
  }
}
