/*
 * Node classes for the program tree: block items (declarations, statements, record type
 * declarations), expressions, lvalues and type expressions. Declarations, statements, expressions
 * and lvalues each dispatch through their own visitor interface. Each accept calls the visit
 * overload for the node's own class and returns that call's Object result, so a pass can handle
 * each group with one anonymous visitor. Fields that no constructor takes (unique, type, typeDec,
 * dec, freeIds, all_components) start as zero or null and are filled in by the checker. Type
 * expressions have no visitor; code tells them apart with instanceof and the is_*_type helpers.
 */
package unnamed;

//
// The abstract syntax tree of an SPL program. The parser builds the syntax;
// the checker fills in the rest (unique numbers, types, record declarations
// and free ids), which makes the normalized tree that IRGen reads.
//

class Ast {

    /**
     * Thrown by visitor methods and accept; Check.CheckError is the one kind thrown.
     */
    static class Error extends Exception {
        /**
         * The message is the whole diagnostic; no source position is stored with it.
         */
        Error(String msg) { super(msg); }
    }

    static class Program {
        /**
         * The outermost block; the checker checks it in a scope nested inside the one that holds
         * true, false and nil.
         */
        Block body;
        Program(Block body) { this.body = body; }
    }

    static class Block {
        /**
         * Items are checked in order, and a name is declared only after its own item has been
         * checked. A use therefore sees only earlier declarations, and an initializer that
         * mentions the name being declared refers to an outer declaration of it.
         */
        BlockItem[] items;
        Block(BlockItem[] items) { this.items = items; }
    }

    /**
     * Three kinds extend it: Declaration, St and RecordTypeDec. The checker picks among them with
     * instanceof rather than a visitor.
     */
    abstract static class BlockItem { }

    /*
     *  DECLARATIONS
     */

    interface DeclarationVisitor {
        Object visit(VarDec dec) throws Error;
        Object visit(ConstDec dec) throws Error;
        Object visit(FuncDecs decs) throws Error;
    }

    abstract static class Declaration extends BlockItem {
        abstract Object accept(DeclarationVisitor v) throws Error;
    }

    static class VarDec extends Declaration {
        String name;
        TypeExp type;
        Exp initializer;
        /**
         * Set by the checker from one counter shared by all declarations, so two variables spelled
         * the same get different numbers.
         */
        int unique;
        VarDec(String name, TypeExp type, Exp initializer) {
            this.name = name; this.type = type; this.initializer = initializer;
        }
        Object accept(DeclarationVisitor v) throws Error { return v.visit(this); }
    }

    static class ConstDec extends Declaration {
        String name;
        TypeExp type;
        Exp initializer;
        /**
         * Like VarDec, but the checker records it as not assignable, so using it as an assignment,
         * read or for target fails.
         */
        int unique;
        ConstDec(String name, TypeExp type, Exp initializer) {
            this.name = name; this.type = type; this.initializer = initializer;
        }
        Object accept(DeclarationVisitor v) throws Error { return v.visit(this); }
    }

    /**
     * A group of mutually recursive functions, declared together with "and".
     */
    static class FuncDecs extends Declaration {
        FuncDec[] decs;
        /**
         * The checker declares every name in this array before it checks any body, so each body
         * can call any function of the group.
         */
        FuncDecs(FuncDec[] decs) { this.decs = decs; }
        Object accept(DeclarationVisitor v) throws Error { return v.visit(this); }
    }

    static class FuncDec {
        String name;
        Param[] formals;
        TypeExp resultType; // null until the checker makes an absent one unit
        Block body;
        int unique;
        /**
         * Filled by the checker in order of first use. It holds each name that is declared outside
         * this function and used in its body or in a function nested in it, including the
         * function's own name when the body calls itself. true, false and nil are never included.
         */
        FreeId[] freeIds;
        FuncDec(String name, Param[] formals, TypeExp resultType, Block body) {
            this.name = name; this.formals = formals; this.resultType = resultType; this.body = body;
        }
    }

    static class Param {
        String name;
        TypeExp type;
        /**
         * Numbered by the checker like variables; parameters are assignable inside the body.
         */
        int unique;
        Param(String name, TypeExp type) { this.name = name; this.type = type; }
    }

    /**
     * A name that a function uses but that is declared outside it.
     */
    static class FreeId {
        String name;
        /**
         * The unique of the name's declaration, so a use can be matched to it even when another
         * name with the same spelling is in scope.
         */
        int unique;
        TypeExp type;
        FreeId(String name, int unique, TypeExp type) {
            this.name = name; this.unique = unique; this.type = type;
        }
    }

    /**
     * A record type declaration is a block item but no Declaration: it makes no code.
     */
    static class RecordTypeDec extends BlockItem {
        String name;
        Component[] components;
        /**
         * The checker sets this to the same array as components; field lookup and the
         * missing-field check in record expressions read this one.
         */
        Component[] all_components;
        RecordTypeDec(String name, Component[] components) {
            this.name = name; this.components = components;
        }
    }

    static class Component {
        String name;
        TypeExp type;
        Component(String name, TypeExp type) { this.name = name; this.type = type; }
    }

    /*
     *  STATEMENTS
     */

    interface StVisitor {
        Object visit(AssignSt st) throws Error;
        Object visit(CallSt st) throws Error;
        Object visit(ReadSt st) throws Error;
        Object visit(WriteSt st) throws Error;
        Object visit(IfSt st) throws Error;
        Object visit(WhileSt st) throws Error;
        Object visit(LoopSt st) throws Error;
        Object visit(ForSt st) throws Error;
        Object visit(ExitSt st) throws Error;
        Object visit(ReturnSt st) throws Error;
        Object visit(BlockSt st) throws Error;
    }

    abstract static class St extends BlockItem {
        abstract Object accept(StVisitor v) throws Error;
    }

    static class AssignSt extends St {
        Lvalue lhs;
        Exp rhs;
        AssignSt(Lvalue lhs, Exp rhs) { this.lhs = lhs; this.rhs = rhs; }
        Object accept(StVisitor v) throws Error { return v.visit(this); }
    }

    static class CallSt extends St {
        /**
         * Any expression of function type, so a call can go through a variable, parameter or field
         * that holds a function.
         */
        Exp func;
        Exp[] args;
        CallSt(Exp func, Exp[] args) { this.func = func; this.args = args; }
        Object accept(StVisitor v) throws Error { return v.visit(this); }
    }

    static class ReadSt extends St {
        /**
         * Each target must be an int lvalue, and a plain name must be a var or a parameter.
         */
        Lvalue[] targets;
        ReadSt(Lvalue[] targets) { this.targets = targets; }
        Object accept(StVisitor v) throws Error { return v.visit(this); }
    }

    static class WriteSt extends St {
        Exp[] exps;
        WriteSt(Exp[] exps) { this.exps = exps; }
        Object accept(StVisitor v) throws Error { return v.visit(this); }
    }

    static class IfSt extends St {
        Exp test;
        /**
         * The checker checks both blocks, each in a new scope of its own.
         */
        Block ifTrue, ifFalse;
        IfSt(Exp test, Block ifTrue, Block ifFalse) {
            this.test = test; this.ifTrue = ifTrue; this.ifFalse = ifFalse;
        }
        Object accept(StVisitor v) throws Error { return v.visit(this); }
    }

    static class WhileSt extends St {
        Exp test;
        Block body;
        WhileSt(Exp test, Block body) { this.test = test; this.body = body; }
        Object accept(StVisitor v) throws Error { return v.visit(this); }
    }

    static class LoopSt extends St {
        Block body;
        LoopSt(Block body) { this.body = body; }
        Object accept(StVisitor v) throws Error { return v.visit(this); }
    }

    static class ForSt extends St {
        /**
         * Must be an int lvalue that the checker accepts as a target; start, stop and step must
         * all be int.
         */
        Lvalue loopIndex;
        Exp start, stop, step;
        Block body;
        ForSt(Lvalue loopIndex, Exp start, Exp stop, Exp step, Block body) {
            this.loopIndex = loopIndex; this.start = start; this.stop = stop;
            this.step = step; this.body = body;
        }
        Object accept(StVisitor v) throws Error { return v.visit(this); }
    }

    /**
     * The checker accepts it only inside a while, loop or for of the same function body; a loop
     * around a function declaration does not count.
     */
    static class ExitSt extends St {
        Object accept(StVisitor v) throws Error { return v.visit(this); }
    }

    static class ReturnSt extends St {
        Exp returnValue; // null for a plain return
        ReturnSt(Exp returnValue) { this.returnValue = returnValue; }
        Object accept(StVisitor v) throws Error { return v.visit(this); }
    }

    static class BlockSt extends St {
        Block body;
        BlockSt(Block body) { this.body = body; }
        Object accept(StVisitor v) throws Error { return v.visit(this); }
    }

    /*
     *  EXPRESSIONS
     */

    enum BinOp { PLUS, MINUS, TIMES, DIV, MOD, EQ, NEQ, LT, LEQ, GT, GEQ, AND, OR }

    enum UnOp { UMINUS, NOT }

    interface ExpVisitor {
        Object visit(BinOpExp exp) throws Error;
        Object visit(UnOpExp exp) throws Error;
        Object visit(LvalExp exp) throws Error;
        Object visit(CallExp exp) throws Error;
        Object visit(ArrayExp exp) throws Error;
        Object visit(RecordExp exp) throws Error;
        Object visit(IntLitExp exp) throws Error;
        Object visit(RealLitExp exp) throws Error;
        Object visit(StringLitExp exp) throws Error;
    }

    abstract static class Exp {
        TypeExp type; // set by the checker
        abstract Object accept(ExpVisitor v) throws Error;
    }

    static class BinOpExp extends Exp {
        BinOp binOp;
        Exp left, right;
        BinOpExp(BinOp binOp, Exp left, Exp right) {
            this.binOp = binOp; this.left = left; this.right = right;
        }
        Object accept(ExpVisitor v) throws Error { return v.visit(this); }
    }

    static class UnOpExp extends Exp {
        UnOp unOp;
        Exp operand;
        UnOpExp(UnOp unOp, Exp operand) { this.unOp = unOp; this.operand = operand; }
        Object accept(ExpVisitor v) throws Error { return v.visit(this); }
    }

    static class LvalExp extends Exp {
        Lvalue lval;
        LvalExp(Lvalue lval) { this.lval = lval; }
        Object accept(ExpVisitor v) throws Error { return v.visit(this); }
    }

    static class CallExp extends Exp {
        /**
         * As in CallSt, but here the function's result must not be unit.
         */
        Exp func;
        Exp[] args;
        CallExp(Exp func, Exp[] args) { this.func = func; this.args = args; }
        Object accept(ExpVisitor v) throws Error { return v.visit(this); }
    }

    static class ArrayExp extends Exp {
        /**
         * Resolved in place by the checker; the expression's type is a new ArrayTypeExp wrapping
         * this same etype object.
         */
        TypeExp etype;
        ArrayInitializer[] initializers;
        ArrayExp(TypeExp etype, ArrayInitializer[] initializers) {
            this.etype = etype; this.initializers = initializers;
        }
        Object accept(ExpVisitor v) throws Error { return v.visit(this); }
    }

    /**
     * count copies of value.
     */
    static class ArrayInitializer {
        /**
         * count must be int and value must fit etype; other rules on count are not checked here.
         */
        Exp count, value;
        ArrayInitializer(Exp count, Exp value) { this.count = count; this.value = value; }
    }

    static class RecordExp extends Exp {
        String name;
        /**
         * Each must name a field of the record, no name may appear twice, and every field of the
         * record must be given.
         */
        RecordInitializer[] initializers;
        RecordTypeDec typeDec; // set by the checker
        RecordExp(String name, RecordInitializer[] initializers) {
            this.name = name; this.initializers = initializers;
        }
        Object accept(ExpVisitor v) throws Error { return v.visit(this); }
    }

    static class RecordInitializer {
        String name;
        Exp value;
        TypeExp type; // the field's type, set by the checker
        RecordInitializer(String name, Exp value) { this.name = name; this.value = value; }
    }

    static class IntLitExp extends Exp {
        /**
         * The parsed value, already an int; the checker types it as INT.
         */
        int lit;
        IntLitExp(int lit) { this.lit = lit; }
        Object accept(ExpVisitor v) throws Error { return v.visit(this); }
    }

    /**
     * No syntax makes one; the checker rejects one.
     */
    static class RealLitExp extends Exp {
        Object accept(ExpVisitor v) throws Error { return v.visit(this); }
    }

    static class StringLitExp extends Exp {
        String lit;
        StringLitExp(String lit) { this.lit = lit; }
        Object accept(ExpVisitor v) throws Error { return v.visit(this); }
    }

    /*
     *  LVALUES
     */

    interface LvalueVisitor {
        Object visit(VarLvalue lval) throws Error;
        Object visit(ArrayDerefLvalue lval) throws Error;
        Object visit(RecordDerefLvalue lval) throws Error;
    }

    abstract static class Lvalue {
        TypeExp type; // set by the checker
        abstract Object accept(LvalueVisitor v) throws Error;
    }

    static class VarLvalue extends Lvalue {
        String name;
        /**
         * Copied by the checker from the declaration's entry; true, false and nil all carry 0.
         */
        int unique;
        VarLvalue(String name) { this.name = name; }
        Object accept(LvalueVisitor v) throws Error { return v.visit(this); }
    }

    static class ArrayDerefLvalue extends Lvalue {
        /**
         * array must have an array type and index must be int; the lvalue's type is the element
         * type.
         */
        Lvalue array;
        Exp index;
        ArrayDerefLvalue(Lvalue array, Exp index) { this.array = array; this.index = index; }
        Object accept(LvalueVisitor v) throws Error { return v.visit(this); }
    }

    static class RecordDerefLvalue extends Lvalue {
        Lvalue record;
        /**
         * Must be one of the record's all_components; the lvalue takes that component's type.
         */
        String name;
        RecordTypeDec typeDec; // set by the checker
        RecordDerefLvalue(Lvalue record, String name) { this.record = record; this.name = name; }
        Object accept(LvalueVisitor v) throws Error { return v.visit(this); }
    }

    /*
     *  TYPES
     */

    abstract static class TypeExp { }
    /**
     * These carry no data; the checker compares them by class, so separate instances of one class
     * count as equal.
     */
    static class IntTypeExp extends TypeExp { }
    static class BoolTypeExp extends TypeExp { }
    static class StringTypeExp extends TypeExp { }
    static class UnitTypeExp extends TypeExp { }
    /**
     * The type of nil, which fits every record and array type.
     */
    static class NilTypeExp extends TypeExp { }

    static class ArrayTypeExp extends TypeExp {
        /**
         * Array types compare by element type, so two separately built int arrays are equal.
         */
        TypeExp etype;
        ArrayTypeExp(TypeExp etype) { this.etype = etype; }
    }

    static class RecordTypeExp extends TypeExp {
        String name;
        RecordTypeDec dec; // set by the checker
        RecordTypeExp(String name) { this.name = name; }
    }

    static class FuncTypeExp extends TypeExp {
        TypeExp[] params;
        TypeExp result; // null until the checker makes an absent one unit
        FuncTypeExp(TypeExp[] params, TypeExp result) { this.params = params; this.result = result; }
    }

    /**
     * Each test uses instanceof, so a null type gives false.
     */
    static boolean is_boolean_type(TypeExp type) { return type instanceof BoolTypeExp; }
    static boolean is_integer_type(TypeExp type) { return type instanceof IntTypeExp; }
    static boolean is_string_type(TypeExp type) { return type instanceof StringTypeExp; }
    static boolean is_unit_type(TypeExp type) { return type instanceof UnitTypeExp; }
}
