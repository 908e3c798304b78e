/*
 * Loads images by URI for ImageViews or listeners, doing disk and network work on a private
 * background thread and handing results back through a handler on the creating thread. Remote URIs
 * are cached as files in the app cache directory, named from the URI and downloaded on a miss.
 * Content URIs are treated as media-store video ids, and their mini thumbnails are kept in a
 * static soft-reference map. For views, requestedUris records the latest URI per view, so an older
 * result never overwrites a newer request, and cancel() stops pending results from landing.
 */
package com.garteren.fbvideodownloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageManager {
    private static final String TAG = ImageManager.class.getSimpleName();
    private Context context = null;
    private Handler asyncHandler = null;
    private Handler uiHandler = null;
    /**
     * Each view's last requested URI; a result is applied only while it is still that view's. The
     * keys are weak, so views can still be collected. cancel() removes a view, and a late result
     * for it is then not applied. Both threads use it, so it is synchronized.
     */
    private Map<Object, Object> requestedUris = Collections.synchronizedMap(new WeakHashMap<Object, Object>());
    /**
     * Static, so it is shared by every instance. Soft references let the runtime reclaim
     * thumbnails under memory pressure, after which they are fetched again. Synchronized, as the
     * background thread fills it while the main thread reads it.
     */
    private static Map<Uri, SoftReference<Bitmap>> thumbs =
            Collections.synchronizedMap(new HashMap<Uri, SoftReference<Bitmap>>());

    private ContentResolver contentResolver = null;

    /**
     * The same codes serve both handlers: on the background handler they start the work, on the UI
     * handler they deliver the Drawable to a view (SET_IMAGE) or to a listener (LOAD_IMAGE).
     */
    private static final int SET_IMAGE = 1;
    private static final int LOAD_IMAGE = 2;

    public interface OnImageLoadedListener {
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isSynchronously);
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context);
    }

    protected ImageManager(Context context) {
        this.context = context;
        contentResolver = context.getContentResolver();

        // One HandlerThread per instance runs every request in turn, so downloads never overlap
        // and follow queue order.
        HandlerThread thread = new HandlerThread("async");
        thread.start();
        asyncHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                boolean handled = true;
                if (message.what == SET_IMAGE) {
                    // loadImage marked the view with the URI; the UI handler applies the result
                    // only while that mark is still present.
                    setImage((Pair<Uri, ImageView>) message.obj);

                } else if (message.what == LOAD_IMAGE) {

                    loadImage((Pair<Uri, OnImageLoadedListener>) message.obj);

                } else {
                    handled = false;
                }
                return handled;
            }
        });

        // With no looper given, this handler binds to the constructing thread's looper, so create
        // must be called on the main thread for views to be updated there.
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                boolean handled = true;
                if (message.what == SET_IMAGE) {

                    Pair<Pair<Uri, ImageView>, Drawable> values = (Pair<Pair<Uri, ImageView>, Drawable>) message.obj;

                    // The URI is compared to the view's current entry; if the view was reused for
                    // another URI or cancelled, get returns something else or null and the stale
                    // drawable is dropped.
                    if (values.first.first.equals(requestedUris.get(values.first.second))) {
                        values.first.second.setImageDrawable(values.second);
                    }

                } else if (message.what == LOAD_IMAGE) {
                    Pair<Pair<Uri, OnImageLoadedListener>, Drawable> values = (Pair<Pair<Uri, OnImageLoadedListener>, Drawable>) message.obj;
                    // The last argument is always true on this path.
                    values.first.second.onImageLoaded(values.first.first, values.second, true);
                } else {
                    handled = false;
                }
                return handled;
            }
        });
    }

    public void cancel(ImageView iv) {
        requestedUris.remove(iv);
    }

    public void loadImage(ImageView iv, Uri uri) {
        // The mark is recorded before any cache check, so even a hit from thumbs supersedes an
        // older pending request for this view.
        requestedUris.put(iv, uri);
        // Only content URIs are looked up here, synchronously; a missing or reclaimed thumbnail
        // falls through to the background thread.
        if ("content".equals(uri.getScheme())) {
            SoftReference<Bitmap> ref = thumbs.get(uri);
            if (ref != null) {
                Bitmap bitmap = ref.get();
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                    return;
                }
            }
        }

        Message msg = asyncHandler.obtainMessage(SET_IMAGE, new Pair<Uri, ImageView>(uri, iv));
        asyncHandler.sendMessage(msg);
    }

    public void loadImage(OnImageLoadedListener listener, Uri uri) {
        Message msg = asyncHandler.obtainMessage(LOAD_IMAGE, new Pair<Uri, OnImageLoadedListener>(uri, listener));
        // Listener requests jump ahead of queued view requests, but a request already running
        // still finishes first.
        asyncHandler.sendMessageAtFrontOfQueue(msg);
    }

    private void loadImage(Pair<Uri, OnImageLoadedListener> values) {
        String file = uriToFilename(values.first);
        File f = new File(context.getCacheDir(), file);

        // A decodable cached file is used as is; otherwise the file is fetched again, overwriting
        // whatever was there.
        Drawable drawable = loadBitmapFromCache(f);
        if (drawable != null) {
            Message m = uiHandler.obtainMessage(LOAD_IMAGE, new Pair<Pair<Uri, OnImageLoadedListener>, Drawable>(values, drawable));
            uiHandler.sendMessage(m);
        } else {
            try {
                download(values.first, f);
                drawable = loadBitmapFromCache(f);
                // If the downloaded bytes do not decode, drawable is null and the listener still
                // receives it.
                Message m = uiHandler.obtainMessage(LOAD_IMAGE, new Pair<Pair<Uri, OnImageLoadedListener>, Drawable>(values, drawable));
                uiHandler.sendMessage(m);
            } catch (IOException e) {
                Log.w(TAG, e);
                // On an I/O failure the partial file is removed so it is not later read as cached,
                // and no message is posted.
                f.delete();
            }
        }
    }

    private void setImage(Pair<Uri, ImageView> values) {
        if ("content".equals(values.first.getScheme())) {
            setImageFromMediaProvider(values);
            return;
        }

        String file = uriToFilename(values.first);
        File f = new File(context.getCacheDir(), file);

        Drawable drawable = loadBitmapFromCache(f);
        if (drawable != null) {
            Message m = uiHandler.obtainMessage(SET_IMAGE, new Pair<Pair<Uri, ImageView>, Drawable>(values, drawable));
            uiHandler.sendMessage(m);
        } else {
            try {
                download(values.first, f);
                drawable = loadBitmapFromCache(f);
                Message m = uiHandler.obtainMessage(SET_IMAGE, new Pair<Pair<Uri, ImageView>, Drawable>(values, drawable));
                uiHandler.sendMessage(m);
            } catch (IOException e) {
                Log.w(TAG, e);
                f.delete();
            }
        }
    }

    /**
     * createFromPath yields null when the file is absent or not a decodable image; any exception
     * is logged and also reported as null.
     */
    private Drawable loadBitmapFromCache(File file) {
        Drawable drawable = null;

        try {
            drawable = BitmapDrawable.createFromPath(file.getAbsolutePath());
        } catch (Exception e) {
            Log.w(TAG, "bitmap not in cache", e);
        }

        return drawable;
    }

    /**
     * Copies the stream in 1 KB chunks; both streams are closed in finally, and any IOException
     * reaches the caller, which deletes the file.
     */
    private void download(Uri uri, File file) throws IOException {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            URL url = new URL(uri.toString());
            inputStream = url.openStream();
            outputStream = new FileOutputStream(file);

            byte[] buff = new byte[1024];

            int count = 0;
            while ((count = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, count);
            }

            outputStream.flush();

        } finally {
            if (inputStream != null) {
                inputStream.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    private String uriToFilename(Uri uri) {
        StringBuffer buff = new StringBuffer();

        buff.append(uri.toString());

        for (int i = 0; i < buff.length(); i++) {
            char ch = buff.charAt(i);

            switch (ch) {
                case '#':
                case '&':
                case '+':
                case '/':
                case ':':
                case ';':
                case '=':
                case '?':
                case '@':
                case '\\':
                    buff.setCharAt(i, '-');
            }
        }

       return buff.toString();
    }

    private void setImageFromMediaProvider(Pair<Uri, ImageView> value) {
        // parseId takes the trailing numeric path segment as the video id; a null thumbnail means
        // nothing is cached or posted, so the view keeps its current image.
        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, ContentUris.parseId(value.first), MediaStore.Video.Thumbnails.MINI_KIND, null);
        if (bitmap != null) {
            SoftReference<Bitmap> ref = new SoftReference<Bitmap>(bitmap);
            // Cached before posting, so the next loadImage call for this URI can hit thumbs on the
            // calling thread.
            thumbs.put(value.first, ref);

            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            if (drawable != null) {
                Message m = uiHandler.obtainMessage(SET_IMAGE, new Pair<Pair<Uri, ImageView>, Drawable>(value, drawable));
                uiHandler.sendMessage(m);
            }
        }
    }
}
