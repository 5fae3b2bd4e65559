/*
 * Checks the scope and type rules in one recursive walk over the tree and writes the results into
 * its nodes. The walk keeps its state in static fields. scope is the innermost block's names and
 * record types, linked to the enclosing blocks. funcs and frees are parallel stacks: the functions
 * being checked and the free ids each has gathered. inLoop says whether exit is allowed, and
 * nextUnique numbers declarations. check(Program) resets all of this, so it must be the entry
 * point. The first broken rule ends the walk with a CheckError carrying its message.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

//
// Check the scope and type rules of an UNNAMED program and fill in the
// normalized tree that IRGen reads: unique numbers, types with their names
// resolved, record declarations and the free ids of functions.
//

class Check {

    static class CheckError extends Ast.Error {
        CheckError(String msg) { super(msg); }
    }

    /**
     * A single shared instance is enough for each simple type, because equal compares those by
     * class.
     */
    static final Ast.TypeExp INT = new Ast.IntTypeExp(), BOOL = new Ast.BoolTypeExp(),
        STRING = new Ast.StringTypeExp(), NIL = new Ast.NilTypeExp();

    /**
     * A declared name. depth counts the functions around its declaration (a parameter is inside
     * its function): 0 in the main program, -1 for true, false and nil.
     */
    static class Entry {
        int unique, depth;
        Ast.TypeExp type;
        boolean assignable; // vars and params
        Entry(int unique, int depth, Ast.TypeExp type, boolean assignable) {
            this.unique = unique; this.depth = depth; this.type = type; this.assignable = assignable;
        }
    }

    /**
     * One block's names; types have their own namespace.
     */
    static class Scope {
        Scope up;
        /**
         * Lookups walk outward through up, so an inner declaration hides an outer one with the
         * same name. A second declaration in the same block replaces the first entry.
         */
        Map<String, Entry> names = new HashMap<String, Entry>();
        Map<String, Ast.RecordTypeDec> types = new HashMap<String, Ast.RecordTypeDec>();
        Scope(Scope up) { this.up = up; }
    }

    static Scope scope;
    /**
     * Restarts at 0 for each program; true, false and nil also carry unique 0.
     */
    static int nextUnique;
    static List<Ast.FuncDec> funcs; // the functions being checked, outermost first
    static List<Map<String, Ast.FreeId>> frees; // their free ids so far, keyed by name_unique
    static boolean inLoop; // inside a while, loop or for of the current function body

    static void check(Ast.Program prog) throws CheckError {
        // Resetting every static field lets check run again on another program without state left
        // over from the last one.
        scope = new Scope(null);
        nextUnique = 0;
        funcs = new ArrayList<Ast.FuncDec>();
        frees = new ArrayList<Map<String, Ast.FreeId>>();
        inLoop = false;
        // Depth -1 fails the depth >= 0 test when a name is used, so these names never become free
        // ids of a function.
        scope.names.put("true", new Entry(0, -1, BOOL, false));
        scope.names.put("false", new Entry(0, -1, BOOL, false));
        scope.names.put("nil", new Entry(0, -1, NIL, false));
        try {
            check(prog.body);
        }
        catch (Ast.Error ex) {
            throw (CheckError) ex; // the only kind thrown
        }
    }

    static void require(boolean ok, String msg) throws CheckError {
        if (!ok)
            throw new CheckError(msg);
    }

    /**
     * Searches the innermost scope first and returns null when no scope declares the name; callers
     * pass the result to require before using it.
     */
    static Entry lookup(String name) {
        for (Scope s = scope; s != null; s = s.up)
            if (s.names.containsKey(name))
                return s.names.get(name);
        return null;
    }

    static int declare(String name, Ast.TypeExp type, boolean assignable) {
        // The depth stored is the number of functions being checked: 0 in the main program and 1
        // directly inside a top-level function. Parameters are declared after their function is
        // pushed onto funcs, so they get the depth of its body.
        int unique = nextUnique++;
        scope.names.put(name, new Entry(unique, funcs.size(), type, assignable));
        return unique;
    }

    /**
     * Resolves the record type names in type (in place) and makes an absent function result unit.
     */
    static Ast.TypeExp resolve(Ast.TypeExp type) throws CheckError {
        // The loop stops as soon as dec is set, so a type that is already resolved keeps its first
        // declaration. An unresolved name binds to the innermost record type declaration with that
        // name.
        if (type instanceof Ast.RecordTypeExp r) {
            for (Scope s = scope; s != null && r.dec == null; s = s.up)
                r.dec = s.types.get(r.name);
            require(r.dec != null, "undeclared type " + r.name);
        } else if (type instanceof Ast.ArrayTypeExp a)
            resolve(a.etype);
        else if (type instanceof Ast.FuncTypeExp f) {
            for (Ast.TypeExp p : f.params)
                resolve(p);
            // The unit node is stored in the tree, so later reads of f.result, including those by
            // equal, see unit and never null.
            if (f.result == null)
                f.result = new Ast.UnitTypeExp();
            resolve(f.result);
        }
        return type;
    }

    /**
     * Arrays and functions are equal by structure, records by declaration.
     */
    static boolean equal(Ast.TypeExp a, Ast.TypeExp b) {
        // Pairs of different kinds fall through to the class test at the end and compare unequal.
        if (a instanceof Ast.ArrayTypeExp x && b instanceof Ast.ArrayTypeExp y)
            return equal(x.etype, y.etype);
        if (a instanceof Ast.RecordTypeExp x && b instanceof Ast.RecordTypeExp y)
            return x.dec == y.dec;
        if (a instanceof Ast.FuncTypeExp x && b instanceof Ast.FuncTypeExp y) {
            if (x.params.length != y.params.length || !equal(x.result, y.result))
                return false;
            for (int i=0; i<x.params.length; i++)
                if (!equal(x.params[i], y.params[i]))
                    return false;
            return true;
        }
        // For int, bool, string, unit and nil the class is the whole type, so equal instances of
        // one class match.
        return a.getClass() == b.getClass();
    }

    static boolean fits(Ast.TypeExp u, Ast.TypeExp t) {
        // The rule is one-way: nil fits a record or an array, but a record or an array does not
        // fit nil. EQ and NEQ therefore try both directions.
        return equal(u, t) || u instanceof Ast.NilTypeExp &&
            (t instanceof Ast.RecordTypeExp || t instanceof Ast.ArrayTypeExp);
    }

    static Ast.Component field(Ast.RecordTypeDec dec, String name) {
        // Linear search by name; returns null when the record has no such field.
        for (Ast.Component c : dec.all_components)
            if (c.name.equals(name))
                return c;
        return null;
    }

    static void check(Ast.Block block) throws Ast.Error {
        // The block gets a new scope that is dropped at the end, so its names and record types are
        // not visible after it.
        Scope saved = scope;
        scope = new Scope(saved);
        for (Ast.BlockItem item : block.items)
            if (item instanceof Ast.Declaration)
                check((Ast.Declaration) item);
            else if (item instanceof Ast.St)
                check((Ast.St) item);
            else if (item instanceof Ast.RecordTypeDec dec) {
                scope.types.put(dec.name, dec); // visible in its own field types
                for (Ast.Component c : dec.components)
                    resolve(c.type);
                // all_components is given the components array itself; field and the record
                // expression checks read it.
                dec.all_components = dec.components;
            }
        scope = saved;
    }

    static void loopBody(Ast.Block body) throws Ast.Error {
        // The earlier value is restored rather than false, so after an inner loop ends, exit stays
        // legal in the rest of the outer loop's body.
        boolean saved = inLoop;
        inLoop = true;
        check(body);
        inLoop = saved;
    }

    static void check(Ast.Declaration declaration) throws Ast.Error {
        declaration.accept(new Ast.DeclarationVisitor() {
            public Object visit(Ast.VarDec dec) throws Ast.Error {
                // The initializer is checked before the name is declared, so it cannot see the new
                // variable. The declared type is resolved in place for IRGen.
                require(fits(check(dec.initializer), resolve(dec.type)),
                    "var " + dec.name + ": initializer does not fit its type");
                dec.unique = declare(dec.name, dec.type, true);
                return null;
            }

            public Object visit(Ast.ConstDec dec) throws Ast.Error {
                require(fits(check(dec.initializer), resolve(dec.type)),
                    "const " + dec.name + ": initializer does not fit its type");
                dec.unique = declare(dec.name, dec.type, false);
                return null;
            }

            public Object visit(Ast.FuncDecs decs) throws Ast.Error {
                // The group's names are declared before any body is checked.
                for (Ast.FuncDec dec : decs.decs) {
                    // An absent result becomes a unit node stored on the declaration, so the
                    // return checks and IRGen see unit.
                    if (dec.resultType == null)
                        dec.resultType = new Ast.UnitTypeExp();
                    Ast.TypeExp[] params = new Ast.TypeExp[dec.formals.length];
                    for (int i=0; i<params.length; i++)
                        params[i] = resolve(dec.formals[i].type);
                    // The name is declared in the enclosing scope at the enclosing depth. A call
                    // from inside the function's own body therefore lists the function as free in
                    // itself.
                    dec.unique = declare(dec.name,
                        new Ast.FuncTypeExp(params, resolve(dec.resultType)), false);
                }
                for (Ast.FuncDec dec : decs.decs) {
                    // funcs and frees grow and shrink together, so frees.get(i) always belongs to
                    // funcs.get(i).
                    funcs.add(dec);
                    frees.add(new LinkedHashMap<String, Ast.FreeId>());
                    Scope saved = scope;
                    // Parameters get a scope of their own, and check(Block) opens another inside
                    // it, so declarations in the body can hide parameters.
                    scope = new Scope(saved);
                    boolean savedLoop = inLoop;
                    // A loop around the declaration does not count: exit in this body must sit
                    // inside a loop of this body.
                    inLoop = false;
                    for (Ast.Param param : dec.formals)
                        param.unique = declare(param.name, param.type, true);
                    check(dec.body);
                    inLoop = savedLoop;
                    scope = saved;
                    // Popping after the body leaves the outer function's map on top. The values
                    // come out in insertion order, which is the order of first use.
                    dec.freeIds = frees.remove(frees.size()-1).values().toArray(new Ast.FreeId[0]);
                    funcs.remove(funcs.size()-1);
                }
                return null;
            }
        });
    }

    /**
     * Checks an lvalue that is assigned, read into or used as a for index.
     */
    static Ast.TypeExp target(Ast.Lvalue lval, String what) throws Ast.Error {
        // Checking first makes an undeclared name fail with "undeclared name" before assignability
        // is tested.
        Ast.TypeExp type = check(lval);
        // Only a plain name has to be a var or a parameter; array elements and record fields can
        // always be written. lookup cannot return null here because check(lval) has already
        // required the entry.
        require(!(lval instanceof Ast.VarLvalue v) || lookup(v.name).assignable,
            what + ": target is not a variable");
        return type;
    }

    /**
     * Returns the result type of the called function.
     */
    static Ast.TypeExp call(Ast.Exp func, Ast.Exp[] args) throws Ast.Error {
        // check(func) stores func.type, which the next line reads.
        require(check(func) instanceof Ast.FuncTypeExp, "call: not a function");
        Ast.FuncTypeExp type = (Ast.FuncTypeExp) func.type;
        require(args.length == type.params.length, "call: wrong number of arguments");
        for (int i=0; i<args.length; i++)
            require(fits(check(args[i]), type.params[i]),
                "call: argument " + (i+1) + " does not fit its parameter type");
        // Parameter and result types were resolved at the function's declaration, and an absent
        // result is already unit.
        return type.result;
    }

    static void check(Ast.St st) throws Ast.Error {
        st.accept(new Ast.StVisitor() {
            public Object visit(Ast.AssignSt st) throws Ast.Error {
                Ast.TypeExp type = target(st.lhs, "assignment");
                require(fits(check(st.rhs), type),
                    "assignment: value does not fit the type of the target");
                return null;
            }

            public Object visit(Ast.CallSt st) throws Ast.Error {
                // A call used as a statement must return unit, so a function with a result cannot
                // be called just for its effect.
                require(Ast.is_unit_type(call(st.func, st.args)),
                    "call statement: function has a result");
                return null;
            }

            public Object visit(Ast.ReadSt st) throws Ast.Error {
                for (Ast.Lvalue target : st.targets)
                    require(Ast.is_integer_type(target(target, "read")), "read: target must be int");
                return null;
            }

            public Object visit(Ast.WriteSt st) throws Ast.Error {
                for (Ast.Exp exp : st.exps) {
                    Ast.TypeExp type = check(exp);
                    require(Ast.is_integer_type(type) || Ast.is_boolean_type(type) ||
                        Ast.is_string_type(type), "write: value must be int, bool or string");
                }
                return null;
            }

            public Object visit(Ast.IfSt st) throws Ast.Error {
                require(Ast.is_boolean_type(check(st.test)), "if: test must be bool");
                check(st.ifTrue);
                check(st.ifFalse);
                return null;
            }

            public Object visit(Ast.WhileSt st) throws Ast.Error {
                require(Ast.is_boolean_type(check(st.test)), "while: test must be bool");
                loopBody(st.body);
                return null;
            }

            public Object visit(Ast.LoopSt st) throws Ast.Error {
                loopBody(st.body);
                return null;
            }

            public Object visit(Ast.ForSt st) throws Ast.Error {
                require(Ast.is_integer_type(target(st.loopIndex, "for")), "for: index must be int");
                require(Ast.is_integer_type(check(st.start)) && Ast.is_integer_type(check(st.stop))
                    && Ast.is_integer_type(check(st.step)), "for: bounds and step must be int");
                loopBody(st.body);
                return null;
            }

            public Object visit(Ast.ExitSt st) throws Ast.Error {
                require(inLoop, "exit: not inside a loop");
                return null;
            }

            public Object visit(Ast.ReturnSt st) throws Ast.Error {
                // funcs is empty in the main program. A return there counts as unit, so only a
                // plain return is accepted.
                Ast.FuncDec func = funcs.isEmpty() ? null : funcs.get(funcs.size()-1);
                boolean unit = func == null || Ast.is_unit_type(func.resultType);
                if (st.returnValue == null)
                    require(unit, "return: missing value in a function with a result");
                else {
                    // In the main program this require fails first, so func.resultType on the next
                    // line is read only when func is not null.
                    require(!unit, "return: value outside a function with a result");
                    require(fits(check(st.returnValue), func.resultType),
                        "return: value does not fit the result type");
                }
                return null;
            }

            public Object visit(Ast.BlockSt st) throws Ast.Error {
                check(st.body);
                return null;
            }
        });
    }

    static Ast.TypeExp check(Ast.Exp exp) throws Ast.Error {
        // The computed type is stored on the node before it is returned; IRGen and later checks
        // such as call read exp.type.
        return exp.type = (Ast.TypeExp) exp.accept(new Ast.ExpVisitor() {
            public Object visit(Ast.BinOpExp exp) throws Ast.Error {
                Ast.TypeExp l = check(exp.left), r = check(exp.right);
                switch (exp.binOp) {
                case EQ: case NEQ:
                    // Either direction may fit, so a comparison with nil works on either side. For
                    // example, with x of record type, x = nil fails fits(rec, nil) but passes
                    // fits(nil, rec). String and function operands are rejected.
                    require((fits(l, r) || fits(r, l)) && !Ast.is_string_type(l)
                        && !(l instanceof Ast.FuncTypeExp),
                        "operator " + exp.binOp + ": operands must fit each other and be int, bool, record, array or nil");
                    return BOOL;
                case LT: case LEQ: case GT: case GEQ:
                    require(Ast.is_integer_type(l) && Ast.is_integer_type(r),
                        "operator " + exp.binOp + ": operands must be int");
                    return BOOL;
                case AND: case OR:
                    require(Ast.is_boolean_type(l) && Ast.is_boolean_type(r),
                        "operator " + exp.binOp + ": operands must be bool");
                    return BOOL;
                // The remaining operators are PLUS, MINUS, TIMES, DIV and MOD.
                default:
                    require(Ast.is_integer_type(l) && Ast.is_integer_type(r),
                        "operator " + exp.binOp + ": operands must be int");
                    return INT;
                }
            }

            public Object visit(Ast.UnOpExp exp) throws Ast.Error {
                // NOT takes and gives bool, UMINUS takes and gives int. equal rather than fits is
                // used, so nil is not accepted as an operand.
                Ast.TypeExp type = exp.unOp == Ast.UnOp.NOT ? BOOL : INT;
                require(equal(check(exp.operand), type),
                    "operator " + exp.unOp + ": operand must be " + (type == BOOL ? "bool" : "int"));
                return type;
            }

            public Object visit(Ast.LvalExp exp) throws Ast.Error {
                return check(exp.lval);
            }

            public Object visit(Ast.CallExp exp) throws Ast.Error {
                Ast.TypeExp type = call(exp.func, exp.args);
                require(!Ast.is_unit_type(type), "call expression: function has no result");
                return type;
            }

            public Object visit(Ast.ArrayExp exp) throws Ast.Error {
                resolve(exp.etype);
                for (Ast.ArrayInitializer init : exp.initializers) {
                    require(Ast.is_integer_type(check(init.count)), "array: count must be int");
                    require(fits(check(init.value), exp.etype),
                        "array: element does not fit the element type");
                }
                // A new type object is built each time; equal compares arrays by element type, so
                // these still match a declared array type.
                return new Ast.ArrayTypeExp(exp.etype);
            }

            public Object visit(Ast.RecordExp exp) throws Ast.Error {
                // A new RecordTypeExp is built just to look the name up through the scope chain;
                // an undeclared record name fails inside resolve.
                Ast.RecordTypeExp type = (Ast.RecordTypeExp) resolve(new Ast.RecordTypeExp(exp.name));
                exp.typeDec = type.dec;
                Set<String> given = new HashSet<String>();
                for (Ast.RecordInitializer init : exp.initializers) {
                    Ast.Component c = field(exp.typeDec, init.name);
                    require(c != null, "record " + exp.name + ": unknown field " + init.name);
                    // add returns false for a name already in the set, which marks a repeated
                    // field.
                    require(given.add(init.name), "record " + exp.name + ": repeated field " + init.name);
                    require(fits(check(init.value), c.type),
                        "record " + exp.name + ": value does not fit the type of field " + init.name);
                    // The field's type is kept on the initializer for IRGen.
                    init.type = c.type;
                }
                // This runs after all initializers. For example, a record with fields a and b
                // given only a fails with "missing field b".
                for (Ast.Component c : exp.typeDec.all_components)
                    require(given.contains(c.name), "record " + exp.name + ": missing field " + c.name);
                return type;
            }

            public Object visit(Ast.IntLitExp exp) { return INT; }

            public Object visit(Ast.RealLitExp exp) throws Ast.Error {
                throw new CheckError("real literal: no real type");
            }

            public Object visit(Ast.StringLitExp exp) { return STRING; }
        });
    }

    static Ast.TypeExp check(Ast.Lvalue lval) throws Ast.Error {
        return lval.type = (Ast.TypeExp) lval.accept(new Ast.LvalueVisitor() {
            public Object visit(Ast.VarLvalue lval) throws Ast.Error {
                Entry e = lookup(lval.name);
                require(e != null, "undeclared name " + lval.name);
                // Free in every function between its declaration and this use.
                if (e.depth >= 0)
                    for (int i = e.depth; i < funcs.size(); i++)
                        frees.get(i).putIfAbsent(lval.name + "_" + e.unique,
                            new Ast.FreeId(lval.name, e.unique, e.type));
                // For example, x declared in the main program has depth 0; when it is used in g
                // nested in f, funcs is [f, g], so i runs over 0 and 1 and both maps get key x_
                // followed by its unique. A parameter of f has depth 1 and becomes free only in g.
                // putIfAbsent keeps the first entry, so the order is that of first use.
                lval.unique = e.unique;
                return e.type;
            }

            public Object visit(Ast.ArrayDerefLvalue lval) throws Ast.Error {
                // Checking array stores lval.array.type, which the return line casts to read the
                // element type.
                require(check(lval.array) instanceof Ast.ArrayTypeExp, "indexing: not an array");
                require(Ast.is_integer_type(check(lval.index)), "indexing: index must be int");
                return ((Ast.ArrayTypeExp) lval.array.type).etype;
            }

            public Object visit(Ast.RecordDerefLvalue lval) throws Ast.Error {
                require(check(lval.record) instanceof Ast.RecordTypeExp,
                    "field ." + lval.name + ": not a record");
                // The declaration comes from the record's resolved type; it is also kept on the
                // lvalue for IRGen.
                lval.typeDec = ((Ast.RecordTypeExp) lval.record.type).dec;
                Ast.Component c = field(lval.typeDec, lval.name);
                require(c != null, "field ." + lval.name + ": no such field in record " + lval.typeDec.name);
                return c.type;
            }
        });
    }
}
