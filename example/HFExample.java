import cmc.android.Common;
import cmc.android.ShadowSerialJNI;
import com.cd.HF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example, not a test: an app reads an HF reader's firmware version and a card's serial number.
 * The serial stand-in plays the reader on channel 1 with the replies below. Run it with
 * mvn -q test -Dtest=HFExample
 */
@RunWith(RobolectricTestRunner.class)
public class HFExample
{
	/**
	 * The last byte is the XOR of the payload: 56^31^2E^30 for "V1.0" gives 79, and SN_REPLY's
	 * DE^AD^BE^EF gives 22.
	 */
	static final byte[] VERSION_REPLY = {0x1b, 0x04, 0, 0, 0, 4, 'V', '1', '.', '0', 0x79};
	static final byte[] SN_REPLY = {0x1b, 0x01, 0, 0, 0, 4, (byte)0xDE, (byte)0xAD, (byte)0xBE, (byte)0xEF, 0x22};

	@Test
	public void run()
	{
		// The reader answers each request by its command byte: 0x04 version, 0x01 serial number.
		ShadowSerialJNI.answer(1, sent -> sent[1] == 0x04 ? VERSION_REPLY : sent[1] == 0x01 ? SN_REPLY : null);

		HF hf = new HF();
		hf.openPort(3100, 1);
		System.out.println("HF firmware version: " + hf.GetDevVersion());
		byte[] sn = new byte[4];
		int status = hf.GetSN(sn);
		System.out.println("card status " + status + ", serial number: " + Common.arrByte2String(sn, 4));
		hf.closePort();
	}
}
