/*
 * Computes a 16-bit CRC over unsigned byte values, most significant bit first, with polynomial
 * 0x1021, start value 0xFFFF and no final inversion; the byte[] overload widens each byte to
 * 0..255 and delegates.
 */
package ar.com.qualavan.lg;

public class CRC16 
{
	static int generate(int[] bytes)
    { 
		int crc_byte;
        int crc = 0xFFFF;
        int polynomial = 0x1021;

        for (int aByte : bytes)
        {
            crc_byte = aByte;

            for (int i = 0; i < 8; i++)
            {
                // True when the CRC's top bit and the data byte's top bit differ; masking both
                // after each shift keeps these shifts down to single bits. Empty input returns
                // 0xFFFF.
                boolean bit = ((crc >> 15 ^ crc_byte >> 7) > 0);
                crc = crc << 1;
                crc = crc & 0xFFFF;

                if (bit)
                {
                    crc ^= polynomial;
                    crc = crc & 0xFFFF;
                }

                crc_byte = crc_byte << 1;
                crc_byte = crc_byte & 0xFF;
            }
        }

        return (crc);
    }

	static int generate(byte[] bytes)
    {
        int[] intBytes = new int[bytes.length];
        
        for (int i = 0; i < bytes.length; i++)
        	intBytes[i] = Byte.toUnsignedInt(bytes[i]);

        return generate(intBytes);
    }
}
