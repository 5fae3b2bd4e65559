package unnamed;

/* The lexer of the IR text format: it returns IRSymbols whose position is the line number. */

%%

%class IRLex
%implements IRSymKinds
%function yylex
%type IRSymbol
%line
%unicode
%yylexthrow ParseError

%{
  IRLex(java.io.InputStream in) { this(new java.io.InputStreamReader(in)); }

  IRSymbol tok(int kind) { return new IRSymbol(kind, yyline + 1); }
  IRSymbol tok(int kind, Object value) { return new IRSymbol(kind, yyline + 1, value); }

  /** unescape gives the value of a string literal: its quotes dropped, its escapes \" \\ \n \t undone. */
  static String unescape(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 1; i < s.length() - 1; i++) {
      char c = s.charAt(i);
      if (c == '\\') {
        c = s.charAt(++i);
        c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
      }
      sb.append(c);
    }
    return sb.toString();
  }
%}

%eofval{
  return tok(EOF);
%eofval}

%%

[ \t\r\n\f]+     { }

"FUNC"           { return tok(FUNC); }
"FORMALS"        { return tok(FORMALS); }
"LOCALS"         { return tok(LOCALS); }
"CODE"           { return tok(CODE); }
"RETURNSVALUE"   { return tok(RETURNSVALUE); }
"MOVB"           { return tok(MOVB); }
"MOVI"           { return tok(MOVI); }
"MOVP"           { return tok(MOVP); }
"ADDI"           { return tok(ADDI); }
"ADDP"           { return tok(ADDP); }
"SUBI"           { return tok(SUBI); }
"MULI"           { return tok(MULI); }
"DIVI"           { return tok(DIVI); }
"MODI"           { return tok(MODI); }
"LDB"            { return tok(LDB); }
"LDI"            { return tok(LDI); }
"LDP"            { return tok(LDP); }
"STB"            { return tok(STB); }
"STI"            { return tok(STI); }
"STP"            { return tok(STP); }
"CMPB"           { return tok(CMPB); }
"CMPI"           { return tok(CMPI); }
"CMPP"           { return tok(CMPP); }
"JMP"            { return tok(JMP); }
"JE"             { return tok(JE); }
"JNE"            { return tok(JNE); }
"JG"             { return tok(JG); }
"JGE"            { return tok(JGE); }
"JL"             { return tok(JL); }
"JLE"            { return tok(JLE); }
"JA"             { return tok(JA); }
"JAE"            { return tok(JAE); }
"JB"             { return tok(JB); }
"JBE"            { return tok(JBE); }
"CALL"           { return tok(CALL); }
"CALLS"          { return tok(CALLS); }
"TRUE"           { return tok(TRUE); }
"FALSE"          { return tok(FALSE); }
"NIL"            { return tok(NIL); }
"RET"            { return tok(RET); }
"A"              { return tok(A); }
"T"              { return tok(T); }
"B"              { return tok(B); }
"I"              { return tok(I); }
"P"              { return tok(P); }

"="              { return tok(EQUALS); }
"&"              { return tok(AMP); }
"*"              { return tok(STAR); }
"<"              { return tok(LABRA); }
">"              { return tok(RABRA); }
":"              { return tok(COLON); }
","              { return tok(COMMA); }
"("              { return tok(LPAREN); }
")"              { return tok(RPAREN); }
"["              { return tok(LSQBRA); }
"]"              { return tok(RSQBRA); }

L[0-9]+          { return tok(LABEL, Integer.valueOf(yytext().substring(1))); }
-?[0-9]+         { return tok(INT, Integer.valueOf(yytext())); }
[A-Za-z_][A-Za-z0-9_]*   { return tok(IDENT, yytext()); }
\"([^\"\\\n]|\\[\"\\nt])*\"   { return tok(STRING, unescape(yytext())); }

[^]              { throw new ParseError("Error at line " + (yyline + 1) + ": Illegal character " + yytext()); }
