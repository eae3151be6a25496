/*
 * Packs a house's photo folders into ZIP archives and burns each photo's saved annotations into
 * the JPEG as it goes; it also builds label filter options and parses room tag XML.
 * zipHouseDirectory and zipRoomsDirectory open one ZipArchiveOutputStream and walk the folders
 * recursively through addHouseFileToZip or addRoomFileToZip, renaming folders and files named
 * after a room id to the room's name. For a .jpg with a same-named .xml, loadAnnotationsXml fills
 * Label and Polyline lists, the photo is decoded, and saveAnnotatedBitmap draws on a copy.
 * drawAnnotations picks drawDimensionArrow, drawCenteredLabel or drawAnnotation per label, and the
 * JPEG goes into the open zip entry. The only state passed along is that stream, and each entry
 * must be put before its bytes are written and closed after.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.renlalio.cloudlibrary.R;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.FileIoUtils;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.StreamUtils;
import com.renlalio.common.utils.ZipUtils;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.drawing.Label;
import com.renlalio.cloudlibrary.drawing.Polyline;
import com.renlalio.cloudlibrary.drawing.Offset3;
import com.renlalio.cloudlibrary.entity.HouseBean;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomLabel;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static helpers and no fields, so calls share nothing but the arguments they are
 * given.
 */
public class HouseExportUtil {

    /**
     * 获取标签筛选选项
     */
    public static HashMap<String, String[]> getFilterOptions(Context context, int category) {
        // Keys are short codes: "r" holds the category's tag array, "p", "s" and "m" hold price,
        // style and material names, and each "_id" key holds the matching id array.
        HashMap<String, String[]> map = new HashMap<String, String[]>();
        String[] r;
        // Only category codes 65 to 70 and 73 pick a tag array; any other code leaves r null, and
        // that null is still stored under "r" because HashMap accepts null values.
        switch (category) {
            case 73:
                r = context.getResources().getStringArray(R.array.tag_73);
                break;
            case 65:

                r = context.getResources().getStringArray(R.array.tag_65);

                break;
            case 66:

                r = context.getResources().getStringArray(R.array.tag_66);


                break;
            case 67:

                r = context.getResources().getStringArray(R.array.tag_67);

                break;
            case 68:

                r = context.getResources().getStringArray(R.array.tag_68);


                break;
            case 69:

                r = context.getResources().getStringArray(R.array.tag_69);


                break;
            case 70:

                r = context.getResources().getStringArray(R.array.tag_70);

                break;
            default:
                r = null;
                break;

        }
        map.put("r", r);
        map.put("p", context.getResources().getStringArray(R.array.price));
        map.put("p_id", context.getResources().getStringArray(R.array.price_id));

        map.put("s", context.getResources().getStringArray(R.array.style));
        map.put("s_id", context.getResources().getStringArray(R.array.style_id));

        // A missing "userBrand" preference falls back to "sp", so the _sp material arrays are the
        // default; the comparison ignores case, so "SP" picks them too.
        if (PreferenceStore.getInstance().getStringFallback("userBrand", "sp").equalsIgnoreCase("sp")) {
            map.put("m", context.getResources().getStringArray(R.array.material_sp));
            map.put("m_id", context.getResources().getStringArray(R.array.material_sp_id));

        } else {
            map.put("m", context.getResources().getStringArray(R.array.material_wy));
            map.put("m_id", context.getResources().getStringArray(R.array.material_wy_id));

        }
        return map;
    }

    /**
     * Returns null when the file text is empty or when parsing throws, and the labels gathered so
     * far are then dropped. Each group whose name attribute equals one of four localized strings
     * sets a mode, and each item inside it is stored by that mode. For example, a base group
     * holding items A and B adds A then B to tag_r.
     */
    public static RoomLabel parseRoomLabel(Context context, String filename) {

        String text = FileIoUtils.readTextFile(filename);
        if (!TextUtils.isEmpty(text)) {
            try {
                final RoomLabel annotations = new RoomLabel();
                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                final XmlPullParser pullParser = factory.newPullParser();

                pullParser.setInput(new StringReader(text));
                // 0 means outside any recognized group; 1 to 4 stand for the base, price, style
                // and material groups in the order tested below.
                int group = 0;

                for (int eventType = pullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = pullParser.next()) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            if ("group".equals(pullParser.getName())) {
                                if (context.getString(R.string.common_base).equals(pullParser.getAttributeValue(null, "name"))) {
                                    group = 1;
                                } else if (context.getString(R.string.common_price).equals(pullParser.getAttributeValue(null, "name"))){
                                    group = 2;
                                }else if (context.getString(R.string.common_style).equals(pullParser.getAttributeValue(null, "name"))) {
                                    group = 3;
                                }else if (context.getString(R.string.common_material).equals(pullParser.getAttributeValue(null, "name"))) {
                                    group = 4;
                                }
                            }else if ("item".equals(pullParser.getName())) {

                                switch (group) {
                                    case 1:

                                        // nextText leaves the parser on the item's end tag and the
                                        // loop's next() steps past it, so the END_TAG case never
                                        // sees that item end.
                                        annotations.getTag_r().add(pullParser.nextText());
                                        break;

                                    case 2:
                                        // Price, style and material are single values, so when a
                                        // group holds several items only the last one is kept.
                                        annotations.setTag_p(pullParser.nextText());

                                        break;

                                    case 3:
                                        annotations.setTag_s(pullParser.nextText());

                                        break;

                                    case 4:
                                        annotations.setTag_m(pullParser.nextText());

                                        break;

                                    default:
                                        break;
                                }
                            } else if ("comment".equals(pullParser.getName())) {
                                annotations.setTag_comment(pullParser.nextText());
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            if ("item".equals(pullParser.getName())) {
                            } else if ("group".equals(pullParser.getName())) {
                                // Resetting on group end means items outside a recognized group
                                // fall into the default case and are ignored.
                                group = 0;
                            }
                            break;

                        default:
                            break;
                    }
                }

                return annotations;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * 从文件夹中获取音频文件数组
     */
    public static File[] listAudioFiles(String audioPath) {
        // Returns null when the path does not exist; File.listFiles also gives null when the path
        // is a plain file. The suffix check is case-sensitive, so "a.MP3" is not listed.
        File file = new File(audioPath);
        if (file.exists()) {
            File audios[] = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String absolutePath = pathname.getAbsolutePath();
                    if (absolutePath.endsWith(".amr") || absolutePath.endsWith(".mp3")) {
                        return true;
                    }
                    return false;
                }
            });
            return audios;
        }
        return null;
    }


    /**
     * The scale annotations are drawn at on a photo this wide: widths 1024 and 768 draw at 0.64,
     * so strokes, arrowheads and 50 px text shrink to 32 px. Every other width draws at 1.
     */
    public static float annotationScale(int bitmapWidth) {
        return (bitmapWidth == 1024 || bitmapWidth==768) ? 0.64f : 1;
    }

    /**
     * 文件传输时将注释画在图片上
     */
    public static void saveAnnotatedBitmap(Bitmap bitmap , OutputStream out, ArrayList<Label> annotations, List<Polyline> polylines) {
        if(bitmap!=null && !bitmap.isRecycled()){
            // The width is read from the source bitmap before copying and chooses the drawing
            // scale; for example, 1024 gives 0.64.
            int bitmapWidth = bitmap.getWidth();
            Bitmap convertBitmap = null;
            try {
                // The copy is mutable so the canvas can draw on it and the caller's bitmap stays
                // unchanged; if allocating ARGB_8888 throws an Error, RGB_565 is tried, which uses
                // half the bytes per pixel.
                convertBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            } catch (Error e) {
                convertBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
            }
            if(convertBitmap==null){
                return ;
            }
            Canvas tempCanvas = new Canvas(convertBitmap);
            drawAnnotations (tempCanvas, annotations, polylines, annotationScale(bitmapWidth));

            try {
                convertBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                // out is not closed, so the zip callers can still close the archive entry after
                // this returns.
                convertBitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 绘制键入的数字和线
     */
    public static void drawDimensionArrow(Canvas canvas, float x, float y, float x2,
                                          float y2, float l, String word, float scale) {

        // Draws a two-headed measurement line between (x, y) and (x2, y2), with arrowheads whose
        // length along the line is l, and writes word along it. Each head is a triangle with its
        // tip at an endpoint and its base l back along the line, with wings placed 0.32 * l along
        // the normal on either side.
        final Path linePath = new Path();
        // direction is the unit vector from start to end and normal is perpendicular to it. Both
        // arrowheads and the line body are built from these two vectors.
        final Offset3 direction = new Offset3(x2 - x, y2 - y, 0).normalized();
        final Offset3 normal = direction.perpendicular();
        // Example: a line from (0,0) to (100,0) with l = 20 gives direction (1,0), so the end base
        // is at x = 80 and the start base is at x = 20.
        final float endBaseY = (float) (y2 - direction.y * l);
        final float endBaseX = (float) (x2 - direction.x * l);
        final float endWing1Y = (int) (endBaseY + normal.y * l * (0.8f * 0.4f));
        final float endWing1X = (int) (endBaseX + normal.x * l * (0.8f * 0.4f));
        final float endWing2Y = (int) (endBaseY - normal.y * l * (0.8f * 0.4f));
        final float endWing2X = (int) (endBaseX - normal.x * l * (0.8f * 0.4f));
        // The shaft stops 0.3 * l inside each tip; in the example above it runs from x = 6 to x =
        // 94, and the round caps land inside the arrowheads.
        final float lineEndY = (float) (y2 - direction.y * l * 0.3);
        final float lineEndX = (float) (x2 - direction.x * l * 0.3);
        final float startBaseY = (float) (y + direction.y * l);
        final float startBaseX = (float) (x + direction.x * l);
        final float startWing1Y = (int) (startBaseY + normal.y * l * (0.8f * 0.4f));
        final float startWing1X = (int) (startBaseX + normal.x * l * (0.8f * 0.4f));
        final float startWing2Y = (int) (startBaseY - normal.y * l * (0.8f * 0.4f));
        final float startWing2X = (int) (startBaseX - normal.x * l * (0.8f * 0.4f));
        final float lineStartY = (float) (y + direction.y * l * 0.3);
        final float lineStartX = (float) (x + direction.x * l * 0.3);
        Path startArrow = new Path();
        Path endArrow = new Path();
        int reversed = 0;
        // The text path must run left to right so drawTextOnPath does not render the label upside
        // down. A vertical line runs from the lower point up. reversed = 1 records that the path runs
        // opposite to start-to-end.
        if (x==x2){
            if(y<y2){
                linePath.moveTo(lineEndX, lineEndY);
                linePath.lineTo(lineStartX, lineStartY);
                reversed = 1;
            }else {
                linePath.moveTo(lineStartX, lineStartY);
                linePath.lineTo(lineEndX, lineEndY);
                reversed = 0;
            }
        }
        else if (x<x2){
            linePath.moveTo(lineStartX, lineStartY);
            linePath.lineTo(lineEndX, lineEndY);
            reversed = 0;
        }else {
            linePath.moveTo(lineEndX, lineEndY);
            linePath.lineTo(lineStartX, lineStartY);
            reversed = 1;
        }
        // Below 2, meaning a scale under 0.5, the width is 2 * scale; otherwise it is 4 * scale
        // squared. Scale 1 gives 4 px, 0.64 gives 1.6384 px and 0.4 gives 0.8 px.
        double baseWidth = 4f * scale;
        float strokeWidth;
        if (baseWidth < 2) {
            strokeWidth = scale * 2;
        } else {
            strokeWidth = (float) (scale * baseWidth);
        }
        // Black is drawn at width + 2 first and yellow at width on top, leaving a 1 px black
        // border on each side of the shaft and heads.
        Paint linePaint = createStrokePaint(strokeWidth+2, Color.BLACK);
        startArrow.moveTo(x, y);// 此点为多边形的起点
        startArrow.lineTo(startWing1X, startWing1Y);
        startArrow.lineTo(startWing2X, startWing2Y);
        startArrow.close(); // 使这些点构成封闭的多边形
        endArrow.moveTo(x2, y2);// 此点为多边形的起点
        endArrow.lineTo(endWing1X, endWing1Y);
        endArrow.lineTo(endWing2X, endWing2Y);
        endArrow.close(); // 使这些点构成封闭的多边形
        // The black shaft goes straight from start to end, while the yellow one uses linePath,
        // which may run the other way; both cover the same segment.
        canvas.drawLine(lineStartX,lineStartY,lineEndX, lineEndY, linePaint);
        canvas.drawPath(startArrow, linePaint);
        canvas.drawPath(endArrow, linePaint);
        linePaint = createStrokePaint(strokeWidth, Color.YELLOW);
        canvas.drawPath(linePath, linePaint);
        linePaint.setStrokeJoin(Paint.Join.MITER);
        // Switching the yellow paint to FILL makes the arrowheads solid, inside the black outlines
        // stroked earlier.
        linePaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(startArrow, linePaint);
        canvas.drawPath(endArrow, linePaint);
        Rect bounds = new Rect();
        float textSize = 50f*scale;
        Paint textPaint = createTextPaint(textSize,Color.YELLOW);
        // The width is measured with the yellow text paint, at 50 * scale; scale 0.64 gives 32 px
        // text.
        textPaint.getTextBounds(word, 0, word.length(), bounds);
        int textWidth = bounds.width();

        // This is the distance between the endpoints themselves, not the shortened shaft.
        double lineLength =  Math.sqrt((y2 - y)*(y2 - y)+(x2 - x)*(x2 - x));
        Offset3 extendDirection = new Offset3(x2 - x, y2 - y, 0).normalized();
        // extendDirection must point the same way as linePath, or the extension below would stretch
        // the path backwards.
        if (reversed ==1){
            extendDirection.set(-extendDirection.x, -extendDirection.y, -extendDirection.z);
        }
        // 文字比线长时，沿线的方向延长文字路径
        if(textWidth>lineLength) {
            // Example: a 120 px wide label on a line from (0,0) to (100,0) rebuilds the path from
            // x = -120 to x = 220, running left to right through both endpoints.
            linePath.reset();
            linePath.moveTo((int)(x - extendDirection.x * textWidth), (int)(y - extendDirection.y * textWidth));
            linePath.lineTo((int)(x2 + extendDirection.x * textWidth), (int)(y2 + extendDirection.y * textWidth));
        }
        // The black copies are 0.7 px larger and drawn at the eight offsets of plus or minus 2 px
        // around the label; together they form an outline behind the yellow text.
        Paint blackPaint = createTextPaint((float) (textSize + 0.7),
                Color.BLACK);
        for(int i = -1; i <= 1 ; i += 1){
            for(int j = -1; j <= 1; j += 1){
                if(i == 0 && j == 0)
                    continue;
                canvas.drawTextOnPath(word, linePath, i*2,j*2-8, blackPaint);
            }
        }
        // In drawTextOnPath a negative vertical offset moves the text to the left of the path's
        // direction, which is above the line because the path runs left to right.
        canvas.drawTextOnPath(word, linePath, 0,-8f*scale, textPaint);

    }
    /**
     * Each call returns a new Paint, so callers can switch its style or join for the arrowheads
     * without affecting other drawings.
     */
    public static Paint createStrokePaint(float width, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);

        return paint;
    }
    /**
     * Center alignment makes the x given to drawText the horizontal middle of the text.
     */
    public static Paint createTextPaint(float size, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);

        return paint;
    }
    /**
     * 将键入或语音转换成文字绘制到画面上
     */
    public static void drawCenteredLabel(Canvas canvas, float x, float y, String word, float scale) {

        // Draws word with its center at x and its baseline at y, in yellow, at 50 * scale.
        Paint textPaint = createTextPaint(50f*scale,Color.YELLOW);
        Rect bounds = new Rect();
        textPaint.getTextBounds(word, 0, word.length(), bounds);
        int width = bounds.width() / 2;
        int height = bounds.height();
        float marginX = (float) (scale * 20);
        String[] texts;
        // The split is chosen when the left half of the text would come closer than 20 * scale to
        // the left edge, or the right half would pass the canvas's right edge. There is no margin
        // on the right.
        if (x - width < marginX || width + x > canvas.getWidth()) {
            texts = new String[] { word.substring(0, word.length() / 2),
                    word.substring(word.length() / 2, word.length()) };
            // The word is split at its middle character index, so "ABCDE" becomes "AB" and "CDE".
            // The first line is raised one text height, which puts the second line on the original
            // baseline.
            y -= height;
        } else {
            texts = new String[] { word };
        }

        for (int i = 0;i < texts.length;i++) {
            canvas.drawText(texts[i], x, y + height * i, textPaint);
        }
    }
    /**
     * Draws a one-headed pointer whose tip is at annotation.start, with the shaft running to
     * annotation.end and the label written at the end. Unlike drawDimensionArrow, the head length
     * l is multiplied by scale here.
     */
    public static void drawAnnotation(Canvas canvas, final Label annotation, float l,
                                      float scale) {
        final Path linePath = new Path();
        float y =  annotation.start.y;
        float x =  annotation.start.x;
        float y2 =  annotation.end.y;
        float x2 = annotation.end.x;
        final Offset3 direction = new Offset3(x2 - x, y2 - y, 0).normalized();
        final Offset3 normal = direction.perpendicular();

        // Example: with l = 20 and scale 0.64, the head base sits 12.8 px from the tip and the
        // shaft starts 3.84 px from it.
        final float baseY = (float) (y + direction.y * l* scale);
        final float baseX = (float) (x + direction.x * l* scale);
        final float wing1Y = (int) (baseY + normal.y * l * scale * (0.8f * 0.4f));
        final float wing1X = (int) (baseX + normal.x * l * scale * (0.8f * 0.4f));
        final float wing2Y = (int) (baseY - normal.y * l * scale * (0.8f * 0.4f));
        final float wing2X = (int) (baseX - normal.x * l * scale * (0.8f * 0.4f));
        final float lineStartY = (float) (y + direction.y * l * scale * 0.3);
        final float lineStartX = (float) (x + direction.x * l * scale * 0.3);
        Path arrowHead = new Path();
        // The path runs from the lower point upward when vertical, and otherwise left to right, as
        // in drawDimensionArrow; it carries the yellow shaft only and no text.
        if (x==x2){
            if(y<y2){
                linePath.moveTo(x2, y2);
                linePath.lineTo(lineStartX, lineStartY);
            }else {
                linePath.moveTo(lineStartX, lineStartY);
                linePath.lineTo(x2, y2);
            }
        }else {
            if(x<x2){
                linePath.moveTo(lineStartX, lineStartY);
                linePath.lineTo(x2, y2);
            }else {
                linePath.moveTo(x2, y2);
                linePath.lineTo(lineStartX, lineStartY);
            }
        }
        // This is the same width rule as drawDimensionArrow: 4 * scale squared, or 2 * scale when
        // 4 * scale is under 2.
        double baseWidth = 4f * scale;
        float strokeWidth;
        if (baseWidth < 2) {
            strokeWidth = scale * 2;
        } else {
            strokeWidth = (float) (baseWidth * scale);
        }
        // draw outline
        Paint linePaint = createStrokePaint(strokeWidth+2, Color.BLACK);
        arrowHead.moveTo(x, y);// 此点为多边形的起点
        arrowHead.lineTo(wing1X, wing1Y);
        arrowHead.lineTo(wing2X, wing2Y);
        arrowHead.close(); // 使这些点构成封闭的多边形
        canvas.drawLine(lineStartX,lineStartY,x2, y2, linePaint);
        canvas.drawPath(arrowHead, linePaint);
        linePaint = createStrokePaint(strokeWidth, Color.YELLOW);
        canvas.drawPath(linePath, linePaint);
        linePaint.setStrokeJoin(Paint.Join.MITER);
        linePaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowHead, linePaint);
        float titleOffsetY = 0;
        // When the end is lower than the start, the label is pushed 40 * scale further down so it
        // sits beyond the shaft instead of across it.
        if(y2 > y) {
            titleOffsetY = (float) (scale * 40);
        }
        drawCenteredLabel(canvas, x2, y2+titleOffsetY, annotation.label, scale);
    }
    public static void drawAnnotations(Canvas canvas, ArrayList<Label> annotations,
                                       List<Polyline> polylines, float scale) {
        // Every label's selected flag is cleared, which changes the caller's objects as well as
        // drawing them.
        for (int i = 0; i < annotations.size(); i++) {
            Label annotation = annotations.get(i);
            annotation.selected = false;
            Point start = annotation.start;
            Point end = annotation.end;
            // Kinds 0 and 4 draw a measurement arrow with l = 20 px, not multiplied by scale. Kind
            // 1 draws text at start, and any other kind draws a pointer arrow.
            if (annotation.kind == 0 || annotation.kind == 4) {
                // 绘制数字和线
                drawDimensionArrow(canvas, start.x, start.y, end.x, end.y, 20, annotation.label, scale);
            } else if (annotation.kind == 1) {
                // 将键入或语音转换成文字绘制到画面上
                drawCenteredLabel(canvas, annotation.start.x, annotation.start.y, annotation.label, scale);
            } else {
                drawAnnotation(canvas, annotation, 20, scale);
            }
        }
        if(polylines.size() >0){
            for (Polyline polyline : polylines) {
                Path p = new Path();
                // The path starts at the first point and then lines to every point including that
                // first one, so an empty or null point list gives an empty path.
                if(polyline.points != null && polyline.points.size() > 0){
                    p.moveTo(polyline.points.get(0).x, polyline.points.get(0).y);
                    for (Point point : polyline.points) {
                        p.lineTo(point.x, point.y);
                    }
                }
                // Clearing the path effect stays on the polyline's paint after the call.
                polyline.paint.setPathEffect(null);
                float strokeWidth = polyline.paint.getStrokeWidth();
                // The width is scaled only while drawing and then restored; for example, 6 at
                // scale 0.64 draws at 3.84 and goes back to 6.
                polyline.paint.setStrokeWidth(strokeWidth*scale);
                canvas.drawPath(p, polyline.paint);
                polyline.paint.setStrokeWidth(strokeWidth);
            }
        }
    }
    /**
     * 读取图片对应的XML标注信息
     */
    public static boolean loadAnnotationsXml(String filename, ArrayList<Label> annotations, List<Polyline> polylines) {

        // Returns false only when the file text is empty. Otherwise it returns true even if
        // parsing throws, and keeps the polylines and labels read before the failure. A graffiti
        // item's pt children become a Polyline. Any other item needs numeric start_x, start_y,
        // end_x and end_y attributes; if one is missing, parseInt throws and parsing stops there.
        String text = BusinessHelper.readTextWithLock(filename);
        if (!TextUtils.isEmpty(text)) {
            List<Label.Annotation> input = null;
            try {
                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                final XmlPullParser pullParser = factory.newPullParser();
                // Each graffiti item copies this yellow, round-capped, 6 px paint and then sets
                // its color from the r, g and b attributes.
                Paint defaultPaint = new Paint();
                defaultPaint.setAntiAlias(true);
                defaultPaint.setDither(true);
                defaultPaint.setColor(Color.YELLOW);
                defaultPaint.setStyle(Paint.Style.STROKE);
                defaultPaint.setStrokeJoin(Paint.Join.ROUND);
                defaultPaint.setStrokeCap(Paint.Cap.ROUND);
                defaultPaint.setStrokeWidth(6);
                pullParser.setInput(new StringReader(text));
                List<Point> points = null;
                Polyline polyline = null;
                Label.Annotation annotation = null;

                for (int eventType = pullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = pullParser.next()) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            // The first event reported is START_DOCUMENT, so input exists before
                            // any item is added to it.
                            input = new ArrayList<Label.Annotation>();
                            break;

                        case XmlPullParser.START_TAG:
                            if ("item".equals(pullParser.getName())) {
                                if("graffiti".equals(pullParser.getAttributeValue(null, "type"))){
                                    polyline = new Polyline();
                                    polyline.paint = new Paint(defaultPaint);
                                    // The r, g and b attributes are parsed as decimal integers;
                                    // Color.rgb takes each one as a 0 to 255 channel.
                                    polyline.paint.setColor(Color.rgb(Integer.parseInt(pullParser.getAttributeValue(null, "r")), Integer.parseInt(pullParser.getAttributeValue(null, "g")), Integer.parseInt(pullParser.getAttributeValue(null, "b"))));
                                    points = new ArrayList<Point>();
                                }
                                else{
                                    annotation = new Label.Annotation();
                                    annotation.left = Integer.parseInt(pullParser.getAttributeValue(null, "start_x"));
                                    annotation.top = Integer.parseInt(pullParser.getAttributeValue(null, "start_y"));

                                    annotation.right = Integer.parseInt(pullParser.getAttributeValue(null, "end_x"));
                                    annotation.bottom = Integer.parseInt(pullParser.getAttributeValue(null, "end_y"));

                                    annotation.title = pullParser.getAttributeValue(null, "text");

                                    annotation.value = pullParser.getAttributeValue(null, "type");
                                }
                            }
                            else if("pt".equals(pullParser.getName())){
                                Point point = new Point();
                                point.x = Integer.parseInt(pullParser.getAttributeValue(null, "x"));
                                point.y = Integer.parseInt(pullParser.getAttributeValue(null, "y"));

                                // The w of each pt replaces the stroke width of the whole
                                // polyline, so the last point's width applies to every segment.
                                polyline.paint.setStrokeWidth( Float.parseFloat(pullParser.getAttributeValue(null, "w")));
                                points.add(point);

                            }
                            break;

                        case XmlPullParser.END_TAG:
                            if("pt".equals(pullParser.getName()) && points != null){ // points添加完成
                            }
                            else if ("item".equals(pullParser.getName())) {

                                // A non-null polyline means the closing item was a graffiti item.
                                // Setting it back to null makes the next closing item count as a
                                // label.
                                if(polyline != null){
                                    polyline.points = points;
                                    polyline.recomputeBounds();
                                    polylines.add(polyline);
                                    polyline = null;
                                }
                                else{
                                    input.add(annotation);
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Labels are converted only after parsing ends, so they are appended to the caller's
            // list after any polylines found earlier in the same file.
            if (input != null && input.size() > 0) {
                for (Label.Annotation parsed : input) {
                    Label annotation = new Label(parsed.left, parsed.top, parsed.right, parsed.bottom);
                    annotation.label = parsed.title;
                    // The type "text" maps to kind 1, "dimension" to 0 and "unmark" to 4; any
                    // other type becomes 2, which drawAnnotations draws as a pointer arrow.
                    if (parsed.value.equals("text")) {
                        annotation.kind = 1;
                    } else if (parsed.value.equals("dimension")) {
                        annotation.kind = 0;
                    } else if (parsed.value.equals("unmark")) {
                        annotation.kind = 4;
                    } else {
                        annotation.kind = 2;
                    }

                    annotations.add(annotation);
                }
            }
            return true;
        }
        return false;
    }
    /**
     * Creates missing parent folders and writes each direct child of rootPath under the inName
     * prefix, using GBK entry names. Returns the absolute path of the archive.
     */
    public static String zipHouseDirectory(File rootPath, String zipPath,
                                           String inName, HouseBean house, ZipUtils.EntryFilter filter)
            throws FileNotFoundException, IOException {
        final File zipFile = new File(zipPath);
        if (zipFile.getParentFile() != null
                && !zipFile.getParentFile().exists()) {
            zipFile.getParentFile().mkdirs();
        }
        final ZipArchiveOutputStream zipOutputStream = new ZipArchiveOutputStream(
                new FileOutputStream(zipPath));
        File[] listFiles = rootPath.listFiles();
        for (File f : listFiles) {
            // The house passed here supplies the room id to name mapping used to rename entries.
            addHouseFileToZip(f, zipOutputStream, inName, house, "GBK", filter);
        }
        zipOutputStream.close();
        return zipFile.getAbsolutePath();
    }
    /**
     * Entry paths are built as dir + name, where a name equal to a room's id becomes that room's
     * name. When the room name equals the CloudLibUtil_no_name string, the id is kept. Example:
     * dir "house1" and a folder "12" for a room named "Kitchen" give entries under
     * "house1/Kitchen".
     */
    public static void addHouseFileToZip(File file,
                                         ZipArchiveOutputStream zipOutputStream, String dir,
                                         HouseBean house,String encoding, ZipUtils.EntryFilter filter)
            throws FileNotFoundException, IOException {
        zipOutputStream.setEncoding(encoding);
        if (dir == null || "".equals(dir.trim())) {
            dir = "";
        }
        if (!FileUtils.isDirectoryPath(dir)) {
            dir = dir + File.separator;
        }
        String name = file.getName();
        // With no room list, nothing is written for this file or anything below it.
        if (house.getRoomList() == null)
            return;
        // Renaming applies to any file or folder whose name equals a room id, not only folders.
        for (RoomBean room : house.getRoomList()) {
            if (room.room_id.equals(name)) {
                if(YfApplication.getResString(R.string.CloudLibUtil_no_name).equals(room.room_name))
                    name = room.room_id;
                else
                    name = room.room_name;
                break;
            }
        }
        String filePath = dir + name;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files.length > 0) {
                for (File child : files) {
                    addHouseFileToZip(child, zipOutputStream, filePath, house,
                            encoding, filter);
                }
            } else { // 处理空文件夹
                // Empty folders are stored as an entry ending in the separator so they remain
                // after extraction; this is skipped when dir is empty.
                if (!"".equals(dir)) {
                    ZipArchiveEntry entry = new ZipArchiveEntry(filePath
                            + File.separator);
                    zipOutputStream.putArchiveEntry(entry);
                    zipOutputStream.closeArchiveEntry();
                }
            }
        } else {
            // A filter that returns true excludes the file: the method returns before any entry is
            // created.
            if (filter != null && filter.accept(filePath)) {
                return ;
            }
            ZipArchiveEntry entry = new ZipArchiveEntry(filePath);
            zipOutputStream.putArchiveEntry(entry);
            ArrayList<Label> annotations = new ArrayList<Label>();
            List<Polyline> polylines = new ArrayList<Polyline>();
            // A .jpg is drawn on only if the .xml of the same name has text; for example, /x/1.jpg
            // reads /x/1.xml. Otherwise the bytes are copied as they are.
            if(file.getAbsolutePath().endsWith(".jpg") && HouseExportUtil.loadAnnotationsXml(file.getAbsolutePath().replace(".jpg", ".xml"), annotations, polylines)){
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The photo is decoded at full size first. After an OutOfMemoryError it is decoded
                // once more with inSampleSize 2, which gives half the width and height and a
                // quarter of the pixels.
                opts.inSampleSize = 1;
                Bitmap photo = null;
                try {
                    photo = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                } catch (OutOfMemoryError e1) {
                    opts.inSampleSize=opts.inSampleSize*2;
                    photo = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                }
                // If decoding returns null, nothing is written and the entry stays empty.
                HouseExportUtil.saveAnnotatedBitmap(photo, zipOutputStream, annotations, polylines);
                if(photo!=null && !photo.isRecycled()){
                    photo.recycle();
                }
            }else{
                StreamUtils.copyStream(new FileInputStream(file),
                        zipOutputStream, 1048576, true, false);
            }
            // Closing the entry writes its size and CRC before the next entry begins.
            zipOutputStream.flush();
            zipOutputStream.closeArchiveEntry();
        }
    }




    /**
     * The cancel builder is shared with the caller and checked before each room. When it starts
     * with "cancel", the loop stops, and the archive is closed with the rooms already written and
     * its path is still returned.
     */
    public static String zipRoomsDirectory(final List<RoomBean> rooms, String rootDir,
                                           StringBuilder cancel, String zipPath, ZipUtils.EntryFilter filter) throws FileNotFoundException, IOException {
        final File zipFile = new File(zipPath);
        if (zipFile.getParentFile() != null
                && !zipFile.getParentFile().exists()) {
            zipFile.getParentFile().mkdirs();
        }
        final ZipArchiveOutputStream zipOutputStream = new ZipArchiveOutputStream(
                new FileOutputStream(zipPath));
        for (RoomBean room : rooms) {
            if (cancel.indexOf("cancel") == 0)
                break;
            // Each room folder is rootDir/room_id and is added with a null dir, so room entries
            // start at the archive root.
            File f = new File(rootDir + File.separator + room.room_id);
            addRoomFileToZip(f, zipOutputStream, rooms, null, "GBK", filter);

        }
        zipOutputStream.close();
        return zipFile.getAbsolutePath();
    }
    /**
     * Works like addHouseFileToZip, but room names come from the rooms list, and every empty
     * folder gets an entry whatever dir is.
     */
    public static void addRoomFileToZip(File file,
                                        ZipArchiveOutputStream zipOutputStream, List<RoomBean> rooms, String dir, String encoding, ZipUtils.EntryFilter filter)
            throws IOException {
        zipOutputStream.setEncoding(encoding);
        if (dir == null || "".equals(dir.trim())) {
            dir = "";
        }
        // 如果目录不是以"/"结尾的时候加上"/"
        if (!FileUtils.isDirectoryPath(dir)) {
            dir = dir + File.separator;
        }
        String name = file.getName();
        for (RoomBean room : rooms) {
            if (room.room_id.equals(name)) {
                if(YfApplication.getResString(R.string.CloudLibUtil_no_name).equals(room.room_name))
                    name = room.room_id;
                else
                    name = room.room_name;
                break;
            }
        }
        String filePath = dir + name;
        // The rooms list is passed down unchanged, so files deeper in the tree are renamed by the
        // same rule.
        if (file.isDirectory()) {
            // 处理文件夹
            File[] files = file.listFiles();
            if (files.length > 0) {
                for (File child : files) {
                    addRoomFileToZip(child, zipOutputStream, rooms, filePath,
                            encoding, filter);
                }
            } else {
                // 处理空文件夹
                ZipArchiveEntry entry = new ZipArchiveEntry(filePath
                        + File.separator);
                // The trailing separator marks the entry as a folder.
                zipOutputStream.putArchiveEntry(entry);
                zipOutputStream.closeArchiveEntry();
            }
        } else {
            if (filter != null && filter.accept(filePath)) {
                return ;
            }
            ZipArchiveEntry entry = new ZipArchiveEntry(filePath);
            zipOutputStream.putArchiveEntry(entry);
            ArrayList<Label> annotations = new ArrayList<Label>();
            List<Polyline> polylines = new ArrayList<Polyline>();
            // In this variant, an IOException while writing a file's bytes is printed instead of
            // thrown, and the walk goes on with the next file.
            try {
                if(file.getAbsolutePath().endsWith(".jpg") && HouseExportUtil.loadAnnotationsXml(file.getAbsolutePath().replace(".jpg", ".xml"), annotations, polylines)){
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = 1;
                    Bitmap photo = null;
                    try {
                        photo = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                    } catch (OutOfMemoryError e1) {
                        opts.inSampleSize=opts.inSampleSize*2;
                        photo = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                    }
                    HouseExportUtil.saveAnnotatedBitmap(photo, zipOutputStream, annotations, polylines);
                    if(photo!=null && !photo.isRecycled()){
                        photo.recycle();
                    }
                }else{
                    StreamUtils.copyStream(new FileInputStream(file),
                            zipOutputStream, 1048576, true, false);
                }
                zipOutputStream.flush();
                zipOutputStream.closeArchiveEntry();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
