/*
 * Vertex is a joint where walls meet, holding its incident edges sorted by angle. insertEdge snaps
 * an edge's end onto the vertex and records the joint, and nextEdgeAround uses the sorted order to
 * step to a neighboring edge on an outline. assignPosition and relaxNeighbors push a moved
 * position into the walls, and relaxNeighbors also realigns the far vertex of horizontal or
 * vertical walls. Several methods cast edges to Wall, so every edge added must be a Wall.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * 表示结构中的顶点，
 * 包含与该顶点相连的边的列表，边按距离远近排序
 */

public class Vertex
{	
	
	public static final int MODE_NONE = 0;
	public static final int MODE_HORIZONTAL = 1;
	public static final int MODE_VERTICAL = 2;
	public static final int MODE_BOTH = 3;
	public static final int MODE_ROTATE = 4;
	public static final int MODE_SCALE = 5;
	
	Vector3 position;					// 顶点位置
	ArrayList<Edge> edges;				// 顶点相邻的所有边
	int level;							// 顶点等级
	boolean highlighted = false;

	// 顶点构造函数
	public Vertex(Vector3 p) 
	{
		position = new Vector3(p);
		edges = new ArrayList<Edge>();
		level = 0;
		highlighted = false;
	}

	// 顶点构造函数
	Vertex(Vector3 p, int lft) 
	{
		position = new Vector3(p);
		edges = new ArrayList<Edge>();
		level = lft;
		highlighted = false;
	}

	// 将边连接到顶点上
	void insertEdge(Edge e, double precision)
	{
		// 根据边起点与顶点的距离判断顶点连接的是边的起点还是终点
		boolean first = e.start.distanceTo(position) < precision;
		// Any edge whose start is not within precision is treated as joined at its end, without
		// checking the end's distance.
		if (first) 
		{
			e.startJoint = this;
			e.start.copyFrom(position);
		} 
		else 
		{
			e.endJoint = this;
			e.end.copyFrom(position);
		}
		
		// 按距离远近把边插入到有序的位置
		double d0 = e.angle(first);
		// Edges stay in ascending angle order, and an edge with an equal angle goes after the
		// existing ones. With angles 0.5 and 2.0 present, a new angle of 1.0 is inserted at index
		// 1.
		for (int i = 0; i < edges.size(); i++)
		{
			Wall curEdge = (Wall) edges.get(i);
			double d = curEdge.angle(curEdge.start.distanceTo(position) < precision);
			if (d0 < d) 
			{
				edges.add(i, e);
				return;
			}
			double diff = Math.abs(d0 - d);
			int test = diff < 1e-10 ? -1 : (diff == 1e-10 ? 0 : 1);
		}
		
		// An angle no smaller than every existing one is appended.
		edges.add(e);
	}

	/**
	 * 找整体结构中的两个相邻的边
	 * 
	 */
	void findNeighbors(Edge e1, Edge e2, Edge e3) 
	{
		int c = edges.size();
		int i;
		for (i = 0; i < c; i++) 
		{
			if (e1 == edges.get(i)) 
				break;
		}

		if ((c > 0) && (i != c)) 
		{
			int next = i + 1;
			
			if (next >= c) 
				next = next - c;
			
			e2 = edges.get(next);
			int prev = i - 1;
			
			if (prev < 0) 
				prev = prev + c;
			
			e3 = edges.get(prev);
		}
	}

	// 在给定轮廓上找与给定边相邻的边
	public Edge nextEdgeAround(Edge e, Outline outline)
	{
		for (int i = 0; i < edges.size(); i++)
		{
			Edge onParent = edges.get(i);
			
			if (e == onParent)
			{
				// The following edge is checked first, wrapping at the end of the list, and then
				// the preceding one. With a single edge, both neighbors are e itself. The method
				// returns null if e is not incident or neither neighbor borders the outline.
				Edge nextEdge = edges.get((i + 1) % edges.size());
				if (nextEdge.leftChain == outline || nextEdge.rightChain == outline)
				{
					return nextEdge;
				}
				
				Edge lastEdge = edges.get((i - 1 + edges.size()) % edges.size());
				if (lastEdge.leftChain == outline || lastEdge.rightChain == outline)
				{
					return lastEdge;
				}
			}
		}
		return null;
	}

	// 水平移动顶点时候垂直方向上的位置不变，垂直移动顶点时候水平方向上的位置不变
	public void assignPosition(Vertex source, int mode)
	{
		// Only MODE_VERTICAL and MODE_HORIZONTAL copy a coordinate; other modes leave position
		// unchanged but still resync every edge.
		if(mode == MODE_VERTICAL)
		{
			position.x = source.position.x;
		}
		else if(mode == MODE_HORIZONTAL)
		{
			position.y = source.position.y;
		}

		for (int i = 0; i < edges.size(); i++)
		{
			Wall onParent = (Wall) edges.get(i);
			Offset3 delta;
			if (onParent.startJoint == this)
			{
				// delta is taken before the copy, while the wall still holds its old end, and
				// stretch gets false for the start end and true for the end end.
				delta = position.differenceTo(onParent.start);
				onParent.start.copyFrom(position);
				onParent.stretch(delta, false);
			}
			else
			{
				delta = position.differenceTo(onParent.end);
				onParent.end.copyFrom(position);
				onParent.stretch(delta, true);
			}
		}
	}

	// 找到当前顶点上除给定边之外、两侧轮廓不相同的边
	Wall findOtherEdge(Wall e) 
	{
		for (int i = 0; i < edges.size(); i++)
		{
			Wall another = (Wall) edges.get(i);
			// This returns the first other wall whose two sides border different outlines, or null
			// if there is none.
			if (another != e && another.leftChain != another.rightChain)
			{
				return another;
			}
		}
		return null;
	}

	// 将顶点位置同步到除给定边之外的相邻边，必要时带动边另一端的顶点
	public void relaxNeighbors(Wall e)
	{
		for (int i = 0; i < edges.size(); i++)
		{
			Wall onParent = (Wall) edges.get(i);
			if (onParent != e)
			{
				Vector3 old = null;
				// Orientation is read before stretch runs, so the later alignment check uses the
				// wall's prior orientation.
				int or = onParent.orientation;
				Offset3 delta;
				if (onParent.startJoint == this)
				{
					old = new Vector3(onParent.start);
					delta = position.differenceTo(onParent.start);
					onParent.start.copyFrom(position);
					onParent.stretch(delta, false);
				}
				else
				{
					old = new Vector3(onParent.end);
					delta = position.differenceTo(onParent.end);
					onParent.end.copyFrom(position);
					onParent.stretch(delta, true);
				}
				// For an orientation 1 wall whose ends now differ in y by more than 1e-06, the far
				// vertex takes this vertex's y; orientation 2 does the same with x. getOtherJoint
				// must therefore return a vertex.
				if (or == 1 && Math.abs(onParent.start.y - onParent.end.y) > 1e-06)
				{
					Vertex otherJoint = onParent.getOtherJoint(this);
					otherJoint.assignPosition(this, or);
				}
				if (or == 2 && Math.abs(onParent.start.x - onParent.end.x) > 1e-06)
				{
					Vertex otherJoint = onParent.getOtherJoint(this);
					otherJoint.assignPosition(this, or);
				}
			}
		}
	}

	/**
	 * 绘制顶点
	 */
	void draw(ZoomController zoom, ShapeRenderer renderer)
	{
		renderer.drawCircle(position.x, position.y, DrawRoomSettings.gridUnit, Color.rgb(255, 255, 0), 4);
	}

	// 判断所连接的边中是否有被标记的边
	public boolean hasFlaggedEdge()
	{	
		for (int i = 0; i < edges.size(); i++)
		{
			Wall onParent = (Wall) edges.get(i);
			// The result is false when the vertex has no edges.
			if (onParent.flagged)
			{
				return true;
			}
		}
		return false;
	}
}
