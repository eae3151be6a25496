package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

/**
 * 表示一个物品的规范数据结构
 *
 */
public class ItemSpec
{
	int id = 0;
	String picFile = null;
	String xmlFile = null;
	double rotateAngle = 0;
	
	int curShowIndex = 0;
	int renderId = 0;
	int requested = 0;
	
	/**
	 * renderPics starts as an empty list, so callers can add without a null check.
	 */
	ArrayList<String> renderPics = new ArrayList<String>();
	
	// 构造器
	ItemSpec()
	{}
}
