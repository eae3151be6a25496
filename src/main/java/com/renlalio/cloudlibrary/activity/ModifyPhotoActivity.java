/*
 * Loads a photo and the annotations from the XML beside it into two lists, labels and polylines,
 * which touch, pick, delete, redraw and save all share. The decoded photo is never drawn on; every
 * change repaints it onto a separate mutable copy that the ImageView shows. Touch handling is a
 * small state machine kept across down, move and up events in the down and drawing fields: a short
 * press picks, and a longer drag creates an annotation. Save serializes the lists back to that XML
 * and renders the clean photo with the annotations into a new gallery file.
 */
package com.renlalio.cloudlibrary.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Xml;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.HouseExportUtil;
import com.renlalio.cloudlibrary.businessutil.PhotoGalleryManager;
import com.renlalio.cloudlibrary.drawing.HitResult;
import com.renlalio.cloudlibrary.drawing.Label;
import com.renlalio.cloudlibrary.drawing.Polyline;
import com.renlalio.cloudlibrary.drawing.Vector3;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.LocationUtils;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

/**
 * A photo (extra "path", a .jpg) with the annotations of the XML beside it (labels and strokes)
 * drawn in. A drag draws a stroke, or with the label box checked a labelled line; a tap picks the
 * nearest one for delete. Save writes the XML beside the photo and the annotated JPEG as a new
 * picture.
 */
public class ModifyPhotoActivity extends BaseActivity {

    /** The XML type of each Label kind, as loadAnnotationsXml reads it back. */
    private static final String[] TYPES = {"dimension", "text", "arrow", "arrow", "unmark"};

    /**
     * Annotations loaded from the XML plus those drawn since; the delete button removes from here
     * by the identity of picked.
     */
    private final ArrayList<Label> labels = new ArrayList<Label>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private String path;
    private Bitmap photo;
    /**
     * Mutable ARGB_8888 copy shown by imageView; redraw rebuilds it from photo each time, so
     * removed or moved annotations leave no trace.
     */
    private Bitmap shown;
    private ImageView imageView;
    /**
     * Touch-down point in photo pixels: the origin for the drag tolerance and the first point of
     * any new stroke or label.
     */
    private Point down;
    /**
     * The Label or Polyline the current gesture is creating; it stays null until the drag passes
     * the tolerance and is reset on every ACTION_DOWN.
     */
    private Object drawing;
    /**
     * Label or Polyline chosen by the last tap, or null; the delete button is enabled only while
     * it is non-null.
     */
    private Object picked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_photo);
        path = getIntent().getStringExtra("path");
        // The annotations file has the photo's path with .xml in place of .jpg; save writes back
        // to the same name.
        HouseExportUtil.loadAnnotationsXml(path.replace(".jpg", ".xml"), labels, polylines);
        photo = BitmapFactory.decodeFile(path);
        // Annotations are drawn only on this copy, which is why photo can be repainted over it as
        // a clean background.
        shown = photo.copy(Bitmap.Config.ARGB_8888, true);
        imageView = findViewById(R.id.imgv_modify_photo);
        imageView.setImageBitmap(shown);
        redraw();
        imageView.setOnTouchListener((v, event) -> touch(event));
        findViewById(R.id.btn_delete_annotation).setOnClickListener(v -> {
            // Only one of these two removes can match, because picked is either a Label or a
            // Polyline; with picked null, both remove nothing.
            labels.remove(picked);
            polylines.remove(picked);
            // Clearing the pick disables the button, so a second press cannot act on an annotation
            // that is already gone.
            pick(null);
            redraw();
        });
        findViewById(R.id.btn_save_photo).setOnClickListener(v -> save());
        if (PreferenceStore.getInstance().getBoolean(PreferenceKeys.shareLocation, false)) {
            ModifyPhotoLocationPermissions.requestLocation(this);
        }
    }

    /** Draws the annotations on the photo at the scale saveAnnotatedBitmap uses. */
    private void redraw() {
        Canvas canvas = new Canvas(shown);
        // Both bitmaps are the same size, so this covers all of shown and erases the annotations
        // drawn last time before they are repainted.
        canvas.drawBitmap(photo, 0, 0, null);
        // The scale comes from the photo width, the same way saveAnnotatedBitmap takes it, so line
        // widths and text match the saved JPEG.
        HouseExportUtil.drawAnnotations(canvas, labels, polylines, HouseExportUtil.annotationScale(photo.getWidth()));
        // The bitmap was changed in place, and the view still holds the same object, so it has to
        // be told to repaint.
        imageView.invalidate();
    }

    /** The touch in the photo's pixels; a move past the tolerance starts a stroke or a labelled line. */
    private boolean touch(MotionEvent event) {
        Matrix inverse = new Matrix();
        // The inverted image matrix maps view coordinates to photo pixels, so stored points are
        // independent of how the photo is fitted. For example, a photo shown at half size has
        // touch x 100 stored as about x 200, plus any offset.
        imageView.getImageMatrix().invert(inverse);
        float[] xy = {event.getX(), event.getY()};
        inverse.mapPoints(xy);
        Point point = new Point((int) xy[0], (int) xy[1]);
        // 30 view pixels converted to photo pixels: at half-size display this gives 60, so the
        // finger needs the same distance on screen whatever the photo resolution.
        float tolerance = inverse.mapRadius(30);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            down = point;
            drawing = null;
        } else if (drawing == null && event.getAction() == MotionEvent.ACTION_UP) {
            pick(point, tolerance);
        } else if (drawing == null && Math.hypot(point.x - down.x, point.y - down.y) >= tolerance) {
            if (((CheckBox) findViewById(R.id.cb_label_line)).isChecked()) {
                Label label = new Label(down, point);
                // Kind 2 is written as "arrow" through TYPES.
                label.kind = 2;
                labels.add(label);
                drawing = label;
            } else {
                Polyline stroke = new Polyline();
                // Red at width 6; writeXml keeps only the RGB channels and the width, so these are
                // what survive a save.
                stroke.paint = HouseExportUtil.createStrokePaint(6, Color.RED);
                // Starting at down rather than at the current point makes the stroke begin where
                // the finger first touched.
                stroke.addPoint(down);
                stroke.addPoint(point);
                polylines.add(stroke);
                drawing = stroke;
            }
            redraw();
        } else if (drawing instanceof Label) {
            ((Label) drawing).end = point;
            redraw();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The line is already in labels, so dismissing the dialog leaves it without new
                // text.
                askLabel((Label) drawing);
            }
        } else if (drawing != null) {
            ((Polyline) drawing).addPoint(point);
            redraw();
        }
        return true;
    }

    private void askLabel(Label label) {
        EditText text = new EditText(this);
        new AlertDialog.Builder(this).setTitle(R.string.modify_photo_label_line).setView(text)
                .setPositiveButton(R.string.common_comfirm, (dialog, which) -> {
                    // label is the same instance held in labels, so the text shows on redraw and
                    // is written on save.
                    label.label = text.getText().toString();
                    redraw();
                }).show();
    }

    /** Picks the annotation nearest the point within the tolerance, or none. */
    private void pick(Point point, float tolerance) {
        Vector3 at = new Vector3(point.x, point.y, 0);
        Object nearest = null;
        // Labels are scanned first, and a polyline wins only at a strictly smaller distance, so on
        // a tie the label is kept. For example, a label hit at 12 and a polyline hit at 8 picks
        // the polyline.
        double distance = Double.MAX_VALUE;
        for (Label label : labels) {
            HitResult hit = label.hitTest(at, tolerance);
            if (hit != null && hit.distance < distance) {
                distance = hit.distance;
                nearest = label;
            }
        }
        for (Polyline polyline : polylines) {
            HitResult hit = polyline.hitTest(at, tolerance);
            if (hit != null && hit.distance < distance) {
                distance = hit.distance;
                nearest = polyline;
            }
        }
        // When nothing lies within the tolerance, nearest is null and the previous pick is
        // cleared.
        pick(nearest);
    }

    private void pick(Object annotation) {
        picked = annotation;
        findViewById(R.id.btn_delete_annotation).setEnabled(annotation != null);
    }

    private void save() {
        // Every save gets a new gallery path and so produces another JPEG, while the XML is
        // rewritten in place.
        String picturePath = PhotoGalleryManager.getInstance().newPicturePath();
        // Both streams close whichever way the block ends; any IOException from opening or writing
        // ends in the failure toast.
        try (FileOutputStream xml = new FileOutputStream(path.replace(".jpg", ".xml"));
             FileOutputStream picture = new FileOutputStream(picturePath)) {
            writeXml(xml);
            // The clean photo is passed rather than shown, so the annotations are drawn once at
            // the export scale.
            HouseExportUtil.saveAnnotatedBitmap(photo, picture, labels, polylines);
            showMessage(getString(R.string.modify_photo_saved, picturePath));
        } catch (IOException e) {
            showToast(R.string.modify_photo_save_fail);
        }
    }

    /** The annotations in the format HouseExportUtil.loadAnnotationsXml reads. */
    private void writeXml(FileOutputStream out) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "root");
        // Strokes are written before labels; each stroke is an item of type graffiti holding its
        // colour channels and its points.
        for (Polyline polyline : polylines) {
            int color = polyline.paint.getColor();
            serializer.startTag(null, "item");
            serializer.attribute(null, "type", "graffiti");
            serializer.attribute(null, "r", String.valueOf(Color.red(color)));
            serializer.attribute(null, "g", String.valueOf(Color.green(color)));
            serializer.attribute(null, "b", String.valueOf(Color.blue(color)));
            for (Point point : polyline.points) {
                serializer.startTag(null, "pt");
                serializer.attribute(null, "x", String.valueOf(point.x));
                serializer.attribute(null, "y", String.valueOf(point.y));
                // The stroke width is repeated on every point.
                serializer.attribute(null, "w", String.valueOf(polyline.paint.getStrokeWidth()));
                serializer.endTag(null, "pt");
            }
            serializer.endTag(null, "item");
        }
        for (Label label : labels) {
            serializer.startTag(null, "item");
            // label.kind indexes TYPES, so it has to lie in 0 to 4; kinds 2 and 3 both come out as
            // "arrow".
            serializer.attribute(null, "type", TYPES[label.kind]);
            serializer.attribute(null, "start_x", String.valueOf(label.start.x));
            serializer.attribute(null, "start_y", String.valueOf(label.start.y));
            serializer.attribute(null, "end_x", String.valueOf(label.end.x));
            serializer.attribute(null, "end_y", String.valueOf(label.end.y));
            serializer.attribute(null, "text", label.label);
            serializer.endTag(null, "item");
        }
        serializer.endTag(null, "root");
        // Closes any open tags and flushes the output before the stream is closed in save.
        serializer.endDocument();
    }

    /** Sharing the location (SHARE_LOCATION) needs the location service on. */
    void onPermissionGranted() {
        if (!LocationUtils.isLocationEnabled(this)) {
            showToast(R.string.room_location_need_gps);
        }
    }

    void showRationale(PermissionRequest request) {
        showPermissionRationale(R.string.room_location_rationale, request);
    }

    void onPermissionDenied() {
        showToast(R.string.permission_gps_denied);
    }

    void onNeverAskAgain() {
        showToast(R.string.permission_gps_neveraskagain);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result and this activity on to ModifyPhotoLocationPermissions.
        ModifyPhotoLocationPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
