/*
 * Checks and decodes a device reply to the given LGMessage, laid out as STX, echoed command, two
 * status bytes, length low, length high, payload, CRC high, CRC low, ETX. parseResponse decrypts
 * the payload for commands below 0x80, recomputes the CRC and sets validResponse and car only on a
 * match.
 */
package ar.com.qualavan.lg;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LGMessageResponse 
{
	/**
	 * Never reset, so reusing an instance after a valid parse keeps true.
	 */
	protected boolean validResponse = false;

	private byte[] response;
	private List<Integer> responseData;
	protected int car;
	private final LGMessage message;

	public LGMessageResponse(LGMessage message) 
	{
		this.message = message;
	}

	protected abstract void build();
	
	public void parseResponse(byte[] response)
	{
		this.response = response;
		
		int responseLength = response.length;

		// A frame failing these checks leaves validResponse false; the logging branch reads the
		// first and last bytes, so an empty array throws.
		if (responseLength > 7
				&& Byte.toUnsignedInt(response[0]) == LGMessage.STX
				&& Byte.toUnsignedInt(response[1]) == message.getCommandCode()
				&& Byte.toUnsignedInt(response[responseLength - 1]) == LGMessage.ETX
				)
		{
			// Length bytes arrive low then high; 0x10 0x00 gives 16 payload bytes, read from index
			// 6.
			int dataLength = Integer.parseInt(String.format("%02X%02X", response[5], response[4]), 16);

			responseData = new ArrayList<>();

			for (int i = 6; i < dataLength + 6; i++)
				responseData.add(Byte.toUnsignedInt(response[i]));

			if (message.getCommandCode() < 0x80)
			{
				int[] tmp = Encrypter.decrypt(responseData);
				responseData = new ArrayList<>();

				for (int d : tmp)
					responseData.add(d);
			}

			// CRC input is command, both status bytes, both length bytes and the decrypted
			// payload, so the check runs on plain data.
			byte[] data = new byte[5 + responseData.size()];
			data[0] = (byte)(int)message.getCommandCode();
			data[1] = response[2];
			data[2] = response[3];
			data[3] = response[4];
			data[4] = response[5];

			for (int i = 5, j = 0; i < data.length; i++)
				data[i] = responseData.get(j++).byteValue();

			int calculatedCrc = CRC16.generate(data);

			byte calculatedCrcFirst = (byte)(Integer.parseInt(String.format("%02X", (calculatedCrc >> 8 & 0xFF)), 16));
			byte calculatedCrcSecond = (byte)(Integer.parseInt(String.format("%02X", (calculatedCrc & 0xFF)), 16));

			if (calculatedCrcFirst == response[responseLength - 3] && calculatedCrcSecond == response[responseLength - 2])
			{
				validResponse = true;
				// Status read big-endian: 0x90 0x00 gives 0x9000, which isCarOk accepts.
				car = Integer.parseInt(String.format("%02X", Byte.toUnsignedInt(response[2]))
						+ String.format("%02X", Byte.toUnsignedInt(response[3])), 16);
			}
			else
			{
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "LGMessageResponse.parseResponse.invalid_crc : " + String.format("0x%02X", message.getCommandCode()));
			}
		}
		else
		{
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
			"wrong_format : "
					+ String.format("0x%02X 0x%02X 0x%02X ",
					Byte.toUnsignedInt(response[0]),
					Byte.toUnsignedInt(response[1]),
					Byte.toUnsignedInt(response[responseLength - 1])));
		}
	}

	public byte[] getResponse() {
		return response;
	}

	public List<Integer> getResponseData() {
		return responseData;
	}

	public LGMessage getMessage() {
		return message;
	}

	public boolean isValid()
	{
		return validResponse;
	}

	public int getCar() {
		return car;
	}

	public boolean isCarOk() {
		return car == LGMessage.CAR_OK;
	}
}
