/*
 * Declares a byte input built on DataSource that exposes its buffer and an InputStream view.
 * Callers check how many bytes can be had through exhausted, require and request, then read
 * fixed-width integers, numeric text, byte arrays, ByteSequence values and strings in UTF-8 or a
 * given Charset. It also searches ahead with indexOf, indexOfElement and rangeEquals, and matches
 * against SelectOptions through select, which returns an int.
 */
package com.ixvonix.lib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public interface ByteSource extends DataSource {
   DataBuffer buffer();

   boolean exhausted() throws IOException;

   void require(long byteCount) throws IOException;

   boolean request(long byteCount) throws IOException;

   byte readByte() throws IOException;

   short readShort() throws IOException;

   short readShortLe() throws IOException;

   int readInt() throws IOException;

   int readIntLe() throws IOException;

   long readLong() throws IOException;

   long readLongLe() throws IOException;

   long readDecimalLong() throws IOException;

   long readHexadecimalUnsignedLong() throws IOException;

   void skip(long byteCount) throws IOException;

   ByteSequence readByteString() throws IOException;

   ByteSequence readByteString(long byteCount) throws IOException;

   int select(SelectOptions options) throws IOException;

   byte[] readByteArray() throws IOException;

   byte[] readByteArrayCount(long byteCount) throws IOException;

   int readInto(byte[] sink) throws IOException;

   void readFully(byte[] sink) throws IOException;

   int readInto(byte[] sink, int offset, int byteCount) throws IOException;

   void readFully(DataBuffer sink, long byteCount) throws IOException;

   long readAll(DataSink sink) throws IOException;

   String readUtf8() throws IOException;

   String readUtf8(long byteCount) throws IOException;

   String readUtf8Line() throws IOException;

   String readUtf8LineStrict() throws IOException;

   String readString(Charset charset) throws IOException;

   String readString(long byteCount, Charset charset) throws IOException;

   /**
    * Returns int rather than byte, which is wide enough to hold every unsigned byte value from 0
    * to 255.
    */
   int readUnsignedByte() throws IOException;

   /**
    * Positions are long, so a match beyond the int range of a Java array can still be reported.
    */
   long indexOf(byte value) throws IOException;

   long indexOf(byte value, long fromIndex) throws IOException;

   long indexOf(ByteSequence bytes, long fromIndex) throws IOException;

   long indexOf(ByteSequence bytes) throws IOException;

   long indexOfElement(ByteSequence targetBytes, long fromIndex) throws IOException;

   long indexOfElement(ByteSequence targetBytes) throws IOException;

   boolean rangeEquals(long offset, ByteSequence bytes) throws IOException;

   boolean rangeEquals(long offset, ByteSequence bytes, int bytesOffset, int byteCount) throws IOException;

   InputStream inputStream();
}
