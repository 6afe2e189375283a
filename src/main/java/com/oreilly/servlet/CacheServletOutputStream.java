package com.oreilly.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * Servlet output stream that writes through to a delegate stream while
 * keeping a copy of everything written in a buffer.
 */
class CacheServletOutputStream extends ServletOutputStream {

  ServletOutputStream delegate;
  ByteArrayOutputStream cache;

  /**
   * Return the cached ByteArrayOutputStream for this stream.
   */
  public ByteArrayOutputStream getBuffer() {
    return cache;
  }

  public void write(int b) throws IOException {
    // The delegate is written first, so if it throws, the byte is not cached either.
    delegate.write(b);
    cache.write(b);
  }

  public void write(byte b[]) throws IOException {
    delegate.write(b);
    cache.write(b);
  }

  public void write(byte b[], int off, int len) throws IOException {
    delegate.write(b, off, len);
    cache.write(b, off, len);
  }

  /**
   * Create a new cache stream from the given servlet output stream.
   */
  CacheServletOutputStream(ServletOutputStream delegate) {
    this.delegate = delegate;
    // The buffer grows past 4096 bytes as needed and keeps everything written.
    this.cache = new ByteArrayOutputStream(4096);  // 4k initial
  }
}
