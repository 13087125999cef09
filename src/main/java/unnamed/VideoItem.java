/*
 * Holds one broadcast's details as plain public fields with no behaviour of its own. Tests compare
 * state with the AppConstants state values and read outputPath as the saved file's full path.
 */
package unnamed;

/**
 * One broadcast on its way from a link to a saved file, and one row of the video table.
 */
public class VideoItem {
	public String mediaId;
	public String broadcastId;
	public String periscopeUrl;
	public String origin;
	public String username;
	public String userId;
	public String tweetText;
	public String imageUrl;
	public String cookie;
	public String hlsUrl;
	public String replayUrl;
	public String downloadUrl;
	public String outputPath;
	public String state;
	public boolean isReplay;
	public boolean isOffline;
}
