/*
 * Static helpers: a connectivity check and its alert, Picasso-based loading of drawable resources
 * into image views, recursive view teardown, full stream and asset reading, dp and sp to pixel
 * conversion, robot name extraction and a map formatter. The image helpers share shouldFit, which
 * requests fit() only once a view has been measured. readFully is the shared reader behind
 * loadJsonStringFromAssets and behind the asset readers in AppCompatibility and AssetsFileManager.
 */
package com.w2.libraries.chrome.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w2.api.engine.robots.Robot;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.signal.WWApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class WWUtil {

    private static final String TAG = WWUtil.class.getSimpleName();
    /**
     * Utility function to check connectivity, convinience.
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected only when an active network exists and reports itself both available and
        // connected; no active network means false.
        if(cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isAvailable() || !cm.getActiveNetworkInfo().isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Utility function to generate a "no internet connection" prompt
     */
    public static void showNoInternetDialog(Context context) {
        // The texts are fixed English strings, and the neutral OK button only dismisses the
        // dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .create();
        alertDialog.setTitle("Internet Not Connected");
        alertDialog.setMessage( "You must be connected to the internet to view the selected content.");
        alertDialog.setIcon(R.drawable.chrome_badge_problem);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
    
    /**
     * Looks up the view by id and loads the drawable resource id background into it synchronously
     * with get(), which blocks until the bitmap is decoded; an IOException is logged and the view
     * is returned unchanged.
     */
    public static ImageView applyImageSync(View base, int image_id, int background) {
        Picasso picasso = WWApplication.getPicasso();
        ImageView image = (ImageView) base.findViewById(image_id);
        try {
            RequestCreator creator = picasso.load(background).noFade();
            
            if(shouldFit(image)) {
                creator = creator.fit();
            }
            image.setImageBitmap(creator.get());

        } catch (IOException e) {
            WWApplication.logException(e);
        }
        return image;
    }

    public static ImageView applyImage(View base, int image_id, int background) {
        ImageView image = (ImageView) base.findViewById(image_id);
        return applyImageToView(image, background);
    }

    /**
     * Asynchronous variant: into() hands the request to Picasso and returns at once, so the image
     * may appear later.
     */
    public static ImageView applyImageToView(ImageView image, int background) {
        Picasso picasso = WWApplication.getPicasso();
        RequestCreator creator = picasso.load(background).noFade();
        
        if(shouldFit(image)) {
            creator = creator.fit();
        }
        creator.into(image);
        return image;
    }
    
    /**
     * Each row is a pair of view id then drawable id, so a row {a, b} loads drawable b into the
     * view with id a; the returned views follow the row order.
     */
    public static ImageView[] applyImages(View base, int[][] image_ids) {
        ImageView[] images = new ImageView[image_ids.length];
        for(int i = 0; i < image_ids.length; ++i) {
            images[i] = applyImage(base, image_ids[i][0], image_ids[i][1]);
        }
        return images;
    }

    public static ImageView[] applyImagesSync(View base, int[][] image_ids) {
        ImageView[] images = new ImageView[image_ids.length];
        for(int i = 0; i < image_ids.length; ++i) {
            images[i] = applyImageSync(base, image_ids[i][0], image_ids[i][1]);
        }
        return images;
    }

    /**
     * A view not yet laid out reports 0 width or height, so fit() is skipped and the image loads
     * at its natural size.
     */
    private static boolean shouldFit(ImageView image) {
        return image.getWidth() > 0 && image.getHeight() > 0;
    }

    /**
     * Recurses depth first, so every descendant's background callback is cleared before its parent
     * group removes all children; a null view is ignored.
     */
    public static void unbindDrawables(View view) {
        if(view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Fills the array from the stream, which may give less than available() in one read. Stops
     * early only at the end of the stream.
     */
    public static void readFully(InputStream stream, byte[] data) throws IOException {
        int offset = 0, count;
        // A zero-length array returns at once without reading; e.g. a 10-byte array filled by
        // reads of 4 and then 6 bytes ends with offset 10.
        while (offset < data.length && (count = stream.read(data, offset, data.length - offset)) != -1) {
            offset += count;
        }
    }

    /**
     * Reads the whole asset the same way as AppCompatibility but decodes with the platform default
     * charset.
     */
    public static String loadJsonStringFromAssets(Context context, String fullPath) throws IOException {
        AssetManager am = context.getAssets();
        InputStream isr = am.open(fullPath);
        byte[] dataArray = new byte[isr.available()];
        readFully(isr, dataArray);
        isr.close();

        return new String(dataArray);
    }

    public static float dp2px(Resources resources, float dp){
        final float scale = resources.getDisplayMetrics().density;
        // The 0.5 makes truncation to int round to nearest, e.g. 3 dp at density 1.5 gives 5.0, so
        // 5 px.
        return  dp * scale + 0.5f;
    }

    public static float sp2px(Resources resources, float sp){
        // scaledDensity includes the user's font scale, and no rounding offset is added here.
        final float scale = resources.getDisplayMetrics().scaledDensity;
        return  sp * scale;
    }

    /**
     * Names follow the collection's iteration order; the array is sized from size() before
     * iterating.
     */
    public static String[] robotNames(Collection<Robot> robots) {
        String[] names = new String[robots.size()];
        Iterator<Robot> iterator = robots.iterator();
        for(int index = 0; iterator.hasNext(); index += 1){
            names[index] = iterator.next().getName();
        }
        return names;
    }

    /**
     * Keeps the given map by reference, so toString shows its contents at the time of the call.
     */
    public static class PrettyPrintingMap<K, V> {
        private Map<K, V> map;

        public PrettyPrintingMap(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public String toString() {
            // E.g. a map holding a=1 and b=2 renders as a="1", b="2" in the map's iteration order;
            // an empty map gives an empty string.
            StringBuilder sb = new StringBuilder();
            Iterator<Map.Entry<K, V>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<K, V> entry = iter.next();
                sb.append(entry.getKey());
                sb.append('=').append('"');
                sb.append(entry.getValue());
                sb.append('"');
                if (iter.hasNext()) {
                    sb.append(',').append(' ');
                }
            }
            return sb.toString();

        }

    }



}
