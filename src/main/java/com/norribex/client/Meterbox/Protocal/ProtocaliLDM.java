/*
 * Decodes a measurement packet from a laser distance meter into four display lines and builds the
 * command bytes that switch the meter's mode. releasePacket turns the packet into unsigned bytes,
 * reads the error code, mode, location and unit code, then four 32-bit values, and stores them all
 * in instance fields. GetLineText and datatoString read those fields, so they only work after
 * releasePacket has set them, and each call overwrites the state of the last. getSendMsg and its
 * hex helpers share no state with the decoder.
 */
package com.norribex.client.Meterbox.Protocal;

public class ProtocaliLDM {
	private final static String UnitN = " ";
	private final static String UnitFt_In = "ft&in";				
	private final static String UnitIn_Plus = "in+";				

	private final static String UnitM = "m";						
	private final static String UnitIn = "in";					
	private final static String UnitFt = "ft";					
	private final static String UnitDeg = "°";					

	private final static String UnitM2 = "m\u00b2";				
	private final static String UnitM3 = "m\u00b3";				
	private final static String UnitFt2 = "ft\u00b2";			
	private final static String UnitFt3 = "ft\u00b3";			
	
	private final static int iClickNo = 240;						
	private final static int iHandKnockErr = 255;				
	private final static int iOverRanger = 208;					
	private final static int iInclineErr = 204;					
	
	int [] databuf;												
	int errorCode;												
	String errorStr;											
	int recMode;												
	int measureLocation;										
	int [] measuredata;											
	int markType;												
	
															
	String[] lineUnitArray;										
	String strUnit;												
	String line1Unit;											
	String strResultUnit;										
	

	/**
	 * Returns null when the packet is null, shorter than 24 bytes or has a unit code past the end
	 * of unitList; 24 bytes are needed because the values fill bytes 8 to 23.
	 */
	public iLDMObj releasePacket(byte[] packetBuf)
	{
		iLDMObj cemLdmObj = new iLDMObj();
		
		if (packetBuf == null || packetBuf.length < 24)
			return null;
	
		databuf = new int [packetBuf.length];
		for (int i = 0; i < packetBuf.length; i++) {
			// Maps each signed byte to 0..255, e.g. -1 becomes 255.
			databuf[i] = (packetBuf[i]+256)%256;
		}
		
		// markType stays at iClickNo unless an error code or a dash marker changes it below.
		markType = iClickNo;

		errorCode = databuf[4];					
		// Only the three known codes set errorStr, but any nonzero code sets markType to
		// iHandKnockErr.
		if (errorCode != 0) 					
			markType = iHandKnockErr;
		if (errorCode == iHandKnockErr)
			errorStr = "Hardware Applause";
		if (errorCode == iOverRanger )
			errorStr = "Over Range";
		if (errorCode == iInclineErr )
			errorStr = "Triangular Relationship";
		
		recMode = databuf[5];
		measureLocation = databuf[6];

		int unitType = databuf[7];
		final String[] unitList = new String[]{UnitN,UnitM,UnitIn,UnitIn_Plus,UnitFt,UnitFt_In};
		if (unitType < 0 || unitType >= unitList.length)
			return null;
		strUnit = unitList[unitType];
		
		measuredata = new int[4];

		// four big-endian 32-bit values starting at byte 8
		for (int i = 0; i < 4; i++) {
			measuredata[i] = databuf[8+i*4]<<24& 0xff000000| databuf[9+i*4]<<16&0xff0000|
					databuf[10+i*4]<<8&0xff00|	databuf[11+i*4]&0xff;
		}

		// An empty first line in modes 21 to 24 turns strUnit into an area or volume unit; unit
		// code 1 gives metres and any other code gives feet.
		if (measuredata[0] == 0xefffffff) {
			if (recMode == 21 || recMode == 22) {
				if (databuf[7] == 1)
					strUnit = UnitM2;
				else
					strUnit = UnitFt2;
			}
			if (recMode == 23 || recMode == 24) {
				if (databuf[7] == 1)
					strUnit = UnitM3;
				else
					strUnit = UnitFt3;
			}
		}
		
		if (recMode == 8 || recMode == 13 || recMode == 14 ||recMode == 15||recMode == 16)
			line1Unit = UnitDeg;
		else
			line1Unit = strUnit;
		
		switch (recMode){
		case 4:
			if (databuf[7] == 1)
				strResultUnit = UnitM3;
			else
				strResultUnit = UnitFt3;
			break;
		case 3:
		case 21:
		case 22:
			if (databuf[7] == 1)
				strResultUnit = UnitM2;
			else
				strResultUnit = UnitFt2;
			break;
		case 23:
		case 24:
			if (databuf[7] == 1)
				strResultUnit = UnitM3;
			else
				strResultUnit = UnitFt3;
			break;
		default:
			strResultUnit = strUnit;
			break;
		}
		lineUnitArray = new String[]{line1Unit,strUnit,strUnit,strResultUnit};

		
		int starti = 0;
		if (errorCode == 0){
		
			if (recMode == 13 || recMode == 14 || recMode == 15||recMode == 16)
				starti = 1;
			for (int i = starti; i < 4; i++) {
				if (measuredata[i] == 0xefffffFE) 
				{
					// markType becomes the index of the first line showing dashes.
					markType = i;
					break;
				}
			}
		}

		
		cemLdmObj.setRecMode(recMode);
		cemLdmObj.setMeasureLocation(measureLocation);
		cemLdmObj.setMarkType(markType);
		cemLdmObj.setStrDataline1( GetLineText(0));
		cemLdmObj.setStrDataline2( GetLineText(1));
		cemLdmObj.setStrDataline3( GetLineText(2));
		cemLdmObj.setStrDataline4( GetLineText(3));
		// The fourth raw value is passed on unformatted.
		cemLdmObj.setCADValue(measuredata[3]);
		return cemLdmObj;
	}

	private String GetLineText(int lineIndex) {
		
		if (errorCode != 0) {
			if (lineIndex == 2)
				return "Err";
			else if (lineIndex == 3)
				return errorStr;
			else if (lineIndex == 0 || lineIndex == 1)
				return "";
		}

		String unit = lineUnitArray[lineIndex];
		String resultString = datatoString(measuredata[lineIndex], unit);
		
		if(recMode == 11){
			if(lineIndex == 1 && measuredata[lineIndex] >= 0 && measuredata[lineIndex] <=60){
				resultString = String.format("%02d", measuredata[lineIndex]);
				return resultString ; 
			}
			else if(lineIndex == 2){
				return "SEC";
			}
		}
		// Unit index 0 (" ") has no number format.
		if (resultString == null)
			return "";
		if (resultString.equals(""))
			return resultString;
		if (unit.equals(UnitFt_In))
			return resultString;
		// The in+ format holds only numbers, so the inch sign is added here.
		if (unit.equals(UnitIn_Plus))
			return resultString +UnitIn;
		resultString = resultString + unit;
		
		return resultString;
	}
	private String datatoString(int data, String unit) {

		// 0xefffffff: no value, 0xefffffFE: placeholder dashes
		if (data == 0xefffffff)
			return "";
		if (data == 0xefffffFE)
			return "- - -";
		// data 1000 gives value 39370, ft 3 and 3370 left, in 3 and 370 left, molecular 5, so
		// ft&in prints 3'03" 5/16; in+ skips the feet subtraction and prints 39  5/16.
		if (unit.equals(UnitFt_In) || unit.equals(UnitIn_Plus)) {
			double value = (float) (data * 39.37);

			double dvalue = value/12.0/1000.0;
			int ft = (int) dvalue;
			if (unit.equals(UnitFt_In))
				value = value - ft * 1000 * 12;
			{

				int in = (int) (value / 1000.0);

				value = value - in * 1000;

				// remainder in sixteenths of an inch, reduced to lowest terms
				int molecular = (int) value * 16 / 1000;
				int denominator = 16;
				// Halves at most three times, e.g. 8/16 becomes 1/2; an odd numerator stops early.
				for (int i = 0; i < 3; i++) {
					if (molecular % 2 == 0) {
						molecular = molecular / 2;
						denominator = denominator / 2;
					} else
						break;
				}
			
				// Negative values print a leading dash with every part made positive.
				if(ft >=0 && in >=0 && molecular >= 0 && denominator >= 0){
					if (molecular == 0) {
						if (unit.equals(UnitFt_In))
							return String.format("%d'%d%d\"", ft,in/10,in%10);
						else
							return String.format("%d", in);
					} else {
						if (unit.equals(UnitFt_In))
							return String.format("%d'%d%d\" %d/%d", ft,in/10,in%10, molecular,
									denominator);
						else
							return String.format("%d  %d/%d", in, molecular, denominator);
					}
				}else{
					if (molecular == 0) {
						if (unit.equals(UnitFt_In))
							return String.format("‐%d'%d%d\"", Math.abs(ft),Math.abs(in/10),Math.abs(in%10));
						else
							return String.format("‐%d", Math.abs(in));
					} else {
						if (unit.equals(UnitFt_In))
							return String.format("‐%d'%d%d\" %d/%d", Math.abs(ft),Math.abs(in/10),Math.abs(in%10), Math.abs(molecular),
									Math.abs(denominator));
						else
							return String.format("‐%d  %d/%d", Math.abs(in), Math.abs(molecular), Math.abs(denominator));
					}
				}
			}
		} else if (unit.equals(UnitDeg)) {
			// Tenths of a degree, e.g. 455 gives "45.5".
			return String.format("%.1f", (double) data / 10.0);
		} else if (unit.equals(UnitIn)) {
			return String.format("%.1f",
					(double) data * 39.37 / 1000.0 + 0.005);
		} 
		else if (unit.equals(UnitM)||unit.equals(UnitM2)||unit.equals(UnitM3)) {
			return String.format("%.3f",
					((double) data) / 1000.0);
		} else if (unit.equals(UnitFt)) {
			return String.format("%.3f",
					(double) data * 3.281 / 1000 - 0.0005);
		} else if (unit.equals(UnitFt2)) {
			return String.format("%.3f",
					(double) data * 3.281 * 3.281 / 1000 - 0.0005);
		} else if (unit.equals(UnitFt3)) {
			return String.format("%.3f",
					(double) data * 3.281 * 3.281 * 3.281 / 1000 - 0.0005);
		} else {
			return null;
		}

	}
	
	public static byte[] getSendMsg(MeterMode meterMode)
	{
		// Stays null when meterMode is null, since the switch then throws and the catch swallows
		// it.
		byte [] sdData = null;
		try {
			String cmd = "";
			switch (meterMode) {
			case Single:
				cmd = "E1";break;
			case Continuous:
				cmd = "E2";break;
			case Area:
				cmd = "E3";break;
			case Volume:
				cmd = "E4";break;
			case TwoTriangle:
				cmd = "E5";break;
			case ThreeTriangle1:
				cmd = "E6";break;
			case ThreeTriangle2:
				cmd = "E7";break;
			case DipDistance:
				cmd = "E8";break;
			case Addition:
				cmd = "E9";break;
			case subtraction:
				cmd = "EA";break;
			case Timing:
				cmd = "EB";break;
			case Stakeout:
				cmd = "EC";break;
				
			}
			// Single mode gives "D5 F0 E1 0D", i.e. the bytes 0xD5, 0xF0, 0xE1, 0x0D; an unmatched
			// mode leaves cmd empty and yields three bytes.
			String sendStr = "D5 F0 "+cmd+" 0D";
			sdData = hexStringToByte(sendStr);
		} catch (Exception e) {

		}
		return sdData;
	}
	/**
	 * Reads pairs of hex digits after removing spaces; an odd trailing digit is dropped.
	 */
	private static byte[] hexStringToByte(String hex) {
		hex = hex.replaceAll(" ", "");
		int len = (hex.length() / 2);
		byte[] result = new byte[len];
		char[] achar = hex.toCharArray();
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
		}
		return result;
	}
	private static byte toByte(char c) {
		// Only uppercase hex digits map; any other character yields -1.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
}
