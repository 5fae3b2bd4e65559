/*
 * Builds CUP parser symbols from an IR token kind and one position, used for both the left and
 * right positions.
 */
package unnamed;

import java_cup.runtime.Symbol;

class IRSymbol extends Symbol implements IRSymKinds {
  IRSymbol(int sym, int pos) { super(sym, pos, pos) ; }
  IRSymbol(int sym, int pos, Object value) { super(sym, pos, pos, value); }
}
