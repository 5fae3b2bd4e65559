/*
 * Runs the SPL driver and the IR file interpreter end to end. Each test writes a program to a
 * temporary file, swaps the process's standard streams, calls the program's main and checks what
 * was captured on stdout and stderr. run is the shared harness, and runsSpl adds the check for a
 * normal finish. The tests cover IR printing followed by execution, an IR round trip through
 * IRParser, the output of each language construct, checker messages, runtime stops and parse
 * errors.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The two programs, started on files as a user starts them. */
class JobsTest {

  /**
   * JUnit fills this with a new directory for each test; within one test, run reuses the fixed
   * names prog.spl and prog.ir.
   */
  @TempDir Path dir;

  /**
   * The interpreter's last stderr line, followed by the result code: 0 for a normal end, 1 after a
   * bounds or nil stop.
   */
  static final String DONE = "Interpreter done with result = ";

  /** Runs IRInterpDriver (spl) or IRInterpFile on a file holding text; returns {stdout, stderr}. */
  String[] run(boolean spl, String text, String input) throws Exception {
    // writeString replaces any earlier file of the same name, so successive runs in one test never
    // mix programs.
    Path file = Files.writeString(dir.resolve(spl ? "prog.spl" : "prog.ir"), text);
    // The real streams are kept so the finally block can put them back; otherwise later tests and
    // JUnit's own output would write into these buffers.
    PrintStream out = System.out, err = System.err;
    InputStream in = System.in;
    ByteArrayOutputStream stdout = new ByteArrayOutputStream(), stderr = new ByteArrayOutputStream();
    System.setOut(new PrintStream(stdout, true));
    System.setErr(new PrintStream(stderr, true));
    // main reads from this stream; for example "3\n  4\n" gives read(n, m) the values 3 and 4,
    // despite the extra spaces.
    System.setIn(new ByteArrayInputStream(input.getBytes()));
    // The finally block restores the streams even when main throws, and the exception still
    // reaches the test.
    try {
      if (spl) IRInterpDriver.main(new String[] { file.toString() });
      else IRInterpFile.main(new String[] { file.toString() });
    } finally {
      System.setOut(out);
      System.setErr(err);
      System.setIn(in);
    }
    return new String[] { stdout.toString(), stderr.toString() };
  }

  /** Compiles and runs an SPL program; it must end normally with output after its IR. */
  void runsSpl(String source, String output) throws Exception {
    String[] result = run(true, source, "");
    // A normal end leaves nothing on stderr but the done line with 0.
    assertEquals(DONE + "0\n", result[1], source);
    // The driver prints the IR first, starting at FUNC _MAIN, then the program's output; the
    // leading "\n" makes that output begin at the start of a line.
    assertTrue(result[0].startsWith("FUNC _MAIN") && result[0].endsWith("\n" + output),
        source + "\ngave\n" + result[0]);
  }

  @Test
  void driverPrintsIrThenRunsSplProgram() throws Exception {
    // write puts no separators between items and ends with one newline: "sum " then 3 + 4 = 7 then
    // 3 < 4 = true.
    String[] result = run(true, "var n: int := 0;\nvar m: int := 0;\nread(n, m);\n"
        + "write(\"sum \", n + m, n < m);\n", "3\n  4\n");
    // The IR names locals with a numbered suffix in declaration order: n_0, then m_1.
    assertTrue(result[0].startsWith("FUNC _MAIN RETURNSVALUE\nFORMALS\nLOCALS n_0:I, m_1:I\nCODE\n"),
        result[0]);
    assertTrue(result[0].endsWith("\nsum 7true\n"), result[0]);
    assertEquals(DONE + "0\n", result[1]);
  }

  /**
   * The loop runs i = 0, 1, 2 and stores sq(i) each time at offset 4 of the block from alloc(8),
   * overwriting the last value; it leaves sq(2) = 4, which is then written with an escaped string
   * and TRUE.
   */
  static final String IR_PROGRAM = String.join("\n",
      "FUNC sq RETURNSVALUE",
      "FORMALS n:I",
      "LOCALS",
      "CODE",
      "    RET = MULI n, n",
      "",
      "FUNC _MAIN RETURNSVALUE",
      "FORMALS",
      "LOCALS i:I, a:P",
      "CODE",
      "    A<0>[0] = MOVI 8",
      "    CALLS<0> alloc(1) RETURNSVALUE",
      "    a = MOVP RET<0>",
      "    i = MOVI 0",
      "L1:",
      "    A<1>[0] = MOVI i",
      "    CALL<1> &sq(1) RETURNSVALUE",
      "    STI RET<1>, *(a, 4)",
      "    i = ADDI i, 1",
      "    CMPI i, 3",
      "    JL L1",
      "    T[0] = LDI *(a, 4)",
      "    A<2>[0] = MOVI T[0]",
      "    CALLS<2> write_int(1)",
      "    A<3>[0] = MOVP \" is \\\"4\\\"\\t\"",
      "    CALLS<3> write_string(1)",
      "    A<4>[0] = MOVB TRUE",
      "    CALLS<4> write_bool(1)",
      "    CALLS<5> write_newline(0)",
      "    RET = MOVI 0");

  @Test
  void fileRunsIrProgram() throws Exception {
    String[] result = run(false, IR_PROGRAM, "");
    assertEquals("4 is \"4\"\ttrue\n", result[0]);
    assertEquals(DONE + "0\n", result[1]);
    // An arg register set once serves two calls, though the callee sets its own.
    assertEquals("5050", run(false, String.join("\n", "FUNC show", "FORMALS n:I", "LOCALS", "CODE",
        "    A<0>[0] = MULI n, 10", "    CALLS<0> write_int(1)", "", "FUNC _MAIN RETURNSVALUE",
        "FORMALS", "LOCALS", "CODE", "    A<0>[0] = MOVI 5", "    CALL<0> &show(1)",
        "    CALL<1> &show(1)", "    RET = MOVI 0"), "")[0]);
  }

  @Test
  void irPrintedByDriverReadsBackAndRunsTheSame() throws Exception {
    // f returns true because next is nil and 2 <= -1 is false; the string literal holds a
    // backslash and a newline.
    String source = "type cell = { v: int, next: cell };\n"
        + "fun f(c: cell): bool begin return c.next = nil and not (c.v <= -1); end\n"
        + "write(f(cell { v := 2, next := nil }), \"a\\\\b\\n\");\n";
    String[] compiled = run(true, source, "");
    // This is true, then a\b with its newline, then write's own newline.
    String output = "true" + "a\\b\n" + "\n";
    assertTrue(compiled[0].endsWith("\n" + output), compiled[0]);
    // Removing the program output leaves only the IR text the driver printed.
    String ir = compiled[0].substring(0, compiled[0].length() - output.length());
    // Parsing the printed IR and printing it again must give the same text, so printing and
    // parsing agree.
    assertEquals(ir.trim(), new IRParser(new IRScanner(new ByteArrayInputStream(ir.getBytes())))
        .parse().value.toString());
    assertEquals(output, run(false, ir, "")[0]);
  }

  @Test
  void languageConstructsGiveTheirOutput() throws Exception {
    // Traced with k = 7: 7+6=13, 7-10=-3, 7/2=3, 7%3=1, -7, then b=true, false, true, false, all
    // run together on one line.
    runsSpl("const k: int = 7;\n"
        + "var b: bool := k > 3 and not (k = 5) or false;\n"
        + "write(k + 2 * 3, k - 10, k / 2, k % 3, -k, b, k <> 7, k <= 7, k >= 8);\n"
        + "if b then write(\"yes\"); end\n"
        + "if k < 0 then write(\"neg\"); else write(\"pos\"); end\n",
        "13-331-7truefalsetruefalse\nyes\npos\n");
    // The while loop gives s=15 and for-by-4 writes 1, 5 and 9; the next for adds 6 for s=21, and
    // the loop exits when i reaches 2.
    runsSpl("var i: int := 0;\nvar s: int := 0;\n"
        + "while i < 5 do i := i + 1; s := s + i; end\n"
        + "for i := 1 to 10 by 4 do write(i); end\n"
        + "for i := 1 to 3 do s := s + i; end\n"
        + "loop i := i - 1; if i = 2 then exit; end end\n"
        + "write(s, i);\n",
        "1\n5\n9\n212\n");
    // [2 of 5, 9] builds [5,5,9], and a[1] becomes 14; prepending each cell makes the list read
    // back as 3, 2, 1.
    runsSpl("type list = { head: int, tail: list };\n"
        + "var a: array of int := array of int [2 of 5, 9];\n"
        + "a[1] := a[0] + a[2];\n"
        + "write(a[0], a[1], a[2]);\n"
        + "var l: list := nil;\nvar i: int := 0;\n"
        + "for i := 1 to 3 do l := list { tail := l, head := i }; end\n"
        + "while l <> nil do write(l.head); l := l.tail; end\n",
        "5149\n3\n2\n1\n");
    // Here fact(5)=120 and even/odd recurse mutually; add keeps adder's k, so twice gives 1+3+3=7,
    // and the inner block's x hides the outer one only inside begin…end.
    runsSpl("fun fact(n: int): int begin if n = 0 then return 1; end return n * fact(n - 1); end\n"
        + "fun even(n: int): bool begin if n = 0 then return true; end return odd(n - 1); end\n"
        + "and odd(n: int): bool begin if n = 0 then return false; end return even(n - 1); end\n"
        + "fun adder(k: int): fun(int): int begin\n"
        + "  fun add(x: int): int begin return x + k; end\n"
        + "  return add;\n"
        + "end\n"
        + "fun twice(f: fun(int): int, x: int): int begin return f(f(x)); end\n"
        + "fun show(s: string) begin write(s); return; end\n"
        + "write(fact(5), even(10), odd(7), twice(adder(3), 1));\n"
        + "show(\"hi\");\n"
        + "var x: int := 1;\n"
        + "begin var x: bool := true; write(x); end\n"
        + "write(x);\n",
        "120truetrue7\nhi\ntrue\n1\n");
  }

  /**
   * Records with identical fields but different type names do not fit each other.
   */
  @Test
  void checkerReportsEachBrokenRuleAndRunsNothing() throws Exception {
    String[][] cases = {
      { "write(y);", "undeclared name y" },
      { "begin var z: int := 1; end write(z);", "undeclared name z" },
      { "var b: bool := 1;", "var b: initializer does not fit its type" },
      { "type p = {a: int}; type q = {a: int}; var x: p := q {a := 1};",
        "var x: initializer does not fit its type" },
      { "const c: int = 1; c := 2;", "assignment: target is not a variable" },
      { "exit;", "exit: not inside a loop" },
      { "while true do fun f() begin exit; end end", "exit: not inside a loop" },
      { "fun f() begin return 1; end", "return: value outside a function with a result" },
      { "fun f(): int begin return 1; end f();", "call statement: function has a result" },
      { "fun f() begin end var x: int := f();", "call expression: function has no result" },
      { "fun f(x: int) begin end f(true);", "call: argument 1 does not fit its parameter type" },
      { "type r = {a: int, b: int}; var x: r := r {a := 1};", "record r: missing field b" },
      { "write(\"a\" = \"b\");",
        "operator EQ: operands must fit each other and be int, bool, record, array or nil" },
      { "if 1 then end", "if: test must be bool" },
    };
    for (String[] c : cases) {
      // A checker error must print nothing on stdout (no IR, no output) and only its message on
      // stderr.
      String[] result = run(true, c[0], "");
      assertEquals("", result[0], c[0]);
      assertEquals(c[1] + "\n", result[1], c[0]);
    }
  }

  /**
   * Bounds and nil stops print a message and then the done line with 1; division by zero prints
   * only its message.
   */
  @Test
  void runtimeChecksStopTheProgram() throws Exception {
    String[][] cases = {
      { "var a: array of int := array of int [2 of 0]; write(a[2]);",
        "Array bounds violation\n" + DONE + "1\n" },
      { "type r = {f: int}; var x: r := nil; write(x.f);", "Nil pointer dereference\n" + DONE + "1\n" },
      { "var z: int := 0; write(1 / z);", "Division by zero\n" },
    };
    for (String[] c : cases)
      assertEquals(c[1], run(true, c[0], "")[1], c[0]);
  }

  @Test
  void parseErrorsGiveTheirLine() throws Exception {
    String[] result = run(true, "var x: int := 1;\nvar y: int := 2;\nwrite(x y);\n", "");
    assertEquals("", result[0]);
    assertEquals("Error at line 3: Syntax error\n", result[1]);
    assertEquals("Error at line 2: Illegal character $\n", run(true, "var x: int := 1;\n$", "")[1]);
    assertEquals("Error at line 4: Syntax error\n",
        run(false, "FUNC _MAIN\nFORMALS\nLOCALS\nCODE CODE\n", "")[1]);
  }
}
