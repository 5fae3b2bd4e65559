package unnamed;

import java.io.InputStream;

/** A wrapper for accessing the SPL lexer as a Scanner;
    this wrapper is needed to pass the CUP parser a class instance
    whose method next_token() returns a Symbol value.
 */
class Scanner implements java_cup.runtime.Scanner {

  Scanner(InputStream input_stream) {
    // The lexer reads from this stream until it reaches EOF.
    this.lexer = new Lex(input_stream);
  }
  Lex lexer;
  /**
   * Each call returns the lexer's next token.
   */
  public IRSymbol next_token() throws Exception { return lexer.yylex(); }
}
