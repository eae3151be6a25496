package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

/**
 * 表示一个物品的规范数据结构
 *
 */
public class ItemSpec
{
	int category = 0;
	String name = null;
	String caption = null;
	double weight = 0;
	
	int minSize = 0;
	int maxSize = 0;
	int depth = 0;
	
	/**
	 * Tags start as an empty list, so callers can add without a null check.
	 */
	ArrayList<String> tags = new ArrayList<String>();
	
	// 构造器
	ItemSpec()
	{}
}
