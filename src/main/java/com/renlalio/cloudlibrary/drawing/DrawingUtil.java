/*
 * Static helpers for a floor-plan drawing. They read and write walls, openings, inner segments,
 * girders, pillars (DockZone), bay windows (Route), info annotations, match data, zoom state,
 * matrices, furniture models and polylines through XmlNode trees. They also find walls
 * geometrically near a point, draw annotation markers and thumbnails onto a ShapeRenderer canvas,
 * and supply file, string, download and device utilities. Each read method mirrors a write method
 * by tag and attribute names, so renaming on one side breaks the other. Numeric and boolean text
 * goes through parseDouble, parseInt and parseBoolean, which turn malformed text into 0 or false
 * instead of failing the whole load.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.common.XmlNode;
import com.renlalio.cloudlibrary.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

public class DrawingUtil {

	/**
	 * Static cache of DrawingModel objects keyed by model id. loadModels takes its cache as a
	 * parameter with the same name, so callers choose which map it fills.
	 */
	public static HashMap<Integer, DrawingModel> modelCache = new HashMap<Integer, DrawingModel>();

	/**
	 * 查找最靠近的墙
	 * 
	 * @param segs
	 * @param a
	 * @param b
	 * @return
	 */
	public static Wall findNearestSegment(ArrayList<Wall> segs, Vector3 a,
			Vector3 b) {
		// Walls are ranked by the distance from c to b after each projectPoint call that returns
		// true. The caller's b is therefore overwritten as a side effect. The result is null for
		// an empty list or when no wall qualifies.
		Wall nearest = null;
		// The query point is copied with z cleared so the projection works in plan only, and the
		// caller's a is left unchanged.
		Vector3 c = new Vector3(a);
		c.z = 0;
		// Only distances below 1000.0 can win. For distances 1200 and 40 the second wall is
		// chosen, and if every distance is 1000 or more the method returns null.
		double mined = 1000.0;
		double d;
		for (int i = 0; i < segs.size(); i++) {
			Wall seg = segs.get(i);
			if (seg.projectPoint(c, b, seg.thickness / 2)) {
				d = c.distanceTo(b);
				if (d < mined) {
					mined = d;
					nearest = seg;
				}
			}
		}
		return nearest;
	}

	/**
	 * 查找开门关联的墙面
	 * 
	 * @param segs
	 * @param pillar
	 * @return
	 */
	public static Wall findSegmentNearPillar(ArrayList<Wall> segs, DockZone pillar) {
		Vector3 ept = new Vector3();
		for (int i = 0; i < segs.size(); i++) {
			Wall seg = segs.get(i);
			// A wall qualifies when its direction is nearly parallel to the pillar's, meaning the
			// cross-product length is below 0.1. The first qualifying wall within tolerance is
			// returned, not the nearest one. The tolerance is half the wall thickness plus half
			// the pillar height plus 5; thickness 240 and pillar height 100 give 175.
			if (seg.getDirection().cross(pillar.direction).length() < 0.1) {
				if (seg.projectPoint(pillar.center, ept,
						seg.thickness / 2.0 + pillar.height / 2.0 + 5.0))
					return seg;
			}
		}
		return null;
	}

	/**
	 * 查找墙碰撞
	 * 
	 * @param segs
	 * @param pt
	 * @param result
	 * @return
	 */
	public static Wall findSegmentHitBy(ArrayList<Wall> segs, Vector3 pt,
			Vector3 result) {
		// Scratch point for projections; result is written only when a wall qualifies, so the
		// caller's result is left unchanged when the method returns null.
		Vector3 septmp = new Vector3();
		Wall fit = null;
		for (int i = 0; i < segs.size(); i++) {
			Wall seg = segs.get(i);
			// Each qualifying wall overwrites result and fit, so the last qualifying wall in list
			// order wins, not the nearest. The tolerance is thickness plus 400, so a 240-thick
			// wall accepts points up to 640 away under projectPoint's rule.
			if (seg.projectPoint(pt, septmp, seg.thickness + 400.0)
					&& septmp.distanceTo(pt) < 10000000000.0) {
				result.copyFrom(septmp);
				fit = seg;
			}
		}
		return fit;
	}

	/**
	 * Returns 0.0 for text Double.parseDouble rejects, such as "abc". Only NumberFormatException
	 * is caught.
	 */
	public static double parseDouble(String str) {
		double result = 0.0;
		try {
			result = Double.parseDouble(str);
		} catch (NumberFormatException ex) {
		}
		return result;
	}

	/**
	 * Returns 0 for text Integer.parseInt rejects, including decimals: "12.5" gives 0, not 12.
	 */
	public static int parseInt(String str) {
		int result = 0;
		try {
			result = Integer.parseInt(str);
		} catch (NumberFormatException ex) {
		}
		return result;
	}

	/**
	 * Boolean.parseBoolean does not throw. It returns true only for "true" in any letter case, and
	 * false for anything else, null included.
	 */
	public static boolean parseBoolean(String str) {
		boolean result = false;
		try {
			result = Boolean.parseBoolean(str);
		} catch (NumberFormatException ex) {
		}
		return result;
	}

	/**
	 * Builds a Wall from a node with at least two children; with fewer it returns null. Children
	 * may appear in any order and unknown names are skipped. A missing spt or ept leaves that end
	 * at the origin, and z stays 0.
	 */
	public static Wall readWall(XmlNode xseg) {
		int cc = xseg.getChildCount();
		if (cc < 2)
			return null;
		Vector3 spt = new Vector3();
		Vector3 ept = new Vector3();
		ArrayList<Wire> holes = new ArrayList<Wire>();
		ArrayList<Annotation> marks = new ArrayList<Annotation>();
		ArrayList<Handle> slabs = new ArrayList<Handle>();
		boolean locked = false;
		locked = parseBoolean(xseg.getAttribute("sure"));
		for (int ci = 0; ci < cc; ci++) {
			XmlNode xchild = xseg.getChildAt(ci);
			if (xchild == null)
				continue;
			String chname = xchild.getName();
			if (chname.equals("spt")) {
				spt.x = parseDouble(xchild.getAttribute("x"));
				spt.y = parseDouble(xchild.getAttribute("y"));
			} else if (chname.equals("ept")) {
				ept.x = parseDouble(xchild.getAttribute("x"));
				ept.y = parseDouble(xchild.getAttribute("y"));
			} else if (chname.equals("Infos")) {
				readInfos(xchild, marks);
			} else if (chname.equals("InnerSegs")) {
				readInnerSegs(xchild, slabs);
			} else if (chname.equals("Openings")) {
				readOpenings(xchild, holes);
			}
		}
		// Openings get their owner set before sortOpenings runs, so the sort sees fully linked
		// openings.
		Wall wall = new Wall(spt, ept);
		wall.lengthSet = locked;
		wall.thickness = parseDouble(xseg.getAttribute("width"));
		wall.height = parseDouble(xseg.getAttribute("height"));
		wall.pendingCount = parseInt(xseg.getAttribute("handle"));
		wall.openings.addAll(holes);
		for (int i = 0; i < holes.size(); i++) {
			holes.get(i).owner = wall;
		}
		wall.sortOpenings();
		wall.labels.addAll(marks);
		wall.parts.addAll(slabs);
		return wall;
	}

	/**
	 * Appends one Wire per EOpening child and skips other names. Each EOpening is expected to
	 * carry inspt and vdir children, and Infos is optional.
	 */
	public static void readOpenings(XmlNode xnode, ArrayList<Wire> holes) {
		int cc = xnode.getChildCount();
		if (cc <= 0)
			return;
		for (int i = 0; i < cc; i++) {
			XmlNode xhole = xnode.getChildAt(i);
			if (xhole.getName().equals("EOpening")) {
				Wire hole = new Wire();
				hole.type = parseInt(xhole.getAttribute("type"));
				XmlNode xpos = xhole.getChild("inspt");
				hole.anchor.x = parseDouble(xpos.getAttribute("x"));
				hole.anchor.y = parseDouble(xpos.getAttribute("y"));
				XmlNode xdir = xhole.getChild("vdir");
				hole.direction.x = parseDouble(xdir.getAttribute("x"));
				hole.direction.y = parseDouble(xdir.getAttribute("y"));

				hole.order = parseInt(xhole.getAttribute("handle"));
				hole.length = parseDouble(xhole.getAttribute("width"));
				hole.height = parseDouble(xhole.getAttribute("height"));

				hole.leftOrRight = parseInt(xhole.getAttribute("leftOrRight"));
				hole.hasCover = parseInt(xhole.getAttribute("haveCover"));
				hole.doorStone = parseInt(xhole.getAttribute("doorStone"));
				// Elevation is parsed as an integer, and writeOpening writes it with no decimals,
				// so "1200" round-trips but "1200.5" would read as 0.
				hole.anchor.z = parseInt(xhole.getAttribute("elev"));
				hole.bendAngle = parseDouble(xhole.getAttribute("angle"));
				hole.bendRadius = parseDouble(xhole.getAttribute("depth"));
				hole.mark = parseInt(xhole.getAttribute("surepos"));
				hole.selected = parseBoolean(xhole.getAttribute("surepar"));

				XmlNode xinfos = xhole.getChild("Infos");
				if (xinfos != null)
					readInfos(xinfos, hole.labels);

				holes.add(hole);
			}
		}
	}

	/**
	 * Returns null when the node has no children. Otherwise attributes are read first, then
	 * startpoint, endpoint and Infos children in any order.
	 */
	public static Girder readGirder(XmlNode xwindow) {

		int cc = xwindow.getChildCount();
		if (cc <= 0)
			return null;
		Girder win = new Girder();
		win.width = parseDouble(xwindow.getAttribute("width"));
		win.height = parseDouble(xwindow.getAttribute("height"));
		win.flipped = parseBoolean(xwindow.getAttribute("surepar"));
		for (int i = 0; i < cc; i++) {
			XmlNode xchild = xwindow.getChildAt(i);
			String chnm = xchild.getName();
			if (chnm.equals("startpoint")) {
				win.start.x = parseDouble(xchild.getAttribute("x"));
				win.start.y = parseDouble(xchild.getAttribute("y"));
			} else if (chnm.equals("endpoint")) {
				win.end.x = parseDouble(xchild.getAttribute("x"));
				win.end.y = parseDouble(xchild.getAttribute("y"));
			} else if (chnm.equals("Infos")) {
				readInfos(xchild, win.infos);
			}
		}
		return win;
	}

	public static DockZone readPillar(XmlNode xpillar) {
		int cc = xpillar.getChildCount();
		if (cc <= 0)
			return null;
		DockZone pillar = new DockZone();
		// Attribute names are shifted against the fields: length holds width, width holds height,
		// and height holds reach. writePillar uses the same mapping, so both must change together.
		pillar.width = parseDouble(xpillar.getAttribute("length"));
		pillar.height = parseDouble(xpillar.getAttribute("width"));
		pillar.reach = parseDouble(xpillar.getAttribute("height"));
		pillar.group = parseInt(xpillar.getAttribute("surepos"));
		pillar.active = parseBoolean(xpillar.getAttribute("surepar"));
		for (int i = 0; i < cc; i++) {
			XmlNode xchild = xpillar.getChildAt(i);
			String chnm = xchild.getName();
			if (chnm.equals("pos")) {
				pillar.center.x = parseDouble(xchild.getAttribute("x"));
				pillar.center.y = parseDouble(xchild.getAttribute("y"));
			} else if (chnm.equals("vdir")) {
				pillar.direction.x = parseDouble(xchild.getAttribute("x"));
				pillar.direction.y = parseDouble(xchild.getAttribute("y"));
			} else if (chnm.equals("Infos")) {
				readInfos(xchild, pillar.markers);
			}
		}
		// shape is always reset to 0 on load, because writePillar stores no shape attribute.
		pillar.shape = 0;
		return pillar;
	}

	/**
	 * Attributes go on xseg itself. Children are spt and ept, then Infos only when there are
	 * labels, InnerSegs always (even when empty), and Openings when the list is non-empty.
	 * Coordinates and sizes keep one decimal.
	 */
	public static void writeWall(XmlNode xseg, Wall seg) {

		XmlNode xnode = xseg.createChild("spt", false);
		xnode.setAttribute("x", String.format("%.1f", seg.start.x));
		xnode.setAttribute("y", String.format("%.1f", seg.start.y));

		xnode = xseg.createChild("ept", false);
		xnode.setAttribute("x", String.format("%.1f", seg.end.x));
		xnode.setAttribute("y", String.format("%.1f", seg.end.y));

		xnode = xseg;
		xnode.setAttribute("sure", Boolean.toString(seg.lengthSet));
		xnode.setAttribute("width", String.format("%.1f", seg.thickness));
		xnode.setAttribute("height", String.format("%.1f", seg.height));
		xnode.setAttribute("handle", String.format("%d", seg.pendingCount));
		if (seg.labels.size() != 0)
			writeInfos(xseg, seg.labels);

		writeInnerSegs(xseg, seg.parts);
		// The Openings element is created whenever the list is non-empty, even if every entry has
		// type 8. readOpenings returns early for an element with no children.
		if (seg.openings.size() > 0) {
			xnode = xseg.createChild("Openings", true);
			for (int i = 0; i < seg.openings.size(); i++) {
				// openings of type 8 are not saved
				if (seg.openings.get(i).type == 8)
					continue;
				writeOpening(xnode, seg.openings.get(i));
			}
		}
	}

	/**
	 * Children are named Seg0, Seg1 and so on, but readInnerSegs reads every child by position and
	 * ignores these names.
	 */
	private static void writeInnerSegs(XmlNode xseg, ArrayList<Handle> slabs) {
		XmlNode xslabs = xseg.createChild("InnerSegs", false);
		for (int i = 0; i < slabs.size(); i++) {
			Handle slab = slabs.get(i);
			XmlNode xslab = xslabs.createChild(String.format("Seg%d", i), false);
			xslab.setAttribute("type", String.format("%d", slab.kind));
			xslab.setAttribute("sure", String.format("%d", slab.state));
			xslab.setAttribute("sx", String.format("%.1f", slab.start.x));
			xslab.setAttribute("sy", String.format("%.1f", slab.start.y));
			xslab.setAttribute("ex", String.format("%.1f", slab.end.x));
			xslab.setAttribute("ey", String.format("%.1f", slab.end.y));
		}
	}

	/**
	 * Reads every child whatever its name. Each becomes a Handle on the z = 0 plane with a null
	 * third constructor argument, then state and kind are copied in.
	 */
	private static void readInnerSegs(XmlNode xslabs, ArrayList<Handle> slabs) {
		int cc = xslabs.getChildCount();
		for (int i = 0; i < cc; i++) {
			XmlNode xslab = xslabs.getChildAt(i);
			int kind = parseInt(xslab.getAttribute("type"));
			int locked = parseInt(xslab.getAttribute("sure"));
			double sx = parseDouble(xslab.getAttribute("sx"));
			double sy = parseDouble(xslab.getAttribute("sy"));
			double ex = parseDouble(xslab.getAttribute("ex"));
			double ey = parseDouble(xslab.getAttribute("ey"));
			Handle slab = new Handle(new Vector3(sx, sy, 0), new Vector3(ex,
					ey, 0), null);
			slab.state = locked;
			slab.kind = kind;
			slabs.add(slab);
		}
	}

	/**
	 * Position keeps one decimal and direction keeps six, while width, height, elevation and depth
	 * are rounded to whole numbers. A width of 899.6 is saved as "900".
	 */
	public static void writeOpening(XmlNode xparent, Wire hole) {
		XmlNode xhole = xparent.createChild("EOpening", true);
		xhole.setAttribute("type", String.format("%d", hole.type));
		xhole.setAttribute("handle", String.format("%d", hole.order));

		XmlNode xpos = xhole.createChild("inspt", false);
		xpos.setAttribute("x", String.format("%.1f", hole.anchor.x));
		xpos.setAttribute("y", String.format("%.1f", hole.anchor.y));
		XmlNode xdir = xhole.createChild("vdir", false);
		xdir.setAttribute("x", String.format("%f", hole.direction.x));
		xdir.setAttribute("y", String.format("%f", hole.direction.y));
		xhole.setAttribute("width", String.format("%.0f", hole.length));
		xhole.setAttribute("height", String.format("%.0f", hole.height));

		xhole.setAttribute("leftOrRight",
				String.format("%d", hole.leftOrRight));
		xhole.setAttribute("haveCover", String.format("%d", hole.hasCover));
		xhole.setAttribute("doorStone", String.format("%d", hole.doorStone));
		xhole.setAttribute("elev", String.format("%.0f", hole.anchor.z));
		xhole.setAttribute("angle", String.format("%f", hole.bendAngle));
		xhole.setAttribute("depth", String.format("%.0f", hole.bendRadius));
		xhole.setAttribute("surepos", Integer.toString(hole.mark));
		xhole.setAttribute("surepar", Boolean.toString(hole.selected));
		if (hole.labels.size() != 0)
			writeInfos(xhole, hole.labels);
	}

	/**
	 * Uses the same shifted attribute mapping as readPillar: width goes to "length", height to
	 * "width" and reach to "height".
	 */
	public static void writePillar(XmlNode xpillar, DockZone pillar) {

		XmlNode xpos = xpillar.createChild("pos", false);
		xpos.setAttribute("x", String.format("%.1f", pillar.center.x));
		xpos.setAttribute("y", String.format("%.1f", pillar.center.y));

		XmlNode xnode = xpillar.createChild("vdir", false);
		xnode.setAttribute("x", String.format("%f", pillar.direction.x));
		xnode.setAttribute("y", String.format("%f", pillar.direction.y));

		xnode = xpillar;
		xnode.setAttribute("length", String.format("%.1f", pillar.width));
		xnode.setAttribute("width", String.format("%.1f", pillar.height));
		xnode.setAttribute("height", String.format("%.1f", pillar.reach));
		xnode.setAttribute("surepar", Boolean.toString(pillar.active));
		xnode.setAttribute("surepos", Integer.toString(pillar.group));

		if (pillar.markers.size() != 0)
			writeInfos(xpillar, pillar.markers);

	}

	/**
	 * The start point keeps one decimal while the end point is written with six. readGirder parses
	 * both the same way.
	 */
	public static void writeGirder(XmlNode xwindow, Girder win) {

		XmlNode xptm = xwindow.createChild("startpoint", false);
		xptm.setAttribute("x", String.format("%.1f", win.start.x));
		xptm.setAttribute("y", String.format("%.1f", win.start.y));
		xptm = xwindow.createChild("endpoint", false);
		xptm.setAttribute("x", String.format("%f", win.end.x));
		xptm.setAttribute("y", String.format("%f", win.end.y));

		XmlNode node = xwindow;
		node.setAttribute("width", String.format("%.1f", win.width));
		node.setAttribute("height", String.format("%.1f", win.height));
		node.setAttribute("surepar", Boolean.toString(win.flipped));

		if (win.infos.size() != 0)
			writeInfos(xwindow, win.infos);
	}

	/**
	 * Children are named Info0, Info1 and so on. readInfos reads every child regardless of name,
	 * so only the order matters. The label text is stored unchanged in the "info" attribute.
	 */
	public static void writeInfos(XmlNode xseg, ArrayList<Annotation> marks) {
		XmlNode xmarks = xseg.createChild("Infos", false);
		for (int i = 0; i < marks.size(); i++) {
			Annotation mark = marks.get(i);
			XmlNode xmark = xmarks
					.createChild(String.format("Info%d", i), false);
			xmark.setAttribute("type", String.format("%d", mark.kind));
			xmark.setAttribute("info", mark.label);
			xmark.setAttribute("x", String.format("%.1f", mark.origin.x));
			xmark.setAttribute("y", String.format("%.1f", mark.origin.y));
		}
	}

	/**
	 * Expects the Infos node itself. Every child becomes an Annotation at (x, y, 0), and a missing
	 * "type" gives kind 0.
	 */
	public static void readInfos(XmlNode xmarks, ArrayList<Annotation> marks) {
		int cc = xmarks.getChildCount();
		for (int i = 0; i < cc; i++) {
			XmlNode xmark = xmarks.getChildAt(i);
			int kind = parseInt(xmark.getAttribute("type"));
			String text = xmark.getAttribute("info");
			double x = parseDouble(xmark.getAttribute("x"));
			double y = parseDouble(xmark.getAttribute("y"));
			Annotation mark = new Annotation(kind, text, new Vector3(x, y, 0));
			marks.add(mark);
		}
	}

	/**
	 * Writes a MatchData child holding the current index and each ItemSpec as Match0, Match1 and
	 * so on. Render pictures go under RenderPic children, and their count is stored in
	 * RenderPicNum for the reader.
	 */
	public static void writeMatchData(XmlNode xfile, String matchZip,
			ArrayList<ItemSpec> matches, int curIndex) {
		XmlNode xseet = xfile.createChild("MatchData", false);
		xseet.setAttribute("CurIndex", String.format("%d", curIndex));
		xseet.setAttribute("MatchZip", matchZip);
		for (int i = 0; i < matches.size(); i++) {
			ItemSpec match = matches.get(i);
			XmlNode xmatch = xseet.createChild(String.format("Match%d", i),
					false);
			xmatch.setAttribute("mId", String.format("%d", match.id));
			xmatch.setAttribute("Requested", String.format("%d", match.requested));
			xmatch.setAttribute("mPicFile", match.picFile);
			xmatch.setAttribute("mXmlfile", match.xmlFile);
			xmatch.setAttribute("RotateAngle", String.format("%f", match.rotateAngle));
			xmatch.setAttribute("RenderId", String.format("%d", match.renderId));
			xmatch.setAttribute("RenderPicNum",
					String.format("%d", match.renderPics.size()));
			xmatch.setAttribute("CurShowIndex",
					String.format("%d", match.curShowIndex));
			for (int j = 0; j < match.renderPics.size(); j++) {
				String tag = match.renderPics.get(j);
				XmlNode pic = xmatch.createChild(
						String.format("RenderPic%d", j), false);
				pic.setAttribute("Pic", tag);
			}
		}
	}

	/**
	 * Expects the MatchData node, not the file root. It reads CurIndex (0 when absent) and turns
	 * every child into an ItemSpec.
	 */
	public static int readMatchData(XmlNode xfile, ArrayList<ItemSpec> matches) {
		String curIndexText = xfile.getAttribute("CurIndex");
		int curIndex = 0;
		if (curIndexText != null)
			curIndex = parseInt(curIndexText);
		int cc = xfile.getChildCount();
		for (int i = 0; i < cc; i++) {
			XmlNode xmatch = xfile.getChildAt(i);
			ItemSpec match = new ItemSpec();
			match.id = parseInt(xmatch.getAttribute("mId"));
			match.requested = parseInt(xmatch.getAttribute("Requested"));
			match.picFile = xmatch.getAttribute("mPicFile");
			match.xmlFile = xmatch.getAttribute("mXmlfile");
			match.rotateAngle = parseDouble(xmatch.getAttribute("RotateAngle"));
			match.renderId = parseInt(xmatch.getAttribute("RenderId"));
			match.curShowIndex = parseInt(xmatch.getAttribute("CurShowIndex"));
			// Pictures are read by position, using the stored count. A RenderPicNum of 3 takes
			// children 0 to 2, so the count and the children must agree.
			int pcc = parseInt(xmatch.getAttribute("RenderPicNum"));
			for (int j = 0; j < pcc; j++) {
				XmlNode xpic = xmatch.getChildAt(j);
				String tag = xpic.getAttribute("Pic");
				match.renderPics.add(tag);
			}
			matches.add(match);
		}
		return curIndex;
	}

	/**
	 * Saves offset, scale and the current view size. readZoom uses the size to decide whether the
	 * saved state still fits.
	 */
	public static void writeZoom(XmlNode xroot, ZoomController matrix) {
		XmlNode xzoom = xroot.createChild("ZoomData", false);
		Point offset = matrix.getOffset();
		xzoom.setAttribute("OffsetPtX", String.format("%d", offset.x));
		xzoom.setAttribute("OffsetPtY", String.format("%d", offset.y));
		xzoom.setAttribute("Scale", String.format("%f", matrix.getScale()));
		xzoom.setAttribute("RectW", String.format("%d", matrix.bounds.width()));
		xzoom.setAttribute("RectH", String.format("%d", matrix.bounds.height()));
	}

	public static void readZoom(XmlNode xnode, ZoomController matrix) {
		String rectW = xnode.getAttribute("RectW");
		String rectH = xnode.getAttribute("RectH");
		int w = parseInt(rectW);
		int h = parseInt(rectH);
		// Saved state is applied only when the stored view size equals the current bounds. A state
		// saved at 1080x1920 is ignored on a 1920x1080 view, leaving offset and scale as they are.
		if (w != matrix.bounds.width() || h != matrix.bounds.height())
			return;
		String offptx = xnode.getAttribute("OffsetPtX");
		String offpty = xnode.getAttribute("OffsetPtY");
		Point pt = new Point();
		pt.x = parseInt(offptx);
		pt.y = parseInt(offpty);
		matrix.setOffset(pt);
		String scale = xnode.getAttribute("Scale");
		matrix.setScale(parseDouble(scale));
	}

	/**
	 * Draws a marker for each annotation plus a text label "i1", "i2"… numbered from 1 in list
	 * order.
	 */
	public static void drawInfoLabels(ArrayList<Annotation> infos,
			ZoomController matrix, ShapeRenderer sr) {
		for (int i = 0; i < infos.size(); i++) {
			Annotation info = infos.get(i);
			// Colour by kind: 1 is cyan, 2 is blue, 3 is green, and any other kind stays red.
			int color = Color.rgb(255, 0, 0);
			switch (info.kind) {
			case 1:
				color = Color.rgb(0, 255, 255);
				break;
			case 2:
				color = Color.rgb(0, 0, 255);
				break;
			case 3:
				color = Color.rgb(0, 255, 0);
				break;
			}
			sr.drawMarker(info.origin.x, info.origin.y,
					DrawRoomSettings.gridUnit, color, 1);
			Point pt = new Point();
			matrix.worldToScreenPoint(info.origin.x, info.origin.y, pt);
			pt.y += 10;
			// This sets the colour on the renderer's shared labelPaint, so the paint stays green
			// after the call.
			sr.labelPaint.setColor(Color.rgb(0, 255, 0));
			sr.canvas.drawText(String.format("i%d", i + 1), pt.x, pt.y,
					sr.labelPaint);
		}
	}

	/**
	 * Draws each annotation's image thumbnail at its screen position. The selected annotation,
	 * matched by reference, is drawn at the decoded bitmap's own size; the others go into a fixed
	 * box.
	 */
	public static void drawInfoImages(ArrayList<Annotation> infos,
			ZoomController matrix, ShapeRenderer sr, Annotation selectedInfo) {
		for (int i = 0; i < infos.size(); i++) {
			Annotation info = infos.get(i);
			boolean toSelect = (info == selectedInfo);
			Bitmap bmp = loadThumbnail(info.label, toSelect);
			if (bmp != null) {
				Point pt = new Point();
				matrix.worldToScreenPoint(info.origin.x, info.origin.y, pt);
				Paint pnt = new Paint(Paint.DITHER_FLAG);
				pnt.setAlpha(150);
				Rect rcd = new Rect();

				int w = bmp.getWidth();
				int h = bmp.getHeight();
				// dw and dh are half-extents. A portrait image fills a 120x160 box and a landscape
				// one a 160x120 box, both centred on the point.
				int dw = 60;
				int dh = 80;
				if (w > h) {
					dh = 60;
					dw = 80;
				}
				if (toSelect) {
					rcd.set(pt.x - bmp.getWidth() / 2, pt.y - bmp.getHeight()
							/ 2, pt.x + bmp.getWidth() / 2, pt.y
							+ bmp.getHeight() / 2);
				} else {
					rcd.set(pt.x - dw, pt.y - dh, pt.x + dw, pt.y + dh);
				}
				Rect rcs = new Rect();
				rcs.set(0, 0, bmp.getWidth(), bmp.getHeight());
				sr.canvas.drawBitmap(bmp, rcs, rcd, pnt);
			} else {
				int color = Color.rgb(0, 255, 255);
				sr.drawMarker(info.origin.x, info.origin.y,
						DrawRoomSettings.gridUnit, color, 1);
				Point pt = new Point();
				matrix.worldToScreenPoint(info.origin.x, info.origin.y, pt);
				pt.y += 10;
				sr.labelPaint.setColor(Color.rgb(0, 255, 0));
				sr.canvas.drawText(String.format("i%d", i + 1), pt.x, pt.y,
						sr.labelPaint);
			}
		}
	}

	/**
	 * Returns null when the file is missing. It prefers a sibling ".thumb" file decoded as is, and
	 * otherwise subsamples the original. Exceptions in the outer block also yield null.
	 */
	private static Bitmap loadThumbnail(String file, boolean selected) {
		Bitmap bmp = null;
		String s = null;
		try {
			File f1 = new File(file);
			if (!f1.exists())
				return null;

			// Every "jpg" or "png" in the path is replaced, so "/a/p1.jpg" becomes "/a/p1.thumb".
			// For other extensions s stays null, new File(null) throws, and the outer catch
			// returns null.
			if (file.endsWith(".jpg")) {
				s = file.replace("jpg", "thumb");
			} else if (file.endsWith(".png")) {
				s = file.replace("png", "thumb");
			}
			File f2 = new File(s);
			if (f2.exists()) {
				return BitmapFactory.decodeFile(s);
			} else {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode reads only the bounds and returns no bitmap. The second
					// decodes pixels at reduced size, so 1200x900 becomes about 600x450 when
					// selected or 400x300 otherwise.
					options.inJustDecodeBounds = true;
					bmp = BitmapFactory.decodeFile(file, options);
					options.inJustDecodeBounds = false;
					if (selected)
						options.inSampleSize = 2;
					else
						options.inSampleSize = 3;
					bmp = BitmapFactory.decodeFile(file, options);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
		}
		return bmp;
	}

	/**
	 * Compares the last 4 characters with ".xtd", or the last 8 with ".xtd.jpg" when jpg is true,
	 * ignoring case. The input must be at least that long, or substring throws.
	 */
	public static boolean isXtdFile(String s, boolean jpg) {
		int length = s.length();
		String t = s.substring(length - 4, length);
		if (!jpg) {
			if (t.compareToIgnoreCase(".xtd") == 0)
				return true;
		} else {
			t = s.substring(length - 8, length);
			if (t.compareToIgnoreCase(".xtd.jpg") == 0)
				return true;
		}
		return false;
	}

	/**
	 * 弧型飘窗
	 * 
	 * @param xbay
	 * @return
	 */
	public static Route readBayWindow(XmlNode xbay) {
		// Attributes are read before the baseline is checked. The result is null when there is no
		// baseline or it has fewer than two points, and every baseline child is taken as a point
		// whatever its name.
		Route bay = new Route();
		bay.mode = parseInt(xbay.getAttribute("isBayWin"));
		bay.maxLength = parseDouble(xbay.getAttribute("height"));
		bay.offset = parseDouble(xbay.getAttribute("depth"));
		bay.flipped = parseBoolean(xbay.getAttribute("isLeftBay"));
		bay.baseElevation = parseDouble(xbay.getAttribute("elev"));
		bay.hasCover = parseInt(xbay.getAttribute("haveCover"));
		bay.closed = parseBoolean(xbay.getAttribute("surepar"));
		bay.selectedIndex = parseInt(xbay.getAttribute("surepos"));
		XmlNode xbaseline = xbay.getChild("baseline");
		if (xbaseline == null)
			return null;
		int cc = xbaseline.getChildCount();
		if (cc < 2)
			return null;
		for (int i = 0; i < cc; i++) {
			XmlNode xpoint = xbaseline.getChildAt(i);
			Vector3 pt = new Vector3();
			pt.x = parseDouble(xpoint.getAttribute("x"));
			pt.y = parseDouble(xpoint.getAttribute("y"));
			bay.points.add(pt);
		}
		XmlNode xinfos = xbay.getChild("Infos");
		if (xinfos != null)
			readInfos(xinfos, bay.labels);
		
		return bay;
	}
	public static void writeBayWindow(XmlNode xbay, Route bay){
		xbay.setAttribute("isBayWin",String.format("%d", bay.mode));
		xbay.setAttribute("height",String.format("%.1f", bay.maxLength));
		xbay.setAttribute("depth",String.format("%.1f", bay.offset));
		xbay.setAttribute("isLeftBay",Boolean.toString(bay.flipped));
		xbay.setAttribute("elev",String.format("%.1f", bay.baseElevation));
		xbay.setAttribute("haveCover",String.format("%d", bay.hasCover));
		xbay.setAttribute("surepar",Boolean.toString(bay.closed));
		xbay.setAttribute("surepos",String.format("%d", bay.selectedIndex));
		
		// Both angles are written as the same fixed value, and readBayWindow does not read them
		// back.
		xbay.setAttribute("angle1",String.format("%f", 1.570796));
		xbay.setAttribute("angle2",String.format("%f", 1.570796));
		
		XmlNode xbaseline = xbay.createChild("baseline", false);
		for (int i = 0; i < bay.points.size(); i++) {
			Vector3 pt = bay.points.get(i);
			XmlNode xpoint = xbaseline.createChild("point", true);
			xpoint.setAttribute("x", String.format("%.1f", pt.x));
			xpoint.setAttribute("y", String.format("%.1f", pt.y));
		}
	
		if (bay.labels.size() != 0)
			writeInfos(xbay, bay.labels);
	}

	/**
	 * Draws one of the activity's marker bitmaps centred on a world point.
	 */
	public static void drawMarkerBitmap(Vector3 pos, boolean active,
			boolean highlighted, ZoomController matrix, ShapeRenderer sr,
			DrawRoomActivity activity) {
		// The destination is a square of two gridUnit sides in screen pixels, centred on the
		// point. A highlighted marker is drawn opaque and the others at alpha 150.
		Point pt = new Point();
		matrix.worldToScreenPoint(pos.x, pos.y, pt);
		Paint pnt = new Paint(Paint.DITHER_FLAG);
		if (highlighted)
			pnt.setAlpha(255);
		else
			pnt.setAlpha(150);
		Rect rcd = new Rect();
		rcd.set(pt.x - DrawRoomSettings.gridUnit, pt.y - DrawRoomSettings.gridUnit,
				pt.x + DrawRoomSettings.gridUnit, pt.y + DrawRoomSettings.gridUnit);
		Rect rcs = new Rect();
		// The source rectangle comes from activeMarker's size and is used for both bitmaps.
		rcs.set(0, 0, activity.activeMarker.getWidth(),
				activity.activeMarker.getHeight());
		if (active)
			sr.canvas.drawBitmap(activity.activeMarker, rcs, rcd, pnt);
		else
			sr.canvas.drawBitmap(activity.inactiveMarker, rcs, rcd, pnt);
	}

	/**
	 * Reads a matrix.
	 * 
	 * @param xmatrix
	 * @param matrix
	 */
	public static void readMatrix(XmlNode xmatrix, Matrix4 matrix) {
		// Attributes are named m plus row and column digits, so m12 is row 1, column 2. A missing
		// or bad value becomes 0.0.
		matrix.values[0][0] = parseDouble(xmatrix.getAttribute("m00"));
		matrix.values[0][1] = parseDouble(xmatrix.getAttribute("m01"));
		matrix.values[0][2] = parseDouble(xmatrix.getAttribute("m02"));
		matrix.values[0][3] = parseDouble(xmatrix.getAttribute("m03"));
		matrix.values[1][0] = parseDouble(xmatrix.getAttribute("m10"));
		matrix.values[1][1] = parseDouble(xmatrix.getAttribute("m11"));
		matrix.values[1][2] = parseDouble(xmatrix.getAttribute("m12"));
		matrix.values[1][3] = parseDouble(xmatrix.getAttribute("m13"));
		matrix.values[2][0] = parseDouble(xmatrix.getAttribute("m20"));
		matrix.values[2][1] = parseDouble(xmatrix.getAttribute("m21"));
		matrix.values[2][2] = parseDouble(xmatrix.getAttribute("m22"));
		matrix.values[2][3] = parseDouble(xmatrix.getAttribute("m23"));
		matrix.values[3][0] = parseDouble(xmatrix.getAttribute("m30"));
		matrix.values[3][1] = parseDouble(xmatrix.getAttribute("m31"));
		matrix.values[3][2] = parseDouble(xmatrix.getAttribute("m32"));
		matrix.values[3][3] = parseDouble(xmatrix.getAttribute("m33"));
	}

	/**
	 * Writes all sixteen entries with six decimals, using the same names readMatrix expects.
	 */
	static void writeMatrix(XmlNode xmatrix, Matrix4 matrix) {
		xmatrix.setAttribute("m00",
				String.format("%.6f", matrix.values[0][0]));
		xmatrix.setAttribute("m01",
				String.format("%.6f", matrix.values[0][1]));
		xmatrix.setAttribute("m02",
				String.format("%.6f", matrix.values[0][2]));
		xmatrix.setAttribute("m03",
				String.format("%.6f", matrix.values[0][3]));
		xmatrix.setAttribute("m10",
				String.format("%.6f", matrix.values[1][0]));
		xmatrix.setAttribute("m11",
				String.format("%.6f", matrix.values[1][1]));
		xmatrix.setAttribute("m12",
				String.format("%.6f", matrix.values[1][2]));
		xmatrix.setAttribute("m13",
				String.format("%.6f", matrix.values[1][3]));
		xmatrix.setAttribute("m20",
				String.format("%.6f", matrix.values[2][0]));
		xmatrix.setAttribute("m21",
				String.format("%.6f", matrix.values[2][1]));
		xmatrix.setAttribute("m22",
				String.format("%.6f", matrix.values[2][2]));
		xmatrix.setAttribute("m23",
				String.format("%.6f", matrix.values[2][3]));
		xmatrix.setAttribute("m30",
				String.format("%.6f", matrix.values[3][0]));
		xmatrix.setAttribute("m31",
				String.format("%.6f", matrix.values[3][1]));
		xmatrix.setAttribute("m32",
				String.format("%.6f", matrix.values[3][2]));
		xmatrix.setAttribute("m33",
				String.format("%.6f", matrix.values[3][3]));
	}

	/**
	 * Takes only children named "Model", and drops any that FurnModel.parse returns as null.
	 */
	public static void readModels(XmlNode xfurns, ArrayList<FurnModel> furns) {
		int cc = xfurns.getChildCount();
		for (int i = 0; i < cc; i++) {
			XmlNode xfurn = xfurns.getChildAt(i);
			String tn = xfurn.getName();
			if (!tn.equals("Model"))
				continue;
			FurnModel fm = FurnModel.parse(xfurn);
			if (fm != null)
				furns.add(fm);
		}
	}

	/**
	 * Loads all assets XML furniture models. Only loads models that were not
	 * already loaded.
	 * 
	 * @param furns
	 * @param ctx
	 * @param modelCache
	 */
	public static void loadModels(ArrayList<FurnModel> furns, Activity ctx,
			HashMap<Integer, DrawingModel> modelCache) {
		for (int i = 0; i < furns.size(); i++) {
			FurnModel fm = furns.get(i);
			// A model that linkFloorplan can satisfy from the cache is skipped. Otherwise its
			// asset is loaded and stored in the given cache under modelId. A failed load leaves
			// floorplan unchanged and caches nothing, so the next call tries again.
			if (fm.linkFloorplan(modelCache))
				continue;
			DrawingModel dm = loadModelXml(fm.modelId, ctx);
			if (dm != null) {
				fm.floorplan = dm;
				modelCache.put(new Integer(fm.modelId), dm);
			}
		}
	}

	/**
	 * Copies the asset model to "<modelId>.xml" in the temp client directory. A missing asset does
	 * nothing, and write IOExceptions are ignored.
	 */
	public static void saveModelXml(int modelId, Activity ctx) {
		DrawingModel dm = loadModelXml(modelId, ctx);
		if (dm == null)
			return;
		String path = java.lang.String.format("%s/%d.xml",
				StoragePaths.getTempClientDirectory(), modelId);
		try {
			FileOutputStream fo = new FileOutputStream(path);
			DrawingModel.writeModel(dm, fo, ctx);

		} catch (IOException e) {
		}
	}

	/**
	 * Opens "<modelId>.xml" from the assets root and returns null when it is absent, so model 42
	 * reads "42.xml".
	 */
	public static DrawingModel loadModelXml(int modelId, Activity ctx) {
		String path = java.lang.String.format("%d.xml", modelId);
		InputStream is;
		Resources resources = ctx.getApplicationContext().getResources();

		AssetManager as = resources.getAssets();
		try {
			is = as.open(path);
		} catch (IOException e) {
			return null;
		}
		DrawingModel dm = DrawingModel.readModel(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return dm;
	}

	/**
	 * EFurns is always created. Entries whose floorplan is null, such as models whose asset failed
	 * to load, are left out of the file.
	 */
	public static void writeFurns(XmlNode xfile, ArrayList<FurnModel> furns) {
		XmlNode xfurns = xfile.createChild("EFurns", false);
		for (int i = 0; i < furns.size(); i++) {
			FurnModel fm = furns.get(i);
			if (fm.floorplan == null)
				continue;
			FurnModel.write(xfurns, fm);
		}
	}

	/**
	 * Transforms the unit X vector by the matrix and returns its signed angle from the X axis
	 * about Z. That angle is the matrix's rotation in plan.
	 */
	static double matrixAngle(Matrix4 matrix) {
		Offset3 start = new Offset3(1.0, 0.0, 0.0);
		start.transform(matrix);
		return Offset3.UNIT_X.signedAngleTo(start, Offset3.UNIT_Z);
	}

	/**
	 * 读取画线
	 * 
	 * @param xlines
	 * @param lines
	 */
	public static void readPolylines(XmlNode xlines, ArrayList<ArcPolyline> lines) {
		// Points collect until a sentinel with x above 999999999. Each run of two or more points
		// becomes a closed ArcPolyline, and a one-point run is dropped. Points after the last
		// sentinel are discarded: p1,p2,p3,S,p4 gives one three-point line.
		int cc = xlines.getChildCount();
		ArrayList<Vector3> pts = new ArrayList<Vector3>();
		for (int i = 0; i < cc; i++) {
			XmlNode xpt = xlines.getChildAt(i);
			if (!xpt.getName().equals("point"))
				continue;
			Vector3 pt = new Vector3();
			pt.x = parseDouble(xpt.getAttribute("x"));
			pt.y = parseDouble(xpt.getAttribute("y"));
			pt.z = parseDouble(xpt.getAttribute("z"));
			// a point with huge coordinates ends the current polyline
			if (pt.x> 999999999 ) {
				if (pts.size() > 1) {
					ArcPolyline pl = new ArcPolyline(pts);
					pl.setClosed(true);
					lines.add(pl);
				}
				pts.clear();
			} else {
				pts.add(pt);
			}
		}
	}

	/**
	 * Writes each polyline's outline (collectOutline with 16) as "point" children, then the
	 * sentinel 9999999999. That sentinel exceeds readPolylines' threshold, so the lines split
	 * apart again on load.
	 */
	public static void writePolylines(XmlNode xobj,
			ArrayList<ArcPolyline> lines) {
		for(int i=0; i<lines.size(); i++) {
			ArcPolyline polyline = lines.get(i);
			ArrayList<Vector3> bunch = new ArrayList<Vector3>();
			polyline.collectOutline( bunch, 16);
			for(int j=0; j<bunch.size(); j++) {
				Vector3 pt = bunch.get(j);
				XmlNode xpt = xobj.createChild("point", true);
				xpt.setAttribute("x", String.format("%.2f", pt.x));
				xpt.setAttribute("y", String.format("%.2f", pt.y));
			}
			XmlNode xpt = xobj.createChild("point", true);
			xpt.setAttribute("x", "9999999999");
			xpt.setAttribute("y", "9999999999");  
		}
	}

	/**
	 * Streams the same point and sentinel layout straight to an XmlSerializer, so the caller must
	 * have opened the enclosing tag. Two-decimal text loses a trailing ".00", so "12.00" becomes
	 * "12" while "12.50" stays.
	 */
	public static void serializePolylines(XmlSerializer xxs,
			ArrayList<ArcPolyline> lines) throws Exception {
		for(int i=0; i<lines.size(); i++) {
			ArcPolyline polyline = lines.get(i);
			ArrayList<Vector3> bunch = new ArrayList<Vector3>();
			polyline.collectOutline(bunch, 16);	 
			for(int j=0; j<bunch.size(); j++) {
				Vector3 pt = bunch.get(j);
				xxs.startTag(null, "point");				
				xxs.attribute(null, "x", String.format("%.2f", pt.x).replace(".00",""));
				xxs.attribute(null, "y", String.format("%.2f", pt.y).replace(".00","") );
				xxs.endTag(null, "point");
			}
			xxs.startTag(null, "point");
			xxs.attribute(null, "x", "9999999999");
			xxs.attribute(null, "y", "9999999999");			
			xxs.endTag(null, "point");
		}
	}


	/**
	 * 将旋转，平移等矩阵运算应用于标签
	 * @param infs
	 * @param offset
	 */
	public static void transformInfosByMatrix(ArrayList<Annotation> infs, Matrix4 offset ) {
		// Each origin is transformed in place and then copied to its joint. Reversing the two
		// steps would leave the joint at the old position.
		for (int i = 0; i < infs.size(); i++) {
			Annotation inf = infs.get(i);
			inf.origin.transform(offset);
			inf.joint.position.copyFrom(inf.origin);
		}
	}

	public static void transformInfosByVector(ArrayList<Annotation> infs, Offset3 offset) {
		for (int i = 0; i < infs.size(); i++) {
			Annotation inf = infs.get(i);
			// plus yields the shifted point, which is copied back into origin before the joint is
			// synced.
			inf.origin.copyFrom(inf.origin.plus(offset));
			inf.joint.position.copyFrom(inf.origin);
		}
	}
	
	/**
	 * string util
	 */
	
	public static final boolean isEmptyString(String s)
	{
		// Null and "" both count as empty. A string of spaces does not.
		if(s==null) return true;
		if(s.length()==0) return true;

		return false;
	}
	
	public static final boolean isIldm30(String s)
	{
		if(s==null) return false;
		if(s.length()==0) return false;
		
		// Null or empty gives false. Otherwise the lower-cased text is searched for a fixed model
		// substring, so the match ignores case.
		return s.toLowerCase().contains("ildm-30");	
	}
	public static final boolean isIldm50Series(String s)
	{
		if(s== null) return false;
		if(s.length()==0) return false;
		
		// Case-sensitive search for any of four fixed model substrings; null or empty gives false.
		return s.contains("iLDM-50T") || s.contains("iLDM-100S") || s.contains("iLDM-120C") || s.contains("iLDM-150H");	
	}
	
	public static final boolean isMileseeyD8(String s)
	{
		if(s== null) return false;
		if(s.length()==0) return false;

		// Case-sensitive search for one fixed model substring; null or empty gives false.
		return s.contains("Mileseey D8");	
	
	}
	public static final boolean isNumeric(String s)
	{
		// An optional sign, digits and an optional decimal part: "7", "12" and "-3.5" match.
		String regex = "-?[0-9]+(\\.[0-9]+)?";
		if (s==null) return false;
		// The whole string must match. "1e3", "+4" and ".5" all fail, and null returns false
		// before matching.
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(s);
		if (!m.matches())
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Same as downloadFileTo with no target directory, so the file goes to Downloads under the
	 * base directory.
	 */
	public static String downloadFile(String urlStr, boolean redownload, StorageBridge connector)  {
		return downloadFileTo(  urlStr,  redownload,  connector,  null);
	}
	
	public static String downloadFileTo(String urlStr, boolean redownload,
			StorageBridge connector, String toDir) {
		String path = null;
		
		// Returns null without touching the network unless external storage is mounted.
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED))
			return null;
		try {
			URL url = new URL(urlStr);

			String urlFile = url.getFile();
			String filename = urlFile
					.substring(urlFile.lastIndexOf('/') + 1);
			if( DrawingUtil.isEmptyString(toDir)) {
			toDir = DrawingUtil.joinPath(StoragePaths.getBaseDirectory(),
					"Downloads");
			}
			File mkdir = new File(toDir);
			if (!mkdir.exists()) {
				mkdir.mkdirs();
			}
			path = DrawingUtil.joinPath(toDir, filename);
			File file = new File(path);
			// An existing file is returned as is unless redownload is true, in which case it is
			// deleted and fetched again.
			if (file.exists() == true) {
				if (!redownload) {
					return path;
				} else {
					file.delete();
				}
			}
			FileOutputStream fos = new FileOutputStream(path);
			byte[] buf = new byte[32];
			int readBytes = 0;

			HttpURLConnection conn2 = (HttpURLConnection) url.openConnection();

			// Connect timeout is 6000 ms. No read timeout is set here.
			conn2.setConnectTimeout(6000);

			conn2.setRequestMethod("GET");
			conn2.setRequestProperty(
					"Accept",
					"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			conn2.setRequestProperty("Accept-Language", "zh-CN");
			conn2.setRequestProperty("Referer", urlStr);
			conn2.setRequestProperty("Charset", "UTF-8");
			conn2.setRequestProperty(
					"User-Agent",
					"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			conn2.setRequestProperty("Connection", "Keep-Alive");
			conn2.connect();

			InputStream is = conn2.getInputStream();

			// Copies in 32-byte chunks until read returns -1. A zero-length read writes nothing
			// and loops again.
			while (true) {
				readBytes = is.read(buf);

				if (readBytes > 0) {
					fos.write(buf, 0, readBytes);
				}
				if (readBytes == -1) {
					break;
				}
			}

			fos.close();
			is.close();
			conn2.disconnect();
		

		} catch (Exception ex) {
			// Any failure returns null instead of a path, and drops the file it began, so a
			// later call does not take it for a download.
			ex.printStackTrace();
			if (path != null)
				new File(path).delete();
			return null;
		}
		return path;
	}

	public static boolean isAscii(String str) {
		// getBytes uses the platform default charset, and the US-ASCII decoder reports any byte
		// above 127 as malformed. "abc" gives true and "é" gives false.
		byte[] bytes = str.getBytes();
		Charset charset = Charset.forName("US-ASCII");
		CharsetDecoder decoder = charset.newDecoder();
		try {
			CharBuffer r = decoder.decode(ByteBuffer.wrap(bytes));
			String s = r.toString();
		} catch (CharacterCodingException e) {
			return false;
		}
		return true;
	}

	/**
	 * Removes every leading copy of ch, so "///a" becomes "a". Null or empty input gives "".
	 */
	public static final String trimLeading(String s, int ch) {
		if(s==null) return "";
		if(s.length()<1) return "";
		for(;s.length()>0 && s.charAt(0)==ch;)	s=s.substring(1);
		return s;
	}

	/**
	 * Removes every trailing copy of ch, so "a//" becomes "a". Null or empty input gives "".
	 */
	public static final String trimTrailing(String s, int ch) {
		if(s==null) return "";
		int length=s.length();
		if(length<1) return "";
		for(;length>0 && s.charAt(length-1)==ch; --length) s=s.substring(0,length-1);
		return s;
	}

	public static final String joinPath(String directoryPath, String fileName)
	{
		// An empty directory is returned as it is, null included. An empty file name returns the
		// directory unchanged.
		if(isEmptyString(directoryPath)) return directoryPath;
		if(isEmptyString(fileName)) return directoryPath;

		// Exactly one slash joins the parts: "dir/" plus "/f.xml" gives "dir/f.xml".
		String path = trimTrailing(directoryPath, '/')+"/";
		path += trimLeading(fileName, '/');

		return path;
	}

	public static final String fileNameOf(String path) {
		if(isEmptyString(path)) return path;
		// With no '/' the index is -1 and the whole string is returned.
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		return fileName;
	}
	public static final boolean isDirectory( String filePath ){

		try{
			File file=new File(filePath); 
			// Any exception, including a null path, is swallowed and gives false.
			if( file.isDirectory()) return true;
		}
		catch ( Exception ex ) {
		}
		return false;
	}

	public static final boolean isFileLargerThan(String filePath, int length)
	{
		try 
		{
			File file=new File(filePath); 
			// Only regular files count, and the test is strictly greater: a 100-byte file against
			// 100 gives false.
			if( file.isFile() && file.length()>length) return true;
		} 
		catch ( Exception ex ) {
		}

		return false;
	}
	public static final String nextAvailableName(String parentPath, String prefix) {
		// Tries prefix0, prefix1… and returns the first name that is not an existing directory.
		// With Plan0 and Plan1 present it returns "Plan2", and a regular file with that name
		// counts as free.
		int index=0;
		for(;true;++index) {
			String name=prefix+ Integer.toString(index);
			String pathName=joinPath(parentPath, name);
			if(!new File(pathName).isDirectory()) {
				return name;
			}
		}
	}

	public static void checkError(XmlNode root) throws Exception {
	
		// A root without an "error" child passes. Otherwise the exception message is "Error="
		// followed by the msg attribute.
		XmlNode xerr = root.getChild("error");
		if (xerr == null)
			return;
		String msg = "Error=" + xerr.getAttribute("msg");
		throw new Exception(msg);
	}
	
	public static String formatDateTime(Date dt) {
		// Fixed 24-hour pattern, independent of the device locale format.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(dt);
	}
	public static String formatLocalDateTime(Context ctx, Date dt) {
		// date and time in the device's locale format
		String str=""; 
		str+=DateFormat.getMediumDateFormat(ctx).format(dt);
		str+=" "+DateFormat.getTimeFormat(ctx).format(dt);
		return str;
	}
	public static boolean renameFile( String oldName, String newName)
	throws Exception {
		
		File old=new File(oldName);
		File newFF=new File(newName);
		
		// Returns renameTo's result; a false result is not turned into an exception.
		if (!old.renameTo(newFF))
			return false;

		return true;
	}

	public static void checkStorageMounted() throws Exception {
		// The exception message carries the actual storage state, for example "Storage=unmounted".
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED))
			throw new Exception("Storage=" + sdStatus);
	}

	// 动态修改对话框是否可以关闭
	public static void setDialogShowing(DialogInterface dialog, boolean shown) {
		try {
			// The private mShowing field is looked up only on the dialog's direct superclass. Any
			// failure, such as a different class layout, is silently ignored.
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, shown);
		} catch (Exception e) {
		}
	}
	
	public static void vibrateDevice(Activity act,int time) {
		// The pattern waits 100 ms, vibrates 200, pauses 100 and vibrates 300. A repeat index of
		// -1 plays it once.
		long pattern[] = { 100, 200, 100, 300 }; 
		Vibrator vibrator = (Vibrator) act
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, -1);
	}
	
	public static String deviceInfo(Context ctx) {
		 
		// Stays null when the package lookup fails, and is formatted as such.
		String versionName =null;
		try {
			PackageInfo packInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName()
					,0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Starts as "[not found]". It is replaced by the SIM serial, or the telephony device id
		// when the serial is null; an exception keeps whatever value s already had.
		String s="[not found]";
		try {
			TelephonyManager telephoneMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephoneMgr != null) {
				s = telephoneMgr.getSimSerialNumber(); // SIM card serial
														// number
				if (s == null)
					s = telephoneMgr.getDeviceId(); // telephony device id
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			// Manufacturer and model are appended on a new line to the identifier text.
			s += "\n" + Build.MANUFACTURER + " " + Build.MODEL;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The string resource gets two arguments in order: the version name, then the identifier
		// and device text.
		String msg = String.format(ctx.getResources().getString(R.string.common_app_desc), versionName, s);
		return msg;
	}

}
