// Stand-in for the ffmpeg Android library, which is not served: it runs Debian's ffmpeg binary as a
// process with the given arguments and reports back on the main looper.
package unnamed;

public interface FfmpegLoadListener {
    void onStart();

    void onSuccess();

    void onFailure();

    void onFinish();
}
