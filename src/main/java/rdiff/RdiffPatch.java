/*
 * Rebuilds a new file from a basis file and a delta made by RdiffDelta. applyPatch checks the
 * magic, then reads one command byte at a time. COPY reads a big-endian position and length and
 * copies that range from the basis. LITERAL reads a length and then that many bytes from the
 * delta. END stops. Output is written in command order.
 */
package rdiff;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.UnsignedBytes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class RdiffPatch {
	/**
	 * Basis files smaller than this are always read with seek and read instead of being
	 * memory-mapped.
	 */
	private static final long BASIS_FILE_MAP_THRESHOLD = 4L * 1024 * 1024;
	// 负值：内存映射条件永远不成立
	private static final long BASIS_FILE_MAP_MAX_LENGTH = Integer.MIN_VALUE;

	/**
	 * The basis must be non-empty; a missing file also reports length 0. Any bad command, short
	 * read or out-of-range copy throws IllegalArgumentException. Streams are closed in finally,
	 * but a partly written newFile is left as is. A delta without an END byte ends in the
	 * EOFException from readByte.
	 */
	public static void applyPatch(File basis,File delta,File newFile) throws IOException,IllegalArgumentException{

		RandomAccessFile basisFp = null;
		MappedByteBuffer basisMap = null;
		DataInputStream deltaIs = null;
		DataOutputStream outOs = null;
		try{
			long basisLen = basis.length();
			if(basisLen <= 0){
				throw new IllegalArgumentException("Rdiff PATCH: bad basis file, length=" + basisLen);
			}
			basisFp = new RandomAccessFile(basis, "r");
			deltaIs = new DataInputStream(new BufferedInputStream(new FileInputStream(delta)));
			outOs = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(newFile)));
			if(basisLen >= BASIS_FILE_MAP_THRESHOLD && basisLen  < BASIS_FILE_MAP_MAX_LENGTH){
				basisMap = basisFp.getChannel().map(FileChannel.MapMode.READ_ONLY, 0L, basisLen);
			}
			int magic = deltaIs.readInt();
			if(magic != RdiffDelta.RDIFF_DELTA_MAGIC){
				throw new IllegalArgumentException("Rdiff PATCH: bad magic file:" + Integer.toHexString(magic));
			}
			while(true){
				// The command byte is read unsigned, so values above 0x7F compare correctly with
				// the opcode constants.
				int cmd = UnsignedBytes.toInt(deltaIs.readByte());
				if(cmd == RdiffDelta.RS_OP_END){
					//! 操作结束
					break;
				}else if(cmd >= RdiffDelta.RS_OP_COPY_N1_N1
						&& cmd <= RdiffDelta.RS_OP_COPY_N8_N8){
					//! 从原文件拷贝数据
					cmd -= RdiffDelta.RS_OP_COPY_N1_N1;
					// Decodes both widths from the opcode offset. Example: 0x4a - 0x45 = 5 gives
					// position width 1 << (5 >> 2) = 2 and length width 1 << (5 & 3) = 2.
					int posLen = 1 << (cmd >> 2);
					int lenLen = 1 << (cmd & 0x03);
					long pos = 0L;
					int needLen = posLen;
					int readLen = 0;
					// The field is read into the low end of a zeroed 8-byte array, so
					// Longs.fromByteArray yields it as an unsigned big-endian value. A full 8-byte
					// value with the top bit set comes out negative and is rejected.
					int offset = 8 - posLen;
					byte[] buff = new byte[8];
					if((readLen = RdiffUtil.tryReadFully(deltaIs, buff, offset, needLen)) != needLen){
						throw new IllegalArgumentException("COPY command: read where failed");
					}else if((pos = Longs.fromByteArray(buff)) < 0L){
						throw new IllegalArgumentException("COPY command: bad position");
					}
					// 读取长度信息
					long len = 0L;
					needLen = lenLen;
					offset = 8 - lenLen;
					byte[] lenBuff = new byte[8];
					if((readLen = RdiffUtil.tryReadFully(deltaIs, lenBuff, offset, needLen)) != needLen){
						throw new IllegalArgumentException("COPY command: read length failed");
					}else if((len = Longs.fromByteArray(lenBuff)) <=0L || len > Integer.MAX_VALUE){
						throw new IllegalArgumentException("COPY command: bad length");
					}else if(pos > basisLen || len > basisLen - pos){
						throw new IllegalArgumentException("COPY command: range exceeds basis file");
					}
					//保存数据
					int copyLen = (int)len;
					byte[] copyBuff = new byte[copyLen];
					if(basisMap != null){
						basisMap.position((int)pos);
						basisMap.get(copyBuff, 0, copyLen);
					}else{
						basisFp.seek(pos);
						if(RdiffUtil.tryReadFully(basisFp, copyBuff, 0, copyLen) != copyLen){
							throw new IllegalArgumentException("COPY command: read data from basis file failed");
						}
					}
					outOs.write(copyBuff, 0, copyLen);
				}else if(cmd >= RdiffDelta.RS_OP_LITERAL_N1 && cmd <= RdiffDelta.RS_OP_LITERAL_N8){
					cmd -= RdiffDelta.RS_OP_LITERAL_N1;
					int lenLen = 1 << cmd;
					long len = 0L;
					byte buff[] = new byte[4];
					int need = lenLen;
					int read = 0;
					// Uses the same right-aligned decoding as COPY, but in a 4-byte array read by
					// Ints.fromByteArray.
					int offset = 4 - lenLen;
					if((read = RdiffUtil.tryReadFully(deltaIs, buff, offset, need)) != need){
						throw new IllegalArgumentException("LITERAL command: read length failed");
					}else if((len = Ints.fromByteArray(buff)) <= 0L || len > Integer.MAX_VALUE){
						throw new IllegalArgumentException("LITERAL command: bad length");
					}
					int literalLen = (int)len;
					byte[] literalBuff = new byte[literalLen];
					if(RdiffUtil.tryReadFully(deltaIs, literalBuff, 0, literalLen) != literalLen){
						throw new IllegalArgumentException("LITERAL command: read literal bytes failed");
					}else{
						outOs.write(literalBuff, 0, literalLen);
					}
				}else if(cmd < RdiffDelta.RS_OP_LITERAL_N1){
					//! librsync的短字面量 RS_OP_LITERAL_1..64: 长度即命令值
					byte[] literalBuff = new byte[cmd];
					if(RdiffUtil.tryReadFully(deltaIs, literalBuff, 0, cmd) != cmd){
						throw new IllegalArgumentException("LITERAL command: read literal bytes failed");
					}
					outOs.write(literalBuff, 0, cmd);
				}else{
					throw new IllegalArgumentException("Rdiff PATCH: Invalid Command 0x" + Integer.toHexString(cmd));
				}
			}
		}finally{
			if(basisFp != null){
				basisFp.close();
			}
			if(deltaIs != null){
				deltaIs.close();

			}
			if(outOs != null){
				outOs.close();
			}
		}
	}


}
