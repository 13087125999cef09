// Stand-in for the ffmpeg Android library, which is not served: it runs Debian's ffmpeg binary as a
// process with the given arguments and reports back on the main looper.
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the ffmpeg binary at a fixed path as a child process on its own thread, one run at a time,
 * and posts every listener callback to the main looper. Output is split into lines at carriage
 * returns and newlines, and only exit code zero counts as success.
 */
public class FfmpegManager {
    static final String BINARY = "/usr/bin/ffmpeg";

    private static FfmpegManager instance;

    private volatile Process process;
    private volatile boolean running;

    public static synchronized FfmpegManager getInstance(Context context) {
        if (instance == null) {
            instance = new FfmpegManager();
        }
        return instance;
    }

    public void load(final FfmpegLoadListener listener) throws FfmpegLoadException {
        if (!new File(BINARY).canExecute()) {
            throw new FfmpegLoadException(BINARY + " is missing");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onSuccess();
                listener.onFinish();
            }
        });
    }

    public synchronized void execute(String[] cmd, final FfmpegListener listener) throws FfmpegCommandException {
        if (running) {
            throw new FfmpegCommandException("ffmpeg is already running");
        }
        List<String> command = new ArrayList<>();
        command.add(BINARY);
        command.addAll(Arrays.asList(cmd));
        final ProcessBuilder builder = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectInput(new File("/dev/null"));
        running = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                int exitCode = -1;
                try {
                    process = builder.start();
                    readLines(process, output, listener);
                    exitCode = process.waitFor();
                } catch (IOException | InterruptedException e) {
                    output.append(e).append('\n');
                }
                final boolean success = exitCode == 0;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Idle again before the callbacks, so they may start the next run.
                        process = null;
                        running = false;
                        if (success) {
                            listener.onSuccess(output.toString());
                        } else {
                            listener.onFailure(output.toString());
                        }
                        listener.onFinish();
                    }
                });
            }
        }, "ffmpeg").start();
    }

    // ffmpeg ends its progress lines with \r and its other lines with \n.
    private void readLines(Process process, StringBuilder output, final FfmpegListener listener) throws IOException {
        Reader reader = new InputStreamReader(process.getInputStream());
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c != '\r' && c != '\n') {
                line.append((char) c);
                continue;
            }
            if (line.length() > 0) {
                final String message = line.toString();
                output.append(message).append('\n');
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(message);
                    }
                });
                line.setLength(0);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isBusy() {
        return running;
    }

    public void stop() {
        Process current = process;
        if (current != null) {
            current.destroy();
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
