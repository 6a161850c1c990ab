package roche.chessgame.engine;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Represents a running instance of stockfish in the native code layer.
 */
public class EngineProcess {
    /**
     * Reads the output produced by the engine
     */
    private BufferedReader reader;

    /**
     * String path to the executable program
     */
    private String enginePath;

    /**
     * Represents the engine running natively
     */
    Process process;

    /**
     * Thread that clears out the error output produced by engine process
     */
    private Thread readerThread;


    public EngineProcess(Context context) {
        // The executable is placed in the parent of the app's files directory.
        String filesPath = context.getApplicationContext().getFilesDir().getParentFile().getPath();
        process = null;
        readerThread = null;
        reader = null;
        enginePath = filesPath + "/stockfish6"; //find executable name
        File engineFile = new File(enginePath); //Create a new file to hold stuff in
        try {
            // Runs on every construction; FileOutputStream truncates, so any earlier copy is
            // replaced.
            copyAsset(engineFile, context); //populate file with one stored in assets
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Passing false for ownerOnly grants a permission to all users; write is cleared for all,
        // then given back to the owner alone.
        engineFile.setExecutable(true, false); //Make executable
        engineFile.setWritable(false,false);
        engineFile.setWritable(true);
        engineFile.setReadable(true,false);

    }


    /**
     * Copies in 8 KB chunks; read returns -1 at the end of the asset, which ends the loop.
     */
    private synchronized void copyAsset(File target, Context context) throws IOException {
        target.createNewFile();

        InputStream inputStream = context.getAssets().open("stockfish6"); //holds engine executable
        OutputStream outputStream = new FileOutputStream(target);
        try {                                  //copies one to the other
            byte[] buffer = new byte[8192];
            for(;;){
                int read = inputStream.read(buffer);
                if(read<=0)
                    break;
                outputStream.write(buffer, 0, read);
            }
        } finally {
            if(inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            if(outputStream != null)
                try {
                    outputStream.close();
                } catch(IOException ignored) {
                }
        }

    }


    /**
     * Starts the engine process so that it will be be ready to recieve commands. Starts a new
     * thread for processing error streams (clearing out the error logs)
     */
    public void start() {
        try {
            // Relies on the copy from the constructor; if exec fails, the error is logged and
            // process stays null.
            process = Runtime.getRuntime().exec(enginePath);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);

            // The error stream is drained on its own thread so a full error pipe cannot stall the
            // engine.
            readerThread = new Thread(new EngineErrorDrainer(this)); //starts new error drainer
            readerThread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends a command to the engine from this program
     * @param command The command line to send, without the trailing newline
     */
    public synchronized void sendCommand(String command) {
        // The engine reads commands line by line, so each needs its terminating newline.
        String line = command + "\n";
        try {
            // A local copy, so a stop() that clears the field mid-call cannot cause a null
            // dereference; with no process the command is dropped.
            Process current = process;
            if(current!=null) {
                current.getOutputStream().write(line.getBytes());
                // The stream is buffered, so flush to hand the command to the engine now.
                current.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return Next line in the reader, or null at the end of the stream or on a read error
     */
    public String readLine() {
        String ret = null;
        try {
            // Blocks until the engine prints a line. Call only after start(), since reader is null
            // before then.
            ret = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Only reflects that start set process and stop has not cleared it, not whether the process is
     * alive.
     */
    public boolean isRunning() {
        return process!=null;
    }

    public void stop() {
        // quit must go out before process is cleared, because sendCommand drops commands when
        // process is null.
        sendCommand("quit");
        if(process != null) {
            process.destroy();
        }
        // Clearing process also ends the drainer's loop.
        process = null;
        if(readerThread != null)
            readerThread.interrupt();
        if(reader!=null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



}
