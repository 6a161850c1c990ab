package roche.chessgame.engine;

import java.io.IOException;

/**
 * Reads across the engine process's error log: spam that it
 * needs to have drained.
 */
class EngineErrorDrainer implements Runnable {
    final EngineProcess engine; //engine whose error stream is drained


    EngineErrorDrainer(EngineProcess engine) {
        this.engine = engine;
    }

    /**
     * Reads the engine's error stream til it has nothing left
     */
    @Override
    public void run() {
        byte[] buffer = new byte[128];
        Process process;
        // Reads one byte at a time and stops at end of stream, on a read error, or once process is
        // cleared or the thread is interrupted. Those last two are checked only between reads.
        while((process = engine.process)!=null && ! Thread.currentThread().isInterrupted()) {
            int amount;
            try {
                amount = process.getErrorStream().read(buffer, 0, 1);
                if(amount < 0) {
                    break;
                }
            } catch (IOException e) {
                break;
            }
        }
    }
}
