/*
 * Shared helpers for the rdiff classes: reads that stop only at end of input, weak and strong
 * block checksums, hex formatting, and the minimal byte width of a number.
 */
package rdiff;

import com.google.common.primitives.UnsignedBytes;

import org.bouncycastle.crypto.digests.MD4Digest;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import rdiff.RdiffSignature.StrongSumAlgorithm;

public class RdiffUtil {
	/**
	 * One MD5 instance is shared by all calls and stays null if the platform has no MD5.
	 * calcWeakSum also reuses one rolling-sum object, so these helpers must not run on several
	 * threads at once.
	 */
	private static final MessageDigest _md5;
	static {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.err.print(e.getMessage());
		}
		_md5 = md5;
	}

	private static final RdiffAdler32 rollsum = new RdiffAdler32();

	public static final String strongSumString(byte[] data, int offset, int length) {
		String ret = "";
		for (int i = offset; i < offset + length; i++) {
			ret += String.format("%02x", UnsignedBytes.toInt(data[i]));
		}
		return ret;
	}

	/**
	 * Keeps reading until len bytes arrive or the stream ends. A result below len therefore means
	 * end of input, and 0 means nothing was left.
	 */
	public static final int tryReadFully(InputStream is, byte[] buff, int offset, int len) throws IOException {
		if (len < 0)
			throw new IndexOutOfBoundsException();
		int totalReadLen = 0;
		int readLen = 0;
		while (totalReadLen < len) {
			readLen = is.read(buff, offset + totalReadLen, len - totalReadLen);
			if (readLen < 0) {
				break;
			}
			totalReadLen += readLen;
		}
		return totalReadLen;
	}

	public static final int tryReadFully(RandomAccessFile raf, byte[] buff, int offset, int len) throws IOException {
		if (len < 0)
			throw new IndexOutOfBoundsException();
		int totalReadLen = 0;
		int readLen = 0;
		while (totalReadLen < len) {
			readLen = raf.read(buff, offset + totalReadLen, len - totalReadLen);
			if (readLen < 0) {
				break;
			}
			totalReadLen += readLen;
		}
		return totalReadLen;
	}

	public static final int calcWeakSum(byte[] buff, int offset, int len) {
		// 计算rollsum
		rollsum.reset();
		rollsum.update(buff, offset, len);
		return rollsum.getValue();
	}

	public static MessageDigest getMDInstance(StrongSumAlgorithm algo) {
		return _md5;
	}

	public static final byte[] calcStrongSum(StrongSumAlgorithm algo, byte[] buff, int offset, int len) {
		if (algo == StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD4) {
			MD4Digest md4 = new MD4Digest();
			md4.update(buff, offset, len);
            byte ret[] = new byte[16];
            md4.doFinal(ret,0);
			return ret;
		}
		MessageDigest md = getMDInstance(algo);
		md.reset();
		md.update(buff, offset, len);
		return md.digest();
	}
	//最小字节长度
	public static final int minimumBytesForLong(long l){
		if((l & ~0xFFL) == 0){
			return 1;
		}else if((l & ~0xFFFFL) == 0){
			return 2;
		}else if((l & ~0xFFFFFFFFL) == 0){
			return 4;
		}else{
			return 8;
		}
	}
}
