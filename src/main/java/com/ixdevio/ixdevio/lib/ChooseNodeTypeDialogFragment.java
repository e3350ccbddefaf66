/*
 * Offers a list of ways to add content (device media, camera photo, video camera, link, feed,
 * folder) and reports the user's choice to a NodeTypePickerListener. The constructor drops choices
 * whose required system feature is missing. onAttach finds the listener on the target fragment, or
 * else on the host activity. onCreateDialog shows the remaining choices as a ListView inside an
 * AlertDialog. Media choices hand the listener a new MediaGetter and a folder choice hands it a
 * node map at once, while link and feed choices open a URL dialog whose answer returns to
 * onDialogPositiveClick, where the URL is normalised and classified into a node map.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.VideoGetter;
import com.ixdevio.util.AllTypesGetter;
import com.ixdevio.util.PictureGetter;
import com.ixdevio.views.AddNodeItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseNodeTypeDialogFragment extends DialogFragment implements
                                                                 AddUrlDialogFragment.AddUrlDialogListener{


    /**
     * Type codes that the click handler switches on. The handler switches on these codes rather
     * than on list positions, because filtering can remove rows and shift positions.
     */
    static final int DEVICE_TYPE = 0;
    static final int TAKE_PHOTO_TYPE = 1;
    static final int TAKE_VIDEO_TYPE = 2;
    static final int LINK_TYPE = 3;
    static final int FEED_TYPE = 4;
    static final int FOLDER_TYPE = 5;

    /**
     * Full catalogue in display order. Only the camera entry names a required feature, so it is
     * the only entry the constructor can drop.
     */
    static final AddType[] TYPES =
        {
            new AddType(DEVICE_TYPE, "From Device", "", R.drawable.add_item_image),
            new AddType(TAKE_PHOTO_TYPE, "From Camera", "", R.drawable.add_from_camera, PackageManager.FEATURE_CAMERA_ANY),
            new AddType(TAKE_VIDEO_TYPE, "From Video Camera", "", R.drawable.add_item_from_video_camera),
            new AddType(LINK_TYPE, "Link", "e.g. webpage or YouTube video", R.drawable.add_item_link),
            new AddType(FEED_TYPE, "Feed", "", R.drawable.add_item_rss),
            new AddType(FOLDER_TYPE, "Folder", "", R.drawable.add_item_folder)
        };

    /**
     * One selectable row: its type code, its label and subtitle, its drawable, and an optional
     * system feature that must be present for the row to be offered.
     */
    private static final class AddType
    {
        int type;
        String name;
        String description;
        String feature;
        int thumb;

        /**
         * Entry with no feature requirement; feature stays null, which the constructor treats as
         * always available.
         */
        AddType(int type, String name, String description, int thumb) {
            this.type = type;
            this.name = name;
            this.description = description;
            this.thumb = thumb;
        }

        AddType(int type, String name, String description, int thumb, String feature) {
            this.type = type;
            this.name = name;
            this.description = description;
            this.thumb = thumb;
            this.feature = feature;
        }
    }

    public interface NodeTypePickerListener{
        void rOnCreateNode(Map<String, String> dict);
        void rOnMediaGetterCreated(MediaGetter mg);
    }

    /**
     * Stays null if neither the target fragment nor the activity implements the interface; every
     * click then just dismisses the dialog.
     */
    NodeTypePickerListener listener = null;
    /**
     * Filtered copy of TYPES. Both the adapter and the click handler index into it, so row i
     * always maps to types[i].
     */
    AddType[] types = null;

    /**
     * Keeps catalogue order and skips a type only when it names a feature that PackageManager
     * reports absent. For example, on a device without any camera the result has five entries and
     * position 1 is "From Video Camera".
     */
    public ChooseNodeTypeDialogFragment() {

        List<AddType> types = new ArrayList<>();
        PackageManager manager = BaseApplication.getContext().getPackageManager();

        // Skip types whose required hardware feature is missing
        for(AddType type : TYPES)
        {
            if(type.feature != null)
            {
                if(!manager.hasSystemFeature(type.feature))
                {
                    continue;
                }
            }
            types.add(type);
        }

        this.types = types.toArray(new AddType[types.size()]);

    }

    public static ChooseNodeTypeDialogFragment newInstance(){
        return new ChooseNodeTypeDialogFragment();
    }

    /**
     * Setting a target fragment lets onAttach pick that fragment as the listener in preference to
     * the activity.
     */
    public static ChooseNodeTypeDialogFragment newInstance(Fragment targetFragment){
        ChooseNodeTypeDialogFragment f = newInstance();
        int localValue = 99999;
        f.setTargetFragment(targetFragment, localValue);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The adapter's getView reads the fragment's filtered types array by position rather than
        // the adapter's own item lookup; both are built from the same array.
        final ArrayAdapter<AddType> adapter = new ArrayAdapter<AddType>(BaseApplication.getContext(), R.layout.row_add_node_type, this.types)
        {

            @Override
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent)
            {

                final AddType type = types[position];

                AddNodeItemView row;
                // Reuses a recycled row when the list offers one. This relies on every row being
                // an AddNodeItemView, which holds because this adapter creates every row.
                if(convertView == null)
                {
                    row = new AddNodeItemView(parent.getContext(), null);
                }
                else{
                    row = (AddNodeItemView) convertView;
                }
                row.setDescritionString(type.description).setTypeString(type.name).setThumb(type.thumb);

                return row;
            }
        };


        ListView lv = new ListView(getActivity());
        // Lets focusable children inside a row take focus after the list itself.
        lv.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Without a listener there is nowhere to deliver the choice, so the dialog just
                // closes.
                if(listener == null){
                    dismiss();
                    return;
                }
                final AddType type = types[i];
                switch(type.type){
                    case(DEVICE_TYPE):{
                        MediaGetter m = new AllTypesGetter();
                        listener.rOnMediaGetterCreated(m);
                        break;
                    }
                    case(TAKE_PHOTO_TYPE):{
                        MediaGetter m = new PictureGetter();
                        // The photo and video getters get a preset choice of 0 before being handed
                        // over; the device getter does not.
                        m.setPreChoice(0);
                        listener.rOnMediaGetterCreated(m);
                        break;
                    }
                    case(TAKE_VIDEO_TYPE):{
                        MediaGetter m = new VideoGetter();
                        m.setPreChoice(0);
                        listener.rOnMediaGetterCreated(m);
                        break;
                    }
                    case(LINK_TYPE):{
                        // The URL dialog is created with this fragment, which implements
                        // AddUrlDialogListener; the entered URL is handled in
                        // onDialogPositiveClick.
                        AddUrlDialogFragment frag = AddUrlDialogFragment.newInstance(ChooseNodeTypeDialogFragment.this);
                        frag.show(getActivity().getSupportFragmentManager(), "add link");
                        break;
                    }
                    case(FEED_TYPE):{
                        AddUrlDialogFragment frag = AddUrlDialogFragment.newInstance(ChooseNodeTypeDialogFragment.this);
                        // Marks the URL dialog as a feed, so the isFeed flag in
                        // onDialogPositiveClick selects the feed map.
                        frag.setIsFeed(true);
                        frag.show(getActivity().getSupportFragmentManager(), "add feed");
                        break;
                    }
                    case(FOLDER_TYPE):{
                        // A folder node needs only its type; unlike the link and feed maps, it
                        // carries no content_url.
                        Map<String, String> d = new HashMap<>(1);
                        d.put("type", "FOLDER");
                        listener.rOnCreateNode(d);
                        break;
                    }
                }
                // Runs after every branch, so this chooser closes even when a URL dialog has just
                // been opened on top of it.
                dismiss();
            }
        });

        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Add")
                .setView(lv);
        return myAlertDialog.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The target fragment wins over the activity. If neither implements the interface, the
        // listener stays null rather than raising an error.
        if(getTargetFragment() instanceof NodeTypePickerListener){
            listener = (NodeTypePickerListener) getTargetFragment();
        }
        else if(activity instanceof NodeTypePickerListener){
            try {
                listener = (NodeTypePickerListener)  activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement NodeTypePickerListener");
            }
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String url, boolean isFeed) {

        Map<String,String> dict;
        url = stripUrl(url);
        if(isFeed){
            dict = makeDictionaryForFeed(url);
        }
        else{
            dict = makeDictionaryForLink(url);
        }
        if(listener != null){
            listener.rOnCreateNode(dict);
        }

        dismiss();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dismiss();
    }

    /**
     * Feeds are never checked for video; the map always has type FEED and the normalised URL.
     */
    private Map<String,String> makeDictionaryForFeed(final String url){
        Map<String,String> dict = new HashMap<>(1);
        dict.put("type", "FEED");
        dict.put("content_url", url);
        return dict;
    }

    /**
     * The result is type VIDEO when a pattern matches and LINK otherwise. The map always carries
     * content_url.
     */
    private Map<String,String> makeDictionaryForLink(final String url){
        String type = "LINK";
        // matches() needs the whole string, hence the surrounding .* parts. A YouTube URL
        // containing "watch?v=abc" or a URL ending in "vimeo.com/12345" becomes VIDEO; a vimeo
        // URL not ending in digits stays LINK.
        if ((url.matches("^https?://([^/?#]*\\.)?(youtu\\.be|youtube\\.com|youtube-nocookie\\.com)/.*")
                && url.matches("^.*(youtu.be/|v/|u/w/|embed/|watch\\?v=|&v=)([^#&\\?]*).*")) ||
            url.matches("http.*vimeo.com.*/([0-9]+)$")){
            type = "VIDEO";
        }

        Map<String,String> dict = new HashMap<>(1);
        dict.put("type", type);
        dict.put("content_url", url);
        return dict;
    }

    private String stripUrl(final String url){
        String localUrl = url;
        localUrl = localUrl.trim();
        if(!localUrl.contains("://")){
            localUrl = "http://" + localUrl;
        }
        return localUrl;
    }
}
