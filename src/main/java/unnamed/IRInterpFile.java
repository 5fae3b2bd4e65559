package unnamed;

import java.io.FileInputStream;

/*
   IRInterpFile executes a single IR program using the IRInterp class.
   The IR file is given as an argument on the command line.
 */

class IRInterpFile {

  public static void main(String[] args) throws Exception {
    // This path reads IR text directly and skips the SPL checker, so malformed IR is caught only
    // at runtime as BadCode.
    FileInputStream input = new FileInputStream(args[0]);
    try {
      IRParser p = new IRParser(new IRScanner(input));
      IR.Program ir = (IR.Program)p.parse().value;
      int result = IRInterp.interpProgram(ir);
      // The result goes to stderr, apart from the program's stdout.
      System.err.println("Interpreter done with result = " +result);
    }
    catch(ParseError error) { System.err.println(error.getMessage()); }
    catch(IRInterp.IRInterpException error) { System.err.println(error.getMessage()); }
    catch(IRInterp.BadCode error) { System.err.println(error.getMessage()); }
    input.close();
  }
}
