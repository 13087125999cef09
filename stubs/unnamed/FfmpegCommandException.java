// Stand-in for the ffmpeg Android library, which is not served: it runs Debian's ffmpeg binary as a
// process with the given arguments and reports back on the main looper.
package unnamed;

public class FfmpegCommandException extends Exception {
    public FfmpegCommandException(String message) {
        super(message);
    }
}
