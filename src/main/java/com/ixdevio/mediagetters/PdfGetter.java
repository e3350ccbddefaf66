/*
 * Gets a PDF attachment in one of three ways picked from a dialog: entering a document link in a
 * separate activity, reading a message, or choosing a file through the system content picker.
 * execute shows the list of choices, and handleMediaTypeDialog acts on the chosen index. The
 * started activity's result comes back through _handleResults, which turns it into a URI or URL
 * nugget. The Parcel constructor and CREATOR let the getter travel inside a Parcel.
 */
package com.ixdevio.mediagetters;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixdevio.ixdevio.lib.AlertDialogFragment;
import com.ixdevio.ixdevio.lib.ChooseMediaDialogFragment;
import com.ixdevio.ixdevio.lib.R;

public class PdfGetter extends MediaGetter {

    /**
     * Request code for the link-entry activity; _handleResults matches it to tell that result
     * apart from CHOOSE_MEDIA_REQUEST_ID.
     */
    static private int CREATE_LINK_REQUEST = 7;

    public PdfGetter(){

    }

    public PdfGetter(Parcel in){
        super(in);
    }

    @Override
    protected String mediaDirectory() {
        return Environment.DIRECTORY_DOWNLOADS;
    }

    @Override
    protected String filenamePrefix() {
        return "DOC_";
    }

    @Override
    protected String filenameExtension() {
        return ".pdf";
    }

    @Override
    public void execute(ChooseMediaDialogListener activity) {
        FragmentManager fm = ((Activity)activity).getFragmentManager();
        ChooseMediaDialogFragment choosePdf = ChooseMediaDialogFragment.newInstance(R.array.pdf_options, R.string.add_pdf_title);
        choosePdf.show(fm, "dialog");
    }

    @Override
    public void handleMediaTypeDialog(Activity activity, int which) {
        switch (which){
            case 0: {
                final GetDocumentUrlActivity.ActivityLauncher launcher = GetDocumentUrlActivity.newLauncher();
                launcher.launchForResults(activity, CREATE_LINK_REQUEST);
            }
            break;
            case 1: {
                // This choice only shows a dialog with a fixed message and the add-PDF title; no
                // activity is started, so no result reaches _handleResults.
                final AlertDialogFragment frag = AlertDialogFragment.newInstance("Compose a text entry at my.contenthub.example", R.string.add_pdf_title);
                frag.show(activity.getFragmentManager(), "nid");
            }
            break;
            case 2: {
                Intent intent = new Intent();
                // The picker is limited to the PDF MIME type and reports back under the shared
                // choose request code.
                intent.setType("application/pdf");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                int request_code = MediaGetter.CHOOSE_MEDIA_REQUEST_ID;
                activity.startActivityForResult(intent, request_code);
                // now we have to wait for the result
            }
            break;
        }
    }

    @Override
    public MediaNugget _handleResults (int requestCode, int resultCode, Intent data) throws MediaGetter.IncompatableTypeException{
        if (resultCode == Activity.RESULT_OK){
            if (requestCode == MediaGetter.CHOOSE_MEDIA_REQUEST_ID && data != null){ // result from get document
                fileUri = data.getData();
                return new MediaNuggetUri(fileUri, new MediaType(MediaType.Type.PDF));
            } else if (requestCode == CREATE_LINK_REQUEST) {
                String url = data.getStringExtra("url");
                String title = data.getStringExtra("title");
                if (url != null){
                    return new MediaNuggetUrl (url).setTitle(title);
                }
            }

        }
        return null;
    }

    final static public Parcelable.Creator<PdfGetter> CREATOR
            = new Parcelable.Creator<PdfGetter>() {
        public PdfGetter createFromParcel(Parcel in) {
            return new PdfGetter(in);
        }

        public PdfGetter[] newArray(int size) {
            return new PdfGetter[size];
        }
    };
}
