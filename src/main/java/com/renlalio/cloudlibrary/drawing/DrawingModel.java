/*
 * Reads, writes and builds a 2D plan model: an id, an auto-near flag, a size vector, a texture
 * file, a name, and two lists of arc polylines for outer and inner docking points. loadFromFile
 * opens a path and hands the stream to readModel, which fills the fields from the children of a
 * Model root element. loadFromFile then decodes the texture bitmap from the model file's folder.
 * writeModel emits the same element names as XML, so its output can be read back, and
 * createDefault builds a rectangular model in code. computeEdges derives the three edge lines from
 * dimension, so it must run after dimension is set.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

import com.renlalio.common.XmlDocuments;
import com.renlalio.common.XmlNode;

/**
 * 2D户型模型，包含户型外轮廓、停靠点等信息
 */
public class DrawingModel {
    int modelId = 0; /** 模型的标识 */
    int autoNear = 1; /** 自动靠近标志 */
    Vector3 dimension = new Vector3(); /** 长、宽和高 */
    String texFile = null; /** 纹理贴图 */
    String name = null; /** 模型的名称 */

    ArrayList<ArcPolyline> dockingPts = new ArrayList<ArcPolyline>(); /** 外停靠点 */
    ArrayList<ArcPolyline> innerPts = new ArrayList<ArcPolyline>(); /** 内停靠点 */
    
    Line topEdge = null; /** 上边缘 */
    Line leftEdge = null; /** 左边缘 */
    Line rightEdge = null; /** 右边缘 */
    
    Bitmap texture = null; /** 纹理图像 */
    
    DrawingModel() {}
    
    /**
     * 计算上边、左边及右边缘外轮廓的边
     */
    void computeEdges() {
        // The local frame puts the top edge on y = 0, centred on x = 0, with the body reaching
        // down to negative y. For example, dimension 1000 by 500 gives a top edge from (-500,0) to
        // (500,0) and side edges down to y = -500.
        this.topEdge = new Line(new Vector3(-dimension.x / 2.0, 0, 0), new Vector3(dimension.x / 2.0, 0, 0));
        this.leftEdge = new Line(new Vector3(-dimension.x / 2.0, 0, 0), new Vector3(-dimension.x / 2.0, -dimension.y, 0));
        this.rightEdge = new Line(new Vector3(dimension.x / 2.0, 0, 0), new Vector3(dimension.x / 2.0, -dimension.y, 0));
    }
    
    /**
     * 从文件加载户型模型
     * @param file 包含模型的路径
     * @return 若成功则返回户型模型，否则返回空
     */
    static DrawingModel loadFromFile(String file) {
        DrawingModel model = null;
        try {
            // Only a missing file is caught here and turned into null. A wrong root element or too
            // old a version makes readModel return null, which this method returns as it is.
            model = DrawingModel.readModel(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // The texture path is resolved next to the model file. For file "a/b/m.xml" and texFile
        // "t.png", pos is the index of the last '/' and the path becomes "a/b/t.png". With no '/'
        // in file, pos is -1 and texFile is used alone.
        if (model != null && !DrawingUtil.isEmptyString(model.texFile)) {
            int pos = file.lastIndexOf('/');
            String path = file.substring(0, pos + 1) + model.texFile;
            // BitmapFactory.decodeFile returns null when the image cannot be decoded, so texture
            // may stay null even when texFile is set.
            model.texture = BitmapFactory.decodeFile(path);
        }
        return model;
    }
    
    /**
     * 从输入流读取户型模型
     * @param input 输入流
     * @return 若成功返回户型模型，否则返回空
     */
    static DrawingModel readModel(InputStream input) {
        DrawingModel model = new DrawingModel();
        XmlNode root, node;
        root = XmlDocuments.parse(input);
        if (root.getName().equals("Model")) {
            // Models whose version attribute parses below 1.3 are rejected; writeModel stamps
            // version "1.4".
            if (DrawingUtil.parseDouble(root.getAttribute("version")) < 1.3) {return null;}
            int count = root.getChildCount();
            // Children are matched by element name and unknown names are skipped. If name,
            // texFile, dimension, id or autonear appears twice, the later value overwrites the
            // earlier one.
            for (int index = 0; index < count; ++index) {
                node = root.getChildAt(index);
                String name = node.getName();
                if (name.equals("name")){
                    model.name = node.getAttribute(null);
                } else if (name.equals("texFile")) {
                    model.texFile = node.getAttribute(null);
                } else if (name.equals("dimension")) {
                    model.dimension.x = DrawingUtil.parseDouble(node.getAttribute("x"));
                    model.dimension.y = DrawingUtil.parseDouble(node.getAttribute("y"));
                    model.dimension.z = DrawingUtil.parseDouble(node.getAttribute("z"));
                } else if (name.equals("dockingPts")) {
                    DrawingUtil.readPolylines(node, model.dockingPts);
                } else if (name.equals("innerPts")) {
                    DrawingUtil.readPolylines(node, model.innerPts);
                } else if (name.equals("id")) {
                    model.modelId = DrawingUtil.parseInt(node.getAttribute(null));
                } else if (name.equals("autonear")) {
                    model.autoNear = DrawingUtil.parseInt(node.getAttribute(null));
                }
            }
            // Edges are built only after every child has been read, so the position of the
            // dimension element among the children does not matter.
            model.computeEdges();
        } else {
            return null;
        }
        return model;
    }
    
    /**
     * 将户型模型写入到输出流
     * @param model 模型数据
     * @param output 输出流
     * @param context 应用上下文
     */
    static void writeModel(DrawingModel model, OutputStream output, Context context) {
        // A null model writes nothing to the stream.
        if (model == null) return;
        OutputStreamWriter streamWriter;
        BufferedWriter writer;
        XmlSerializer serializer;
        try {
            // The UTF-8 writer wraps the caller's stream, and closing it at the end also closes
            // that stream.
            streamWriter = new OutputStreamWriter(output, "UTF-8");
            writer = new BufferedWriter(streamWriter);
            serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "Model");
            serializer.attribute(null, "version", "1.4");
            serializer.startTag(null, "id");
            serializer.text(String.valueOf(model.modelId));
            serializer.endTag(null, "id");
            serializer.startTag(null, "name");
            // A null name or texFile is written as empty text, so the element is still present
            // when the file is read back.
            serializer.text(model.name == null ? "" : model.name);
            serializer.endTag(null, "name");
            serializer.startTag(null, "texFile");
            serializer.text(model.texFile == null ? "" : model.texFile);
            serializer.endTag(null, "texFile");
            serializer.startTag(null, "dimension");
            serializer.attribute(null, "x", String.valueOf(model.dimension.x));
            serializer.attribute(null, "y", String.valueOf(model.dimension.y));
            serializer.attribute(null, "z", String.valueOf(model.dimension.z));
            serializer.endTag(null, "dimension");
            serializer.startTag(null, "autonear");
            serializer.text(String.valueOf(model.autoNear));
            serializer.endTag(null, "autonear");
            // Polylines are nested under the same dockingPts and innerPts element names that
            // readModel looks for.
            serializer.startTag(null, "dockingPts");
            DrawingUtil.serializePolylines(serializer, model.dockingPts);
            serializer.endTag(null, "dockingPts");
            serializer.startTag(null, "innerPts");
            DrawingUtil.serializePolylines(serializer, model.innerPts);
            serializer.endTag(null, "innerPts");
            serializer.endTag(null, "Model");
            serializer.endDocument();
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 创建带有默认停靠点的户型模型
     * @return 户型模型
     */
    public static DrawingModel createDefault() {
        DrawingModel model = new DrawingModel();
        ArcPolyline dockingPt;
        model.modelId = 0;
        // The default is 1000 wide and 500 deep. Its single closed docking polyline traces that
        // rectangle from (-500,0) clockwise to (-500,-500), matching the edges computeEdges
        // builds.
        model.dimension.set(1000.0, 500.0, 0);
        ArrayList<Vector3> points = new ArrayList<Vector3>();
        points.add(new Vector3(-500, 0, 0));
        points.add(new Vector3(500, 0, 0));
        points.add(new Vector3(500, -500, 0));
        points.add(new Vector3(-500, -500, 0));
        dockingPt = new ArcPolyline(points);
        dockingPt.setClosed(true);
        model.dockingPts.add(dockingPt);
        model.computeEdges();
        return model;
    }
}
