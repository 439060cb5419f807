/*
 * Computes a rolling checksum over a window of bytes: update adds bytes, rotate slides the window
 * by one byte, and getValue packs s2 above the low 16 bits of s1.
 */
package rdiff;

// librsync's rollsum (the weak sum of its MD4 signature, magic 0x72730136)
public class RdiffAdler32 {
	private static final int CHAR_OFFSET = 31;
	private int _count;
	private int _s1;
	private int _s2;

	public void reset() {
		_count = 0;
		_s1 = 0;
		_s2 = 0;
	}

	public void update(byte[] buf, int offset, int len) {
		for (int i = offset; i < offset + len; i++) {
			_s1 += (buf[i] & 0xFF) + CHAR_OFFSET;
			_s2 += _s1;
		}
		_count += len;
	}

	public void rotate(byte out, byte in) {
		int o = out & 0xFF;
		// The offset counted for in and for out cancels, so s1 moves by the raw byte difference.
		_s1 += (in & 0xFF) - o;
		_s2 += _s1 - _count * (o + CHAR_OFFSET);
	}

	public int getValue() {
		return (_s2 << 16) | (_s1 & 0xFFFF);
	}
}
