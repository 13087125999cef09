/*
 * Pulls URLs out of shared intents and free text, and recognises broadcast links on the
 * periscope.tv and pscp.tv hosts, saving their host into AppConstants.baseUrl. extractUrls splits
 * text on whitespace, trims punctuation from each token and normalises it. Results are collected
 * in a set, so duplicates collapse.
 */
package unnamed;

import android.content.Intent;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
	/**
	 * Prefers the intent's data URI. Otherwise it takes one URL from EXTRA_TEXT, chosen in no set
	 * order because it comes from a set. Returns "" if there is neither, or if the text holds
	 * no URL-like token.
	 */
	public static String extractUrl(Intent intent){
		String url = "";
		
		if (intent.getData() != null)
			url = intent.getData().toString();
		else if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {			
			String[] ar = extractUrls(intent.getStringExtra(Intent.EXTRA_TEXT));
			if (ar.length > 0 ) {
				url = ar[0];
			} else{
				url = "";
			}
		}
		
		return url;
	}
	
	
	public static boolean trySetBaseUrl(String url){
		boolean success = false;

		if (url !=null ) {
			String regex = "https?://(?:www\\.)?(?:periscope|pscp)\\.tv/[^/]+/(?<id>[^/?#]+)";

			Pattern pattern;
			Matcher matcher;

			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(url);
			if (matcher.find()) 
			{
				extractBaseUrl(url);
				success = true;
			}			
		}


		return success;
	}
	
	public static String extractBaseUrl(String url){
		return AppConstants.baseUrl = "https://" + url.replaceFirst("https?://", "").split("/")[0];
	}
	
    public static String[] extractUrls(final String text) {
        final HashSet<String> set = new HashSet<String>();

        if (text != null) {
            final String[] tokens = text.split("\\p{Space}");

            for (String token : tokens) {
                token = trimPunctuation(token);

                if (token.length() == 0) {
                    continue;
                }

                if (token.matches(".+://.+")) {
                    set.add(stripSchemePrefix(token));
                } else if (token.matches(".+\\..+")) {
                    final String url = "http://" + token;
                    set.add(url);
                }
            }
        }

        final String[] linkArray = new String[set.size()];
        return set.toArray(linkArray);
    }

    public static String stripSchemePrefix(final String url) {
        int index = url.indexOf("://");

        if (index >= 0) {
            for (int i = index - 1; i >= 0; --i) {
                String c = url.substring(i, i + 1);

                if (!c.matches("\\p{L}")) {
                    index = i + 1;
                    break;
                }

                index = 0;
            }
        } else {
            index = 0;
        }

        return url.substring(index, url.length());
    }

    public static String trimPunctuation(String word) {
        if (word != null && word.length() >= 1) {
            // Strips Unicode separators and punctuation from both ends, including slashes and
            // brackets: "(pscp.tv/u/1/)," becomes "pscp.tv/u/1". A null or empty word is returned
            // unchanged.
            while (word.length() > 0
                    && word.substring(0, 1).matches("[\\p{Z}\\p{P}]")) {
                word = word.substring(1);
            }

            while (word.length() > 0
                    && word.substring(word.length() - 1, word.length()).matches(
                            "[\\p{Z}\\p{P}]")) {
                word = word.substring(0, word.length() - 1);
            }
        }

        return word;
    }
}
