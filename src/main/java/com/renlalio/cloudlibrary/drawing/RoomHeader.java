/*
 * Holds the summary of one room drawing: element counts, sizes, start point and angle, and an
 * encoded segment list, and writes it to an XML file. segString is the text form of a list of
 * IntPoint entries; buildSegString encodes a list into it and parseSegString decodes it back.
 * countElements sets the element counts from the same list by each entry's x code, and exportXml
 * writes every field into a fresh copy of an asset template. Call buildSegString and countElements
 * before exportXml so the written string and counts match the list.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;

import com.renlalio.common.XmlDocuments;
import com.renlalio.common.XmlNode;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class RoomHeader {
	short version = 3;
	short type = 65;
	float area = 0;
	int roomCount;
	short gridCount;
	short columnCount;
	short doorCount;
	short windowCount;
	short projectingWindowCount;
	short cornerWindowCount;
	short wallCount;
	/**
	 * Both start at 1 rather than 0 and are only copied and exported in this class.
	 */
	short doorWindowStepCount = 1;
	short doorWindowStepScale = 1;
	float maxIdleLength;
	float[] startPoint = new float[2];
	float startAngle;
	float relativeWidth;
	float relativeHeight;
	float relativeArea;
	float width = 0;
	float height = 0;
	String segString = null;
	String name = null;

	/**
	 * Strings start empty rather than null, so parseSegString and exportXml work on a fresh
	 * header.
	 */
	RoomHeader() {
		segString = new String();
		name = new String();
	}

	/**
	 * Writes a header "-99,count;" and then every entry as "x,y;". Example:
	 * (-99,0),(1,2),(3,4),(31,5) gives segCount 3, minus the existing header 2, so
	 * "-99,2;1,2;3,4;31,5;".
	 */
	void buildSegString(ArrayList<IntPoint> segList) {
		// Reset first, so an empty list leaves an empty string rather than the previous one.
		segString = "";
		int segCount = segList.size();
		int i;

		if (segCount == 0)
			return;

		// segCount ends as the index of the last entry whose x exceeds 30; entries from there on
		// are still written but not counted.
		for (i = 0; i < segCount; i++) {
			if (segList.get(i).x > 30) {
				segCount = i;
			}
		}

		int segStartIndex = 0;
		// An existing -99 header is replaced, not written twice.
		if (segList.get(0).x == -99) {
			segCount--;
			segStartIndex = 1;
		}

		segString = String.format("-99,%d;", segCount);
		for (i = segStartIndex; i < segList.size(); i++) {
			IntPoint seg = segList.get(i);
			String s = String.format("%d,%d;", seg.x, seg.y);
			segString = segString + s;
		}
	}

	/**
	 * Appends to segList, header included. Nothing is added unless the first entry has x == -99,
	 * and parsing stops after a header with count 0. Later entries are all read regardless of the
	 * count. Malformed numbers make Integer.valueOf throw.
	 */
	void parseSegString(ArrayList<IntPoint> segList) {
		// An empty segString splits into one empty element, which the length check catches.
		String[] segs = segString.split(";");
		if (segs.length == 0 || segs[0].length() == 0)
			return;

		for (int i = 0; i < segs.length; i++) {
			String[] seg = segs[i].split(",");
			if (seg.length == 0)
				return;

			Integer s0 = Integer.valueOf(seg[0]);
			if (i == 0 && s0 != -99)
				return;
			// An entry without a comma has no seg[1] and throws ArrayIndexOutOfBoundsException.
			Integer s1 = Integer.valueOf(seg[1]);
			segList.add(new IntPoint(s0, s1));
			// The header is added before this check, so an empty record still leaves one header
			// entry in segList.
			if (i == 0 && s1 == 0)
				return;
		}
	}

	/**
	 * The strings are shared by reference; they are immutable, so neither header can change the
	 * other's.
	 */
	void copyFrom(RoomHeader other) {
		version = other.version;
		type = other.type;
		area = other.area;
		roomCount = other.roomCount;
		gridCount = other.gridCount;
		columnCount = other.columnCount;
		doorCount = other.doorCount;
		windowCount = other.windowCount;
		cornerWindowCount = other.cornerWindowCount;
		projectingWindowCount = other.projectingWindowCount;
		wallCount = other.wallCount;
		doorWindowStepCount = other.doorWindowStepCount;
		doorWindowStepScale = other.doorWindowStepScale;
		maxIdleLength = other.maxIdleLength;
		segString = other.segString;
		name = other.name;
		width = other.width;
		height = other.height;
		// startPoint is copied element-wise so both objects keep their own arrays.
		startPoint[0] = other.startPoint[0];
		startPoint[1] = other.startPoint[1];
		startAngle = other.startAngle;
		relativeWidth = other.relativeWidth;
		relativeHeight = other.relativeHeight;
		relativeArea = other.relativeArea;
	}

	/**
	 * Recomputes five counts from each entry's x: 31 is a column, 41 a grid, 0, 6 or 7 a window (6
	 * also a projecting one), and any other x in 1..10 a door; e.g. x values 31, 0, 6, 3, 8 give 1
	 * column, 2 windows, 1 projecting window and 1 door.
	 */
	void countElements(ArrayList<IntPoint> segList) {
		this.columnCount = 0;
		this.gridCount = 0;
		this.doorCount = 0;
		this.windowCount = 0;
		this.projectingWindowCount = 0;
		for (int i = 0; i < segList.size(); i++) {
			IntPoint seg = segList.get(i);
			// x == 8 is skipped before the window test, so it counts as neither window nor door.
			// cornerWindowCount and wallCount are not reset here.
			if (seg.x == 31) {
				this.columnCount++;
			} else if (seg.x == 41) {
				this.gridCount++;
			} else if (seg.x == 8) {
				continue;
			} else if (seg.x == 0 || seg.x == 6 || seg.x == 7 || seg.x == 8) {
				this.windowCount++;
				if (seg.x == 6) {
					this.projectingWindowCount++;
				}
			} else if (seg.x > 0 && seg.x <= 10) {
				this.doorCount++;
			}
		}
	}

	/**
	 * The template is read from the app's assets, and each value is written as attribute "v". Any
	 * exception is printed and swallowed, so callers cannot tell whether the file was written.
	 */
	public void exportXml(Context context, String fileName) {
		try {
			// The template is opened and parsed again on each call, so nothing from an earlier
			// export is carried over.
			InputStream istr = context.getResources().getAssets().open("xoctempl.xml");
			XmlNode rootNode = XmlDocuments.parse(istr);
			XmlNode node = rootNode.createChild("nVersion", false);
			node.setAttribute("v", String.format("%d", version));
			node = rootNode.createChild("nType", false);
			node.setAttribute("v", String.format("%d", this.type));
			node = rootNode.createChild("fArea", false);
			// Floats get fixed decimals: 3 for areas, 1 for the start point, 4 for the start angle
			// and 0 for lengths, so a width of 1234.6 is written as 1235.
			node.setAttribute("v", String.format("%.3f", this.area));
			node = rootNode.createChild("fWidth", false);
			node.setAttribute("v", String.format("%.0f", this.width));
			node = rootNode.createChild("fHeight", false);
			node.setAttribute("v", String.format("%.0f", this.height));

			node = rootNode.createChild("nNumGrid", false);
			node.setAttribute("v", String.format("%d", this.gridCount));
			node = rootNode.createChild("nNumColu", false);
			node.setAttribute("v", String.format("%d", this.columnCount));
			node = rootNode.createChild("nNumDoor", false);
			node.setAttribute("v", String.format("%d", this.doorCount));
			node = rootNode.createChild("nNumWin", false);
			node.setAttribute("v", String.format("%d", this.windowCount));
			node = rootNode.createChild("nNumProWin", false);
			node.setAttribute("v", String.format("%d", this.projectingWindowCount));
			node = rootNode.createChild("nNumCorWin", false);
			node.setAttribute("v", String.format("%d", this.cornerWindowCount));
			node = rootNode.createChild("nNumWall", false);
			node.setAttribute("v", String.format("%d", this.wallCount));
			node = rootNode.createChild("nNumDWinStep", false);
			node.setAttribute("v", String.format("%d", this.doorWindowStepCount));
			node = rootNode.createChild("nDWinStepScale", false);
			node.setAttribute("v", String.format("%d", this.doorWindowStepScale));
			node = rootNode.createChild("fMaxIdleLen", false);
			node.setAttribute("v", String.format("%.0f", this.maxIdleLength));
			node = rootNode.createChild("ptStart0", false);
			node.setAttribute("v", String.format("%.1f", this.startPoint[0]));
			node = rootNode.createChild("ptStart1", false);
			node.setAttribute("v", String.format("%.1f", this.startPoint[1]));
			node = rootNode.createChild("fAngleStart", false);
			node.setAttribute("v", String.format("%.4f", this.startAngle));

			node = rootNode.createChild("fRelateWidth", false);
			node.setAttribute("v", String.format("%.0f", this.relativeWidth));
			node = rootNode.createChild("fRelateHeight", false);
			node.setAttribute("v", String.format("%.0f", this.relativeHeight));
			node = rootNode.createChild("fRelateArea", false);
			node.setAttribute("v", String.format("%.3f", this.relativeArea));
			node = rootNode.createChild("sSegString", false);
			node.setAttribute("v", this.segString);

			// The file is opened by path, replacing any existing file of that name.
			FileOutputStream fos = new FileOutputStream(fileName);
			XmlDocuments.write(rootNode, fos);
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
