/*
 * Builds a delta that turns the file described by a signature into newFile. generateDelta slides a
 * block-sized window over newFile and keeps a rolling weak checksum of it. When the signature
 * finds a block with that checksum and strong sum, the matching source range becomes a COPY
 * command, and adjacent matches are merged into one. Otherwise the window moves on one byte, and
 * the byte left behind joins a pending literal run. The output is the magic header, then COPY and
 * LITERAL commands, then an END byte, all in the big-endian layout that RdiffPatch.applyPatch
 * reads back.
 */
package rdiff;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RdiffDelta {
	public static final int RDIFF_DELTA_MAGIC = 0x72730236;
	public static final byte RS_OP_END = 0x00;
	// COPY 69
	public static final byte RS_OP_COPY_N1_N1 = 0x45;
	public static final byte RS_OP_COPY_N1_N2 = 0x46;
	public static final byte RS_OP_COPY_N1_N4 = 0x47;
	public static final byte RS_OP_COPY_N1_N8 = 0x48;
	public static final byte RS_OP_COPY_N2_N1 = 0x49;
	public static final byte RS_OP_COPY_N2_N2 = 0x4a;
	public static final byte RS_OP_COPY_N2_N4 = 0x4b;
	public static final byte RS_OP_COPY_N2_N8 = 0x4c;
	public static final byte RS_OP_COPY_N4_N1 = 0x4d;
	public static final byte RS_OP_COPY_N4_N2 = 0x4e;
	public static final byte RS_OP_COPY_N4_N4 = 0x4f;
	public static final byte RS_OP_COPY_N4_N8 = 0x50;
	public static final byte RS_OP_COPY_N8_N1 = 0x51;
	public static final byte RS_OP_COPY_N8_N2 = 0x52;
	public static final byte RS_OP_COPY_N8_N4 = 0x53;
	public static final byte RS_OP_COPY_N8_N8 = 0x54;
	// LITERAL 65
	public static final byte RS_OP_LITERAL_N1 = 0x41;
	public static final byte RS_OP_LITERAL_N2 = 0x42;
	public static final byte RS_OP_LITERAL_N4 = 0x43;
	public static final byte RS_OP_LITERAL_N8 = 0x44;

	private static final int DEFAULT_OUT_BUFFER_LEN = 16 * 1000;

	private static final int MAX_OUT_BUFFER_LEN = 4 * 1024 * 1024;

	public static void generateDelta(File sigFile, File newFile, File deltaFile) throws IOException,IllegalArgumentException{
		generateDelta(sigFile, null, newFile, deltaFile, DEFAULT_OUT_BUFFER_LEN);
	}

	public static void generateDelta(File sigFile,Long crc,File newFile,File deltaFile) throws IOException,IllegalArgumentException{
		generateDelta(sigFile, crc, newFile, deltaFile, DEFAULT_OUT_BUFFER_LEN);
	}

	private static void emitHeader(DataOutputStream out) throws IOException{
		byte[] magicBytes = Ints.toByteArray(RDIFF_DELTA_MAGIC);
		out.write(magicBytes, 0, magicBytes.length);
	}

	private static void emitEndCommand(DataOutputStream out) throws IOException{
		out.writeByte(RS_OP_END);
	}

	/**
	 * Writes the opcode byte, then pos and len, each as only its significant big-endian bytes.
	 * Example: pos 300 and len 2048 both need 2 bytes, so the opcode is 0x45 + 4 + 1 = 0x4a,
	 * followed by 01 2C 08 00.
	 */
	private static void emitCopyCommand(DataOutputStream out,long pos,long len) throws IOException{
		int posLen = RdiffUtil.minimumBytesForLong(pos);
		int lenLen = RdiffUtil.minimumBytesForLong(len);
		int cmd = RS_OP_COPY_N1_N1;
		if(posLen == 1){
			cmd += 0;
		}else if(posLen == 2){
			cmd += 4;
		}else if(posLen == 4){
			cmd += 8;
		}else if(posLen == 8){
			cmd += 12;
		}
		if(lenLen == 1){
			cmd += 0;
		}else if(lenLen == 2){
			cmd += 1;
		}else if(lenLen == 4){
			cmd += 2;
		}else if(lenLen == 8){
			cmd += 3;
		}
		out.writeByte((byte) cmd);
		// 写入文件位置
		byte[] posBytes = Longs.toByteArray(pos);
		out.write(posBytes,posBytes.length - posLen, posLen);
		// 写入长度
		byte[] lenBytes = Longs.toByteArray(len);
		out.write(lenBytes, lenBytes.length - lenLen, lenLen);
	}

	/**
	 * len is an int, so its minimum width is at most 4, and the last lenLen bytes of the 4-byte
	 * array hold it. Example: len 100 gives opcode 0x41, then one length byte 0x64, then the 100
	 * data bytes.
	 */
	private static void emitLiteralCommand(DataOutputStream out,byte[] buf,int off, int len) throws IOException{
		int lenLen = RdiffUtil.minimumBytesForLong(len);
		int cmd = RS_OP_LITERAL_N1;
		if(lenLen == 1){
			cmd += 0;
		}else if(lenLen == 2){
			cmd += 1;
		}else if(lenLen == 4){
			cmd += 2;
		}else if(lenLen == 8){
			cmd += 3;
		}
		out.writeByte((byte) cmd);
		// 写入长度
		byte[] lenBytes = Ints.toByteArray(len);
		out.write(lenBytes, lenBytes.length - lenLen, lenLen);
		out.write(buf, off, len);
	}

	/**
	 * outBuffLen must be 1 to 4 MiB; it bounds the pending literal run and sets the working buffer
	 * size. The signature is unloaded in finally. On an exception, the partly written deltaFile is
	 * left on disk.
	 */
	public static void generateDelta(File sigFile,Long crc,File newFile,File deltaFile,int outBuffLen) throws IOException,IllegalArgumentException{
		if(outBuffLen <=0|| outBuffLen > MAX_OUT_BUFFER_LEN){
			throw new IllegalArgumentException("Invalid out buffer length");
		}
		DataInputStream newIs = null;
		DataOutputStream deltaOs = null;
		RdiffSignature sig = null;
		try{
			sig = new RdiffSignature();
			sig.loadFromFile(sigFile);
			if(crc != null){
				if(sig.getCRC32Value() != crc){
					// 校验值不一致时不做处理
				}
			}
			int blockLen = sig.getBlockSize();
			newIs = new DataInputStream(new BufferedInputStream(new FileInputStream(newFile)));
			deltaOs = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(deltaFile)));
			emitHeader(deltaOs);
			// Pending literal bytes sit at [0, buffDataLen) and the checksum window follows them
			// at [windowPos, windowPos + windowLen). The extra blockLen leaves room for a full
			// window after the longest literal run, e.g. 16000 + 2048 bytes with the defaults.
			byte[] buff = new byte[outBuffLen + blockLen];
			int buffDataLen = 0;// 缓冲区中没有发送的数据长度
			int windowPos = 0;// 校验窗口在缓冲区中的起始位置
			int windowLen = 0;// 校验窗口中的数据长度
			long deltaSrcPos = 0;// 在原文件中的匹配数据起始位置
			long deltaSrcLen = 0;// 在原文件中的匹配数据的长度
			// 计算的rollsum
			RdiffAdler32 rollsum = new RdiffAdler32();
			// 是否需要读取一个新的块
			boolean needRead = true;
			int readLen = 0;
			long matchPos = 0;
			while(true){
				// A fresh window is filled with up to one block, and its rollsum is computed from
				// scratch. A read of zero bytes means newFile is exhausted.
				if(needRead){
					// 读数据
					readLen = RdiffUtil.tryReadFully(newIs, buff, windowPos, blockLen);
					if(readLen <= 0){
						break;// 读完退出循环
					}
					windowLen += readLen;
					rollsum.reset();
					rollsum.update(buff, windowPos, readLen);
				}
				matchPos = sig.searchForBlock(rollsum.getValue(), buff, windowPos, readLen);
				// Example: with 2048-byte blocks, a match at source offset 2048 right after a
				// pending COPY(0, 2048) extends it to COPY(0, 4096) instead of emitting a second
				// command.
				if(matchPos >= 0L){
					// 匹配成功
					if(deltaSrcLen > 0L && matchPos == (deltaSrcPos + deltaSrcLen)){
						//继续匹配
						deltaSrcLen += readLen;
					}else{
						if(deltaSrcLen > 0){
							// 不可以合并 发送已匹配数据
							emitCopyCommand(deltaOs, deltaSrcPos, deltaSrcLen);
						}else if(buffDataLen > 0){
							emitLiteralCommand(deltaOs, buff, 0, buffDataLen);
							buffDataLen = 0;
						}
						deltaSrcLen = readLen;
						deltaSrcPos = matchPos;
					}
					needRead = true;
					windowPos = 0;
					windowLen = 0;
				}else{
					//匹配失败
					// 把最旧的数据标记 数据缓冲取下一个数据
					int nextPos = windowPos + windowLen;
					// Reads one byte past the window. At end of file the loop ends, and the window
					// bytes are sent as literal data below.
					if(RdiffUtil.tryReadFully(newIs, buff, nextPos, 1) != 1){
						// 读取最后下一个字节失败
						break;
					}
					// Rolls the weak sum by dropping the window's first byte and adding the new
					// one. The dropped byte becomes part of the pending literal.
					rollsum.rotate(buff[windowPos], buff[nextPos]);
					// 已处理的数据长度
					buffDataLen += 1;
					windowPos += 1;
					if(deltaSrcLen > 0L){
						// 已匹配到
						emitCopyCommand(deltaOs, deltaSrcPos, deltaSrcLen);
						deltaSrcPos = 0L;
						deltaSrcLen = 0L;
					}else if(buffDataLen >= outBuffLen){
						emitLiteralCommand(deltaOs, buff, 0, buffDataLen);// 发送简单数据
						for(int i = 0;i < windowLen;i++){
							buff[i] = buff[i + buffDataLen];
						}
						buffDataLen = 0;
						needRead = false;
						windowPos = 0;
						continue;
					}
					needRead = false;
				}
			}
			// Flushes what remains at end of input: a pending copy run, then the literal bytes and
			// the unmatched tail window, which lie together from offset 0.
			if(deltaSrcLen > 0L){
				emitCopyCommand(deltaOs, deltaSrcPos, deltaSrcLen);
			}
			int remainLen = buffDataLen + windowLen;
			if(remainLen > 0){
				emitLiteralCommand(deltaOs, buff, 0, remainLen);
			}
			emitEndCommand(deltaOs);
		}finally{
			if(newIs != null){
				newIs.close();
			}
			if(deltaOs != null){
				deltaOs.close();
			}
			if(sig != null){
				sig.unload();
			}
		}
	}
}
