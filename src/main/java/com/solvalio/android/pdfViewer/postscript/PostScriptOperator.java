/*
 * Evaluates PostScript calculator operators on an operand stack of Integer, Double and Boolean
 * values and procedure objects. fromName maps a token to its constant. execute pops each
 * operator's operands from the top, last operand first, and pushes the result. The private helpers
 * pop with type checks and an underflow error, keep results as Integer where both the inputs and
 * the value allow it, and compare numbers by value.
 */
package com.solvalio.android.pdfViewer.postscript;

import com.solvalio.android.pdf.PDFException;

import java.util.Collections;
import java.util.Stack;

/** The operators of PostScript calculator functions (PDF 1.7, table 42). */
public enum PostScriptOperator {
	/**
	 * Tokens match these names in any case through fromName, so "ADD" and "add" give the same
	 * constant.
	 */
	ABS, ADD, ATAN, CEILING, COS, CVI, CVR, DIV, EXP, FLOOR, IDIV, LN, LOG, MOD, MUL, NEG, ROUND, SIN, SQRT, SUB,
	TRUNCATE, AND, BITSHIFT, EQ, FALSE, GE, GT, LE, LT, NE, NOT, OR, TRUE, XOR, IF, IFELSE, COPY, DUP, EXCH, INDEX,
	POP, ROLL;

	/** The operator of the name, or null. */
	public static PostScriptOperator fromName(String name) {
		// A linear scan over every constant; a null or unknown name matches none and yields null.
		for (PostScriptOperator op : values())
			if (op.name().equalsIgnoreCase(name))
				return op;
		return null;
	}

	/**
	 * Any Number is accepted, Integer or Double alike; a Boolean or a procedure throws.
	 */
	private static double num(Stack<Object> s) throws PDFException {
		Object o = pop(s);
		if (!(o instanceof Number))
			throw new PDFException("PostScript function: number expected, got " + o);
		return ((Number) o).doubleValue();
	}

	private static int integer(Stack<Object> s) throws PDFException {
		// The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
		return (int) num(s);
	}

	private static boolean bool(Stack<Object> s) throws PDFException {
		Object o = pop(s);
		if (!(o instanceof Boolean))
			throw new PDFException("PostScript function: boolean expected, got " + o);
		return (Boolean) o;
	}

	private static Object pop(Stack<Object> s) throws PDFException {
		if (s.isEmpty())
			throw new PDFException("PostScript function: stack underflow");
		return s.pop();
	}

	/** Integers stay integers where PostScript keeps them so (add, sub, mul of integers...). */
	private static Object number(double v, boolean integer) {
		// With integer true, 3.0 becomes Integer 3, while 2.5, or a value beyond the int range,
		// stays a Double.
		return integer && v == Math.rint(v) && Math.abs(v) < Integer.MAX_VALUE ? (Object) Integer.valueOf((int) v) : (Object) Double.valueOf(v);
	}

	private static int compare(Stack<Object> s) throws PDFException {
		// The top item is the second operand, so "a b gt" compares a with b. Numbers compare by
		// value, so 1 eq 1.0 is true.
		Object b = pop(s), a = pop(s);
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return a.equals(b) ? 0 : 1;
	}

	public void execute(Stack<Object> s) throws PDFException {
		switch (this) {
		case ABS: case NEG: case CEILING: case FLOOR: case ROUND: case TRUNCATE: case CVI: case CVR: {
			// The top item is peeked before it is popped, to learn whether the operand was an
			// Integer.
			Object o = s.isEmpty() ? null : s.peek();
			boolean isInt = o instanceof Integer;
			double v = num(s);
			// TRUNCATE and CVI take the last branch and round toward zero. ROUND uses floor(v +
			// 0.5), so -2.5 gives -2.
			double r = this == ABS ? Math.abs(v) : this == NEG ? -v : this == CEILING ? Math.ceil(v)
					: this == FLOOR ? Math.floor(v) : this == ROUND ? Math.floor(v + 0.5) : this == CVR ? v
					: v < 0 ? Math.ceil(v) : Math.floor(v);
			// CVI always pushes an Integer and CVR always a Double; the other operators keep the
			// operand's type.
			s.push(this == CVI ? (Object) Integer.valueOf((int) r) : this == CVR ? (Object) Double.valueOf(r) : number(r, isInt));
			break;
		}
		case ADD: case SUB: case MUL: {
			// Checked before popping: only two Integers on top give an Integer. So "2 3 add" gives
			// 5, but "2 3.0 add" gives 5.0.
			boolean ints = s.size() > 1 && s.get(s.size() - 1) instanceof Integer && s.get(s.size() - 2) instanceof Integer;
			double b = num(s), a = num(s);
			s.push(number(this == ADD ? a + b : this == SUB ? a - b : a * b, ints));
			break;
		}
		case DIV: {
			double b = num(s), a = num(s);
			s.push(a / b);
			break;
		}
		case IDIV: case MOD: {
			// Both operands are truncated, and Java's / and % round toward zero: "-7 2 idiv" gives
			// -3, and "-7 2 mod" gives -1.
			int b = integer(s), a = integer(s);
			if (b == 0)
				throw new PDFException("PostScript function: division by zero");
			s.push(this == IDIV ? a / b : a % b);
			break;
		}
		case ATAN: {
			// The denominator is popped first. The result is in degrees within [0, 360): "-1 0
			// atan" gives -90 from atan2, which is raised to 270.
			double den = num(s), n = num(s);
			double deg = Math.toDegrees(Math.atan2(n, den));
			s.push(deg < 0 ? deg + 360 : deg);
			break;
		}
		// Angles are in degrees, as in ATAN.
		case COS: s.push(Math.cos(Math.toRadians(num(s)))); break;
		case SIN: s.push(Math.sin(Math.toRadians(num(s)))); break;
		case SQRT: s.push(Math.sqrt(num(s))); break;
		case LN: s.push(Math.log(num(s))); break;
		case LOG: s.push(Math.log10(num(s))); break;
		case EXP: {
			// The exponent is on top, so "2 3 exp" gives 8.
			double e = num(s), b = num(s);
			s.push(Math.pow(b, e));
			break;
		}
		case EQ: s.push(compare(s) == 0); break;
		case NE: s.push(compare(s) != 0); break;
		case GE: s.push(compare(s) >= 0); break;
		case GT: s.push(compare(s) > 0); break;
		case LE: s.push(compare(s) <= 0); break;
		case LT: s.push(compare(s) < 0); break;
		case AND: case OR: case XOR: {
			Object b = pop(s), a = pop(s);
			// Two Booleans combine logically; otherwise both operands are taken as ints and
			// combined bit by bit.
			if (a instanceof Boolean && b instanceof Boolean) {
				boolean x = (Boolean) a, y = (Boolean) b;
				s.push(this == AND ? x && y : this == OR ? x || y : x ^ y);
			} else {
				int x = ((Number) a).intValue(), y = ((Number) b).intValue();
				s.push(this == AND ? x & y : this == OR ? x | y : x ^ y);
			}
			break;
		}
		case NOT: {
			Object a = pop(s);
			s.push(a instanceof Boolean ? (Object) !(Boolean) a : (Object) ~((Number) a).intValue());
			break;
		}
		case BITSHIFT: {
			int shift = integer(s), v = integer(s);
			// A negative shift moves bits right with sign: "8 -2 bitshift" gives 2.
			s.push(shift >= 0 ? v << shift : v >> -shift);
			break;
		}
		case TRUE: s.push(Boolean.TRUE); break;
		case FALSE: s.push(Boolean.FALSE); break;
		case IF: {
			// The procedure lies above the condition, so "bool proc if" pops the procedure first.
			// A chosen procedure runs on this same stack.
			Object proc = pop(s);
			if (bool(s))
				((PostScriptBlock) proc).execute(s);
			break;
		}
		case IFELSE: {
			// For "bool yes no ifelse" the else-procedure is on top, then the then-procedure, then
			// the condition.
			Object no = pop(s), yes = pop(s);
			((PostScriptBlock) (bool(s) ? yes : no)).execute(s);
			break;
		}
		case POP: pop(s); break;
		case DUP: s.push(s.peek()); break;
		case EXCH: {
			Object b = pop(s), a = pop(s);
			s.push(b);
			s.push(a);
			break;
		}
		case COPY: {
			int n = integer(s);
			// The start is fixed before pushing, since the stack grows as it copies: "a b c 2
			// copy" gives a b c b c.
			int from = s.size() - n;
			for (int i = 0; i < n; i++)
				s.push(s.get(from + i));
			break;
		}
		// After n is popped, 0 index duplicates the top item and 1 index the one below it.
		case INDEX: { int n = integer(s); s.push(s.get(s.size() - 1 - n)); break; }
		case ROLL: {
			// The shift j is on top and the count n below it. Rotating the top n items by j moves
			// them toward the top: "a b c 3 1 roll" gives c a b. When n is zero or negative, the
			// stack is left as it is once both operands are popped.
			int j = integer(s), n = integer(s);
			if (n > 0)
				Collections.rotate(s.subList(s.size() - n, s.size()), j);
			break;
		}
		}
	}
}
