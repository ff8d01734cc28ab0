package com.uvc.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A byte buffer that moves to a temporary swap file once it grows beyond a memory limit.
 */
public class SwapFileBackedByteArrayOutputStream extends OutputStream {

	private final int memoryLimit;
	private ByteArrayOutputStream memory;
	private File swapFile;
	private OutputStream fileOut;
	private int count;

	public SwapFileBackedByteArrayOutputStream(int initialSize, int memoryLimit){
		this.memory = new ByteArrayOutputStream(initialSize);
		this.memoryLimit = memoryLimit;
	}

	public void write(int b) throws IOException{
		write(new byte[]{(byte) b}, 0, 1);
	}

	public void write(byte[] data, int offset, int length) throws IOException{
		if(memory != null && count + length > memoryLimit){
			swapFile = File.createTempFile("uvcswap", ".tmp");
			swapFile.deleteOnExit();
			fileOut = new FileOutputStream(swapFile);
			memory.writeTo(fileOut);
			memory = null;
		}
		if(memory != null){
			memory.write(data, offset, length);
		}else{
			fileOut.write(data, offset, length);
		}
		count += length;
	}

	public void close() throws IOException{
		if(fileOut != null){
			fileOut.close();
		}
	}

	public int size(){
		return count;
	}

	public boolean isInMemory(){
		return memory != null;
	}

	/** The swap file, or null while the bytes are in memory. */
	public File getSwapFile(){
		return swapFile;
	}

	/**
	 * All bytes written so far, read back from the swap file when they were moved there.
	 */
	public byte[] getBuffer() throws IOException{
		if(memory != null){
			return memory.toByteArray();
		}
		fileOut.flush();
		return Files.readAllBytes(swapFile.toPath());
	}
}
