package unnamed;

/* Symbol kind numbers for the IR lexer and parser.
 */
public interface IRSymKinds {
  /**
   * These numbers must stay in step with those the IR lexer emits and the parser expects. EOF = 0
   * and error = 1 follow CUP's fixed convention.
   */
  int EOF         = 0 ;      // End of file marker
  int error       = 1 ;      // Error token
  int IDENT       = 2 ;      // identifiers
  int STRING      = 3 ;      // Double-quoted strings
  int INT         = 4 ;      // Integer
  int LABEL       = 5 ;      // label identifiers
  int FUNC        = 6 ;      // FUNC
  int FORMALS     = 7 ;      // FORMALS
  int LOCALS      = 8 ;      // LOCALS
  int CODE        = 9 ;      // CODE
  int RETURNSVALUE= 10;      // RETURNSVALUE
  int MOVB        = 11;      // MOVB
  int MOVI        = 12;      // MOVI
  int MOVP        = 13;      // MOVP
  int ADDI        = 14;      // ADDI
  int ADDP        = 15;      // ADDP
  int SUBI        = 16;      // SUBI
  int MULI        = 17;      // MULI
  int DIVI        = 18;      // DIVI
  int MODI        = 19;      // MODI
  int LDB         = 20;      // LDB
  int LDI         = 21;      // LDI
  int LDP         = 22;      // LDP
  int STB         = 23;      // STB
  int STI         = 24;      // STI
  int STP         = 25;      // STP
  int CMPB        = 26;      // CMPB
  int CMPI        = 27;      // CMPI
  int CMPP        = 28;      // CMPP
  int JMP         = 29;      // JMP
  int JE          = 30;      // JE
  int JNE         = 31;      // JNE
  int JG          = 32;      // JG
  int JGE         = 33;      // JGE
  int JL          = 34;      // JL
  int JLE         = 35;      // JLE
  int JA          = 36;      // JA
  int JAE         = 37;      // JAE
  int JB          = 38;      // JB
  int JBE         = 39;      // JBE
  int CALL        = 40;      // CALL
  int CALLS       = 41;      // CALLS
  int TRUE        = 42;      // TRUE
  int FALSE       = 43;      // FALSE
  int NIL         = 44;      // NIL
  int RET         = 45;      // RET
  int A           = 46;      // A
  int T           = 47;      // T
  int B           = 48;      // B
  int I           = 49;      // I
  int P           = 50;      // P
  /**
   * Punctuation kinds follow the keyword and type-letter kinds. Renumbering any entry means
   * regenerating both the lexer and the parser.
   */
  int EQUALS      = 51;      // =
  int AMP         = 52;      // &
  int STAR        = 53;      // *
  int LABRA       = 54;      // <
  int RABRA       = 55;      // >
  int COLON       = 56;      // :
  int COMMA       = 57;      // ,
  int LPAREN      = 58;      // (
  int RPAREN      = 59;      // )
  int LSQBRA      = 60;      // [
  int RSQBRA      = 61;      // ]
}
