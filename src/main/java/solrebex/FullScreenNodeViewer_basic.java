/*
 * Shows a full-screen summary card for one content node and opens that node when its thumbnail or
 * launch button is tapped. The constructor inflates the layout and wires both tap targets to the
 * same launch routine. setNode then fills the author, relative date, type, file info, summary and
 * thumbnail from the node and stores it for later taps. Launching picks a target by node type:
 * folder and feed screens, a video intent, or a file download. Each tap reads the node stored by
 * the latest setNode call.
 */
package solrebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.getters.FileLauncher;
import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.FolderNodeActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.RssFeedNodeActivity;
import com.ixdevio.util.ByteSizeConverter;
import com.ixdevio.util.FuzzyDate;
import com.ixdevio.util.ViewTouchFader;
import com.squareup.picasso.Picasso;

/**
 * Basic variant of the full-screen viewer with no internal navigation and no work tied to
 * visibility changes.
 */
public class FullScreenNodeViewer_basic extends FullScreenNodeViewerView {
	
	/**
	 * Holds the node from the latest setNode call; launch and isLaunchable read it, so setNode
	 * must run before any tap.
	 */
	private Node node = null;
	private TextView author;
	private TextView date;
	private TextView summary;
	private TextView fileInfo;
	private ImageView play;
	private ImageView thumb;
	private ImageView typeIcon;
	private TextView typeText;
	private TextView unknownNodeType;
	private Button launchButton;
	/**
	 * Taken from the constructor's context and used to start the folder and feed screens.
	 */
	private Activity activity;
    
	public FullScreenNodeViewer_basic(Context context) {
		this(context, null);
	}

    public FullScreenNodeViewer_basic(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view only works inside an Activity, because the cast throws for any other context.
        activity = (Activity) context;
        
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_fullscreen_basic, this, true);
        
        author = (TextView) findViewById(R.id.fs_authorInfo);
        date = (TextView) findViewById(R.id.fs_date);
        summary = (TextView) findViewById(R.id.fs_summary);
        fileInfo = (TextView) findViewById(R.id.fs_fileinfo);
        play = (ImageView) findViewById(R.id.play_button);
        thumb = (ImageView) findViewById(R.id.fs_thumb);
        
        // The thumbnail and the launch button run the same launch, so a tap on either opens the
        // node.
        thumb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				launch();
			}
		});
        ViewTouchFader.fadeViewOnTouch(thumb, 0.5f);
        
        typeIcon = (ImageView) findViewById(R.id.nodeTypeIcon);
        typeText = (TextView) findViewById(R.id.nodeTypeText);
        unknownNodeType = (TextView) findViewById(R.id.fs_unknown_type_text);
        launchButton = (Button) findViewById(R.id.fs_launchButton);
        launchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				launch();
			}
		});
    }
    

    /**
     * No playback or loading runs in this view, so becoming visible or hidden needs no action.
     */
    @Override
    public void rOnViewVisible() {
    	
    }

    @Override
    public void rOnViewNotVisible() {
    	
    }

    @Override
    public void setNode(Node node) {
        this.node = node;
        
        author.setText(node.getCreatedByUserDisplayName());
        String timestamp = node.getCreated();
        FuzzyDate fuzzyDate = new FuzzyDate();
        // The postfix is appended to the interval text, giving a relative date such as an interval
        // followed by the localized word for ago.
        fuzzyDate.setPostFix(" " + getResources().getString(R.string.ago));
        String displayTime = (String) fuzzyDate.getIntervalString_String(timestamp);
        date.setText(displayTime);
        
        typeIcon.setImageResource(node.getDefaultThumbSmall());
        typeText.setText(node.getDisplayText(false));
        
        String fileNameAndSize = "";
        // The name gets a leading space and the size a comma, so a file gives " name, size", a
        // nameless file ", size", and a size string of "0B" is left out.
        if ( ! node.getOriginalFilename().isEmpty() )
        	fileNameAndSize += " " + node.getOriginalFilename();
        String fileSize = ByteSizeConverter.getFilSizeString(node.getFileSize());
        if ( ! fileSize.equals("0B") )
        	fileNameAndSize += ", " + fileSize;
        fileInfo.setText(fileNameAndSize);
        
        summary.setText(node.getSummary());
        
        // Once laid out, cut the summary to the lines that fit and pick its alignment
        ViewTreeObserver vto = summary.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
           @Override 
           public void onGlobalLayout() { 
               ViewTreeObserver obs = summary.getViewTreeObserver(); 
               // Removing the listener first makes the trim run once per setNode, and the setText
               // below cannot trigger the listener again.
               obs.removeGlobalOnLayoutListener(this); 
               
               // Integer division counts only whole lines: a 100px view with 30px lines fits 3.
               int maxLines = summary.getHeight()/summary.getLineHeight();
               if (summary.getLineCount() > maxLines) { 
                   int lineEndIndex = summary.getLayout().getLineEnd(maxLines - 1);
                   String text = summary.getText().subSequence(0, Math.max(0, lineEndIndex - 3)) + "...";
                   summary.setText(text); 
               } 
               
               // A summary of one line is centred, and a longer one is left-aligned.
               if ( summary.getLineCount() == 1 )
               	summary.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
               else
               	summary.setGravity(Gravity.LEFT | Gravity.TOP);
           } 
        });         
        
        // Types that launch can handle get the button; any other type shows the unknown-type text
        // instead.
        if ( isLaunchable() ) {
        	launchButton.setVisibility(View.VISIBLE);
        	unknownNodeType.setVisibility(View.GONE);
        } else {
        	unknownNodeType.setVisibility(View.VISIBLE);
        	launchButton.setVisibility(View.GONE);
        }
        
        // The play overlay appears only on video nodes that have a real thumbnail image. INVISIBLE
        // keeps its layout space.
        if( node.getType() == Node.VIDEO_TYPE && ! node.getAbsoluteImageUrl().isEmpty() ) { 
        	play.setVisibility(View.VISIBLE);
        } else {
        	play.setVisibility(View.INVISIBLE);
        }
        
        // A remote image is cropped to the thumbnail size; without one, the type's large default
        // drawable is shown.
        if ( ! node.getAbsoluteImageUrl().isEmpty() ) {
        	Picasso.with(getContext()).load(node.getAbsoluteImageUrl())
      		.resizeDimen(R.dimen.leaf_item_thumbnail_size, R.dimen.leaf_item_thumbnail_size)
      		.centerCrop()
      		.into(thumb);
        } else {
        	Picasso.with(getContext())
	 		.load(node.getDefaultThumbLarge())
	 		.into(thumb);
        }
        
    }
    
    /**
     * Lists exactly the types that have a case in launch, which controls whether the launch button
     * is shown.
     */
    private boolean isLaunchable() {
    	
    	return ( node.getType() == Node.FEED_TYPE
    		    ||
    		 node.getType() == Node.FOLDER_TYPE
		    ||
    		 node.getType() == Node.PDF_TYPE
		    ||
    		 node.getType() == Node.VIDEO_TYPE
		    ||
    		 node.getType() == Node.FILE_TYPE
    		 );
    }
    
    private void launch() {
		
    	// Other node types fall into the empty default, so a thumbnail tap on them does nothing.
    	switch( node.getType() ) {
    	
    	case Node.FOLDER_TYPE:
    		FolderNodeActivity.ActivityLauncher launcher = FolderNodeActivity.getLauncher(node.getScid());
			launcher.setTitle(node.getTitle()).launch(activity);    		
			break;
    	
    	case Node.VIDEO_TYPE: 
    		String url = node.getAbsoluteContentUrl();    		
    		Uri uri = Uri.parse(url);
    		String host = uri.getHost();
    		// Content on the own or the storage host is opened as mp4 video
    		if ( host.contains("ixdevio") || host.contains("amazonaws") ) {
    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);				
				intent.setDataAndType(uri, "video/mp4"); 
				((Activity) getContext()).startActivity(intent);
    		} else
    			((Activity) getContext()).startActivity(new Intent(Intent.ACTION_VIEW, uri)); 
    		break;
    		
    	case Node.FEED_TYPE: 
    		RssFeedNodeActivity.ActivityLauncher rssLauncher = RssFeedNodeActivity.getLauncher(node.getScid());
    		rssLauncher.setTitle(node.getTitle()).launch(activity);    		
			break;
    		
    	// PDF and generic file nodes take the same path, a FileLauncher run on the content URL
    	// with the original file name and title.
    	case Node.PDF_TYPE:
    		url = node.getAbsoluteContentUrl();
			FileLauncher fl = new FileLauncher(getContext(), url, false, 
																node.getOriginalFilename(), 
																node.getTitle());
			fl.execute();
			break;
    		
    	case Node.FILE_TYPE:
			url = node.getAbsoluteContentUrl();
			FileLauncher fl1 = new FileLauncher(getContext(), url, false, 
																node.getOriginalFilename(), 
																node.getTitle());
			fl1.execute();
			break;
    		
    	default : 
    		
    	}
		
	}

	@Override
	public boolean canGoBack() {
		// With no internal history, back presses are never consumed here.
		return false;
	}

	@Override
	public void goBack() {
	}
    
}
