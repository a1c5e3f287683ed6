/*
 * Process-wide holder of the media and icon directories: init must run first, and get returns null
 * until it has. Each document's media are read from a media.json inside a folder named by the
 * document id. Icon descriptions are read once from icons.json in an "icons" folder next to the
 * media directory, then served from two maps split by resolution.
 */
package com.obnomex.p4p.pdfmedia;


import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;

public class PdfMediaManager {
    private static PdfMediaManager instance;
    private File mediaDir;
    private File iconsDir;
    /**
     * Both maps stay null until the first icon lookup, which fills them together.
     */
    private HashMap<String, PdfMediaIcon> standardIcons = null;
    private HashMap<String, PdfMediaIcon> retinaIcons = null;
    private Bitmap defaultRmIcon;

    public File getPdfMediaIconsDir() {
        return iconsDir;
    }

    public static void init(File targetMediaDir) {
        instance = new PdfMediaManager();
        instance.mediaDir = targetMediaDir;
        // The icons folder is a sibling of the media directory, not inside it.
        instance.iconsDir = new File(targetMediaDir.getParentFile(), "icons");
    }

    public static PdfMediaManager get() {
        return instance;
    }

    public static PdfMedia getMedia(File dir) {
        try {
            File metaFile = new File(dir, "media.json");
            String jsonS = TextUtils.loadTextFile(metaFile);
            // When no text comes back, an empty JSON object is parsed instead, so a media object
            // is still built; any exception yields null.
            PdfMedia media = PdfMedia.fromJSON((jsonS != null ? jsonS : "{}"), dir);
            return media;
        } catch (Throwable e) {
            return null;
        }
    }

    public PdfMedia getMedia(PdfDocument doc) {
        try {
            // Documents not flagged as having media return null without touching the file system.
            if (!doc.getFlagHasMedia()) {
                return null;
            }
            File metaFile = new File(new File(mediaDir, Integer.toString(doc.getId())), "media.json");
                String jsonS = com.obnomex.util.TextUtils.loadTextFile(metaFile);
                PdfMedia media = PdfMedia.fromJSON(jsonS, new File(mediaDir, Integer.toString(doc.getId())));
                return media;
        } catch (Throwable e) {
            return null;
        }
    }

    public File getMediaDir(int docId) {
        return new File(mediaDir, Integer.toString(docId));
    }

    public PdfMediaIcon getPdfMediaIconByType(String mediaType, boolean retina) {
        try {
            // The maps are created before parsing, so after a parse failure later calls keep the
            // entries added so far and do not load the file again.
            if (standardIcons == null || retinaIcons == null) {
                standardIcons = new HashMap<>();
                retinaIcons = new HashMap<>();
                String iconsJsonS = TextUtils.loadTextFile(new File(getPdfMediaIconsDir(), "icons.json"));
                JSONArray iconsJson = new JSONArray(iconsJsonS);
                for (int i = 0; i < iconsJson.length(); i++) {
                    PdfMediaIcon icon = new PdfMediaIcon(iconsJson.getJSONObject(i), getPdfMediaIconsDir());
                    if (icon.getResolution() == PdfMediaIcon.RESOLUTION.RETINA) {
                        // A later entry with the same media type and resolution replaces an
                        // earlier one.
                        retinaIcons.put(icon.getMediaType(), icon);
                    } else {
                        standardIcons.put(icon.getMediaType(), icon);
                    }
                }
            }
            if (retina) {
                return retinaIcons.get(mediaType);
            } else {
                return standardIcons.get(mediaType);
            }
        } catch (Throwable e) {
            return null;
        }
    }

    public Bitmap getDefaultRmIcon(int defaultResource) {
        // Only the first resource id is ever decoded; later calls return that bitmap whatever id
        // they pass.
        if (defaultRmIcon == null) {
            defaultRmIcon = BitmapFactory.decodeResource(App.get().getResources(), defaultResource);
        }
        return defaultRmIcon;
    }
}
