package unnamed;

import java.io.InputStream;

/** A wrapper for accessing the IR lexer as a Scanner;
    this wrapper is needed to pass the CUP parser a class instance
    whose method next_token() returns a Symbol value.
 */
class IRScanner implements java_cup.runtime.Scanner {

  IRScanner(InputStream input_stream) {
    // The lexer reads from this stream until it reaches EOF.
    this.lexer = new IRLex(input_stream);
  }
  IRLex lexer;
  /**
   * Each call returns the lexer's next token.
   */
  public IRSymbol next_token() throws Exception { return lexer.yylex(); }
}
