/*
 * Declares a byte output built on DataSink. It exposes its buffer and an OutputStream view. It
 * accepts raw byte arrays, bytes pulled from a DataSource, strings in UTF-8 or a given Charset,
 * ByteSequence values, fixed-width integers and decimal or hexadecimal numbers. Every writer
 * except writeAll returns the sink itself, so calls can be chained.
 */
package com.ixvonix.lib;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public interface ByteSink extends DataSink {
   DataBuffer buffer();

   ByteSink write(byte[] source) throws IOException;

   ByteSink write(byte[] source, int offset, int byteCount) throws IOException;

   ByteSink write(DataSource source, long byteCount) throws IOException;

   ByteSink writeUtf8(String string) throws IOException;

   ByteSink writeUtf8Range(String string, int beginIndex, int endIndex) throws IOException;

   ByteSink writeString(String string, Charset charset) throws IOException;

   ByteSink writeString(String string, int beginIndex, int endIndex, Charset charset) throws IOException;

   ByteSink writeByteString(ByteSequence byteSequence) throws IOException;

   /**
    * Returns a long count instead of the sink, so unlike the other writers it ends a call chain.
    */
   long writeAll(DataSource source) throws IOException;

   ByteSink emit() throws IOException;

   ByteSink emitCompleteSegments() throws IOException;

   OutputStream outputStream();

   @Override
   void flush() throws IOException;

   ByteSink writeByte(int value) throws IOException;

   ByteSink writeShort(int value) throws IOException;

   ByteSink writeShortLe(int value) throws IOException;

   ByteSink writeInt(int value) throws IOException;

   ByteSink writeIntLe(int value) throws IOException;

   ByteSink writeLong(long value) throws IOException;

   ByteSink writeLongLe(long value) throws IOException;

   ByteSink writeDecimalLong(long value) throws IOException;

   ByteSink writeHexadecimalLong(long value) throws IOException;

   ByteSink writeUtf8CodePoint(int codePoint) throws IOException;
}
