package jp.co.ralbedor.android.vallerex.capsule.reader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The read cursor is kept here on the Java side. Every public method first asks the callback
 * whether its page is still enabled and throws IllegalStateException if not.
 */
public class ContentReader {

	public interface ReaderCheckCallback{
		boolean isEnabled(int page);
	}

	// ネイティブ実体のハンドラ
	private long nativeHandle;
	
	// 現在のポジション
	private long position;
	
	// リーダーチェックコールバック
	final ReaderCheckCallback callback;
	
	// 対象ページ
	final int pageIndex;

	public synchronized long available(){
		checkState();

		// 利用可能サイズを提供する
		long size = getContentSize(nativeHandle);
		// setPosition() does not bound the cursor. With size 100: position 120 gives 0, position
		// 30 gives 70.
		if( position > size ){
			return 0;
		} else{
			return size - position;
		}
	}
	
	public void createAllKey(){
		checkState();

		createAllKey(nativeHandle);
	}

	private native void createAllKey(long nativeHandle);
	
	/**
	 * Fetch original length of stream.
	 * 
	 * @return length of data stream
	 */
	public synchronized long getOriginalSize(){
		checkState();

		// length of data stream
		return getContentSizeExceptPadding(nativeHandle);
	}

	/**
	 * Getter for length of data strem exept padding
	 * @return Length of data stream.
	 */
	private native long getContentSizeExceptPadding(long nativeHandle);

	/**
	 * Getter for length of data stream.
	 * @return Length of data stream.
	 */
	private native long getContentSize(long nativeHandle);
	
	/**
	 * Read some bytes from ContentReader. Operates like standard read(). Returns the number of bytes successfully
	 * read in each read call. each read call will work incrementally.
	 * @param buf Input buffer to store read data
	 * @param offset Offset of \a buf to store read data 
	 * @param length Length of bytes to read(expecting). \a buf have to be big enough to store \a length bytes data. 
	 * @return the number of bytes successfully read in each read call.
	 */
	public synchronized long read(byte[] buf, int offset, int length){
		checkState();

		long r = readFromOffset(buf, offset, length, position);

		// A negative result leaves the cursor unchanged.
		if (r >= 0) {
			position += r;
		}

		return r;
	}

	/**
	 * Read some bytes from ContentReader. This method does not advance ContentReader position pointer.
	 * @param buf Input buffer to store read data
	 * @param offset Offset of \a buf to store read data
	 * @param length Length of bytes to read(expecting). \a buf have to be big enough to store \a length bytes data.
	 * @param position offset in the content to read from
	 * @return the number of bytes successfully read.
	 */
	public synchronized long readFromOffset(byte[] buf, int offset, int length, long position){
		checkState();
		
		return readFromOffsetIntoArray(nativeHandle, buf, offset, length, position);
	}

	private native long readFromOffsetIntoArray(long nativeHandle, byte[] buf, long offset, long length, long fileOffset);

	private void checkState(){
		if( callback != null ){
			if( !callback.isEnabled(pageIndex)){
				throw new IllegalStateException("disabled ContentReader");
			}
		}
	}
	
	/**
	 * Constructor. Creates ContentReader with native-allocated instance.
	 * @param handle Pointer of native reader instance
	 */
	public ContentReader(long handle, int page, ReaderCheckCallback callback){
		nativeHandle = handle;
		position = 0;
		pageIndex = page;
		this.callback = callback;
	}
	
	/**
	 * Read some bytes from ContentReader. 
	 * @param buf Input buffer.
	 * @return the number of bytes successfully read in each read call.
	 */
	public long read(byte[] buf){
		checkState();

		return read(buf, 0, buf.length);
	}

	/**
	 * Read some bytes from ContentReader. This method does not advance ContentReader position pointer.
	 * @param buf Input buffer to store read data
	 * @param offset Offset in the content to read from
	 * @return the number of bytes successfully read.
	 */
	public long readFromOffset(byte[] buf, long offset){
		checkState();
		
		return readFromOffset(buf, 0, buf.length, offset);
	}

	private static final boolean __assertionsOff = true;
	/**
	 * Read some bytes from ContentReader. Operates like standard read(). Returns the number of bytes successfully
	 * read in each read call. each read call will work incrementally.
	 * @param buffer Buffer to store read data
	 * @return the number of bytes successfully read in each read call.
	 */
	public synchronized long read(ByteBuffer buffer){
		checkState();

		long r = readFromOffset(buffer, position);
		if (r >= 0) {
			position += r;
		}

		return r;
	}

	/**
	 * Read some bytes from ContentReader. This method does not advance ContentReader position pointer.
	 * @param buffer Input buffer to store data to
	 * @param offset Offset in the content to read from.
	 * @return the number of bytes successfully read.
	 */	
	public synchronized long readFromOffset(ByteBuffer buffer, long offset){
		checkState();

		if( buffer.isReadOnly() ){
			throw new IllegalArgumentException("read-only ByteBuffer.");
		}

		// A native result of -1 or more is final, and the buffer position is advanced by it. A
		// result below -1 drops through to the fallbacks. With __assertionsOff true, the -2 check
		// never runs.
		long r = readFromOffsetIntoByteBuffer(nativeHandle, buffer, buffer.position(), buffer.remaining(), offset);
		if (r < -1) {
			if (!__assertionsOff && r != -2) {
				throw new AssertionError();
			}
		} else {
			advance(buffer, r);
			return r;
		}

		try {
			// A heap buffer is filled directly at arrayOffset()+position(). array() can throw
			// UnsupportedOperationException, which sends the read to the copy path.
			if (buffer.hasArray()) {
				r = readFromOffset(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining(), offset);
				advance(buffer, r);
				return r;
			}
		} catch (UnsupportedOperationException e) {
		}

		// Last resort: read into a temporary array and put() it. put() moves the buffer position
		// itself, so advance() is not called here.
		byte[] data = new byte[buffer.remaining()];
		r = readFromOffset(data, offset);
		if (r > 0){
			if (!__assertionsOff && (int) r != r) {
				throw new AssertionError();
			}

			buffer.put(data, 0, (int) r);
		}

		return r;
	}

	private native long readFromOffsetIntoByteBuffer(long nativeHandle, ByteBuffer buffer, int offset, int length, long fileOffset);

	public synchronized int read(){
		checkState();

		// Returns 0 to 255, or -1. The cursor moves one byte only when a byte is read.
		int b = readFromOffset(position);
		if (b != -1) {
			position += 1;
		}

		return b;
	}

	public int readFromOffset(long offset){
		checkState();

		byte[] buf = new byte[1];
		long r = readFromOffset(buf, offset);
		if (r == 1) {
			// The mask makes the byte unsigned, so 0xFF comes back as 255 instead of -1.
			return buf[0] & 0xFF;
		}

		if (!__assertionsOff && r > 0) {
			throw new AssertionError();
		}
		return -1;
	}

	public synchronized void reset(){
		checkState();

		position = 0;
	}	
	
	public synchronized long getPosition(){
		checkState();

		return position;
	}
	
	public synchronized long getSize(){
		checkState();

		return getContentSize(nativeHandle);
	}
	
	public synchronized void setPosition(long pos){
		checkState();

		position = pos;
	}
	
	public synchronized long skip(long count){
		checkState();

		// The cursor is clamped to the end, size. With size 10, position 4 and skip(20):
		// position becomes 10 and 6 is returned. count is not range-checked.
		long end = getSize();

		if (position + count > end) {
			long c = end - position;
			position = end;
			return c;
		}

		position += count;

		return count;
	}

	/**
	 * Casting to Buffer binds the call to Buffer.position(int), which exists on every Java
	 * runtime. The ByteBuffer-returning override exists only from Java 9.
	 */
	private static void advance(ByteBuffer buffer, long n) {
		if (n > 0) {
			if (!__assertionsOff && (int) n != n) {
				throw new AssertionError();
			}
			((Buffer) buffer).position(buffer.position() + (int) n);
		}
	}
}
