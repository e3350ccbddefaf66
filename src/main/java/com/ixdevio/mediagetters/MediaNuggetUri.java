package com.ixdevio.mediagetters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.JsonWriter;
import android.webkit.MimeTypeMap;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.util.TempFileCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;

/**
 * Nugget for a picked or shared file, given as a content or file Uri.
 *
 * A content Uri is copied into the app's cache at construction, while the read grant still holds,
 * so getFile stays readable later (the upload runs after the picking screen has gone). A file Uri
 * is used in place. The copy keeps the file's display name, which the upload sends as its file
 * name.
 *
 * Serializable for saved state: it keeps the Uri as a String and only the Type of its MediaType.
 */
public class MediaNuggetUri implements MediaNugget, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String COPY_FOLDER = "upload_files";

    private final String uriString;
    private final MediaType.Type givenType;
    private final String displayName;
    private final String filePath;
    private final long uploadSize;
    private transient MediaType mediaType = null;

    /**
     * @param type the kind the file must be, or null to take the kind from the file name (a name
     *             that matches none gives the plain FILE type).
     * @throws MediaGetter.IncompatableTypeException for a null or unreadable Uri, or a file that
     *             is not of the given type.
     */
    public MediaNuggetUri(Uri uri, MediaType type) throws MediaGetter.IncompatableTypeException {
        if (uri == null) {
            throw new MediaGetter.IncompatableTypeException("No uri");
        }
        uriString = uri.toString();
        givenType = (type != null) ? type.getType() : null;

        Context context = BaseApplication.getContext();
        ContentResolver resolver = context.getContentResolver();
        File file;
        String name;
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                file = new File(uri.getPath());
                if (!file.canRead()) {
                    throw new MediaGetter.IncompatableTypeException("Cannot read " + uriString);
                }
                name = file.getName();
                checkType(type, name);
            } else {
                name = withMimeExtension(queryDisplayName(resolver, uri), resolver.getType(uri));
                checkType(type, name);
                file = copyToCache(resolver, uri, name);
            }
        } catch (SecurityException e) {
            throw new MediaGetter.IncompatableTypeException("No permission to read " + uriString, e);
        }

        displayName = name;
        filePath = file.getAbsolutePath();
        uploadSize = file.length();
    }

    private static void checkType(MediaType type, String name) throws MediaGetter.IncompatableTypeException {
        if (type != null && type.getType() != null && !type.pathIsOne(name)) {
            throw new MediaGetter.IncompatableTypeException(name + " is not of type " + type.getShortName());
        }
    }

    /**
     * The provider's display name, else the Uri's last path segment.
     */
    private static String queryDisplayName(ContentResolver resolver, Uri uri) {
        String name = null;
        Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        name = cursor.getString(index);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "file";
        }
        return name.replace(File.separatorChar, '_');
    }

    /**
     * A name without an extension gets the one that the mime type gives, if any.
     */
    private static String withMimeExtension(String name, String mimeType) {
        if (name.lastIndexOf('.') <= 0 && mimeType != null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (!TextUtils.isEmpty(extension)) {
                name = name + "." + extension.toLowerCase(Locale.US);
            }
        }
        return name;
    }

    private static File copyToCache(ContentResolver resolver, Uri uri, String name) throws MediaGetter.IncompatableTypeException {
        File copy = new TempFileCreator()
                .setParentFolderName(COPY_FOLDER + File.separator + UUID.randomUUID().toString())
                .setImageName(name)
                .createOutputMediaFile();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = resolver.openInputStream(uri);
            if (in == null) {
                throw new MediaGetter.IncompatableTypeException("Cannot open " + uri);
            }
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (MediaGetter.IncompatableTypeException e) {
            copy.delete();
            throw e;
        } catch (IOException e) {
            copy.delete();
            throw new MediaGetter.IncompatableTypeException("Cannot read " + uri, e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return copy;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getNodeType() {
        return getMediaType().getNodeTypeName();
    }

    /**
     * The given type, else the one the file name gives. The latter may be the fallback type whose
     * getType() is null (node type FILE).
     */
    @Override
    public MediaType getMediaType() {
        if (mediaType == null) {
            mediaType = (givenType != null) ? new MediaType(givenType) : MediaType.newFromPath(displayName);
        }
        return mediaType;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public long getUploadSize() {
        return uploadSize;
    }

    @Override
    public File getFile() {
        return new File(filePath);
    }

    /**
     * The file goes in the multipart part "file1", as the upload sends it.
     */
    @Override
    public void addToJson(JsonWriter writer) throws IOException {
        writer.name("content_src_url").value("cid:file1");
        writer.name("original_filename").value(displayName);
    }
}
