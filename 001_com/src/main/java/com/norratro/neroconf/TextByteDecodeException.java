package com.norratro.neroconf;

/**
 * Exception used in decoding text from bytes
 */
public class TextByteDecodeException extends Exception {
  /**
   * Checked exception carrying a message about the failed text decoding.
   */
  public TextByteDecodeException(String message) {
    super(message);
  }
  public TextByteDecodeException(String message, Throwable cause) {
    super(message, cause);
  }
}
