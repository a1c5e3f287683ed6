/*
 * Describes one media-type icon read from a JSON entry (media type, resolution, position, file
 * name) and draws it over a rectangle on a canvas. The constructor resolves the file against the
 * icon directory it is given. getBitmap decodes that file on first use and keeps the result, and
 * draw takes that bitmap, scales it and places it in the rectangle according to the position.
 * Resolution only changes the density handed to the decoder.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PdfMediaIcon {

    /**
     * Where draw anchors the icon inside the target rectangle; TOP_LEFT keeps the rectangle's own
     * origin unchanged.
     */
    public enum POSITION {
        CENTER,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    public enum RESOLUTION {
        STANDARD,
        RETINA
    }

    private String mediaType = null;
    private POSITION position = null;
    private RESOLUTION resolution = null;
    private File iconFile = null;
    /**
     * Set by the first successful decode; stays null when there is no file or decoding fails, so
     * the decode is tried again on every later call.
     */
    private Bitmap cachedBitmap = null;

    public PdfMediaIcon(JSONObject jsonObject, File iconDir) throws JSONException {
        mediaType = jsonObject.getString("media_type");
        // Resolution matching ignores case; anything other than "Retina", including a missing key,
        // means standard.
        String resolutionS = jsonObject.has("resolution") ? jsonObject.getString("resolution") : "Standard";
        if ("Retina".equalsIgnoreCase(resolutionS)) {
            resolution = RESOLUTION.RETINA;
        } else {
            resolution = RESOLUTION.STANDARD;
        }
        // Position matching is case-sensitive; any value other than the five listed falls back
        // to the center position.
        String positionS = jsonObject.has("position") ? jsonObject.getString("position") : "center";
        if (positionS.equals("center")) {
            position = POSITION.CENTER;
        } else if (positionS.equals("top-left")) {
            position = POSITION.TOP_LEFT;
        } else if (positionS.equals("top-right")) {
            position = POSITION.TOP_RIGHT;
        } else if (positionS.equals("bottom-left")) {
            position = POSITION.BOTTOM_LEFT;
        } else if (positionS.equals("bottom-right")) {
            position = POSITION.BOTTOM_RIGHT;
        } else {
            position = POSITION.CENTER;
        }
        String iconFileName = jsonObject.has("icon") ? jsonObject.getString("icon") : null;
        // Without an "icon" key the file stays null, so getBitmap returns null and draw reports
        // nothing drawn.
        iconFile = iconFileName != null ? new File(iconDir, iconFileName) : null;
    }

    public File getIconFile() {
        return iconFile;
    }

    public String getMediaType() {
        return mediaType;
    }

    public POSITION getPosition() {
        return position;
    }

    public RESOLUTION getResolution() {
        return resolution;
    }

    public Bitmap getBitmap() {
        if (cachedBitmap == null && iconFile != null) {
            BitmapFactory.Options loadOpts = new BitmapFactory.Options();
            // Retina icons are decoded with twice the density value of standard ones.
            loadOpts.inDensity = resolution == RESOLUTION.STANDARD ? 132 : 264;
            cachedBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath(), loadOpts);
        }
        return cachedBitmap;
    }

    /**
     * Returns false without drawing when no bitmap is available. Example: a rectangle at left 10,
     * top 20, 100 wide and 50 high, a 40 by 30 bitmap and scale 0.5 give a 20 by 15 target; CENTER
     * places it at x 10+50-10=50 and y 20+25-7=38, because integer division drops the half pixel.
     */
    public boolean draw(Canvas canvas, RectF pos, float scale) {
        Bitmap iconBitmap = getBitmap();
        if (iconBitmap == null) {
            return false;
        }
        Rect src = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
        // Scaled sizes are truncated to whole pixels, so a small icon with a small scale can
        // shrink to a zero-size target.
        int destW = (int) (src.width() * scale);
        int destH = (int) (src.height() * scale);
        int destX = (int) pos.left;
        int destY = (int) pos.top;
        switch (position) {
            case CENTER:
                destX += (int) pos.width() / 2 - destW / 2;
                destY += (int) pos.height() / 2 - destH / 2;
                break;
            case BOTTOM_LEFT:
                destY += (int) pos.height() - destH;
                break;
            case TOP_RIGHT:
                destX += (int) pos.width() - destW;
                break;
            case BOTTOM_RIGHT:
                destY += (int) pos.height() - destH;
                destX += (int) pos.width() - destW;
                break;
            case TOP_LEFT:
        }
        Rect target = new Rect(destX, destY, destX + destW, destY + destH);
        canvas.drawBitmap(iconBitmap, src, target, null);
        return true;
    }
}
