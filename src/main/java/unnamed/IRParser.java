package unnamed;

import java_cup.runtime.Symbol;

public class IRParser extends java_cup.runtime.lr_parser {

	public IRParser() {
	}

	public IRParser(java_cup.runtime.Scanner s) {
		super(s);
	}

	public IRParser(java_cup.runtime.Scanner s, java_cup.runtime.SymbolFactory sf) {
		super(s, sf);
	}

	protected final static short _production_table[][] = unpackFromStrings(new String[] { "" });

	public short[][] production_table() {
		return _production_table;
	}

	protected final static short _action_table[][] = unpackFromStrings(new String[] { "" });

	public short[][] action_table() {
		return _action_table;
	}

	protected final static short _reduce_table[][] = unpackFromStrings(new String[] { "" });

	public short[][] reduce_table() {
		return _reduce_table;
	}

	protected CUP$IRParser$actions action_obj;

	protected void init_actions() {
		action_obj = new CUP$IRParser$actions(this);
	}

	public java_cup.runtime.Symbol do_action(int act_num, java_cup.runtime.lr_parser parser, java.util.Stack stack,
			int top) throws java.lang.Exception {
		return action_obj.CUP$IRParser$do_action(act_num, parser, stack, top);
	}

	public int start_state() {
		return 0;
	}

	public int start_production() {
		return 1;
	}

	public int EOF_sym() {
		return 0;
	}

	public int error_sym() {
		return 1;
	}

	public void syntax_error(Symbol cur_token) {
	}

	public void unrecovered_syntax_error(Symbol cur_token) throws ParseError {
		report_fatal_error("Error at line " + cur_token.left + ": Syntax error", cur_token);
	}

	public void report_fatal_error(String message, Symbol info) throws ParseError {
		done_parsing();
		throw new ParseError(message);
	}
}
