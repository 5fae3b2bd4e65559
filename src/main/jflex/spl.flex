package unnamed;

/* The SPL lexer. Its tokens are numbered by Sym, which CUP writes from spl.cup;
   each token's position is its 1-based line. */

%%

%class Lex
%implements Sym
%function yylex
%type IRSymbol
%line
%unicode
%yylexthrow ParseError

%{
  Lex(java.io.InputStream in) { this(new java.io.InputStreamReader(in)); }

  IRSymbol token(int kind) { return new IRSymbol(kind, yyline + 1); }
  IRSymbol token(int kind, Object value) { return new IRSymbol(kind, yyline + 1, value); }
%}

%eofval{
  return token(EOF);
%eofval}

%%

[ \t\r\n\f]+        { }
"//" [^\r\n]*       { }

"var"       { return token(VAR); }
"const"     { return token(CONST); }
"type"      { return token(TYPE); }
"fun"       { return token(FUN); }
"and"       { return token(AND); }
"or"        { return token(OR); }
"not"       { return token(NOT); }
"if"        { return token(IF); }
"then"      { return token(THEN); }
"else"      { return token(ELSE); }
"while"     { return token(WHILE); }
"do"        { return token(DO); }
"loop"      { return token(LOOP); }
"for"       { return token(FOR); }
"to"        { return token(TO); }
"by"        { return token(BY); }
"exit"      { return token(EXIT); }
"return"    { return token(RETURN); }
"begin"     { return token(BEGIN); }
"end"       { return token(END); }
"read"      { return token(READ); }
"write"     { return token(WRITE); }
"array"     { return token(ARRAY); }
"of"        { return token(OF); }
"int"       { return token(INT); }
"bool"      { return token(BOOL); }
"string"    { return token(STRING); }

":="        { return token(ASSIGN); }
":"         { return token(COLON); }
";"         { return token(SEMI); }
","         { return token(COMMA); }
"."         { return token(DOT); }
"="         { return token(EQ); }
"<>"        { return token(NEQ); }
"<"         { return token(LT); }
"<="        { return token(LEQ); }
">"         { return token(GT); }
">="        { return token(GEQ); }
"+"         { return token(PLUS); }
"-"         { return token(MINUS); }
"*"         { return token(TIMES); }
"/"         { return token(DIV); }
"%"         { return token(MOD); }
"("         { return token(LPAREN); }
")"         { return token(RPAREN); }
"["         { return token(LBRACKET); }
"]"         { return token(RBRACKET); }
"{"         { return token(LBRACE); }
"}"         { return token(RBRACE); }

[A-Za-z][A-Za-z0-9_]*   { return token(ID, yytext()); }
[0-9]+                  { return token(INTLIT, Integer.valueOf(yytext())); }
\"([^\"\\\n]|\\[\"\\nt])*\"  { return token(STRINGLIT, IRLex.unescape(yytext())); }

[^]         { throw new ParseError("Error at line " + (yyline + 1) + ": Illegal character " + yytext()); }
