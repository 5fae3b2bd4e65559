/*
 * Translates a normalized program tree into IR functions, one per function declaration plus a
 * `_MAIN` function for the program body. `gen(Program)` generates main first, then drains a
 * worklist of function declarations queued whenever a group of them is declared. Each
 * `gen_function` call resets the shared static state (temp, label and call counters, `freevars`,
 * `locals`, `code`), so functions are generated strictly one after another, never nested.
 * Expressions become IR source operands, lvalues become `Loc` objects that emit their own loads
 * and stores, and conditions compile to jumps to true and false labels. A closure is a heap block
 * with the code address at offset 0 and the captured variables after it, each aligned to its size;
 * this layout is computed in three places that must agree.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

//
// Translate the normalized AST representation of the UNNAMED program
// to the IR representation.
//

class IRGen {

    /**
     * Temps, labels and call numbers are counted from 0 again in every function, so these numbers
     * are only unique within one function's code.
     */
    static int nextTemp;
    static int nextLabel;
    static int nextCallNumber;
    /**
     * Free identifiers of the function being generated; `locOfName` scans them to decide whether a
     * name is read through `_CLOSURE` or from a named register.
     */
    static Ast.FreeId[] freevars;
    /**
     * Lists for the function being generated; `gen_function` replaces them with fresh lists and
     * hands the finished ones to its `IR.Func`.
     */
    static List<IR.Var> locals;
    static List<IR.Inst> code;

    /**
     * Worklist of function declarations waiting to be generated, filled by the FuncDecs visitor
     * and drained first-in first-out by `gen(Program)`.
     */
    static List<Ast.FuncDec> todo;

    /**
     * Booleans map to BOOL, integers to INT, and every other type (strings, arrays, records) to
     * PTR.
     */
    static IR.Type ir_type(Ast.TypeExp etype) {
	// assume Ast.has_pointer_type(etype)
	if (Ast.is_boolean_type(etype))
	    return IR.Type.BOOL;
	else if (Ast.is_integer_type(etype))
	    return IR.Type.INT;
	else // string, array, record
	    return IR.Type.PTR;
    }

    static int type_size(Ast.TypeExp etype) {
        return ir_type(etype).size;
    }

    /**
     * Rounds `n` up to a multiple of `align` by masking off the low bits, e.g. n=5, align=4 gives
     * (5+3)&~3 = 8, while n=8 stays 8.
     */
    static int roundup(int n, int align) { // align is a power of 2
        return (n + align - 1) & ~(align - 1);
    }

    /**
     * Walks the components in declaration order, aligning each one to its own size, and stops at
     * the named field. For a size-1 field followed by a size-8 field, the second one sits at
     * offset 8. If no name matches, the loop runs to the end and the result equals the record
     * length.
     */
    static int calc_field_byte_offset(Ast.RecordTypeDec dec, String name) {
        int next = 0;
        for (int i=0; i < dec.all_components.length; i++) {
            // has pointer type, so size == alignment
            int size = type_size(dec.all_components[i].type);
            // Alignment comes before the name test, so the returned offset is the aligned start of
            // the field.
            next = roundup(next, size);
            if (dec.all_components[i].name.equals(name))
                 break;
            next += size;
        }
        return next;
    }

    /**
     * Uses the same layout as `calc_field_byte_offset` and returns the end of the last field, with
     * no trailing padding; a record with no components has length 0.
     */
    static int calc_record_byte_length(Ast.RecordTypeDec dec) {
        int next = 0;
        for (int i=0; i < dec.all_components.length; i++) {
            // has pointer type, so size == alignment
            int size = type_size(dec.all_components[i].type);
            next = roundup(next, size) + size;
        }
        return next;
    }

    /**
     * Offset 0 holds the code pointer, and each free variable follows in `freeIds` order. The
     * FuncDecs visitor and `locOfName` rebuild these same offsets.
     */
    static int calc_closure_byte_length(Ast.FreeId[] freeIds) {
        int next = IR.Type.PTR.size; // address of the code
        for (Ast.FreeId var : freeIds) 
            {
                int size = type_size(var.type); // has pointer type
                next = roundup(next, size) + size;
            }
        return next;
    }

    // generate the IR program
    static IR.Program gen(Ast.Program prog) {
	// Main comes first, with no closure parameter and `hasResult` true, since `gen_function` puts
	// 0 in the return register for it.
	List<IR.Func> funcs = new ArrayList<IR.Func>();
	// The worklist is reset before main is generated, so any function group declared in the main
	// body is queued here.
	todo = new ArrayList<Ast.FuncDec>();
	// main program has no parameters and is not a function
	funcs.add(gen_function("_MAIN", new Ast.FreeId[0], new Ast.Param[0], prog.body, true, true));
	// must gen all the functions
	while (!todo.isEmpty()) {
            // Generating this function may queue more declarations nested inside it; the loop
            // keeps running until none remain.
            Ast.FuncDec dec = todo.remove(0);
	    Ast.FreeId[] freeIds = dec.freeIds;
	    Ast.Param[] formals = dec.formals;
            Ast.Block body = dec.body;
	    // The IR name `name_unique` matches the `FuncLit` stored in the closure by the FuncDecs
	    // visitor; functions of unit result type get `hasResult` false.
	    funcs.add(gen_function(dec.name + "_" + dec.unique,
		freeIds, formals, body, !Ast.is_unit_type(dec.resultType), false));
        }
	return new IR.Program(funcs);
    }

    /**
     * Builds one IR function: its parameters, then an entry label, the body, and a return label
     * that every return statement jumps to.
     */
    static IR.Func gen_function(String name,
        Ast.FreeId[] freeIds, Ast.Param[] formals, Ast.Block body,
        boolean hasResult, boolean isMain) {
        nextTemp = 0;
        nextLabel = 0;
        nextCallNumber = 0;
	// make the free variables of this function available while generating it
	freevars = freeIds;
	// The closure pointer comes first for ordinary functions, so formal i is argument i+1,
	// matching `genCall`, which puts the closure in argument 0.
	List<IR.Var> params = new ArrayList<IR.Var>();
	if (!isMain)
	    params.add(new IR.Var("_CLOSURE", IR.Type.PTR));
	for (Ast.Param param : formals)
	    params.add(new IR.Var(param.name + "_" + param.unique,
		ir_type(param.type)));
	locals = new ArrayList<IR.Var>();
	code = new ArrayList<IR.Inst>();
	// The entry label takes number 0 and the return label number 1, since the counter was just
	// reset.
	code.add(new IR.LabelDec(nextLabel++)); // entry label
	int lreturn = nextLabel++;
        // There is no enclosing loop yet, so -1 is passed as the exit label.
        gen(body, -1, lreturn); // -1 means block not syntactically in a loop
	// Return statements jump here after loading `RETREG`; for ordinary functions nothing follows,
	// so the function ends.
	code.add(new IR.LabelDec(lreturn)); // return label
	if (isMain) {
	    // Main always returns 0, and its exit label comes after that move.
	    code.add(new IR.Mov(IR.Type.INT, IR.ZERO, IR.RETREG));
	    code.add(new IR.LabelDec(nextLabel++)); // exit label
	}
	return new IR.Func(name, params, locals, code, hasResult);
    }

    /**
     * Items are generated in source order; a declaration's code is emitted where it appears among
     * the statements.
     */
    static void gen(Ast.Block block, int lexit, int lreturn) {
        for (Ast.BlockItem item : block.items)
            if (item instanceof Ast.Declaration)
                gen((Ast.Declaration) item);
            else if (item instanceof Ast.St)
                gen((Ast.St) item, lexit, lreturn);
    }

    /**
     * An `Ast.Error` raised while visiting is caught and ignored, so generation goes on with the
     * next block item.
     */
    static void gen(Ast.Declaration declaration) {
        try {
            class DeclarationVisitor implements Ast.DeclarationVisitor {
                /**
                 * The local is registered under `name_unique`, the same name `locOfName` produces,
                 * and the initializer's value is moved into that named register.
                 */
                public Object visit(Ast.VarDec dec) {
                    String name = dec.name + "_" + dec.unique;
                    locals.add(new IR.Var(name, ir_type(dec.type)));
                    IR.Source init = gen(dec.initializer);
                    code.add(new IR.Mov(ir_type(dec.type), init,
                      new IR.NamedReg(name)));
                    return null;
                }

                /**
                 * A constant is handled exactly like a variable: a local register initialized
                 * once.
                 */
                public Object visit(Ast.ConstDec dec) {
                    String name = dec.name + "_" + dec.unique;
                    locals.add(new IR.Var(name, ir_type(dec.type)));
                    IR.Source init = gen(dec.initializer);
                    code.add(new IR.Mov(ir_type(dec.type), init,
                      new IR.NamedReg(name)));
                    return null;
                }

                /**
                 * Two passes are used: the first allocates every closure in the group and binds
                 * its name, and the second fills them in. As a result, functions in the same group
                 * can capture one another's closure pointers, because all the names hold valid
                 * pointers before any free variable is copied.
                 */
                public Object visit(Ast.FuncDecs decs) {
                    for (int i=0; i<decs.decs.length; i++) {
                        Ast.FuncDec dec = decs.decs[i];
                        String name = dec.name + "_" + dec.unique;
                        // The body is generated later by `gen(Program)`; only closure setup is
                        // emitted here.
                        todo.add(dec);
                        locals.add(new IR.Var(name, IR.Type.PTR));
                        // allocate closure
                        code.add(new IR.Mov(IR.Type.INT,
			  new IR.IntLit(calc_closure_byte_length(dec.freeIds)),
			  new IR.CallerArgReg(nextCallNumber, 0)));
                        // The argument move, the `alloc` call and the result read share one call
                        // number; the counter advances only after the return register is read.
                        code.add(new IR.Calls("alloc", nextCallNumber, 1, true));
                        code.add(new IR.Mov(IR.Type.PTR,
                          new IR.CallerRetReg(nextCallNumber++),
                          new IR.NamedReg(name)));
                    }
                    for (int i=0; i<decs.decs.length; i++) {
                        Ast.FuncDec dec = decs.decs[i];
                        String name = dec.name + "_" + dec.unique;
                        // initialize closure
			IR.NamedReg closure = new IR.NamedReg(name);
                        // Offset 0 of the closure holds the code address, which `genCall` loads
                        // before calling.
                        code.add(new IR.Store(IR.Type.PTR,
                          new IR.FuncLit(name), new IR.Addr(closure)));
			// Offsets are rebuilt the same way as in `calc_closure_byte_length` and `locOfName`,
			// starting just past the code pointer.
			int next = IR.Type.PTR.size;
                        for (Ast.FreeId var : dec.freeIds) 
                            {
                                int size = type_size(var.type); // has pointer type
				next = roundup(next, size);
                                // `locOfName` resolves the captured name in the enclosing
                                // function, so a variable that is itself free there is loaded from
                                // the enclosing `_CLOSURE`.
                                IR.Source varval =
				  adjustTemp(locOfName(var.type, var.name, var.unique).gen_get());
				code.add(new IR.Store(ir_type(var.type),
				  varval, new IR.Addr(closure, next)));
				next += size;
                            }
                    }
                    return null;
                }
            }
            declaration.accept(new DeclarationVisitor());
        }
        catch (Ast.Error ex) {
            ;
        }
    }

    /**
     * Emits code for one statement; `lexit` is the exit label of the innermost enclosing loop, and
     * `lreturn` is the function's return label.
     */
    static void gen(Ast.St st, int lexit, int lreturn) {
       try {
            class StVisitor implements Ast.StVisitor {
                public Object visit(Ast.AssignSt st) {
                    // The target's location, including any address arithmetic or checks, is
                    // emitted before the right-hand side is evaluated.
                    Loc loc = gen(st.lhs);
                    loc.gen_set(gen(st.rhs));
                    return null;
                }

                public Object visit(Ast.CallSt st) {
		    genCall(st.func, st.args, false);
                    return null;
                }

                public Object visit(Ast.ReadSt st) {
                    // All target locations are computed first; then each target gets its own
                    // `read_int` call, whose result is stored into it.
                    Loc[] locs = new Loc[st.targets.length];
                    for (int i=0; i<st.targets.length; i++)
                        locs[i] = gen(st.targets[i]);
                    for (int i=0; i<st.targets.length; i++) {
                      code.add(new IR.Calls("read_int",
			nextCallNumber, 0, true));
                      locs[i].gen_set(new IR.CallerRetReg(nextCallNumber++));
		    }
                    return null;
                }

                public Object visit(Ast.WriteSt st) {
                    // Each value is moved into argument 0 of a call to the writer chosen by its
                    // static type; one `write_newline` call follows all the values.
                    for (int i=0; i<st.exps.length; i++) {
                        IR.Source value = gen(st.exps[i]);
                        String func = Ast.is_string_type(st.exps[i].type) ?
			  "write_string" :
                          Ast.is_boolean_type(st.exps[i].type) ? "write_bool" :
                          Ast.is_integer_type(st.exps[i].type) ? "write_int" :
                          "bogus";
		        code.add(new IR.Mov(ir_type(st.exps[i].type), value,
			  new IR.CallerArgReg(nextCallNumber, 0)));
                        code.add(new IR.Calls(func, nextCallNumber++, 1, false));
                    }
                    code.add(new IR.Calls("write_newline", nextCallNumber++, 0, false));
                    return null;
                }

                /**
                 * The test compiles to jumps. The true branch jumps over the false branch to
                 * `lenclose`, and `lexit`/`lreturn` pass through so exit and return inside either
                 * branch still work.
                 */
                public Object visit(Ast.IfSt st) {
                    int ltrue = nextLabel++;
		    int lfalse = nextLabel++;
		    int lenclose = nextLabel++;
                    gen(st.test, ltrue, lfalse);
                    code.add(new IR.LabelDec(ltrue));
                    gen(st.ifTrue, lexit, lreturn);
                    code.add(IR.jumpAlways(lenclose));
                    code.add(new IR.LabelDec(lfalse));
                    gen(st.ifFalse, lexit, lreturn);
		    code.add(new IR.LabelDec(lenclose));
                    return null;
                }

                /**
                 * The guard is re-evaluated at the top on every iteration; `lafter` serves as both
                 * the false target of the test and the body's exit label.
                 */
                public Object visit(Ast.WhileSt st) {
                    int lguard = nextLabel++;
		    int lbody = nextLabel++;
		    int lafter = nextLabel++;
                    code.add(new IR.LabelDec(lguard));
                    gen(st.test, lbody, lafter);
                    code.add(new IR.LabelDec(lbody));
                    gen(st.body, lafter, lreturn);
		    code.add(IR.jumpAlways(lguard));
		    code.add(new IR.LabelDec(lafter));
                    return null;
                }

                /**
                 * Without a test, the loop is left only by an exit (jump to `lafter`) or a return.
                 */
                public Object visit(Ast.LoopSt st) {
		    int lstart = nextLabel++;
		    int lafter = nextLabel++;
                    code.add(new IR.LabelDec(lstart));
                    gen(st.body, lafter, lreturn);
		    code.add(IR.jumpAlways(lstart));
		    code.add(new IR.LabelDec(lafter));
                    return null;
                }

                /**
                 * Start, stop and step are each evaluated once before the loop. The body runs
                 * while index <= stop: start 1, stop 3, step 1 runs for 1, 2, 3, then 4 > 3 jumps
                 * to `lend`. An exit in the body also jumps to `lend`.
                 */
                public Object visit(Ast.ForSt st) {
                    Loc loc = gen(st.loopIndex);
                    IR.Source start = gen(st.start);
                    IR.Source stop  = gen(st.stop);
                    IR.Source step  = gen(st.step);
		    int lguard = nextLabel++;
		    int lend = nextLabel++;
		    loc.gen_set(start); // i := start
                    code.add(new IR.LabelDec(lguard));
		    // The index is read again at each guard test, so assignments to it in the body affect
		    // the test.
		    code.add(new IR.Cmp(IR.Type.INT, adjustTemp(loc.gen_get()), stop));
		    code.add(new IR.Jump(IR.Condition.G, lend)); // i > stop => end
                    gen(st.body, lend, lreturn);
		    // After the body, the index is re-read, step is added into a fresh temp, and the sum
		    // is stored back before jumping to the guard.
		    IR.Source loopvar = adjustTemp(loc.gen_get());
		    IR.TempReg res = new IR.TempReg(nextTemp++);
		    code.add(new IR.Arith(IR.Type.INT, IR.ArithOp.ADD,
		      loopvar, step, res)); // i := i + step
		    loc.gen_set(res);
		    code.add(IR.jumpAlways(lguard)); // unconditional jump to guard
		    code.add(new IR.LabelDec(lend));
                    return null;
                }

                /**
                 * Jumps to the exit label handed down by the innermost enclosing while, loop or
                 * for statement.
                 */
                public Object visit(Ast.ExitSt st) {
                    code.add(IR.jumpAlways(lexit));
                    return null;
                }

                /**
                 * A value, if present, is moved into `RETREG` with its own IR type before the jump
                 * to the function's return label.
                 */
                public Object visit(Ast.ReturnSt st) {
		    if (st.returnValue != null) {
			IR.Source value = gen(st.returnValue);
			code.add(new IR.Mov(ir_type(st.returnValue.type), value, IR.RETREG));
		    }
                    code.add(IR.jumpAlways(lreturn));
                    return null;
                }

                public Object visit(Ast.BlockSt st) {
                    gen(st.body, lexit, lreturn);
                    return null;
                }
            }
            st.accept(new StVisitor());
        }
        catch (Ast.Error ex) {
            ;
        }
    }

    /**
     * Calls through a closure and returns this call's number, so the caller can read
     * `CallerRetReg(n)`. The function expression must yield a register, since it is cast to
     * `SourceReg`.
     */
    static int genCall(Ast.Exp func, Ast.Exp[] args, boolean hasResult) {
	IR.SourceReg functionExp = (IR.SourceReg) gen(func);
	IR.Source[] values = new IR.Source[args.length];
	for (int i=0; i<args.length; i++)
	    values[i] = gen(args[i]);
	// Every argument is evaluated before any is moved into this call's argument registers, so
	// calls nested inside an argument expression finish before this call's setup starts.
	for (int i=args.length-1; i>=0; i--)
	    code.add(new IR.Mov(ir_type(args[i].type), values[i],
	      new IR.CallerArgReg(nextCallNumber, i+1)));
	code.add(new IR.Mov(IR.Type.PTR, functionExp,
	  new IR.CallerArgReg(nextCallNumber, 0))); // put closure pointer in arg 0
	IR.TempReg addr = new IR.TempReg(nextTemp++);
	// Loads the code address from offset 0 of the closure, where the FuncDecs visitor stored it.
	code.add(new IR.Load(IR.Type.PTR, new IR.Addr(functionExp), addr)); // get function address
	code.add(new IR.Call(addr, nextCallNumber, args.length + 1, hasResult));
	// The number is returned before the increment takes effect, so it is the number used by the
	// moves and the call above.
	return nextCallNumber++;
    }

    /**
     * Maps comparison operators to jump conditions; any other operator gives null, which the jump
     * generator rejects with an Error.
     */
    static IR.Condition genCondition(Ast.BinOp binOp) {
	switch (binOp) {
	case LT: return IR.Condition.L;
	case LEQ: return IR.Condition.LE;
	case GT: return IR.Condition.G;
	case GEQ: return IR.Condition.GE;
	case EQ: return IR.Condition.E;
	case NEQ: return IR.Condition.NE;
	default: return null;
	}
    }

    /**
     * Returns null for non-arithmetic operators; the BinOpExp visitor uses that null to choose the
     * boolean path.
     */
    static IR.ArithOp genArithOp(Ast.BinOp binOp) {
	switch (binOp) {
	case PLUS: return IR.ArithOp.ADD;
	case MINUS: return IR.ArithOp.SUB;
	case TIMES: return IR.ArithOp.MUL;
	case DIV: return IR.ArithOp.DIV;
	case MOD: return IR.ArithOp.MOD;
	default: return null;
	}
    }

    /**
     * Returns the operand that holds the expression's value: a literal, a named register, or a
     * fresh temp. It returns null if an `Ast.Error` interrupts the visit.
     */
    static IR.Source gen(Ast.Exp exp) {
	IR.Source answer = null;
        try {
            class ExpVisitor implements Ast.ExpVisitor {
                /**
                 * Arithmetic operators produce INT arithmetic into a fresh temp; comparisons and
                 * logical operators compile to jumps, and `genBooleanValue` turns those jumps into
                 * a BOOL value.
                 */
                public Object visit(Ast.BinOpExp exp) {
		     IR.ArithOp arithOp = genArithOp(exp.binOp);
		     if (arithOp != null) {
			IR.Source left = gen(exp.left);
			IR.Source right = gen(exp.right);
			IR.TempReg result = new IR.TempReg(nextTemp++);
			code.add(new IR.Arith(IR.Type.INT, arithOp, left, right, result));
			return result;
		     } else {
			// boolean value
			int lfalse = nextLabel++;
			int ltrue = nextLabel++;
			gen(exp, ltrue, lfalse);
			return genBooleanValue(ltrue, lfalse);
                     }
		}

                public Object visit(Ast.UnOpExp exp) {
		    switch (exp.unOp) {
		    // Negation is computed as 0 - operand.
		    case UMINUS: {
			IR.Source arg = gen(exp.operand);
			IR.TempReg result = new IR.TempReg(nextTemp++);
			code.add(new IR.Arith(IR.Type.INT, IR.ArithOp.SUB,
			  IR.ZERO, arg, result));
			return result;
		     }
		     // The whole NOT expression is handed to the jump generator, which swaps the true and
		     // false targets.
		     case NOT: {
			// boolean value
			int ltrue = nextLabel++;
			int lfalse = nextLabel++;
			gen(exp, ltrue, lfalse);
			return genBooleanValue(ltrue, lfalse);
		     }
		     default: assert(false); return null;
		     }
                }

                /**
                 * For a memory location this emits a load into a new temp; a register or literal
                 * is returned without any new code.
                 */
                public Object visit(Ast.LvalExp exp) {
                    return gen(exp.lval).gen_get();
                }

                /**
                 * The result is copied out of the call's return register into a fresh temp
                 * immediately after the call.
                 */
                public Object visit(Ast.CallExp exp) {
		    int n = genCall(exp.func, exp.args, true);
		    IR.TempReg result = new IR.TempReg(nextTemp++);
		    code.add(new IR.Mov(ir_type(exp.type), new IR.CallerRetReg(n), result));
		    return result;
                }

                /**
                 * The allocation holds a header of `vsize` bytes followed by the elements. `vsize`
                 * is the larger of the element size and the INT size, so the elements stay
                 * aligned, and the length sits in the INT just before the first element.
                 */
                public Object visit(Ast.ArrayExp exp) {
		    IR.Type etype = ir_type(exp.etype);
		    int esize = etype.size;
		    int vsize = esize > IR.Type.INT.size ? esize : IR.Type.INT.size;
		    // header size for storing array length for bounds checking

		    IR.Source[] counts = new IR.Source[exp.initializers.length];
		    IR.Source[] values = new IR.Source[exp.initializers.length];
		    // Negative counts become 0: a literal is replaced at compile time, and any other count
		    // gets a runtime compare that clears it when it is below zero. For example, a count of
		    // -3 yields no elements.
		    for (int i=0; i<exp.initializers.length; i++) {
			counts[i] = gen(exp.initializers[i].count);
			if (counts[i] instanceof IR.IntLit) {
			    if (((IR.IntLit) counts[i]).i < 0)
				counts[i] = IR.ZERO;
			} else {
			    int lpos = nextLabel++;
			    IR.TempReg count = new IR.TempReg(nextTemp++);
			    code.add(new IR.Mov(IR.Type.INT, counts[i], count));
			    code.add(new IR.Cmp(IR.Type.INT, count, IR.ZERO));
			    code.add(new IR.Jump(IR.Condition.GE, lpos));
			    code.add(new IR.Mov(IR.Type.INT, IR.ZERO, count));
			    code.add(new IR.LabelDec(lpos));
			    counts[i] = count;
			}
			// Each initializer value is evaluated once, and that single operand is stored into
			// every one of its slots.
			values[i] = gen(exp.initializers[i].value);
		    }

		    IR.TempReg nelements = new IR.TempReg(nextTemp++);
		    code.add(new IR.Mov(IR.Type.INT, IR.ZERO, nelements));
		    for (int i=0; i<exp.initializers.length; i++) {
			code.add(new IR.Arith(IR.Type.INT, IR.ArithOp.ADD,
			  nelements, counts[i], nelements));
                    }

		    // Byte size is elements * esize + vsize; for example, counts 2 and 3 give 5 elements,
		    // so 5*esize+vsize bytes are allocated.
		    IR.TempReg nbytes = new IR.TempReg(nextTemp++);
		    code.add(new IR.Arith(IR.Type.INT, IR.ArithOp.MUL,
		      nelements, new IR.IntLit(esize), nbytes));
		    code.add(new IR.Arith(IR.Type.INT, IR.ArithOp.ADD,
		      nbytes, new IR.IntLit(vsize), nbytes));
		    code.add(new IR.Mov(IR.Type.INT, nbytes, new IR.CallerArgReg(nextCallNumber, 0)));
		    code.add(new IR.Calls("alloc", nextCallNumber, 1, true));
		    IR.TempReg base = new IR.TempReg(nextTemp++);
		    code.add(new IR.Mov(IR.Type.PTR, new IR.CallerRetReg(nextCallNumber++), base));
		    // `base` is moved past the header, so the returned pointer addresses element 0.
		    code.add(new IR.Arith(IR.Type.PTR, IR.ArithOp.ADD, base, new IR.IntLit(vsize), base));

		    // The length is stored at `base` minus the INT size, which is where the bounds check
		    // in `ArrayDerefLvalue` loads it from.
		    code.add(new IR.Store(IR.Type.INT, nelements, new IR.Addr(base, -IR.Type.INT.size)));

		    // `cursor` walks the elements in order. For each initializer, `nelements` is reused as
		    // scratch to hold count*esize, and `end` marks where that run stops.
		    IR.TempReg cursor = new IR.TempReg(nextTemp++);
		    code.add(new IR.Mov(IR.Type.PTR, base, cursor));
		    for (int i=0; i<exp.initializers.length; i++) {
			code.add(new IR.Arith(IR.Type.INT, IR.ArithOp.MUL,
			  counts[i], new IR.IntLit(esize), nelements));
			IR.TempReg end = new IR.TempReg(nextTemp++);
			code.add(new IR.Arith(IR.Type.PTR, IR.ArithOp.ADD, cursor, nelements, end));
			int ltest = nextLabel++;
			int lbody = nextLabel++;
		        // The test is placed after the body and reached first, so a count of 0 stores
		        // nothing.
		        code.add(IR.jumpAlways(ltest));
                        code.add(new IR.LabelDec(lbody));
			code.add(new IR.Store(etype, values[i], new IR.Addr(cursor)));
			code.add(new IR.Arith(IR.Type.PTR, IR.ArithOp.ADD, cursor, new IR.IntLit(esize), cursor));
                        code.add(new IR.LabelDec(ltest));
		        code.add(new IR.Cmp(IR.Type.PTR, cursor, end));
		        code.add(new IR.Jump(IR.Condition.L, lbody));
		    }

		    return base;
                }

                /**
                 * The record is allocated at its full computed length, and each initializer is
                 * then evaluated and stored at its field offset, in initializer order.
                 */
                public Object visit(Ast.RecordExp exp) {
		    code.add(new IR.Mov(IR.Type.INT,
		      new IR.IntLit(calc_record_byte_length(exp.typeDec)),
		      new IR.CallerArgReg(nextCallNumber, 0)));
                    code.add(new IR.Calls("alloc", nextCallNumber, 1, true));
                    IR.TempReg result = new IR.TempReg(nextTemp++);
                    code.add(new IR.Mov(IR.Type.PTR,
		      new IR.CallerRetReg(nextCallNumber++), result));
                    for (int i=0; i<exp.initializers.length; i++) {
                        IR.Source value = gen(exp.initializers[i].value);
                        code.add(new IR.Store(ir_type(exp.initializers[i].type),
			  value, new IR.Addr(result,
			  calc_field_byte_offset(exp.typeDec, exp.initializers[i].name))));
                    }
                    return result;
                }

                public Object visit(Ast.IntLitExp exp) {
                    return new IR.IntLit(exp.lit);
                }

                public Object visit(Ast.RealLitExp exp) {
                    assert (false);
		    return null;
                }

                /**
                 * String literals are passed on as literal operands, without emitting any code.
                 */
                public Object visit(Ast.StringLitExp exp) {
                    return new IR.StringLit(exp.lit);
                }
            }
            answer = (IR.Source) exp.accept(new ExpVisitor());
        }
        catch (Ast.Error ex) {
            ;
        }
        return answer;
    }

    /**
     * Emits code that jumps to `ltrue` if the expression is true and to `lfalse` otherwise. AND is
     * short-circuit: a false left operand goes straight to `lfalse`, and a true one continues at
     * `lmid` to test the right operand.
     */
    static void gen(Ast.Exp exp, int ltrue, int lfalse) {
	if (exp instanceof Ast.BinOpExp) {
	    Ast.BinOpExp boexp = (Ast.BinOpExp) exp;
	    if (boexp.binOp == Ast.BinOp.AND) {
	        int lmid = nextLabel++;
	        gen(boexp.left,  lmid,   lfalse);
	        code.add(new IR.LabelDec(lmid));
	        gen(boexp.right, ltrue, lfalse);
	    } else if (boexp.binOp == Ast.BinOp.OR) {
	        // For OR, a true left operand goes straight to `ltrue`; only a false one falls through
	        // to `lmid` to test the right operand.
	        int lmid = nextLabel++;
	        gen(boexp.left,  ltrue, lmid);
	        code.add(new IR.LabelDec(lmid));
	        gen(boexp.right, ltrue, lfalse);
	    } else {
                // The comparison uses the left operand's IR type, jumping on the condition to
                // `ltrue` and otherwise to `lfalse`.
                IR.Condition condition = genCondition(boexp.binOp);
		if (condition == null)
		    throw new Error("impossible gen boolean binop");
		IR.Source left = gen(boexp.left);
		IR.Source right = gen(boexp.right);
		code.add(new IR.Cmp(ir_type(boexp.left.type), left, right));
		code.add(new IR.Jump(condition, ltrue));
		code.add(IR.jumpAlways(lfalse));
	    }
	} else if (exp instanceof Ast.UnOpExp) {
	    Ast.UnOpExp uoexp = (Ast.UnOpExp) exp;
	    // NOT emits no code of its own; it just swaps the two targets for its operand.
	    if (uoexp.unOp == Ast.UnOp.NOT)
		gen(uoexp.operand, lfalse, ltrue);
	} else {
	    // may be able to optimize, but this is correct
	    IR.Source value = gen(exp);
	    code.add(new IR.Cmp(IR.Type.BOOL, value, IR.FALSE));
	    code.add(new IR.Jump(IR.Condition.E, lfalse));
	    code.add(IR.jumpAlways(ltrue));
	}
    }

    /**
     * Expects jumps to `ltrue` and `lfalse` to have been emitted already, with neither label yet
     * placed. It places both labels here, each loading its constant into one shared temp, and they
     * meet at `lend`.
     */
    static IR.Source genBooleanValue(int ltrue, int lfalse) {
	// do not need enclosing f := true and f := false.
	// need another temporary register conditionally loaded
	// with the true or false value
	IR.TempReg result = new IR.TempReg(nextTemp++);
	int lend = nextLabel++;
	code.add(new IR.LabelDec(lfalse));
	code.add(new IR.Mov(IR.Type.BOOL, IR.FALSE, result));
	code.add(IR.jumpAlways(lend));
	code.add(new IR.LabelDec(ltrue));
	code.add(new IR.Mov(IR.Type.BOOL, IR.TRUE, result));
	code.add(new IR.LabelDec(lend));
	return result;
    }

    /**
     * Describes where an lvalue lives: `gen_get` yields an operand holding the current value,
     * emitting code if needed, and `gen_set` emits a write; `type` is the IR type of the value.
     */
    static abstract class Loc {
	IR.Type type;
	abstract IR.Source gen_get();
	abstract void gen_set(IR.Source value);
    }

    /**
     * A memory slot. Every `gen_get` emits a new load into a fresh temp, so a value read before a
     * store is not updated by that store.
     */
    static class AddrLoc extends Loc {
	IR.Addr addr; // store value here
	AddrLoc(IR.Type type, IR.Addr addr) {
	    this.type = type;
	    this.addr = addr;
	}
	IR.Source gen_get() {
	    IR.TempReg result = new IR.TempReg(nextTemp++);
	    code.add(new IR.Load(this.type, this.addr, result));
	    return result;
	}
	void gen_set(IR.Source value) {
	    code.add(new IR.Store(this.type, value, this.addr));
	}
    }

    /**
     * A named register: reading emits nothing and returns the register itself, while writing emits
     * a move.
     */
    static class RegLoc extends Loc {
	IR.SourceDestReg reg; // store value here
	RegLoc(IR.Type type, IR.SourceDestReg reg) {
	    this.type = type;
	    this.reg = reg;
	}
	IR.Source gen_get() {
	    return this.reg;
	}
	void gen_set(IR.Source value) {
	    code.add(new IR.Mov(this.type, value, this.reg));
	}
    }

    /**
     * Used for the built-in names true, false and nil; writing to one throws an Error.
     */
    static class LitLoc extends Loc {
	IR.Source value; // fixed
	LitLoc(IR.Type type, IR.Source value) {
	    this.type = type;
	    this.value = value;
	}
	IR.Source gen_get() {
	    return this.value;
	}
	void gen_set(IR.Source value) {
	    throw new Error("impossible LitLoc gen_set");
	}
    }

    /**
     * A name is free only if both its name and its unique number match an entry. Free names get an
     * address at their closure offset from `_CLOSURE`, computed with the same layout as
     * `calc_closure_byte_length`. All other names map to the register `name_unique`, which is how
     * locals and parameters are named.
     */
    static Loc locOfName(Ast.TypeExp type, String name, int unique) {
	// assume that it is free if it appears anywhere in freevars
	int next = IR.Type.PTR.size;
	for (Ast.FreeId var : freevars) {
	    int size = type_size(var.type); // has pointer type
	    int actual_next = roundup(next, size);
	    if (name.equals(var.name) && unique == var.unique)
		return new AddrLoc(ir_type(var.type),
		  new IR.Addr(new IR.NamedReg("_CLOSURE"), actual_next));
	    next = actual_next + size;
	}
	return new RegLoc(ir_type(type), new IR.NamedReg(name + "_" + unique));
    }

    /**
     * A temp numbered above `nextTemp` is replaced by `TempReg(nextTemp)` without advancing the
     * counter; every other operand is returned unchanged.
     */
    static IR.Source adjustTemp(IR.Source src) {
	// adjust a temp register to next avalaible temp
	// when weird order of operations results in copies of values
	if (src instanceof IR.TempReg &&
	    ((IR.TempReg) src).number > nextTemp)
	    src = new IR.TempReg(nextTemp);
	return src;
    }

    /**
     * Emits any address arithmetic and checks needed to reach the lvalue, then returns its
     * location; it returns null if an `Ast.Error` interrupts the visit.
     */
    static Loc gen(Ast.Lvalue lval) {
	Loc answer = null;
        try {
            class LvalueVisitor implements Ast.LvalueVisitor {
                // determine Lval location from the AST and emit code to calculate index
                public Object visit(Ast.VarLvalue lval) {
                    // check for built-in id's
                    if (lval.name.equals("true"))
                        return new LitLoc(IR.Type.BOOL, IR.TRUE);
                    else if (lval.name.equals("false"))
                        return new LitLoc(IR.Type.BOOL, IR.FALSE);
                    else if (lval.name.equals("nil"))
                        return new LitLoc(IR.Type.PTR, IR.NIL);
                    else
		        // not built-in id so must be local or free
			return locOfName(lval.type, lval.name, lval.unique);
                }

                /**
                 * The array pointer and the index are evaluated first. The length is then loaded
                 * from just before element 0, and `bounds_error` is called unless the index
                 * compares B against that length. The element address is array + index * element
                 * size.
                 */
                public Object visit(Ast.ArrayDerefLvalue lval) {
                    // eval array pointer part
                    IR.SourceReg array = (IR.SourceReg) gen(lval.array).gen_get();
		    IR.Source index = gen(lval.index);
                    // insert bounds checking
		    IR.TempReg size = new IR.TempReg(nextTemp++);
		    code.add(new IR.Load(IR.Type.INT,
		      new IR.Addr(array, -IR.Type.INT.size), size));
		    code.add(new IR.Cmp(IR.Type.INT, index, size));
		    int lokay = nextLabel++;
		    code.add(new IR.Jump(IR.Condition.B, lokay));
		    code.add(new IR.Calls("bounds_error", nextCallNumber++, 0, false));
		    code.add(new IR.LabelDec(lokay));
		    IR.TempReg offset = new IR.TempReg(nextTemp++);
                    code.add(new IR.Arith(IR.Type.INT, IR.ArithOp.MUL,
		      index, new IR.IntLit(type_size(lval.type)), offset));
		    IR.TempReg address = new IR.TempReg(nextTemp++);
		    code.add(new IR.Arith(IR.Type.PTR, IR.ArithOp.ADD, array, offset, address));
		    return new AddrLoc(ir_type(lval.type), new IR.Addr(address));
	        }

                /**
                 * `nil_pointer` is called when the record pointer equals NIL. The field's address
                 * is the pointer plus the offset from the record declaration's layout.
                 */
                public Object visit(Ast.RecordDerefLvalue lval) {
                    // check for nil pointer
                    IR.SourceReg record = (IR.SourceReg) gen(lval.record).gen_get();
		    int lokay = nextLabel++;
		    code.add(new IR.Cmp(IR.Type.PTR, record, IR.NIL));
		    code.add(new IR.Jump(IR.Condition.NE, lokay));
		    code.add(new IR.Calls("nil_pointer", nextCallNumber++, 0, false));
		    code.add(new IR.LabelDec(lokay));
                    return new AddrLoc(ir_type(lval.type), new IR.Addr(record,
		      calc_field_byte_offset(lval.typeDec, lval.name)));
                }
            }
            answer = (Loc) lval.accept(new LvalueVisitor());
        }
        catch (Ast.Error ex) {
            ;
        }
        return answer;
    }
}
