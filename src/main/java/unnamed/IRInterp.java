package unnamed;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeMap;

/** IRInterp interprets IR programs.
 *
 *  Main entry points:
 *    static int interpProgram(Program p)
 *    static class IRInterpException extends IRException
 *    static class BadCode extends IRException
 */

class IRInterp {

  /**
   * Thrown for runtime faults that the program text cannot rule out, such as division by zero or
   * unreadable input. Drivers report it by message.
   */
  static class IRInterpException extends IR.IRException {
    IRInterpException(String msg) { super(msg); }
  }

  /**
   *  BadCode is thrown when the program being interpreted is not
   *  well-formed IR.
   */
  static class BadCode extends IR.IRException {
    /**
     * The message is always prefixed with "Bad IR Code: ", so callers can tell malformed-code
     * failures from runtime faults.
     */
    BadCode(String msg) { super("Bad IR Code: "+msg); }
  }

  /** class CheckedError is thrown when a runtime bounds or nil error occurs,
   */
  static class CheckedError extends IR.IRException {
    /**
     * It carries an empty message because the diagnostic is already printed to stderr before it is
     * thrown. interpProgram turns it into result 1.
     */
    CheckedError() { super(""); }
  }

  /*
   *  We use a global tokenizer st to read integer inputs from standard input.
   *  We use a global BufferedReader br for reading (the entirety of) each line;
   *  (we assume inputs are well-formed).
   */
  static BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
  static StringTokenizer st;

  /**
   *  readToken returns the next token (as a String) from the input.
   *  It does not assume that any input line has the same number of tokens
   *  as any other line.
   */
  static String readToken() throws IOException {
    // Reads further lines until one yields a token, so blank lines and any number of tokens per
    // line are accepted. st must be non-null before the first call, which interpProgram ensures.
    for(;;) {
      try { return st.nextToken(); }
      catch (NoSuchElementException ex) {
       String line = br.readLine();
       if (line == null) throw new EOFException();
       st=new StringTokenizer(line);
      }
    }
  }

  /*
   *  RUNTIME VALUES
   */

  abstract static class Value {
    /**
     * PTR is matched by locations, strings and function names alike. UndefinedValue matches every
     * type, so uninitialised values pass all type checks.
     */
    abstract boolean matches_type(IR.Type type);
    /**
     * Each as_* conversion throws BadCode unless a subclass overrides it. The overrides decide
     * which values an instruction may consume.
     */
    int as_int() throws BadCode { throw new BadCode("expected integer value; found:" + this); }
    boolean as_bool() throws BadCode { throw new BadCode("expected boolean value; found:" + this); }
    int as_loc() throws BadCode { throw new BadCode("expected loc value; found:" + this); }
    String as_string() throws BadCode { throw new BadCode("expected string value; found:" + this); }
    String as_fname() throws BadCode { throw new BadCode("expected function name value; found:" + this); }
  }

  static class IntValue extends Value {
    int v;
    IntValue(int v) { this.v = v; }
    boolean matches_type(IR.Type type) { return type == IR.Type.INT; }
    int as_int() { return this.v; }
    public String toString() { return "(Int " + this.v + ")"; }
  }

  static class BoolValue extends Value {
    boolean b;
    BoolValue(boolean b) { this.b = b; }
    boolean matches_type(IR.Type type) { return type == IR.Type.BOOL; }
    boolean as_bool() { return this.b; }
    /**
     * Booleans convert to 1 or 0, so CMP and arithmetic also accept them.
     */
    int as_int() { return this.b ? 1 : 0; }
    public String toString() { return "(Bool " + this.b + ")"; }
  }

  static class LocValue extends Value {
    int l;
    LocValue(int l) { this.l = l; }
    boolean matches_type(IR.Type type) { return type == IR.Type.PTR; }
    int as_loc() { return this.l; }
    /**
     * A location also converts to its address as an int, so pointers can be compared and used in
     * arithmetic.
     */
    int as_int() { return this.l; }
    public String toString() { return "(Loc " + this.l + ")"; }
  }

  static class StringValue extends Value {
    String s;
    StringValue(String s) { this.s = s; }
    boolean matches_type(IR.Type type) { return type == IR.Type.PTR; }
    String as_string() { return this.s; }
    public String toString() { return "(String " + this.s + ")"; }
  }

  static class FuncValue extends Value {
    String fname;
    FuncValue(String fname) { this.fname = fname; }
    boolean matches_type(IR.Type type) { return type == IR.Type.PTR; }
    String as_fname() { return this.fname; }
    public String toString() { return "(Flabel " + this.fname + ")"; }
  }

  /**
   * There is only one instance (undefinedValue), and storeGet tests for it by identity, so no
   * other instance may be created.
   */
  static class UndefinedValue extends Value {
    public String toString() { return "(Undefined)"; }
    boolean matches_type(IR.Type type) { return true; }
  }

  /**
   * Allocated addresses start at 0, so -1 never names a location; reading or writing nil at offset
   * 0 fails the bounds check.
   */
  static final LocValue nilValue = new LocValue(-1);  // not possible as store address
  static final UndefinedValue undefinedValue  = new UndefinedValue();

  /*
   *  STORE
   *
   *  The store is a mapping (ArrayList) from int addresses to values; 1 address = 1 value only;
   */

  static List<Value> store;
  /**
   * Not read or written by the code here.
   */
  static int last_result; 

  /** allocateStore(size) allocates size consecutive new locations in the store and initializes
   *  them to undefinedValue.  It returns the address of the first new location.  Addresses start
   *  with 0 and continue upwards.  Locations can never be deallocated or recycled.
   */
  static int allocateStore(int size) {
    // Example: with 5 locations already in use, allocateStore(3) returns 5 and adds 5, 6 and 7. A
    // size of 0 or less adds nothing and still returns the current size.
    int result = store.size();
    for (; size-- > 0;) store.add(undefinedValue);
    return result;
  }

  /** <code>storeSet(address, type, value)</code> is a bounds-checked means of storing <code>value</code> at location address;
   *  it marks the type.size-1 locations following address as undefinedValue,
   *  so that storeGet can detect reads of corrupted memory.
   */
  static void storeSet(int address, IR.Type type, Value value) throws BadCode {
    // The type is checked before any write, so a mismatch leaves the store unchanged.
    if (! value.matches_type(type)) {
        throw new BadCode("store set expects type " + type + " but given value " + value);
    }
    int offset = 0;
    try {
      store.set(address, value);
      // If a trailing location is out of bounds, the locations before it have already been written
      // when BadCode is thrown.
      for (offset = 1; offset < type.size; offset++) {
        store.set(address + offset, undefinedValue);
      }
    }
    catch (IndexOutOfBoundsException e) {
      throw new BadCode("Memory write at " + address + " offset " + offset + " out of bounds");
    }
  }

  /** storeGet(address, type) is a checked means of fetching the value stored at location address;
   *  it ensures that the address and the next type.size-1 locations following address are 
   *  in bounds, that those following locations hold undefinedValue, and that the
   *  value found matches the type.
   */
  static Value storeGet(int address, IR.Type type) throws BadCode {
    int offset = 0;
    try {
      // Trailing locations are checked first. A non-undefined value there means a narrower store
      // has overwritten part of this value.
      for (offset = 1; offset < type.size; offset++) {
        if (store.get(address + offset) != undefinedValue) {
          throw new BadCode("Memory read at " + address + " offset " + offset + " found corrupt memory");
        }
      }
      // Reset so that an out-of-bounds base address is reported with offset 0.
      offset = 0;
      // A location that was allocated but never written holds undefinedValue, which matches any
      // type, so it reads without error.
      Value result = store.get(address);
      if (! result.matches_type(type)) {
        throw new BadCode("store get expects type " + type + " but found value " + result);
      }
      return result;
    }
    catch (IndexOutOfBoundsException e) {
      throw new BadCode("Memory read at " + address + " offset " + offset + " out of bounds");
    }
  }

  /**
   *  The CC class is used to represent the virtual x86 condition codes
   *  S, Z, O and C, as set by the CMP instruction.
   */
  static class CC {
    boolean S, Z, O, C;
    CC(boolean S, boolean Z, boolean O, boolean C) {
      this.S = S; this.Z = Z; this.O = O; this.C = C;
    }
  }

  /*
   *  MACHINE STATE
   */

  static Value retreg;     // return register
  static Map<Integer, Value> args;
      // args holds the argument registers, indexed by argument number;
      // the same register can be used by the caller
      // repeatedly through different call instructions.
  static CC cc;          // condition code
  static Map<String,Value> local_env;
  static Map<Integer, Value> temp_env;

  /** get returns the value of a source */
  static Value get(IR.Source src) throws IR.IRException {
    return (Value)src.accept(
      new IR.SourceVisitor() {
        public Object visit(IR.NamedReg namedReg) throws BadCode {
          Value v;
          // Locals and formals are pre-bound, so null here means the name is not declared in the
          // current function.
          v = local_env.get(namedReg.name);
          if (v == null) throw new BadCode("get operand is undefined name:" + namedReg.name);
          return v;
        }
        public Object visit(IR.TempReg s) {
          Value v;
          v = temp_env.get(s.number);
          // A temp that was never set reads as undefinedValue rather than failing.
          if (v == null) v = undefinedValue;
          return v;
        }
        public Object visit(IR.CallerRetReg s) { return retreg; }
        public Object visit(IR.IntLit s) { return new IntValue(s.i); }
        public Object visit(IR.BoolLit s) { return new BoolValue(s.b); }
        public Object visit(IR.NilLit s) { return nilValue; }
        public Object visit(IR.StringLit s) { return new StringValue(s.s); }
        public Object visit(IR.FuncLit s) { return new FuncValue(s.fname); }
      }
    );
  }

  /** set stores the value v into a dest */
  static void set(IR.Dest dest, Value v) throws IR.IRException {
    dest.accept(
      new IR.DestVisitor() {
        public Object visit(IR.TempReg d) { temp_env.put(d.number, v); return null; }
        public Object visit(IR.NamedReg d) throws BadCode  {
          // Only names already bound on entry (formals and locals) may be assigned, so a store can
          // never create a new name.
          if (local_env.get(d.name) == null) 
            throw new BadCode("set operand is not local name:" + d.name);
          local_env.put(d.name, v);
          return null;
        }
        public Object visit(IR.CallerArgReg d) throws IR.IRException {
          // Arg registers persist within a frame until overwritten, so a later call can reuse
          // values set for an earlier one.
          args.put(d.argnum, v);
          return null;
        }
        public Object visit(IR.CalleeRetReg d) { retreg = v; return null; }
      }
    );
  }

  /**
   *  calc_address(addr) computes the memory address specified by the given Addr;
   *  this value is Int.
   */
  static int calc_address(IR.Addr addr) throws IR.IRException {
    // The base must hold a location, and the offset counts whole locations. Example: base (Loc 10)
    // with offset 2 gives 12.
    return get(addr.base).as_loc() + addr.offset;
  }

  static Map<String, IR.Func> funcenv;

  /** interpFunc interprets a function body: its locals, its code and its label table,
   *  using local_env as the local environment (already holding the bound parameters).
   */
  static void interpFunc(IR.Var[] locals, IR.Inst[] code, int[] labels, Map<String, Value> local_env)
      throws IR.IRException {
    // Each activation gets fresh temps, args, return register and condition codes.
    IRInterp.local_env = local_env;
    temp_env = new TreeMap<Integer, Value>();
    args = new TreeMap<Integer, Value>();
    retreg = undefinedValue;
    cc = new CC(false, false, false, false);
    // Locals are bound after the formals, so a local with the same id as a formal resets it to
    // undefinedValue.
    for (IR.Var var : locals) IRInterp.local_env.put(var.id, undefinedValue);
    int pc = 0;
    // A function returns only by running past its last instruction. A taken jump supplies the next
    // pc.
    while (pc < code.length) {
      Integer new_pc =
        (Integer) code[pc].accept(
          new IR.InstVisitor() {
            public Object visit(IR.Mov inMov) throws IR.IRException {
              Value v = get(inMov.src);
              // undefinedValue passes this check, so copying an unset value is allowed.
              if(!v.matches_type(inMov.type)) {
                throw new BadCode("Mov needs type " + inMov.type + " but got source value " + v);
              }
              set(inMov.dest, v);
              return null;
            }
            /* CALL must (1) locate the code for the function being called,
            (2) ensure that the arg registers contain values of the right types
            for the function's formals,
            (3) build a new local environment with those parameters bound,
            (4) execute the called function, and finally
            (5) restore the caller's local and temporary environments.
            */
            public Object visit(IR.Call inCall) throws IR.IRException {
              // The target must evaluate to a function-name value. Any other value raises BadCode.
              String target = get(inCall.target).as_fname();
              IR.Func func = funcenv.get(target);
              if (func == null) throw new BadCode("Call to undefined function: " + target);
              // verify that args are good
              Map<String,Value> new_env = new TreeMap<String,Value>();
              check_call_signature(func.name, func.formals.length, inCall.arity,
                                   func.returns_value, inCall.returns_value);
              for (int numarg = 0; numarg < func.formals.length; numarg++) {
                IR.Var var = func.formals[numarg];
                Value v = args.get(numarg);
                // A missing argument becomes undefinedValue, which satisfies any formal type.
                if (v == null) v = undefinedValue;
                if(!v.matches_type(var.type)) {
                  throw new BadCode("call to "+func.name+" argument "+var.id+" needs type " + var.type + " but got value " + v);
                }
                new_env.put(var.id, v);
              }
              // interpret the call
              Map<String,Value> saved_env = IRInterp.local_env;
              Map<Integer, Value> saved_temp_env = temp_env;
              Map<Integer, Value> saved_args = args;
              // local_env, temp_env and args are restored after the call. retreg keeps the callee's
              // value, which is how the result reaches CallerRetReg.
              interpFunc(func.locals, func.code, func.labels, new_env);
              temp_env = saved_temp_env;
              args = saved_args;
              IRInterp.local_env = saved_env;
              return null;
            }
            /* CALLS (system function) instruction is executed by looking at the
             * name of the system function and performing its action,
             * using the arguments in the arg registers as needed.
             * Its arity and returns_value fields must match the
             * signature of the system function.
             */
            public Object visit(IR.Calls inCalls) throws IR.IRException {
              String target = inCalls.target;
              if (target.equals("alloc")) {
                check_call_signature(target, 1, inCalls.arity, true, inCalls.returns_value);
                // The size goes through as_int, so a Bool argument allocates 0 or 1 locations.
                Value v = args.get(0);
                retreg = new LocValue(IRInterp.allocateStore(v.as_int()));
              }
              else if (target.equals("read_int")) {
                check_call_signature(target, 0, inCalls.arity, true, inCalls.returns_value);
                try { 
                  // target is reused to hold the input token.
                  target = readToken();
                  retreg = new IntValue(Integer.parseInt(target));
                } catch (IOException e) {
                  throw new IRInterpException("IO Error during read");
                } catch (NumberFormatException e) {
                  throw new IRInterpException("Invalid input for read");
                }
              }
              else if (target.equals("write_int")) {
                check_call_signature(target, 1, inCalls.arity, false, inCalls.returns_value);
                System.out.print(args.get(0).as_int());
              }
              else if (target.equals("write_string")) {
                check_call_signature(target, 1, inCalls.arity, false, inCalls.returns_value);
                System.out.print(args.get(0).as_string());
              }
              else if (target.equals("write_bool")) {
                check_call_signature(target, 1, inCalls.arity, false, inCalls.returns_value);
                System.out.print(args.get(0).as_bool());
              }
              else if (target.equals("write_newline")) {
                check_call_signature(target, 0, inCalls.arity, false, inCalls.returns_value);
                System.out.println("");
              }
              else if (target.equals("bounds_error")) {
                check_call_signature(target, 0, inCalls.arity, false, inCalls.returns_value);
                System.err.println("Array bounds violation");
                throw new CheckedError();
              }
              else if (target.equals("nil_pointer")) {
                check_call_signature(target, 0, inCalls.arity, false, inCalls.returns_value);
                System.err.println("Nil pointer dereference");
                throw new CheckedError();
              }
              else throw new BadCode("Call to undefined system function: " + target);
              return null;
            }
            void check_call_signature(String target, int formals, int arity, 
                                        boolean returns_value, boolean saw_ret) throws BadCode {
              if (formals != arity) {
                throw new BadCode("Call to " + target + " expects " + formals + 
                    " arguments; given " + arity);
              }
              if (returns_value != saw_ret) {
                throw new BadCode("Return from " + target + 
                                  " has returns_value = " + returns_value +
                                  "but caller expects returns_value = " + saw_ret);
              }
            }
            /*
            Jump tests the condition codes for its condition and,
            if the jump is taken, returns the instruction index of the
            target label; otherwise it returns null.
            */
            public Object visit(IR.Jump inJump) throws IR.IRException {
              boolean t;
              switch (inJump.condition) {
                case E  :  t =   cc.Z;            break;
                case NE :  t = !(cc.Z);           break;
                // The signed conditions (G, GE, L, LE) use S xor O. The unsigned ones (A, AE, B,
                // BE) use C.
                case G  :  t = (!(cc.Z) && !(cc.S ^ cc.O));   break;
                case GE :  t = !(cc.S ^ cc.O);    break;
                case L  :  t =   cc.S ^ cc.O ;    break;
                case LE :  t = (cc.Z || cc.S ^ cc.O) ;break;
                case A  :  t = (!(cc.C) && !(cc.Z)); break;
                case AE :  t = !(cc.C);      break;
                case B  :  t = cc.C;         break;
                case BE :  t = (cc.C || cc.Z);     break;
                case ALWAYS : t = true;  break;
                default : throw new Error("Impossible: undefined condition:"+inJump.condition);
              }
              // labels maps a label number to an instruction index in this function's code.
              return (t ? labels[inJump.labelnum] : null);
            }
            public Object visit(IR.Cmp c) throws IR.IRException {
              final int src1 = get(c.left).as_int();
              final int src2 = get(c.right).as_int();
              // This subtraction wraps on overflow, as the x86 result would. Example: MIN_VALUE -
              // 1 wraps to MAX_VALUE with S false and O true, so L (S^O) is still taken.
              int result = src1 - src2;
              cc.S = result < 0;
              cc.Z = result == 0;
              // Overflow occurs when the operands have different signs and the result's sign
              // differs from src1's.
              cc.O = (src1 < 0 && src2 >= 0 && result >= 0)
                   || (src1 >= 0 && src2 < 0 && result < 0);
              // C means src1 < src2 as unsigned values. Example: cmp 1, -1 sets C, because -1 is
              // 0xFFFFFFFF unsigned, so JB is taken.
              cc.C = (src1 >= 0 && src2 < 0)
                   || (result < 0 && (src1 >= 0 || src2 < 0));
              return null;
            }
            public Object visit(IR.Arith a) throws IR.IRException {

              final int src1 = get(a.left).as_int();
              final int src2 = get(a.right).as_int();

              Value result;

              int result_int;
              switch (a.op) {
                // Java int arithmetic wraps silently.
                case ADD : result_int = (src1 + src2); break;
                case SUB : result_int = (src1  -  src2); break;
                case MUL : result_int = (src1 * src2); break;
                // Division by zero raises IRInterpException, not CheckedError, so it escapes
                // interpProgram instead of yielding result 1.
                case DIV : if (src2 == 0) { throw new IRInterpException("Division by zero"); }
                    // Java division truncates toward zero and the remainder takes the dividend's
                    // sign. Example: -7 / 2 = -3 and -7 % 2 = -1.
                    result_int = (src1 / src2); break;
                case MOD : if (src2 == 0) { throw new IRInterpException("Division by zero"); }
                    result_int = (src1 % src2); break;
                default: throw new Error("Impossible: undefined arithmetic op:" + a.op);
              }
              // Any type other than INT yields a location, which allows pointer arithmetic on
              // addresses.
              result = (a.type == IR.Type.INT ? new IntValue(result_int) : new LocValue(result_int));
              set(a.dest, result);
              return null;
            }
            /*
              Load: fetch the value of the given type from the store at the
              computed address into the destination.
              storeGet checks bounds, corrupt memory and the value's type.
            */
            public Object visit(IR.Load l) throws IR.IRException {
              int ptr = calc_address(l.addr);
              set(l.dest, storeGet(ptr, l.type));
              return null;
            }
            /*
              Store: write the source value of the given type into the store
              at the computed address. storeSet checks bounds and the value's type.
            */
            public Object visit(IR.Store inStore) throws IR.IRException {
              int ptr = calc_address(inStore.addr);
              Value v = get(inStore.src);
              storeSet(ptr, inStore.type, v);
              return null;
            }
            // Labels are resolved through the labels table, so a declaration does nothing when
            // executed.
            public Object visit(IR.LabelDec lbl) {
              return null;
            }
          }
        );
      // A null result from an instruction means fall through to the next one.
      pc = (new_pc == null) ? pc+1 : new_pc.intValue();
    }
  }

  /** interpProgram runs the program's _MAIN function and returns the value left in
   *  the return register, or 1 if a checked runtime error occurred.
   */
  static int interpProgram(IR.Program p) throws IR.IRException {

    // All global state is reset here, so repeated runs in one JVM start with an empty store and no
    // pending input.
    br = new BufferedReader(new InputStreamReader(System.in));
    // An empty tokenizer makes the first readToken fetch a line.
    st = new StringTokenizer("");
    store = new ArrayList<Value>();
    funcenv = new TreeMap<String, IR.Func>();

    // If two functions share a name, the later one replaces the earlier.
    for (IR.Func f: p.funcs) funcenv.put(f.name, f);
    IR.Func main = funcenv.get("_MAIN");
    if (main == null) throw new BadCode("No _MAIN function defined");
    if (main.formals.length > 0) throw new BadCode("_MAIN function must have no parameters");
    try {
      interpFunc(main.locals, main.code, main.labels, new TreeMap<String, Value>());
      // Returns whatever retreg holds when _MAIN ends. It must convert to int, so undefinedValue
      // raises BadCode.
      return retreg.as_int();
    } catch (CheckedError e) { return 1; }
  }

}
