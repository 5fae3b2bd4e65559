package unnamed;

import java.io.FileInputStream;

/*
   IRInterpDriver executes a single SPL program using the IRInterp class.
   The SPL program is given as an argument on the command line.
 */

class IRInterpDriver {

  public static void main(String[] args) throws Exception {
    // The SPL source path must be given as the first argument.
    FileInputStream input = new FileInputStream(args[0]);
    try {
      Parser p = new Parser(new Scanner(input));
      Ast.Program program = (Ast.Program)p.parse().value;
      Check.check(program);
      IR.Program ir = IRGen.gen(program);
      // The generated IR is printed to stdout before it runs, ahead of any program output.
      System.out.println(ir);
      int result = IRInterp.interpProgram(ir);
      // The result goes to stderr so it stays apart from the program's own output on stdout.
      System.err.println("Interpreter done with result = " +result);
    }
    catch(ParseError error) { System.err.println(error.getMessage()); }
    catch(Check.CheckError error) { System.err.println(error.getMessage()); }
    catch(IRInterp.IRInterpException error) { System.err.println(error.getMessage()); }
    catch(IRInterp.BadCode error) { System.err.println(error.getMessage()); }
    // Reached only when the run ends normally or with one of the four errors caught above.
    input.close();
  }
}
