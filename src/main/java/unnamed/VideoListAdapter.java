/*
 * Feeds a ListView with saved broadcasts, one row per VideoItem, showing the thumbnail, tweet text
 * and output path, plus a blinking record icon while a row is in progress. Each row's menu button
 * opens a dialog. For a row in progress it can stop the running FfmpegManager job, and for any
 * other row it can delete the record from VideoDatabaseHelper and from this list. In both cases it
 * can also show the file path. The adapter keeps its own copy of the list, so removals here do not
 * touch the caller's list.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import com.od.periscope.OApplication;
import com.od.periscope.R;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends BaseAdapter 
{
	 
	Activity activity;
	List<VideoItem> videos = new ArrayList<VideoItem>();
	private LayoutInflater inflater;
    Context context;
    AQuery imageLoader;
    
    public VideoListAdapter( Context context, Activity activity, List<VideoItem> videos) 
    {
    	this.setVideos(videos);
    	this.activity = activity;       
    	inflater 	= LayoutInflater.from(context);
    	this.context = context;    	
	}
 
    private void showRowMenu(final VideoItem video, final int position){ 
        String[] items;
        
        // A row in progress offers Stop in place of Remove; the second item shows the path in both
        // cases.
        if (video.state.equals(AppConstants.stateInProgress))
            items = new String[]{ context.getString(R.string.stop), context.getString(R.string.showfilepath)  };
        else   
            items = new String[]{ context.getString(R.string.remove), context.getString(R.string.showfilepath)  };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0){
                	
                	if (video.state.equals(AppConstants.stateInProgress)){
                		// Stops only when FfmpegManager reports that it is running; the row's
                		// state field is not changed here.
                		if (FfmpegManager.getInstance(context).isRunning()) {
                			FfmpegManager.getInstance(context).stop();
                			notifyDataSetChanged();
                		}
                		
                	}else{
	                	// Removal is keyed by broadcastId, so every row sharing that id is deleted.
	                	new VideoDatabaseHelper(context).deleteByPcpId(video.broadcastId);
	                	// Removes only this item from the adapter's copy, even though the database
	                	// delete may hit several rows.
	                	videos.remove(video);
	                	notifyDataSetChanged();
                	}
                }

                if (which == 1)
                	Toast.makeText(context, video.outputPath, Toast.LENGTH_LONG).show();
            }
        });

        builder.show();


        
    }
    
	public List<VideoItem> getVideos() {
		return videos;
	}

	public VideoItem getVideo(final int i) {
		final List<VideoItem> items = getVideos();
		return items.get(i);
	}

	/**
	 * Copies the entries into a new list, so later removals never change the caller's list.
	 */
	public void setVideos(List<VideoItem> videos) {
		this.videos = new ArrayList<VideoItem>();
		this.videos.addAll(videos);
		notifyDataSetChanged();
	}
	
	
    
    @Override
    public int getCount() 
    {
        return videos.size();
    }
 
    @Override
    public Object getItem(int location) {
        return getVideo(location);
    }
 
    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when rows above are removed.
        return position;
    }
 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) 
    {

        ViewHolder holder;
        final VideoItem video = getVideo(position);

        // A new row view gets a fresh holder. A recycled one reuses the holder stored as its tag
        // at the end of getView.
        if (convertView == null) {
            // inflate the layout
            convertView = inflater.inflate(R.layout.download_row, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.mname);
            holder.iconView = (ImageView) convertView.findViewById(R.id.uicon);

            holder.progressView = (ImageView) convertView.findViewById(R.id.progressBar12);

            holder.menuView = (ImageView) convertView.findViewById(R.id.dotmenu);

        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();

        }
 
       	holder.progressView.setImageResource(R.drawable.ic_record);
        if (imageLoader == null)
            imageLoader = new AQuery(context);
        // AQuery is created on first bind and reused for every later thumbnail.
        imageLoader.id(holder.iconView).image(video.imageUrl, false, true, 0, 0, null, 0, 0.0F);

        String displayedText = video.tweetText + "\n\n" + video.outputPath;
        
        // For a row in progress, a non-empty OApplication.currentState replaces the text. If it
        // equals the finish or fail action string, only the tweet text is shown. An empty
        // currentState keeps tweet text plus path.
        if (video.state.equals(AppConstants.stateInProgress) && OApplication.currentState!= null){
            if (!OApplication.currentState.isEmpty())
                displayedText = OApplication.currentState;

            if (OApplication.currentState.equals(AppConstants.failAction) || OApplication.currentState.equals(AppConstants.finishAction))
                displayedText = video.tweetText;

        }

        if (video.state.equals(AppConstants.stateInProgress)) {
	    	   holder.progressView.setVisibility(View.VISIBLE);
	           // The blink animation is loaded and started anew on every bind of a row in
	           // progress.
	           holder.blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);
	           holder.progressView.startAnimation(holder.blinkAnimation);
               
        } else {
        	// A recycled view may still be blinking from an earlier row, so the animation is reset
        	// and cleared before the icon is hidden.
        	if (holder.blinkAnimation != null) {
        		holder.blinkAnimation.reset();
        		holder.blinkAnimation.cancel();
        	}
        	
        	holder.progressView.clearAnimation();
        	try {
        		holder.progressView.setAnimation(null);
        	}catch(Exception e) {}
	    	   
	       holder.progressView.setVisibility(View.INVISIBLE);
           
        }

        // Set on every bind so the menu acts on the video now shown, not on the one a recycled
        // view last held.
        holder.menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRowMenu(video, position);

            }
        });

        holder.nameView.setText(displayedText);
        convertView.setTag(holder);
        
        
        return convertView;
    }
    
    static class ViewHolder {
    	Animation blinkAnimation;
        TextView nameView;
        ImageView iconView;
        ImageView progressView;
        ImageView menuView;
    }
 
    /**
     * Adds a debug log line under AppConstants.logTag each time the list is refreshed.
     */
    @Override
    public void notifyDataSetChanged() 
    {
        super.notifyDataSetChanged();
    	Log.d(AppConstants.logTag, "notifyDataSetChanged");
    }
}
