/*
 * Data classes for the register-based intermediate code and its text form. Operands are split by
 * role. Source covers what an instruction reads and Dest what it writes. Named and temporary
 * registers are both; a call's result is read-only; argument slots and the function's own result
 * are write-only. Instructions share one visitor, so a pass handles each kind in its own overload.
 * Func copies the lists it is given into arrays and records where each label sits. Program prints
 * its functions one after another.
 */
package unnamed;

import java.util.List;

/** IR is the intermediate representation: programs of functions whose code is a list of
 *  instructions on registers, literals and memory addresses.
 *  toString() of each piece prints the IR text that IRParser reads.
 */

class IR {

  /**
   * size is the number of store locations a value of the type takes.
   */
  enum Type {
    BOOL(1), INT(4), PTR(8);
    final int size;
    Type(int size) { this.size = size; }
  }

  static class IRException extends Exception {
    IRException(String msg) { super(msg); }
  }

  /*
   *  SOURCES AND DESTINATIONS
   */

  interface Source { Object accept(SourceVisitor v) throws IRException; }
  interface Dest { Object accept(DestVisitor v) throws IRException; }
  interface SourceReg extends Source {}
  interface SourceDestReg extends SourceReg, Dest {}

  interface SourceVisitor {
    Object visit(NamedReg s) throws IRException;
    Object visit(TempReg s) throws IRException;
    Object visit(CallerRetReg s) throws IRException;
    Object visit(IntLit s) throws IRException;
    Object visit(BoolLit s) throws IRException;
    Object visit(NilLit s) throws IRException;
    Object visit(StringLit s) throws IRException;
    Object visit(FuncLit s) throws IRException;
  }

  interface DestVisitor {
    Object visit(TempReg d) throws IRException;
    Object visit(NamedReg d) throws IRException;
    Object visit(CallerArgReg d) throws IRException;
    Object visit(CalleeRetReg d) throws IRException;
  }

  /** A local or formal of the current function, by name. */
  static class NamedReg implements SourceDestReg {
    /**
     * Printed bare, so a named register appears in the text as its own name.
     */
    String name;
    NamedReg(String name) { this.name = name; }
    public Object accept(SourceVisitor v) throws IRException { return v.visit(this); }
    public Object accept(DestVisitor v) throws IRException { return v.visit(this); }
    public String toString() { return name; }
  }

  static class TempReg implements SourceDestReg {
    int number;
    TempReg(int number) { this.number = number; }
    public Object accept(SourceVisitor v) throws IRException { return v.visit(this); }
    public Object accept(DestVisitor v) throws IRException { return v.visit(this); }
    public String toString() { return "T[" + number + "]"; }
  }

  /** The result of call number callnum, read by the caller. */
  static class CallerRetReg implements SourceReg {
    /**
     * callnum ties this register to the Call or Calls with the same callnum.
     */
    int callnum;
    CallerRetReg(int callnum) { this.callnum = callnum; }
    public Object accept(SourceVisitor v) throws IRException { return v.visit(this); }
    public String toString() { return "RET<" + callnum + ">"; }
  }

  /** Argument argnum of call number callnum, set by the caller. */
  static class CallerArgReg implements Dest {
    /**
     * For example, callnum 3 and argnum 1 print as A<3>[1].
     */
    int callnum, argnum;
    CallerArgReg(int callnum, int argnum) { this.callnum = callnum; this.argnum = argnum; }
    public Object accept(DestVisitor v) throws IRException { return v.visit(this); }
    public String toString() { return "A<" + callnum + ">[" + argnum + "]"; }
  }

  /** The function's own result, set by the callee. */
  static class CalleeRetReg implements Dest {
    /**
     * Carries no data, so the single shared RETREG is enough.
     */
    public Object accept(DestVisitor v) throws IRException { return v.visit(this); }
    public String toString() { return "RET"; }
  }

  static class IntLit implements Source {
    int i;
    IntLit(int i) { this.i = i; }
    public Object accept(SourceVisitor v) throws IRException { return v.visit(this); }
    public String toString() { return "" + i; }
  }

  static class BoolLit implements Source {
    boolean b;
    BoolLit(boolean b) { this.b = b; }
    public Object accept(SourceVisitor v) throws IRException { return v.visit(this); }
    public String toString() { return b ? "TRUE" : "FALSE"; }
  }

  static class NilLit implements Source {
    public Object accept(SourceVisitor v) throws IRException { return v.visit(this); }
    public String toString() { return "NIL"; }
  }

  static class StringLit implements Source {
    String s;
    StringLit(String s) { this.s = s; }
    public Object accept(SourceVisitor v) throws IRException { return v.visit(this); }
    // The backslash is escaped first, so the escapes added after it are not doubled.
    public String toString() {
      // For example, a one-character string holding a backslash prints as two quotes around two
      // backslashes.
      return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
                     .replace("\n", "\\n").replace("\t", "\\t") + "\"";
    }
  }

  /** The code address of the function named fname. */
  static class FuncLit implements Source {
    String fname;
    FuncLit(String fname) { this.fname = fname; }
    public Object accept(SourceVisitor v) throws IRException { return v.visit(this); }
    /**
     * For example, fname f prints as &f.
     */
    public String toString() { return "&" + fname; }
  }

  /**
   * Shared operand instances for common literals and for the callee's result register.
   */
  static final IntLit ZERO = new IntLit(0);
  static final BoolLit TRUE = new BoolLit(true);
  static final BoolLit FALSE = new BoolLit(false);
  static final NilLit NIL = new NilLit();
  static final CalleeRetReg RETREG = new CalleeRetReg();

  /** The memory address base + offset, offset counted in locations. */
  static class Addr {
    SourceReg base;
    int offset;
    Addr(SourceReg base) { this(base, 0); }
    /**
     * For example, base T[2] with offset 8 prints as *(T[2], 8).
     */
    Addr(SourceReg base, int offset) { this.base = base; this.offset = offset; }
    public String toString() { return "*(" + base + ", " + offset + ")"; }
  }

  /*
   *  INSTRUCTIONS
   */

  enum Condition { E, NE, G, GE, L, LE, A, AE, B, BE, ALWAYS }

  enum ArithOp { ADD, SUB, MUL, DIV, MOD }

  /** The letter of a type in MOVx, LDx, STx, CMPx and in variable lists. */
  static char letter(Type type) { return type.name().charAt(0); }

  interface InstVisitor {
    Object visit(Mov i) throws IRException;
    Object visit(Call i) throws IRException;
    Object visit(Calls i) throws IRException;
    Object visit(Jump i) throws IRException;
    Object visit(Cmp i) throws IRException;
    Object visit(Arith i) throws IRException;
    Object visit(Load i) throws IRException;
    Object visit(Store i) throws IRException;
    Object visit(LabelDec i) throws IRException;
  }

  abstract static class Inst {
    abstract Object accept(InstVisitor v) throws IRException;
  }

  static class Mov extends Inst {
    Type type; Source src; Dest dest;
    Mov(Type type, Source src, Dest dest) { this.type = type; this.src = src; this.dest = dest; }
    Object accept(InstVisitor v) throws IRException { return v.visit(this); }
    /**
     * For example, moving int 5 into T[0] prints as T[0] = MOVI 5.
     */
    public String toString() { return dest + " = MOV" + letter(type) + " " + src; }
  }

  /** A call of the function whose name the source holds. */
  static class Call extends Inst {
    /**
     * callnum pairs the call with its A<callnum> argument registers and its RET<callnum> result;
     * arity is the argument count, and returns_value adds RETURNSVALUE. For example, CALL<2> &f(1)
     * RETURNSVALUE.
     */
    Source target; int callnum; int arity; boolean returns_value;
    Call(Source target, int callnum, int arity, boolean returns_value) {
      this.target = target; this.callnum = callnum; this.arity = arity; this.returns_value = returns_value;
    }
    Object accept(InstVisitor v) throws IRException { return v.visit(this); }
    public String toString() {
      return "CALL<" + callnum + "> " + target + "(" + arity + ")" + (returns_value ? " RETURNSVALUE" : "");
    }
  }

  /** A call of the system function named target. */
  static class Calls extends Inst {
    /**
     * The name is printed bare, with no & before it, for example CALLS<4> name(1).
     */
    String target; int callnum; int arity; boolean returns_value;
    Calls(String target, int callnum, int arity, boolean returns_value) {
      this.target = target; this.callnum = callnum; this.arity = arity; this.returns_value = returns_value;
    }
    Object accept(InstVisitor v) throws IRException { return v.visit(this); }
    public String toString() {
      return "CALLS<" + callnum + "> " + target + "(" + arity + ")" + (returns_value ? " RETURNSVALUE" : "");
    }
  }

  static class Jump extends Inst {
    Condition condition; int labelnum;
    Jump(Condition condition, int labelnum) { this.condition = condition; this.labelnum = labelnum; }
    Object accept(InstVisitor v) throws IRException { return v.visit(this); }
    public String toString() {
      return (condition == Condition.ALWAYS ? "JMP" : "J" + condition) + " L" + labelnum;
    }
  }

  static Jump jumpAlways(int label) { return new Jump(Condition.ALWAYS, label); }

  static class Cmp extends Inst {
    /**
     * There is no destination; only the operands are recorded, for example CMPI x, 0.
     */
    Type type; Source left, right;
    Cmp(Type type, Source left, Source right) { this.type = type; this.left = left; this.right = right; }
    Object accept(InstVisitor v) throws IRException { return v.visit(this); }
    public String toString() { return "CMP" + letter(type) + " " + left + ", " + right; }
  }

  static class Arith extends Inst {
    Type type; ArithOp op; Source left, right; Dest dest;
    Arith(Type type, ArithOp op, Source left, Source right, Dest dest) {
      this.type = type; this.op = op; this.left = left; this.right = right; this.dest = dest;
    }
    Object accept(InstVisitor v) throws IRException { return v.visit(this); }
    /**
     * The op name and the type letter are joined, for example T[2] = ADDI T[0], T[1].
     */
    public String toString() { return dest + " = " + op + letter(type) + " " + left + ", " + right; }
  }

  static class Load extends Inst {
    Type type; Addr addr; Dest dest;
    Load(Type type, Addr addr, Dest dest) { this.type = type; this.addr = addr; this.dest = dest; }
    Object accept(InstVisitor v) throws IRException { return v.visit(this); }
    /**
     * For example, a pointer load prints as T[1] = LDP *(p, 0).
     */
    public String toString() { return dest + " = LD" + letter(type) + " " + addr; }
  }

  static class Store extends Inst {
    Type type; Source src; Addr addr;
    Store(Type type, Source src, Addr addr) { this.type = type; this.src = src; this.addr = addr; }
    Object accept(InstVisitor v) throws IRException { return v.visit(this); }
    /**
     * There is no destination register, and the source comes first, for example STI 5, *(T[0], 4).
     */
    public String toString() { return "ST" + letter(type) + " " + src + ", " + addr; }
  }

  static class LabelDec extends Inst {
    int labelnum;
    LabelDec(int labelnum) { this.labelnum = labelnum; }
    Object accept(InstVisitor v) throws IRException { return v.visit(this); }
    public String toString() { return "L" + labelnum + ":"; }
  }

  /*
   *  FUNCTIONS AND PROGRAMS
   */

  static class Var {
    String id; Type type;
    Var(String id, Type type) { this.id = id; this.type = type; }
    /**
     * For example, an int variable x prints as x:I.
     */
    public String toString() { return id + ":" + letter(type); }
  }

  static class Func {
    String name;
    Var[] formals;
    Var[] locals;
    Inst[] code;
    boolean returns_value;
    /**
     * labels[n] is the index in code of LabelDec(n).
     */
    int[] labels;
    Func(String name, List<Var> formals, List<Var> locals, List<Inst> code, boolean returns_value) {
      this.name = name;
      this.formals = formals.toArray(new Var[0]);
      this.locals = locals.toArray(new Var[0]);
      this.code = code.toArray(new Inst[0]);
      this.returns_value = returns_value;
      // Two passes: the first finds the highest labelnum to size the table, the second records
      // each label's index. For example, LabelDec(0) at index 2 and LabelDec(3) at index 7 give
      // length 4 with labels[0]=2 and labels[3]=7, while labels[1] and labels[2] stay 0. If a
      // label number appears twice, the later index wins.
      int nlabels = 0;
      for (Inst inst : this.code)
        if (inst instanceof LabelDec) nlabels = Math.max(nlabels, ((LabelDec) inst).labelnum + 1);
      labels = new int[nlabels];
      for (int i = 0; i < this.code.length; i++)
        if (this.code[i] instanceof LabelDec) labels[((LabelDec) this.code[i]).labelnum] = i;
    }
    public String toString() {
      // The text starts with a header such as FUNC f RETURNSVALUE, followed by the FORMALS, LOCALS
      // and CODE lines.
      StringBuilder sb = new StringBuilder("FUNC " + name + (returns_value ? " RETURNSVALUE" : ""));
      sb.append("\nFORMALS").append(vars(formals));
      sb.append("\nLOCALS").append(vars(locals));
      sb.append("\nCODE");
      // Labels start at the left; instructions are indented.
      for (Inst inst : code) sb.append(inst instanceof LabelDec ? "\n" : "\n    ").append(inst);
      return sb.toString();
    }
    static String vars(Var[] vars) {
      StringBuilder sb = new StringBuilder();
      // A space comes before the first variable and ", " before each later one; an empty array
      // adds nothing, leaving just the keyword.
      for (int i = 0; i < vars.length; i++) sb.append(i > 0 ? ", " : " ").append(vars[i]);
      return sb.toString();
    }
  }

  static class Program {
    List<Func> funcs;
    Program(List<Func> funcs) { this.funcs = funcs; }
    // A blank line separates the functions.
    public String toString() {
      StringBuilder sb = new StringBuilder();
      // The separator is added only after text is already in the builder, so there is none before
      // the first function.
      for (Func f : funcs) sb.append(sb.length() > 0 ? "\n\n" : "").append(f);
      return sb.toString();
    }
  }
}
