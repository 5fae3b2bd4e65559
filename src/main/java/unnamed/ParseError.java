package unnamed;

/**
 *  A ParseError is thrown to signal an error found by the parser;
 *  the driver routines catch it and report its message.
 */
class ParseError extends Exception {
  /**
   * A checked exception, so parse failures must be declared or handled. Both drivers print only
   * its message.
   */
  ParseError(String msg) { super(msg); }
}
