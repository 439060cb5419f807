/*
 * Writes and reads signature files that describe a basis file block by block, and answers block
 * lookups for RdiffDelta. generateSignature writes a header (algorithm magic, block length,
 * strong-sum length). For each block it then writes a 4-byte weak rolling sum and the first
 * strongSumLen bytes of the block's MD4 or MD5 digest. loadFromFile parses this into an in-memory
 * index, searchForBlock maps a weak sum plus window bytes to a basis offset, and unload clears the
 * index. Both sides feed the same fields into a CRC32, so a loaded signature can be compared with
 * the value generation returned.
 */
package rdiff;

import com.google.common.primitives.Ints;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.CRC32;

public class RdiffSignature {
	//MD4
	private static final int RDIFF_SIG_MAGIC_MD4 = 0x72730136;
	//MD5
	private static final int RDIFF_SIG_MAGIC_MD5 = 0x72730536;
	public static final int DEFAULT_BLOCK_SIZE = 2048;
	public static final int DEFAULT_STRONG_SUM_LEN = 8;
	/**
	 * Digest length of both MD4 and MD5; the stored strong sum is a prefix of at most this many
	 * bytes.
	 */
	private static final int RDIFF_MD_LENGTH = 16;
	public static final StrongSumAlgorithm DEFAULT_STRONG_SUM_ALGORITHM = StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD4;

	public enum StrongSumAlgorithm{
		STRONG_SUM_ALGORITHM_MD4,
		STRONG_SUM_ALGORITHM_MD5
	}

	private interface LoadSearchInterface{
		public boolean loadFromFile(File file) throws IOException,IllegalArgumentException;
		public long searchForBlock(int weakSum,byte[] buf,int offset,int len);
		public void unload() throws IOException;
	}

	/**
	 * All loading and lookup goes through this delegate. Loading fills the fields below as a side
	 * effect, so the getters mean something only after loadFromFile.
	 */
	private LoadSearchInterface _implement = new MemoryLoadSearch();
	//算法类型
	private StrongSumAlgorithm _strongSumAlgorithm;
	//块大小
	private int _blockSize;
	private int _strongSumLen;
	private long _crc32Value;
	public static long generateSignature(File file,File signatureFile) throws IllegalArgumentException,IOException{
		return generateSignature(file, signatureFile, DEFAULT_BLOCK_SIZE, DEFAULT_STRONG_SUM_LEN, DEFAULT_STRONG_SUM_ALGORITHM);
	}

	/**
	 * Returns a CRC32 of the written fields. The last block may be shorter than blockLen, and its
	 * sums then cover only the bytes read. An empty input produces a header-only signature.
	 */
	public static long generateSignature(File file,File signatureFile,int blockLen,int strongSumLen,StrongSumAlgorithm algo) throws IllegalArgumentException,IOException{
		if(blockLen <= 0 || (strongSumLen > RDIFF_MD_LENGTH )){
			throw new IllegalArgumentException();
		}
		CRC32 crc32 = new CRC32();
		DataInputStream is = null;
		DataOutputStream os = null;
		try{
			is = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(signatureFile)));
			//写入magic
			int magic = RDIFF_SIG_MAGIC_MD4;
			if(algo == StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD5){
				magic = RDIFF_SIG_MAGIC_MD5;
			}
			os.writeInt(magic);
			//写入blockLen
			os.writeInt(blockLen);
			//写入strongSumLen
			os.writeInt(strongSumLen);
			// CRC32.update(int) takes only the low eight bits, so each header int and each weak
			// sum adds one byte. loadFromFile repeats exactly these calls, which keeps the two CRC
			// values equal.
			crc32.update(magic);
			crc32.update(blockLen);
			crc32.update(strongSumLen);
			//写入数据
			int readLen = 0;
			int weakSum = 0;
			byte[] blockBuff = new byte[blockLen];
			byte[] strongSumBuff = null;
			while(true){
				readLen = RdiffUtil.tryReadFully(is, blockBuff, 0, blockLen);
				if(readLen <= 0)
					break;
				//计算rollsum值
				weakSum = RdiffUtil.calcWeakSum(blockBuff, 0, readLen);
				//写入weak sum
				os.writeInt(weakSum);
				//计算StrongSum值
				strongSumBuff = RdiffUtil.calcStrongSum(algo, blockBuff, 0, readLen);
				//写入strong sum
				os.write(strongSumBuff, 0, strongSumLen);
				//计算CRC32值
				crc32.update(weakSum);
				crc32.update(strongSumBuff,0,strongSumLen);
			}
		}finally{
			if(is != null){
				is.close();
			}
			if(os != null){
				os.close();
			}
		}
		return crc32.getValue();
	}
	/**
	 * Gives the same output and CRC as the file overload, but writes to the given streams and
	 * closes them when done.
	 */
	public static long generateSignature(InputStream fis,OutputStream fos,int blockLen,int strongSumLen,StrongSumAlgorithm algo) throws IllegalArgumentException,IOException{
		if(blockLen <= 0 || (strongSumLen > RDIFF_MD_LENGTH )){
			throw new IllegalArgumentException();
		}
		CRC32 crc32 = new CRC32();
		DataInputStream is = null;
		DataOutputStream os = null;
		try{
			is = new DataInputStream(new BufferedInputStream(fis));
			os = new DataOutputStream(new BufferedOutputStream(fos));
			//写入magic
			int magic = RDIFF_SIG_MAGIC_MD4;
			if(algo == StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD5){
				magic = RDIFF_SIG_MAGIC_MD5;
			}
			os.writeInt(magic);
			//写入blockLen
			os.writeInt(blockLen);
			//写入strongSumLen
			os.writeInt(strongSumLen);
			crc32.update(magic);
			crc32.update(blockLen);
			crc32.update(strongSumLen);
			//写入数据
			int readLen = 0;
			int weakSum = 0;
			byte[] blockBuff = new byte[blockLen];
			byte[] strongSumBuff = null;
			while(true){
				readLen = RdiffUtil.tryReadFully(is, blockBuff, 0, blockLen);
				if(readLen <= 0)
					break;
				//计算rollsum值
				weakSum = RdiffUtil.calcWeakSum(blockBuff, 0, readLen);
				//写入weak sum
				os.writeInt(weakSum);
				//计算StrongSum值
				strongSumBuff = RdiffUtil.calcStrongSum(algo, blockBuff, 0, readLen);
				//写入strong sum
				os.write(strongSumBuff, 0, strongSumLen);
				//计算CRC32值
				crc32.update(weakSum);
				crc32.update(strongSumBuff,0,strongSumLen);
			}
		}finally{
			if(is != null){
				is.close();
			}
			if(os != null){
				os.close();
			}
		}
		return crc32.getValue();
	}

	/**
	 * Zero-pads to two hex digits per byte so that leading zero bytes survive the BigInteger
	 * conversion; e.g. {0x0A, 0xFF} gives "0AFF".
	 */
	public static String toHex(byte[] byteData) {
        BigInteger bigInteger = new BigInteger(1, byteData);
        return String.format("%0" + (byteData.length << 1) + "X", bigInteger);
    }

	public int getBlockSize() {
		return _blockSize;
	}

	public int getStrongSumLen() {
		return _strongSumLen;
	}


	public StrongSumAlgorithm getStrongSumAlgorithm() {
    	return _strongSumAlgorithm;
    }
	public long getCRC32Value(){
		return _crc32Value;
	}

	//加载文件
	public boolean loadFromFile(File file) throws IOException,IllegalArgumentException{
		return _implement.loadFromFile(file);
	}
	//搜索块位置
    public long searchForBlock(int weakSum,byte[] buf,int offset,int len){
    	return _implement.searchForBlock(weakSum, buf, offset, len);
    }
    public void unload() throws IOException{
    	_implement.unload();
    }

	/**
	 * _blocks maps each weak sum to the numbers of the blocks that have it. _strongSums holds each
	 * block's truncated strong sum at its block number.
	 */
	private class MemoryLoadSearch implements LoadSearchInterface{
		private HashMap<Integer, ArrayList<Integer>> _blocks = new HashMap<Integer, ArrayList<Integer>>();
		private ArrayList<byte[]> _strongSums = new ArrayList<byte[]>();

		/**
		 * Every record must be exactly 4 + _strongSumLen bytes, and a partial final record throws.
		 * Loading again without unload appends to the existing tables, so block numbers continue
		 * from the earlier count. Returns true or throws.
		 */
		public boolean loadFromFile(File file) throws IOException,IllegalArgumentException{
			CRC32 crc32 = new CRC32();
			DataInputStream is = null;
			try{
				is = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				int magic = is.readInt();
				if(magic == RDIFF_SIG_MAGIC_MD4){
					_strongSumAlgorithm = StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD4;
				}else if(magic == RDIFF_SIG_MAGIC_MD5){
					_strongSumAlgorithm = StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD5;
				}else{
					throw new IllegalArgumentException("Rdiff SIGNATURE: bad magic:" + Integer.toHexString(magic));
				}
				_blockSize = is.readInt();
				_strongSumLen = is.readInt();
				if(_blockSize <= 0 || _strongSumLen <= 0 || _strongSumLen > RDIFF_MD_LENGTH){
					throw new IllegalArgumentException("Rdiff SIGNATURE: bad header");
				}
				crc32.update(magic);
				crc32.update(_blockSize);
				crc32.update(_strongSumLen);
				byte[] buff = new byte[4 + _strongSumLen];
				int readLen = 0;
				while((readLen = RdiffUtil.tryReadFully(is, buff, 0, buff.length)) > 0){
					if(readLen != buff.length){
						throw new IllegalArgumentException("Rdiff SIGNATURE: truncated block");
					}
					int weakSum = Ints.fromByteArray(buff);
					ArrayList<Integer> list = _blocks.get(weakSum);
					if(list == null){
						list = new ArrayList<Integer>();
						_blocks.put(weakSum, list);
					}
					// The block number is the record's position in the file, which equals the
					// current list size before the add.
					list.add(_strongSums.size());
					_strongSums.add(Arrays.copyOfRange(buff, 4, buff.length));
					crc32.update(weakSum);
					crc32.update(buff, 4, _strongSumLen);
				}
			}finally{
				if(is != null){
					is.close();
				}
			}
			_crc32Value = crc32.getValue();
			return true;
		}

		public long searchForBlock(int weakSum,byte[] buf,int offset,int len){
			ArrayList<Integer> list = _blocks.get(weakSum);
			if(list == null){
				return -1L;
			}
			// The window's digest is cut to the stored prefix length before comparing. Candidates
			// that share a weak sum are tried in file order, and the first equal one wins.
			byte[] strongSum = Arrays.copyOf(RdiffUtil.calcStrongSum(_strongSumAlgorithm, buf, offset, len), _strongSumLen);
			for(int idx : list){
				if(Arrays.equals(strongSum, _strongSums.get(idx))){
					// Converts the block number to a basis offset, e.g. block 3 with 2048-byte
					// blocks gives 6144. The long cast keeps the product from overflowing int.
					return (long) idx * _blockSize;
				}
			}
			return -1L;
		}

		public void unload() throws IOException{
			_blocks.clear();
			_strongSums.clear();
		}
	}
}
