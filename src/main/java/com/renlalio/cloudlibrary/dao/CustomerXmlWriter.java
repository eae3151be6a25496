/*
 * Serializes one Customer into a standalone XML document holding a single clientinfo element, with
 * the customer's fields as attributes. room_type, province, city and remark are always written
 * empty. Output goes to an in-memory stream and is returned as a string, or null if the serializer
 * throws IOException.
 */
package com.renlalio.cloudlibrary.dao;

import android.util.Xml;

import com.renlalio.cloudlibrary.entity.Customer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.xmlpull.v1.XmlSerializer;

public class CustomerXmlWriter {
	// XML的生成
	public static String  toXml(Customer customer){
		ByteArrayOutputStream baos=new ByteArrayOutputStream();//只能向流里写东西
		OutputStreamWriter writer=new OutputStreamWriter(baos);
		XmlSerializer serializer=Xml.newSerializer();
		try {
			serializer.setOutput(writer);//向此流里输出字符
			// Passing true writes standalone="yes" in the XML declaration.
			serializer.startDocument("utf-8", true);
			serializer.startTag(null, "clientinfo");//开始元素
			serializer.attribute(null, "client_name", customer.getCname());//	客户姓名
			serializer.attribute(null, "client_tel", customer.getCtel());//客户电话
			serializer.attribute(null, "client_sex", customer.getCsex());// 客户性别
			serializer.attribute(null, "room_type", "");//客户意向户型
			serializer.attribute(null, "client_addr", customer.getCaddr());//客户详细地址
			serializer.attribute(null, "visit_date",customer.getCtime());//到访日期
			serializer.attribute(null, "visit_time",customer.getLctime0());//到访时间
			serializer.attribute(null, "province", "");//省
			serializer.attribute(null, "city", "");//市
			serializer.attribute(null, "house", customer.getLoupan());//楼盘
			serializer.attribute(null, "gps", customer.getGps());//地图坐标：
			serializer.attribute(null, "remark", "");//备注
			serializer.attribute(null, "status", customer.getCstatus());//客户状态
			serializer.endTag(null, "clientinfo");
			serializer.endDocument();
			// toString decodes the collected bytes with the platform default charset.
			return baos.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	

	
	

}
