// Stand-in for the ffmpeg Android library, which is not served: it runs Debian's ffmpeg binary as a
// process with the given arguments and reports back on the main looper.
package unnamed;

public interface FfmpegListener {
    void onStart();

    void onProgress(String message);

    void onSuccess(String message);

    void onFailure(String message);

    void onFinish();
}
