/*
 * Base for command messages: subclasses give a command code and payload, and build frames them as
 * STX, command, length low, length high, payload, CRC high, CRC low, ETX. Below command code 0x80
 * the payload is padded to eight-byte blocks and encrypted through Encrypter, while the CRC covers
 * command, length and the plain payload. buildResponse yields the LGMessageResponse that checks
 * the reply; static helpers convert between ints, hex strings and arrays.
 */
package ar.com.qualavan.lg;

import java.util.ArrayList;
import java.util.List;

public abstract class LGMessage
{
	final static int STX = 0x02;
	final static int ETX = 0x03;
	final static int ACK = 0x06;
	final static int NAK = 0x15;
	
	/**
	 * Value that LGMessageResponse.isCarOk compares with the status read from a reply's third and
	 * fourth bytes.
	 */
	final static int CAR_OK = 0x9000;
	
	protected List<Integer> inputData = null;
	protected byte[] message = null;
	
	public abstract Integer getCommandCode();
	
	/**
	 * Copies the values into a new list, replacing any earlier data.
	 */
	public void setData(int[] data)
	{
		this.inputData = new ArrayList<>();
		
		for (int d : data)
			this.inputData.add(d);
	}
	
	public abstract LGMessageResponse buildResponse(); 
	
	protected abstract List<Integer> getListOfData();
	
	public byte[] build()
	{
		List<Integer> data = null;
		
		// commands below 0x80 travel encrypted and padded
		if (this.getCommandCode() < 0x80)
			data = setPadding(getListOfData());
		else
			data = getListOfData();
		
		// Length is the payload size after padding, split low byte first; 300 items give low 0x2C
		// and high 0x01.
		int lengthLow = data.size() & 0xFF;
		int lengthHigh = (data.size() >> 8) & 0xFF;
		
		int[] crcData = new int[data.size() + 3];

		int iCrc = 0;
		crcData[iCrc++] = getCommandCode();
		crcData[iCrc++] = Integer.parseInt(String.format("%02X", lengthLow), 16);
		crcData[iCrc++] = Integer.parseInt(String.format("%02X", lengthHigh), 16);
		
		for (int d : data)
			crcData[iCrc++] = d;
		
		int crc = CRC16.generate(crcData);

		int i = 0;
		// Seven framing bytes surround the payload; CBC without padding keeps the length, so
		// encrypted bytes fill the same slots.
		byte[] bytes = new byte[data.size() + 7];
		bytes[i++] = STX;
		bytes[i++] = (byte)(int)getCommandCode();
		
		bytes[i++] = (byte)lengthLow;
		bytes[i++] = (byte)lengthHigh;

		if (this.getCommandCode() < 0x80 && data.size() > 0)
		{
			int[] encryptedData = Encrypter.encrypt(data);
			
			for (int d : encryptedData)
				bytes[i++] = (byte)d;
		}
		else
		{
			for (int d : data)
				bytes[i++] = (byte)d;
		}
		
		bytes[i++] = (byte)(Integer.parseInt(String.format("%02X", (crc >> 8) & 0xFF), 16));
		bytes[i++] = (byte)(Integer.parseInt(String.format("%02X", crc & 0xFF), 16));
		bytes[i] = ETX;
		
		this.message = bytes;
		
		return message;
	}
	
	/**
	 * Appends 0xCA to the given list itself until its size is a multiple of eight, so 5 items gain
	 * 3 and 8 gain none; getListOfData must return a modifiable list.
	 */
	protected List<Integer> setPadding(List<Integer> data)
	{
		int padding = 0x00;
		
		padding = data.size() % 8;
		
		if (padding > 0)
		{
			padding = 8 - padding;
			
			for (int i = 0; i < padding; i++)
				data.add(0xCA);
		}
		
		return data;
	}
	
	/**
	 * Prefixes a zero to an odd-length string, so "ABC" becomes "0ABC".
	 */
	public static String stringPadEven(String hex)
    {
        String zeros = "";
        
        int pad;
        
        pad = hex.length() % 2;
        
        if (pad > 0)
        {
            pad = 2 - pad;
            
            for (int i = 0; i < pad; i++)
                zeros = "0" + zeros;
        }
        
        return zeros + hex;
    }
	
	public static String asHexFormattedString(byte[] a)
	{
        if (a == null)
			return "";

		List<String> strList = new ArrayList<>();

		for (byte d : a)
            strList.add(String.format("0x%02X", Byte.toUnsignedInt(d)));

		return String.join(" ", strList);
    }

	public static String asHexFormattedString(int[] a)
	{
		if (a == null)
			return "";

		List<String> strList = new ArrayList<>();

		for (int d : a)
			strList.add(String.format("0x%02X", d));

		return String.join(" ", strList);
	}
        
        public static String asHexString(List<Integer> a)
	{
		List<String> strList = new ArrayList<>();

		for (int d : a)
			strList.add(String.format("%02X", d));

		return String.join("", strList);
    }

   	public static String asHexString(int[] a)
	{
		if (a == null)
			return "";

		List<String> strList = new ArrayList<>();

		for (int d : a)
			strList.add(String.format("%02X", d));

		return String.join("", strList);
    }

	public static String asHexString(byte[] a)
	{
		if (a == null)
			return "";

		List<String> strList = new ArrayList<>();

		for (byte d : a)
			strList.add(String.format("%02X", Byte.toUnsignedInt(d)));

		return String.join("", strList);
	}

	public static String asHexFormattedString(List<Integer> a)
	{
		List<String> strList = new ArrayList<>();

		for (int d : a)
			strList.add(String.format("0x%02X", d));

		return String.join(" ", strList);
	}

	/**
	 * Right-aligns a hex string's bytes in buffSize slots, filling leading slots with padding:
	 * "1A2B" with size 4 and padding 0 gives 00 00 1A 2B. A longer string keeps only its leading
	 * bytes.
	 */
	public static int[] asHexArray(String data, int buffSize, int padding)
    {
         int[] tmp = new int[buffSize];
         int i = 0;
         
         for ( ; i < buffSize - (data.length() / 2); i++)
             tmp[i] = padding;

		int iD = 0;

		for ( ; i < buffSize; i++)
		{
			tmp[i] = Integer.parseInt(data.substring(iD * 2, iD * 2 + 2), 16);
			iD++;
		}

		return tmp;
	}

	public static int[] asHexArray(String data)
	{
		final int[] tmp = new int[data.length() / 2];

		for (int i = 0; i < tmp.length; i++)
		{
			tmp[i] = Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
		}

		return tmp;
	}
         
	/**
	 * Returns as many bytes as the value needs: 0x123 becomes "0123", then 01 23.
	 */
	public static int[] asHexArray(int data)
	{
		String tmp = stringPadEven(String.format("%02X", data));
		
		return asHexArray(tmp, tmp.length() / 2, 0);
	}

	public static int[] asHexArray(int data, int buffSize)
	{
		return asHexArray(stringPadEven(String.format("%02X", data)), buffSize, 0);
	}

	public static int[] asHexArray(int data, int buffSize, int padding)
	{
		return asHexArray(stringPadEven(String.format("%02X", data)), buffSize, padding);
	}

	/**
	 * Returns posId as four bytes, least significant first: 0x1234 becomes 00 00 12 34, reversed
	 * to 34 12 00 00.
	 */
	protected int[] formattedPosId(int posId)
	{
		int[] tmp = asHexArray(posId, 4);

		final int[] posIdArray = new int[4];

		for (int i = 0; i < 4; i++)
			posIdArray[i] = tmp[4 - i - 1];

		return posIdArray;
	}
}
