/*
 * Carries one decoded meter reading, holding the four display lines, the mode, location, mark type
 * and the raw fourth value, as filled in by ProtocaliLDM.releasePacket. It is Serializable so the
 * reading can be passed whole.
 */
package com.norribex.client.Meterbox.Protocal;

import java.io.Serializable;

public class iLDMObj implements Serializable{
	private String strDataline1;//line1的显示数据 
	private String strDataline2;//line2的显示数据 
	private String strDataline3;//line3的显示数据 
	private String strDataline4;//line4的显示数据 

	private int recMode;
	

	private int measureLocation;

	/**
	 * Either the index 0 to 3 of the first line showing dashes, or one of the decoder's marker
	 * codes for no mark or an error.
	 */
	private int markType;			 	
	
	/**
	 * The fourth 32-bit value from the packet, copied without unit formatting.
	 */
	private int cadvalue;
	
	public int getCADValue() {
		return cadvalue;
	}
	public void setCADValue(int cadvalue) {
		this.cadvalue = cadvalue;
	}
	public int getRecMode() {
		return recMode;
	}

	public void setRecMode(int recMode) {
		this.recMode = recMode;
	}

	public int getMeasureLocation() {
		return measureLocation;
	}

	public void setMeasureLocation(int measureLocation) {
		this.measureLocation = measureLocation;
	}

	public int getMarkType() {
		return markType;
	}

	public void setMarkType(int markType) {
		this.markType = markType;
	}

	public String getStrDataline1() {
		return strDataline1;
	}

	public void setStrDataline1(String strDataline1) {
		this.strDataline1 = strDataline1;
	}

	public String getStrDataline2() {
		return strDataline2;
	}

	public void setStrDataline2(String strDataline2) {
		this.strDataline2 = strDataline2;
	}

	public String getStrDataline3() {
		return strDataline3;
	}

	public void setStrDataline3(String strDataline3) {
		this.strDataline3 = strDataline3;
	}

	public String getStrDataline4() {
		return strDataline4;
	}

	public void setStrDataline4(String strDataline4) {
		this.strDataline4 = strDataline4;
	}
}
