/*
 * Holds the app's settings and shared values as public static fields. None of them is final, so
 * any code can read or reassign them, as UrlUtils.extractBaseUrl does with baseUrl.
 */
package unnamed;

import java.util.Map;

public class AppConstants {
	public static String cookie;
	public static String saveFolder = "";
	public static String baseUrl = "";
	public static String replayUrl = "";
	public static String currentMessage;
	public static Map<String, String> requestHeaders;

	/**
	 * Action strings that tell status, finish and failure events apart; VideoListAdapter compares
	 * its current state text with the finish and fail values.
	 */
	public static String statusAction = "com.example.periscosaver.status";
	public static String finishAction = "com.example.periscosaver.finish";
	public static String failAction = "com.example.periscosaver.fail";

	/**
	 * Values stored in the video table's state column; VideoListAdapter checks each row's state
	 * against stateInProgress.
	 */
	public static String stateNew = "NEW";
	public static String stateCompleted = "COMPLETED";
	public static String stateIncompleted = "INCOMPLETED";
	public static String stateInProgress = "INPROGRESS";
	public static String stateFailed = "FAILED";
	
	public static int delayMs = 3000;
	public static String currentUserName = "";
	public static boolean isBusy = false;
	public static String lastError = "";
	public static String stateCode = "1";
	public static String schemaVersion = "1";
	public static boolean autoRetry = true; 
	
	public static String pendingTweet = "";
	public static String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.0";
	public static String logTag	 = "pod";
	
	/**
	 * These are already percent-encoded: %23 is the encoded '#'.
	 */
	public static String hashtagPeriscope = "%23periscope";
	public static String hashtagScope = "%23scope";
	
	public static String searchUrlTemplate = 
			"https://twitter.com/search?f=tweets&vertical=default&q=xqueryx&src=typd&lang=xlangx";
	public static String mobileSearchUrlTemplate = 
			"https://mobile.twitter.com/search/live?q=xqueryx&lang=xlangx";

	public static String pendingUrl 		= "";
	
	/**
	 * 15 * 1000 = 15000 milliseconds, that is 15 seconds.
	 */
	public static int searchTimeoutMs = (15 * 1000);
	public static int maxRetries = 1;
	
	public AppConstants(){		
	}
	
	
}
