/*
 * Downloads a file on a background thread, copies it into the app's shared_files folder on
 * external storage, then on the UI thread offers it to other apps through a share or open chooser.
 * onPreExecute attaches a downloading progress dialog when the context is an Activity.
 * doInBackground fetches the file through IxdevioServer with the cache allowed and does the copy.
 * onPostExecute calls fileIsHere, which dismisses the dialog or broadcasts FILE_DOWNLOADED, then
 * picks a MIME type and starts the chooser. Fields set in the background, sharedFilePath and
 * successfullyCopiedFile, carry the copy outcome to that UI step.
 */
package com.ixdevio.getters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.mediagetters.MediaType;
import com.ixdevio.ixdevio.lib.ProgressSpinnerDialogFragment;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.FileUtils;
import com.ixdevio.util.IxdevioServer;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

/**
 * takes in a file url and pops up some sort of progress for downloading the file
 * then we try to figure out what to do with your properly downloaded file
 */
public class FileLauncher extends AsyncTask<Void, Void, File>{

	//broadcast action sent when the download is done and no progress dialog was found
	public static final String FILE_DOWNLOADED = "file_downloaded";

	/**
	 * When set through setFinishesActivity, the context is cast to Activity and finished after the
	 * chooser starts, so this needs an Activity context.
	 */
	private boolean finishActivity = false;
	private String sharedFilePath = "";
	private String originalFileName = "";
	private String nodeTitle = "";
	/**
	 * Starts true and is cleared only by a failure in copyCacheFileToShareDirectory; fileIsHere
	 * reads it to choose the error path.
	 */
	private boolean successfullyCopiedFile = true;
	/**
	 * Only suppresses the handling after the download in fileIsHere; the download itself keeps
	 * running.
	 */
	private boolean downloadCanceled = false;
	private ProgressSpinnerDialogFragment frag = null;
	private final String fileUrl;
	private Context context;
	//when true sharing the file else opening the file
	private boolean shareFile;


	public FileLauncher(Context context, String fileUrl, boolean shareFile, String originalFileName, String nodeTitle) {
		super();
		this.context = context;
		this.fileUrl = fileUrl;
		this.shareFile = shareFile;
		this.originalFileName = originalFileName;
		this.nodeTitle = nodeTitle;
	}

	/**
	 * Lets a recreated Activity replace the context, so later UI work goes to the live one.
	 */
	public void setActivity(Activity context) {
		this.context = context;
	}

	public void setFinishesActivity() {
		finishActivity = true;
	}

	public void cancelDownload(){
		downloadCanceled = true;
	}

	@Override
	protected File doInBackground(Void... voids)
	{
		return downloadFile();
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Reuses an existing dialog tagged downloading, such as one restored after rotation,
		// instead of showing a second one.
		if (context instanceof Activity)
		{
			if (((Activity) context).getFragmentManager().findFragmentByTag("downloading") != null)
			{
				frag = ((ProgressSpinnerDialogFragment) ((Activity) context).getFragmentManager().findFragmentByTag("downloading"));
			}
			else
			{
				//show popup to download file
				frag = ProgressSpinnerDialogFragment.newInstance(R.string.downloading, true);
				frag.show(((Activity) context).getFragmentManager(), "downloading");
			}
			//set every time so the dialog is tied to this downloader
			frag.setFileDownloader(this);
		}
	}

	@Override
	protected void onPostExecute(File file)
	{
		super.onPostExecute(file);
		fileIsHere();
	}

	/**
	 * AsyncTask calls this instead of onPostExecute after cancel, so the dialog is dismissed or
	 * the broadcast sent here.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();

		try
		{
			if (context instanceof Activity)
			{
				if (((ProgressSpinnerDialogFragment) ((Activity) context).getFragmentManager().findFragmentByTag("downloading")) != null)
				{
					((ProgressSpinnerDialogFragment) ((Activity) context).getFragmentManager().findFragmentByTag("downloading")).dismiss();
				}
				else
				{
					sendBroadcastFileCompletedDownload();
				}
			}
		}
		catch (IllegalArgumentException e)
		{

		}
	}

	private File downloadFile()
	{
		IxdevioServer server = new IxdevioServer(BaseApplication.getContext());
		server.setUseCache(true); // allow cached copies
		// A null result from the server is handled in the copy step, which marks the copy as
		// failed.
		File cacheFile = server.downloadFile(fileUrl);
		copyCacheFile(cacheFile);
		return cacheFile;
	}

	private void copyCacheFile(File cacheFile){
		createNewShareFileDirectory();
		copyCacheFileToShareDirectory(cacheFile);
	}

	/**
	 * Empties shared_files before each download, so only the latest file stays there. Subfolders
	 * that still hold files are kept, because File.delete fails on a non-empty directory.
	 */
	private void createNewShareFileDirectory(){
		String packageName = context.getPackageName();
		String sharedFilesDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + packageName + "/shared_files";
		File sharedFiles = new File(sharedFilesDirectory);

		if (sharedFiles.exists()) {
			String[] filesToDelete = sharedFiles.list();
			for (int i = 0; i < filesToDelete.length; i++) {
				File deleteFile = new File(sharedFiles, filesToDelete[i]);
				deleteFile.delete();
			}
		}

		File f = new File(sharedFilesDirectory);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	private void copyCacheFileToShareDirectory(File cacheFile){
		String packageName = context.getPackageName();
		if (cacheFile == null) {
			successfullyCopiedFile = false;
			return;
		}

		// Without an original name, the node title is used with the cache file's extension: title
		// Budget and cache name a1b2.xlsx give Budget.xlsx. Without a title or an extension, the
		// cache name is kept.
		if (originalFileName.isEmpty()) {

			if (!nodeTitle.isEmpty() && cacheFile.getName().contains(".")) {           //check if node title is set and if cache file has an extension
				int i = cacheFile.getName().lastIndexOf('.');
				String fileExtention = cacheFile.getName().substring(i);
				originalFileName = nodeTitle + fileExtention;
			} else {
				originalFileName = cacheFile.getName();
			}
		}

		File shareFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + packageName + "/shared_files/" + originalFileName);
		try {
			// Comparing canonical paths keeps the copy inside shared_files. A name such as
			// ../other.txt resolves outside the base, so the copy is refused.
			String sharedFilesBase = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + packageName + "/shared_files").getCanonicalPath() + File.separator;
			if (!shareFile.getCanonicalPath().startsWith(sharedFilesBase)) {
				successfullyCopiedFile = false;
				return;
			}
		} catch (IOException e) {
			successfullyCopiedFile = false;
			e.printStackTrace();
			return;
		}
		sharedFilePath = shareFile.getAbsolutePath();       //store the file path so we can later use the file to share without accessing the cache

		// An existing file with the same name is deleted first; if that delete fails, the copy is
		// marked failed and nothing is written.
		if (shareFile.exists()) {
			boolean deleted = shareFile.delete();
			if (deleted) {
				try {
					// cacheFile was null-checked above, so in effect this only tests that the file
					// still exists.
					if (cacheFile != null && cacheFile.exists())
					{
						shareFile.createNewFile();
						FileUtils.copyFileToFile(cacheFile, shareFile);

					} else {
						successfullyCopiedFile = false;
					}
				} catch (IOException e) {
					successfullyCopiedFile = false;
					e.printStackTrace();
				}

			} else {
				successfullyCopiedFile = false;
			}
		} else {
			try {
				if (cacheFile != null && cacheFile.exists())
				{
					shareFile.createNewFile();
					FileUtils.copyFileToFile(cacheFile, shareFile);
				}
				else
				{
					successfullyCopiedFile = false;
				}
			} catch (IOException e) {
				successfullyCopiedFile = false;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the UI thread after doInBackground. The dialog is dismissed, or FILE_DOWNLOADED is
	 * broadcast, on both the failure and success paths. With a non-Activity context neither
	 * happens.
	 */
	private void fileIsHere()
	{ // files downloaded
		if (!downloadCanceled) {
			// check for the file
			if (!successfullyCopiedFile) {
				try {
					if (context instanceof Activity) {
						if (((ProgressSpinnerDialogFragment) ((Activity) context).getFragmentManager().findFragmentByTag("downloading")) != null) {
							((ProgressSpinnerDialogFragment) ((Activity) context).getFragmentManager().findFragmentByTag("downloading")).dismiss();
						} else {
							sendBroadcastFileCompletedDownload();
						}
					}
				} catch (IllegalArgumentException e) {

				}
				Toast.makeText(context, "An error occured while downloading file", Toast.LENGTH_SHORT).show();
			} else if (context != null) {
				try {
					if (context instanceof Activity) {
						if (((ProgressSpinnerDialogFragment) ((Activity) context).getFragmentManager().findFragmentByTag("downloading")) != null) {
							((ProgressSpinnerDialogFragment) ((Activity) context).getFragmentManager().findFragmentByTag("downloading")).dismiss();
						} else {
							sendBroadcastFileCompletedDownload();
						}
					}
				} catch (IllegalArgumentException e) {

				}

				File file = new File(sharedFilePath);
				if (file != null && file.exists()) {

					// Try to figure out our file type.
					Intent newIntent = new Intent();
					String mimeType;

					//we had an image thumbnail
					String fileName = file.getName();
					// File or URL names ending in image count as images, and names ending in
					// uppercase MP4 count as video. Otherwise the type is guessed from the
					// extension, so photo.png gives image/png.
					if (fileName.endsWith("image")) {
						mimeType = "image/*";
					} else if (fileUrl.endsWith("image")) {
						mimeType = "image/*";
					}
					//we had an mp4 here
					else if (fileName.endsWith("MP4")) {
						mimeType = "video/*";
					}
					//otherwise guess from the file name
					else {
						mimeType = URLConnection.guessContentTypeFromName(file.getName());
					}
					// When the guess fails, MediaType maps the name to a generic MIME type. If
					// nothing matches, mimeType stays null and the no-app toast is shown.
					if (mimeType == null || mimeType.isEmpty()) {
						MediaType mt = MediaType.newFromPath(file.getName());
						if (mt != null) {
							mimeType = mt.getGenericMimeType();
						}
					}
					if (mimeType != null) {

						//share the file or open the file
						if (shareFile) {
							// Sharing puts the file Uri in EXTRA_STREAM; opening sets it as the
							// intent data and adds NEW_TASK.
							newIntent.setAction(Intent.ACTION_SEND);
							newIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
							newIntent.setType(mimeType);
						} else {
							newIntent.setAction(android.content.Intent.ACTION_VIEW);
							newIntent.setDataAndType(Uri.fromFile(file), mimeType);
							newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						try {

							Intent chooser;
							if (shareFile) {
								chooser = Intent.createChooser(newIntent, context.getResources().getText(R.string.file_share));
							} else {
								chooser = Intent.createChooser(newIntent, context.getResources().getText(R.string.file_open));
							}
							// Starting an activity from a non-Activity context requires
							// FLAG_ACTIVITY_NEW_TASK, so the chooser gets it.
							if (!(context instanceof Activity)) {
								chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
							context.startActivity(chooser);

							//if finishActivity is true, finish the activity after the file has downloaded
							if (finishActivity) {
								((Activity) context).finish();
							}

						} catch (ActivityNotFoundException e) {
							Toast.makeText(context, "No Application Available to View File", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, "No Application Available to View File", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(context, "An error occured while downloading file", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Sent when no download dialog is found to dismiss; the intent carries only the
	 * FILE_DOWNLOADED action and no extras.
	 */
	private void sendBroadcastFileCompletedDownload()
	{
		Intent intent = new Intent();
		intent.setAction(FILE_DOWNLOADED);
		LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
	}
}
