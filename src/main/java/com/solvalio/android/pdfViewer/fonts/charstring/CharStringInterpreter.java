/*
 * Executes a glyph's Type 1 or Type 2 charstring and draws its outline into an Android Path,
 * returning the advance width. decodeGlyph builds a fresh ExecutionState and hands a stream over
 * the glyph bytes to interpretCharString. That method pushes decoded numbers onto the operand
 * stack and runs each one-byte operator on them. Escape operators go to executeOperator,
 * callothersubr goes to executeOtherSubr, and callsubr/callgsubr recurse through callSubroutine on
 * the same state, so the stack, current point, width and hint count carry across subroutine
 * boundaries. Accented glyphs pull component outlines from the GlyphPathSource, and the store
 * operator writes into the CffFontData registry.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;

import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * A Type 1 / Type 2 charstring interpreter
 */
public class CharStringInterpreter {
	/**
	 * Created lazily by pushRandom on first use and shared by every interpreter instance.
	 */
	private static Random random;
	/**
	 * One-byte operator codes as bytes, most with an int copy; codes 34 to 37 are matched in
	 * executeOperator against the byte that follows an escape (12), not against a leading byte.
	 */
	private static final byte OP_NONE = -1;
	private static final byte OP_RESERVED = 0;
	private static final byte OP_HSTEM = 1;
	private static final int OP_HSTEM_i = OP_HSTEM;
	private static final byte OP_RESERVED_2 = 2;
	private static final byte OP_VSTEM = 3;
	private static final int OP_VSTEM_i = OP_VSTEM;
	private static final byte OP_VMOVETO = 4;
	private static final int OP_VMOVETO_i = OP_VMOVETO;
	private static final byte OP_RLINETO = 5;
	private static final int OP_RLINETO_i = OP_RLINETO;
	private static final byte OP_HLINETO = 6;
	private static final int OP_HLINETO_i = OP_HLINETO;
	private static final byte OP_VLINETO = 7;
	private static final int OP_VLINETO_i = OP_VLINETO;
	private static final byte OP_RRCURVETO = 8;
	private static final int OP_RRCURVETO_i = OP_RRCURVETO;
	private static final byte OP_CLOSEPATH = 9;
	private static final int OP_CLOSEPATH_i = OP_CLOSEPATH;
	private static final byte OP_CALLSUBR = 10;
	private static final int OP_CALLSUBR_i = OP_CALLSUBR;
	private static final byte OP_RETURN = 11;
	private static final int OP_RETURN_i = OP_RETURN;
	private static final byte OP_ESCAPE = 12;
	private static final int OP_ESCAPE_i = OP_ESCAPE;
	private static final byte OP_HSBW = 13;
	private static final int OP_HSBW_i = OP_HSBW;
	private static final byte OP_ENDCHAR = 14;
	private static final int OP_ENDCHAR_i = OP_ENDCHAR;
	private static final byte OP_RESERVED_15 = 15;
	private static final byte OP_BLEND = 16;
	private static final int OP_BLEND_i = OP_BLEND;
	private static final byte OP_RESERVED_17 = 17;
	private static final byte OP_HSTEMHM = 18;
	private static final int OP_HSTEMHM_i = OP_HSTEMHM;
	private static final byte OP_HINTMASK = 19;
	private static final int OP_HINTMASK_i = OP_HINTMASK;
	private static final byte OP_CNTRMASK = 20;
	private static final int OP_CNTRMASK_i = OP_CNTRMASK;
	private static final byte OP_RMOVETO = 21;
	private static final int OP_RMOVETO_i = OP_RMOVETO;
	private static final byte OP_HMOVETO = 22;
	private static final int OP_HMOVETO_i = OP_HMOVETO;
	private static final byte OP_VSTEMHM = 23;
	private static final int OP_VSTEMHM_i = OP_VSTEMHM;
	private static final byte OP_RCURVELINE = 24;
	private static final int OP_RCURVELINE_i = OP_RCURVELINE;
	private static final byte OP_RLINECURVE = 25;
	private static final int OP_RLINECURVE_i = OP_RLINECURVE;
	private static final byte OP_VVCURVETO = 26;
	private static final int OP_VVCURVETO_i = OP_VVCURVETO;
	private static final byte OP_HHCURVETO = 27;
	private static final int OP_HHCURVETO_i = OP_HHCURVETO;
	private static final byte OP_SHORTINT = 28;
	private static final int OP_SHORTINT_i = OP_SHORTINT;
	private static final byte OP_CALLGSUBR = 29;
	private static final int OP_CALLGSUBR_i = OP_CALLGSUBR;
	private static final byte OP_VHCURVETO = 30;
	private static final int OP_VHCURVETO_i = OP_VHCURVETO;
	private static final byte OP_HVCURVETO = 31;
	private static final int OP_HVCURVETO_i = OP_HVCURVETO;
	private static final byte OP_RESERVED_32 = 32;
	private static final byte OP_RESERVED_33 = 33;
	private static final byte OP_HFLEX = 34;
	private static final byte OP_FLEX = 35;
	private static final byte OP_HFLEX1 = 36;
	private static final byte OP_FLEX1 = 37;
	private static final byte OP_RESERVED_38 = 38;
	private static final byte OP_RESERVED_63 = 63;
	/**
	 * When subrDepth reaches this value, callSubroutine skips the call and returns true, so deeper
	 * nesting is silently ignored and the caller carries on.
	 */
	private static final int MAX_SUBR_DEPTH = 10;
	
	/**
	 * data, offset and length delimit this glyph's charstring; decodeGlyph wraps them in a
	 * CharStringReader.
	 */
	private int offset;
	private int length;
	private byte[] data;
	/**
	 * Selects the five-byte number format in readNumber and is the type used for every subroutine
	 * body, whatever type decodeGlyph was given.
	 */
	private int charstringType;
	/**
	 * Index into the per-font arrays of fontData: local subroutines, nominal and default widths,
	 * originX and subroutine keys.
	 */
	private int fontIndex;
	private CffFontData fontData;
	/**
	 * Supplies the base and accent outlines that seac combines.
	 */
	private GlyphPathSource glyphOutlines;

	/**
	 * Only stores references; nothing is interpreted until decodeGlyph runs.
	 */
	public CharStringInterpreter(byte[] data, int length, int offset, int charstringType, int fontIndex, CffFontData fontData, GlyphPathSource glyphOutlines) {
		this.data = data;
		this.length = length;
		this.offset = offset;
		this.charstringType = charstringType;
		this.fontIndex = fontIndex;
		this.fontData = fontData;
		this.glyphOutlines = glyphOutlines;
	}
	
	/**
	 * Mutable state for one decodeGlyph call, shared by the top-level charstring and every
	 * subroutine it calls.
	 */
	private class ExecutionState {
		public ExecutionState(int transientCount) {
			this.transients = new int[transientCount];
			
			// Seven slots filled by othersubr 2 during a flex; othersubr 0 draws from slots 1 to
			// 6.
			points = new Point[7];
			for (int i = 0; i < points.length; ++i)
				points[i] = new Point();
		}

		/**
		 * Next slot othersubr 2 writes; othersubr 1 resets it to 0, and values past 6 are counted
		 * but not stored.
		 */
		int pointIndex;
		/**
		 * Running number of stem pairs; hintmask and cntrmask skip (hintCount + 7) / 8 mask bytes,
		 * so 10 stems skip 2 bytes.
		 */
		int hintCount;
		/**
		 * Written by hstem/hstemhm (first pair) and hstem3 (six operands, first two swapped).
		 */
		int savedA = 0;
		int savedB = 0;
		int savedC = 0;
		int savedD = 0;
		int savedE = 0;
		int savedF = 0;
		/**
		 * Written by vstem/vstemhm (first pair) and vstem3 (six operands).
		 */
		int matrixA = 0;
		int matrixB = 0;
		int matrixC = 0;
		int matrixD = 0;
		int matrixE = 0;
		int matrixF = 0;
		/**
		 * Absolute current point, accumulated from the relative operands of every drawing
		 * operator.
		 */
		int currentX = 0;
		int currentY = 0;
		int startX = 0;
		int startY = 0;
		/**
		 * Set by drawing operators; closepath, endchar and the movetos close the path only when it
		 * is set, so no empty subpath is closed.
		 */
		boolean pathOpen = false;
		/**
		 * Once set, later width prefixes are still removed from the stack but no longer change
		 * width.
		 */
		boolean widthSet = false;
		private int width = 0;
		/**
		 * Set when an escape byte is the last byte of a subroutine, so callSubroutine reads the
		 * second byte from the calling stream.
		 */
		boolean escapePending = false;
		int subrDepth = 0;
		/**
		 * push and pop do no bounds checks: a 65th operand or a pop on an empty stack raises
		 * ArrayIndexOutOfBoundsException, which propagates out of decodeGlyph.
		 */
		int[] stack = new int[64];
		int stackSize = 0;
		/**
		 * True between othersubr 1 and othersubr 0; while it is set, the movetos only move the
		 * current point so the flex points can be collected without starting subpaths.
		 */
		boolean inOutline = false;
		/**
		 * Sized by fontData.transientCount; put/get store/load here and silently ignore
		 * out-of-range indexes or read them as 0.
		 */
		int[] transients;
		Point[] points;
		
		public int pop() {
			return stack[--stackSize];
		}
		
		public void push(int val) {
			stack[stackSize++] = val;
		}
	}
	
	
	/**
	 * Decodes the operand that starts with byte op (always 32 or more here): 32..246 give op -
	 * 139, so 139 gives 0 and 32 gives -107. At end of stream read() returns -1, which is folded
	 * into the value.
	 */
	private int readNumber(InputStream is, int op) throws IOException {
		if (op <= 246)
			return op - 139;
		
		if (op <= 250) {
			// Two-byte positive form covering 108..1131; for example 250 followed by 255 gives 3 *
			// 256 + 255 + 108 = 1131.
			return ((op - 247) << 8) + is.read() + 108;
		}
		
		if (op <= 254) {
			// Mirror of the positive form covering -108..-1131; 251 followed by 0 gives -108.
			return -((op - 251) << 8) - is.read() - 108;
		}
		
		int b1 = is.read();
		int b2 = is.read();
		int b3 = is.read();
		int b4 = is.read();
		
		// In Type 2 the four bytes are 16.16 fixed point; only the integer half is kept and b3/b4
		// are read just to consume them.
		if (charstringType == 2) {
			int value = (b1 << 8) + b2;
			if ((b1 & 0x80) != 0) {
				// Sign-extends the 16-bit integer part: bytes FF FE give 0xFFFE, which becomes -2.
				value |= 0xffff << 16;
			}
			
			return value;
		}
		
		// Type 1 form: a big-endian 32-bit signed integer.
		return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
	}
	
	/* Runs the OtherSubr with the given number (callothersubr) */
	private void executeOtherSubr(int op, int argCount, Path outline, ExecutionState state) {
		switch (op) {
			// Ends a flex: draws two cubics through the collected points 1 to 6 and lets the
			// movetos emit moveTo again.
			case 0: {
				outline.cubicTo(state.points[1].x, state.points[1].y, state.points[2].x, state.points[2].y,
						state.points[3].x, state.points[3].y);
				outline.cubicTo(state.points[4].x, state.points[4].y, state.points[5].x, state.points[5].y,
						state.points[6].x, state.points[6].y);
				state.inOutline = false;
				break;
			}
			
			case 1: {
				state.pointIndex = 0;
				state.inOutline = true;
				break;
			}
			
			case 2: {
				if (state.pointIndex < 7) {
					state.points[state.pointIndex].x = state.currentX;
					state.points[state.pointIndex].y = state.currentY;
				}
				state.pointIndex++;
				break;
			}
			
			// Discards the arguments; the subr number and argument count were already popped by
			// the caller.
			case 12:
			case 13: {
				state.stackSize -= argCount;
				break;
			}
			
			// Blend: count is 1 for 14 and 4 for 17. After blending, the count * (blendCount - 1)
			// deltas are dropped, so with blendCount 4 and count 2 the eight operands shrink to
			// two results.
			case 14:
			case 15:
			case 16:
			case 17:
			case 18: {
				// 14..17 blend 1..4 values, 18 blends 6
				int count = op == 18 ? 6 : op - 13;
				// With no blend dimensions the arguments stay on the stack unchanged.
				if (fontData.blendCount == 0)
					return;
				
				applyBlend(count, state);
				state.stackSize -= count * (fontData.blendCount - 1);
				break;
			}
			
			// Copies all blend weights into transients starting at the popped index, skipping the
			// copy if they would not fit.
			case 19: {
				int arrayIndex = state.pop();
				
				if(arrayIndex < 0 || fontData.blendValues.length + arrayIndex > state.transients.length)
					break;
					
				for(int index = 0; index < fontData.blendValues.length; ++index)
					state.transients[arrayIndex + index] = fontData.blendValues[index];
				break;
			}
			
			// Integer add of the top two values, leaving the sum in place of the lower one.
			case 20: {
				state.stack[state.stackSize - 2] = state.stack[state.stackSize - 2] + state.stack[state.stackSize - 1];
				state.stackSize--;
				break;
			}
			
			case 21: {
				state.stack[state.stackSize - 2] = state.stack[state.stackSize - 2] - state.stack[state.stackSize - 1];
				state.stackSize--;
				break;
			}
			
			case 22: {
				// 16.16 fixed-point multiply: 3.0 (196608) times 2.0 (131072) gives 393216, that
				// is 6.0.
				state.stack[state.stackSize - 2] = (int)((double)state.stack[state.stackSize - 2] * state.stack[state.stackSize - 1] / 65536.0);
				state.stackSize--;
				break;
			}
			
			case 23: {
				int div = state.stack[state.stackSize - 1];
				int num = state.stack[state.stackSize - 2];
				// 16.16 fixed-point divide computed in double; a zero divisor does not throw,
				// because the cast turns infinity into Integer.MAX_VALUE/MIN_VALUE and NaN into 0.
				state.stack[state.stackSize - 2] = (int)(((double)num / div) * 65536);
				state.stackSize--;
				break;
			}
			
			// The top value is the transient index and the value below it is stored there.
			case 24:
			case 26: {
				int index = state.pop();
				int value = state.pop();
				storeTransient(value, index, state);
				break;
			}
			
			case 25: {
				int index = state.pop();
				state.push(loadTransient(index, state));
				break;
			}
			
			// Pops four values and pushes the third popped value if the second popped exceeds the
			// first, otherwise the fourth.
			case 27: {
				int index = state.pop();
				int key = state.pop();
				int value1 = state.pop();
				int value2 = state.pop();
				if(key > index)
					state.push(value1);
				else
					state.push(value2);
				break;
			}
			
			case 28: {
				pushRandom(state);
				break;
			}
			
			case 29: {
				// Duplicates the top value by writing one slot past the current size.
				state.stack[state.stackSize] = state.stack[state.stackSize - 1];
				state.stackSize++;
				break;
			}
			
			case 30: {
				int elem1 = state.stack[state.stackSize - 1];
				state.stack[state.stackSize - 1] = state.stack[state.stackSize - 2];
				state.stack[state.stackSize - 2] = elem1;
				break;
			}
			
			// Unhandled othersubr numbers leave their arguments on the stack.
			default: break;
		}
	}

	/**
	 * Out-of-range indexes are ignored instead of throwing.
	 */
	private void storeTransient(int value, int index, ExecutionState state) {
		if (index >= 0 && index < state.transients.length) {
			state.transients[index] = value;
		}
	}
	
	/**
	 * Expects count base values followed by count * (blendCount - 1) deltas on top of the stack,
	 * and overwrites each base with (base * w0 + sum of (base + delta_i) * w_i + 0x8000) >> 16.
	 * With weights 0x8000, 0x8000, base 100 and delta 20: 100 * 32768 + 120 * 32768 = 7208960,
	 * which gives 110.
	 */
	private void applyBlend(int count, ExecutionState state) {
		// Unrolled four-master case: after the count bases come three deltas per base.
		if(fontData.blendCount == 4) {
			int valueStartIndex = state.stackSize - (count << 2);
			int deltaStartIndex = valueStartIndex + count;
			
			int weight1 = fontData.blendValues[0];
			int weight2 = fontData.blendValues[1];
			int weight3 = fontData.blendValues[2];
			int weight4 = fontData.blendValues[3];
			
			for(int index = 0; index < count; ++index) {
				int currentIndex = valueStartIndex + index;
				int base = state.stack[currentIndex];
				int operation = base * weight1 + (state.stack[deltaStartIndex] + base) * weight2;
				operation += (state.stack[deltaStartIndex + 1] + base) * weight3
						+ (base + state.stack[deltaStartIndex + 2]) * weight4;
				// The addition binds tighter than the shift, so 0x8000 rounds the 16.16 product
				// before the integer part is taken.
				state.stack[currentIndex] = operation + 0x8000 >> 16;
				deltaStartIndex += 3;
			}
		} else {
			int valueStartIndex = state.stackSize - count * fontData.blendCount;
			int deltaStartIndex = valueStartIndex + count;
			int blendCount = fontData.blendCount;
			
			for(int index = 0; index < count; ++index) {
				int currentIndex = valueStartIndex + index;
				int base = state.stack[currentIndex];
				int operation = base * fontData.blendValues[0];
				
				for(int inner = 1; inner < blendCount; ++inner) {
					// stack[currentIndex] still holds base here; it is only overwritten after the
					// inner loop.
					operation += (state.stack[currentIndex] + state.stack[deltaStartIndex]) * fontData.blendValues[inner];
					deltaStartIndex++;
				}
				
				operation += 0x8000;
				operation >>= 16;
				state.stack[currentIndex] = operation;
			}
		}
	}
	
	/**
	 * Type 2 lets the first stack-clearing operator carry a leading width delta. If the stack
	 * holds exactly one more value than the operator needs, stack[0] plus the nominal width
	 * becomes the width and the rest shift down. For example, rmoveto with [50, 10, 20] and
	 * nominal 500 gives width 550 and leaves [10, 20].
	 */
	private void extractWidth(int requiredNumPoints, ExecutionState state, int type) {
		if (state.stackSize == requiredNumPoints + 1 && type == 2) {
			if (!state.widthSet) {
				state.width = state.stack[0] + fontData.nominalWidths[fontIndex];
			}
			
			for(int i = 0; i < state.stackSize - 1; i++)
				state.stack[i] = state.stack[i + 1];
			
			state.stackSize--;
			state.widthSet = true;
		}
	}
	
	/**
	 * Runs the two-byte escape operators, plus seac (6) and sbw (7) when endchar and cntrmask call
	 * it directly with those codes.
	 */
	private void executeOperator(int op, ExecutionState state, InputStream is, int type, Path outline) throws Exception {
		/* -1 means the second byte of the escape still has to be read */
		if(op == -1)
			op = is.read();
		
		switch (op) {
			// dotsection only clears the operands; no hint is applied.
			case 0: { // dotsection
				state.stackSize = 0;
				break;
			}
			
			case 1: { // vstem3
				state.matrixA = state.stack[0];
				state.matrixB = state.stack[1];
				state.matrixC = state.stack[2];
				state.matrixD = state.stack[3];
				state.matrixE = state.stack[4];
				state.matrixF = state.stack[5];
				state.stackSize = 0;
				break;
			}
			
			case 2: { // hstem3
				state.savedB = state.stack[0];
				state.savedA = state.stack[1];
				state.savedC = state.stack[2];
				state.savedD = state.stack[3];
				state.savedE = state.stack[4];
				state.savedF = state.stack[5];
				state.stackSize = 0;
				break;
			}
			
			// Logical AND treating any nonzero value as true and pushing 1 or 0.
			case 3: { // and
				int op1 = state.pop();
				int op2 = state.pop();
				
				state.push((op1 != 0 && op2 != 0) ? 1 : 0);
				break;
			}
			
			case 4: { // or
				int op1 = state.pop();
				int op2 = state.pop();
				
				state.push((op1 != 0) || (op2 != 0) ? 1 : 0);
				break;
			}
			
			case 5: { // not
				int op1 = state.pop();
				state.push(op1 == 0 ? 1 : 0);
				break;
			}
			
			// Arguments are accent x offset, accent y offset, base code and accent code. A Type 2
			// endchar with exactly four operands has them at stack[0..3]; otherwise a leading
			// value (Type 1 side bearing) is skipped.
			case 6: { // seac
				int arg1, arg2, arg3, arg4;
				
				if (type == 2 && state.stackSize == 4) {
					arg1 = state.stack[0];
					arg2 = state.stack[1];
					arg3 = state.stack[2];
					arg4 = state.stack[3];
				}
				else {
					arg1 = state.stack[1];
					arg2 = state.stack[2];
					arg3 = state.stack[3];
					arg4 = state.stack[4];
				}
				
				// Both codes are looked up through the encoding named StandardEncoding before the
				// outlines are requested.
				FontEncoding standardEncoding = FontEncoding.byName("StandardEncoding");
				char baseChar = standardEncoding.mapCode((char)arg3);
				char accentChar = standardEncoding.mapCode((char)arg4);
				
				state.stackSize = 0;
				
				// Base and accent are drawn into separate paths; only the accent is shifted by
				// (arg1, arg2) before both are appended to the output.
				Path tempOutline = new Path();
				this.glyphOutlines.appendGlyph(baseChar, tempOutline);
				
				Path tempOutline2 = new Path();
				this.glyphOutlines.appendGlyph(accentChar, tempOutline2);
				
				Matrix translate = new Matrix();
				translate.preTranslate(arg1, arg2);

				tempOutline2.transform(translate);
				tempOutline.addPath(tempOutline2);
				
				outline.addPath(tempOutline);
				
				break;
			}
			
			// stack[0] and stack[1] give the side-bearing point, which becomes both the start and
			// the current point, and stack[2] gives the width; cntrmask relies on this with [0, 0,
			// width, 0].
			case 7: { // sbw
				state.widthSet = true;
				state.width = state.stack[2];
				state.currentY = state.startY = state.stack[1];
				state.currentX = state.startX = state.stack[0];
				state.stackSize = 0;
				break;
			}
			
			// Pops count, transient index, registry offset and registry index (top first) and
			// copies transients into fontData.registry, so the values outlive this decodeGlyph
			// call. Any out-of-range argument skips the copy, and a negative count copies nothing.
			case 8: { // store
				int count = state.pop();
				int transientIndex = state.pop();
				int registryOffset = state.pop();
				int registryIndex = state.pop();
				if (registryIndex >= 0 && registryIndex < 3 && transientIndex >= 0
						&& transientIndex + count <= state.transients.length && registryOffset >= 0
						&& registryOffset + count <= fontData.registry[registryIndex].length) {
					for (int i = 0; i < count; i++)
						fontData.registry[registryIndex][registryOffset + i] = state.transients[transientIndex + i];
				}
				break;
			}
			
			// Math.abs leaves Integer.MIN_VALUE unchanged.
			case 9: { // abs
				int firstArg = state.pop();
				state.push(Math.abs(firstArg));
				break;
			}
			
			// Operand order matters for sub and div: the lower value is the left operand, so [10,
			// 3] gives 7 under sub.
			case 10: { // add
				int firstArg = state.pop();
				int secondArg = state.pop();
				state.push(secondArg + firstArg);
				break;
			}
			
			case 11: { // sub
				int firstArg = state.pop();
				int secondArg = state.pop();
				state.push(secondArg - firstArg);
				break;
			}
			
			// Integer division truncates toward zero (-7 / 2 gives -3); a zero divisor throws
			// ArithmeticException out of decodeGlyph.
			case 12:
			case 25: { // div
				int firstArg = state.pop();
				int secondArg = state.pop();
				state.push(secondArg / firstArg);
				break;
			}
			
			// Pops count, transient index and registry index, and copies registry entries from
			// position 0 into the transients; unlike store, it takes no registry offset.
			case 13: { // load
				int count = state.pop();
				int transientIndex = state.pop();
				int registryIndex = state.pop();
				if (registryIndex >= 0 && registryIndex < 3 && transientIndex >= 0
						&& transientIndex + count <= state.transients.length
						&& count <= fontData.registry[registryIndex].length) {
					for (int i = 0; i < count; i++)
						state.transients[transientIndex + i] = fontData.registry[registryIndex][i];
				}
				break;
			}
			
			case 14: { // neg
				int firstArg = state.pop();
				state.push(-firstArg);
				break;
			}
			
			case 15: { // eq
				int value2 = state.pop();
				int value1 = state.pop();
				state.push(value2 == value1 ? 1 : 0);
				break;
			}
			
			// Java evaluates the arguments left to right, so the top value is the othersubr number
			// and the next is the argument count.
			case 16: { // callothersubr
				executeOtherSubr(state.pop(), state.pop(), outline, state);
				break;
			}
			
			// No underflow check; on an empty stack stackSize goes negative.
			case 18: { // drop
				state.stackSize--;
				break;
			}
			
			// Both codes pop the index first and the value second.
			case 19:
			case 20: { // put
				int idx2 = state.pop();
				int value = state.pop();

				storeTransient(value, idx2, state);
				break;
			}
			
			case 21: { // get
				int resultIndex = state.pop();
				
				state.push(loadTransient(resultIndex, state));
				break;
			}
			
			// With [a, b, v1, v2] on the stack, pushes a if v1 <= v2, else b; [5, 9, 3, 4] leaves
			// 5.
			case 22: { // ifelse
				int value2 = state.pop();
				int value1 = state.pop();
				int valueIndex = state.pop();
				int valueIndex2 = state.pop();
				if (value1 <= value2)
					state.push(valueIndex2);
				else
					state.push(valueIndex);
				break;
			}
			
			case 23: { // random
				pushRandom(state);
				break;
			}
			
			// The product wraps on int overflow.
			case 24: { // mul
				int firstArg = state.pop();
				int secondArg = state.pop();
				state.push(secondArg * firstArg);
				break;
			}
			
			case 26: { // sqrt
				int val = state.pop();
				
				// The root is truncated (10 gives 3); a negative input gives NaN, which casts to
				// 0.
				val = (int)Math.sqrt(val);
				
				state.push(val);
				
				break;
			}
			
			case 27: { // dup
				state.push(state.stack[state.stackSize - 1]);
				
				break;
			}
			
			case 28: { // exch
				int element1 = state.stack[state.stackSize - 1];
				state.stack[state.stackSize - 1] = state.stack[state.stackSize - 2];
				state.stack[state.stackSize - 2] = element1;
				break;
			}
			
			// Replaces the top value n with the element n places below it, with negatives clamped
			// to 0; [7, 8, 9, 1] becomes [7, 8, 9, 8], and n = 0 copies the 9.
			case 29: { // index
				int index = state.stack[state.stackSize - 1];
				if (index < 0)
					index = 0;
				
				state.stack[state.stackSize - 1] = state.stack[state.stackSize - 2 - index];
				break;
			}
			
			// Rotates the top count elements by shift toward the top: [1, 2, 3] with shift 1 gives
			// [3, 1, 2], and with shift -1 gives [2, 3, 1]. A count of 0 throws
			// ArithmeticException from the modulo.
			case 30: { // roll
				int shift = state.pop();
				int count = state.pop();
				
				int start = state.stackSize - count;
				int[] rolled = new int[count];
				int baseIncrement = shift % count;
				if (baseIncrement < 0)
					baseIncrement += count;
				
				for (int i = 0; i < count; i++)
					rolled[(i + baseIncrement) % count] = state.stack[start + i];
				System.arraycopy(rolled, 0, state.stack, start, count);
				break;
			}
			
			// Moves the current point without drawing; y is on top, x below it.
			case 33: { // setcurrentpoint
				state.currentY = state.pop();
				state.currentX = state.pop();
				state.stackSize = 0;
				break;
			}
			
			// Seven operands (dx1 dx2 dy2 dx3 dx4 dx5 dx6): both curves share y2 at their join and
			// end back at the starting y.
			case OP_HFLEX: {
				int x1 = state.stack[0] + state.currentX;
				int y1 = state.currentY;
				int x2 = state.stack[1] + x1;
				int y2 = state.stack[2] + state.currentY;
				int x3 = state.stack[3] + x2;
				int x4 = state.stack[4] + x3;
				int x5 = state.stack[5] + x4;
				int x6 = state.stack[6] + x5;
				
				state.stackSize = 0;
				
				outline.cubicTo(x1, y1, x2, y2, x3, y2);
				outline.cubicTo(x4, y2, x5, y1, x6, y1);
				
				state.pathOpen = true;
				state.currentX = x6;
				state.currentY = y1;
				state.inOutline = false;
				break;
			}
			
			// Thirteen operands: the last is popped, and the other twelve are six relative points
			// chained from the current point.
			case OP_FLEX: {
				// flex depth, not used
				state.pop();
				
				int x1 = state.stack[0] + state.currentX;
				int y1 = state.stack[1] + state.currentY;
				int x2 = state.stack[2] + x1;
				int y2 = state.stack[3] + y1;
				int x3 = state.stack[4] + x2;
				int y3 = state.stack[5] + y2;
				int x4 = state.stack[6] + x3;
				int y4 = state.stack[7] + y3;
				int x5 = state.stack[8] + x4;
				int y5 = state.stack[9] + y4;
				int x6 = state.stack[10] + x5;
				int y6 = state.stack[11] + y5;
				
				state.stackSize = 0;
				
				outline.cubicTo(x1, y1, x2, y2, x3, y3);
				outline.cubicTo(x4, y4, x5, y5, x6, y6);
				
				state.pathOpen = true;
				state.currentX = x6;
				state.currentY = y6;
				state.inOutline = false;
				
				break;
			}
			
			// Nine operands: the curves join at y2 and the second ends back at the starting y.
			case OP_HFLEX1: {
				int x1 = state.stack[0] + state.currentX;
				int y1 = state.stack[1] + state.currentY;
				int x2 = state.stack[2] + x1;
				int y2 = state.stack[3] + y1;
				int x3 = state.stack[4] + x2;
				int y3 = y2;
				int x4 = state.stack[5] + x3;
				int y4 = y2;
				int x5 = state.stack[6] + x4;
				int y5 = state.stack[7] + y2;
				int x6 = state.stack[8] + x5;
				int y6 = state.currentY;
				
				state.stackSize = 0;
				
				outline.cubicTo(x1, y1, x2, y2, x3, y3);
				outline.cubicTo(x4, y4, x5, y5, x6, y6);
				
				state.pathOpen = true;
				state.currentX = x6;
				state.currentY = y6;
				state.inOutline = false;
				break;
			}
			
			// Eleven operands: the last one, popped first, is applied along the dominant axis. If
			// the first five points moved more in x than in y, it shifts x and y returns to the
			// start; for example, a move of (100, 10) gives x6 = x5 + e2 and y6 = start y.
			case OP_FLEX1: {
				int e2 = state.pop();
				
				int x1 = state.stack[0] + state.currentX;
				int y1 = state.stack[1] + state.currentY;
				int x2 = state.stack[2] + x1;
				int y2 = state.stack[3] + y1;
				int x3 = state.stack[4] + x2;
				int y3 = state.stack[5] + y2;
				int x4 = state.stack[6] + x3;
				int y4 = state.stack[7] + y3;
				int x5 = state.stack[8] + x4;
				int y5 = state.stack[9] + y4;
				int x6, y6;
					
				if (Math.abs(x5 - state.currentX) > Math.abs(y5 - state.currentY)) {
					x6 = x5 + e2;
					y6 = state.currentY;
				}
				else {
					x6 = state.currentX;
					y6 = y5 + e2;
				}
				
				state.stackSize = 0;
				
				outline.cubicTo(x1, y1, x2, y2, x3, y3);
				outline.cubicTo(x4, y4, x5, y5, x6, y6);
				
				state.pathOpen = true;
				state.currentX = x6;
				state.currentY = y6;
				state.inOutline = false;
				break;
			}
			
			default:
				break;
			}
	}

	/**
	 * Pushes a value in 0..65535, the low 16 bits of a random int.
	 */
	private void pushRandom(ExecutionState state) {
		if (random == null)
			random = new Random();

		int num = random.nextInt();
		num &= 0xffff;
		
		state.push(num);
	}

	/*
	 * Runs the charstring read from the supplied InputStream and draws it into the path.
	 * 
	 * @return false once endchar was reached, true otherwise
	 */
	private boolean interpretCharString(Path outline, ExecutionState state, InputStream is, int type) throws Exception {
		// Loops until the stream ends (read() returns -1), return is met, or endchar stops it.
		int opcode = is.read();
		while (opcode != -1) {
			if (opcode < 32) {
				// Stack size rounded down to even, so 5 gives 4; an odd count lets extractWidth
				// treat the extra leading value as a width.
				int evenStackSize = state.stackSize / 2 * 2;
				switch (opcode) {
					// Stems are only recorded and counted for hintmask sizing; no hinting is
					// applied to the path.
					case OP_HSTEM:
					case OP_HSTEMHM: {
						extractWidth(evenStackSize, state, type);
						state.savedA = state.stack[1];
						state.savedB = state.stack[0];
						state.hintCount += state.stackSize / 2;
						state.stackSize = 0;
						break;
					}
					
					case OP_VSTEM:
					case OP_VSTEMHM: {
						extractWidth(evenStackSize, state, type);
						state.matrixB = state.stack[1];
						state.matrixA = state.stack[0];
						state.hintCount += state.stackSize / 2;
						state.stackSize = 0;
						break;
					}
					
					case OP_RLINETO: {
						for (int i = 0; i < state.stackSize; i += 2) {
							state.currentX += state.stack[i];
							state.currentY += state.stack[i + 1];
							outline.lineTo(state.currentX, state.currentY);
						}
						state.stackSize = 0;
						state.pathOpen = true;
						break;
					}
					
					// Groups of four alternate between starting horizontally and vertically; a
					// fifth operand after the last group sets the final orthogonal delta. For
					// example, hvcurveto [10, 20, 30, 40] from (0,0) draws through (10,0) and
					// (30,30) to (30,70).
					case OP_HVCURVETO:
					case OP_VHCURVETO: {
						boolean horizontal = opcode == OP_HVCURVETO;
						for (int i = 0, count = state.stackSize; i <= count - 4; i += 4) {
							int currentX, currentY, nextX, nextY, finalX, finalY;
							
							if (horizontal) {
								currentX = state.currentX + state.stack[i];
								currentY = state.currentY;
								nextX = currentX + state.stack[i + 1];
								nextY = currentY + state.stack[i + 2];
								
								finalY = nextY + state.stack[i + 3];
								
								if (i + 5 == count) {
									finalX = state.stack[i + 4] + nextX;
								}
								else
									finalX = nextX;
								
								horizontal = false;
							} else {
								currentX = state.currentX;
								currentY = state.currentY + state.stack[i];
								
								nextX = currentX + state.stack[i + 1];
								nextY = currentY + state.stack[i + 2];
								
								finalX = nextX + state.stack[i + 3];
								if (i + 5 == count)
									finalY = nextY + state.stack[i + 4];
								else
									finalY = nextY;
								
								horizontal = true;
							}
							
							state.currentX = finalX;
							state.currentY = finalY;
							outline.cubicTo(currentX, currentY, nextX, nextY, finalX, finalY);
						}
						state.stackSize = 0;
						state.pathOpen = true;
						break;
					}
					
					// Draws lines for every pair except the last six values, then moves those six
					// to the stack bottom and falls through to draw them as one rrcurveto curve.
					case OP_RLINECURVE: {
						int count = state.stackSize;
						for (int i = 0; i < count - 6; i += 2) {
							state.currentX += state.stack[i];
							state.currentY += state.stack[i + 1];
							outline.lineTo(state.currentX, state.currentY);
						}
						// the last six values form a curve, drawn like rrcurveto
						for (int i = 0; i < 6; i++)
							state.stack[i] = state.stack[i + count - 6];
						state.stackSize = 6;
					}// FALL THRU
					// Turns each group of six relative values into absolute coordinates in place;
					// whenever exactly two values follow a group, they draw a trailing line. For
					// example, [10, 0, 20, 10, 0, 20] from (0,0) draws through (10,0) and (30,10)
					// to (30,30).
					case OP_RRCURVETO:
					case OP_RCURVELINE: {
						for (int i = 0, count = state.stackSize; i <= count - 6; i += 6) {
							state.stack[i] += state.currentX;
							state.stack[i + 1] += state.currentY;
							state.stack[i + 2] += state.stack[i];
							state.stack[i + 3] += state.stack[i + 1];
							state.stack[i + 4] += state.stack[i + 2];
							state.stack[i + 5] += state.stack[i + 3];
							state.currentX = state.stack[i + 4];
							state.currentY = state.stack[i + 5];
							outline.cubicTo(state.stack[i], state.stack[i + 1], state.stack[i + 2], state.stack[i + 3],
									state.stack[i + 4], state.stack[i + 5]);
							
							if (state.stackSize == i + 8) {
								state.currentX += state.stack[i + 6];
								state.currentY += state.stack[i + 7];
								outline.lineTo(state.currentX, state.currentY);
							}
						}
						state.stackSize = 0;
						state.pathOpen = true;
						break;
					}
					
					// Closes only if something was drawn since the last close.
					case OP_CLOSEPATH: {
						if (state.pathOpen) {
							outline.close();
							state.pathOpen = false;
						}
						state.stackSize = 0;
						break;
					}
					
					// Passes the raw popped operand as the subroutine index; false from the
					// subroutine means endchar was reached there, so this level stops too.
					case OP_CALLSUBR: {
						int a = state.stack[--state.stackSize];
						if (!callSubroutine(state, outline, is, a, fontData.localSubrs[fontIndex]))
							return false;
						break;
					}
					
					// Ends this stream's loop; the caller resumes right after its call operator.
					case OP_RETURN: {
						return true;
					}
					
					// When available() reports no more bytes in this stream, the second escape
					// byte lives in the caller's stream, so it is deferred through escapePending.
					case OP_ESCAPE: {
						if (is.available() == 0) {
							state.escapePending = true;
							return true;
						}
						
						executeOperator(is.read(), state, is, type, outline);
						
						break;
					}
					
					// stack[0] is the side-bearing x and stack[1] the width; the start y is always
					// 0.
					case OP_HSBW: {
						state.width = state.stack[1];
						state.startX = state.stack[0];
						state.currentX = state.startX;
						state.startY = 0;
						state.currentY = 0;
						state.stackSize = 0;
						break;
					}
					
					// In Type 2, four operands (or five with a width) make endchar build an
					// accented glyph through seac. A lone operand is a width, and an empty stack
					// falls back to the default width if none was set.
					case OP_ENDCHAR: {
						if (type == 2) {
							if (state.stackSize > 1) {
								if (state.stackSize == 4) {
									if (!state.widthSet) {
										state.width = fontData.defaultWidths[fontIndex];
										state.startX = fontData.originX[fontIndex];
										state.startY = 0;
									}
								}
								else {
									// Always strips the first operand as the width, since
									// stackSize equals (stackSize - 1) + 1.
									extractWidth(state.stackSize - 1, state, type);
								}
								
								// endchar with accent arguments works like seac
								executeOperator(6, state, is, type, outline);
							} else if (state.stackSize == 0) {
								if (!state.widthSet)
									state.width = fontData.defaultWidths[fontIndex];
							} else
								extractWidth(0, state, type);
						}
						
						// Returning false makes every calling level stop as well.
						if (state.pathOpen) {
							outline.close();
							state.pathOpen = false;
						}
						state.stackSize = 0;
						return false;
					}
					
					// Same blending and delta dropping as othersubrs 14 to 18, with the value
					// count taken from the stack.
					case OP_BLEND: {
						int count = state.pop();
						applyBlend(count, state);
						state.stackSize -= count * (fontData.blendCount - 1);
						break;
					}
					
					// Operands left before hintmask count as stems, then the mask bytes are
					// skipped without being used.
					case OP_HINTMASK: {
						state.hintCount += state.stackSize / 2;
						state.stackSize = 0;
						is.skip((state.hintCount + 7) / 8);
						break;
					}
					
					// Leftover Type 2 operands are taken as width information. An odd count gives
					// stack[0] plus the nominal width; an even count gives the default width
					// unless a width is already set. The width is applied through sbw, which also
					// resets the start and current point to (0,0), and then the mask bytes are
					// skipped.
					case OP_CNTRMASK: {
						state.hintCount += state.stackSize / 2;
						if (state.stackSize != 0 && type == 2) {
							if ((state.stackSize & 1) != 0) {
								state.stack[2] = state.stack[0] + fontData.nominalWidths[fontIndex];
							} else {
								if (state.widthSet) {
									state.stackSize = 0;
									is.skip((state.hintCount + 7) / 8);
									break;
								}
								state.stack[2] = fontData.defaultWidths[fontIndex];
							}
							state.stack[0] = 0;
							state.stack[1] = 0;
							state.stack[3] = 0;
							state.stackSize = 4;
							// set the width through sbw
							executeOperator(7, state, is, type, outline);
						}
						state.stackSize = 0;
						is.skip((state.hintCount + 7) / 8);
						break;
					}
					
					// Takes a width when two operands are present and closes any open subpath
					// before starting the next one.
					case OP_VMOVETO: {
						extractWidth(1, state, type);
						state.currentY += state.stack[0];
						state.stackSize = 0;
						if (!state.inOutline) {
							if (state.pathOpen) {
								outline.close();
								state.pathOpen = false;
							}
							outline.moveTo(state.currentX, state.currentY);
						}
						break;
					}
					
					// Each operand draws one line, alternating axes: hlineto [10, 20, 30] from
					// (0,0) goes to (10,0), (10,20) and (40,20).
					case OP_HLINETO:
					case OP_VLINETO: {
						boolean horizontal = opcode == OP_HLINETO;
						for (int i = 0, count = state.stackSize; i < count; horizontal = !horizontal) {
							if (horizontal) {
								state.currentX += state.stack[i];
								i++;
							} else {
								state.currentY += state.stack[i];
								i++;
							}
							outline.lineTo(state.currentX, state.currentY);
						}
						state.stackSize = 0;
						state.pathOpen = true;
						break;
					}
					
					// Same flow as vmoveto with a dx/dy pair; a third operand is taken as the
					// width.
					case OP_RMOVETO: {
						extractWidth(2, state, type);
						state.currentY += state.stack[1];
						state.currentX += state.stack[0];
						state.stackSize = 0;
						if (!state.inOutline) {
							if (state.pathOpen) {
								outline.close();
								state.pathOpen = false;
								
								outline.moveTo(state.currentX, state.currentY);
							}
							else
								outline.moveTo(state.currentX, state.currentY);
						}
						break;
					}
					
					// Horizontal counterpart of vmoveto; two operands mean the first is a width.
					case OP_HMOVETO: {
						extractWidth(1, state, type);
						state.currentX += state.stack[0];
						state.stackSize = 0;
						if (!state.inOutline) {
							if (state.pathOpen) {
								outline.close();
								state.pathOpen = false;
								
								outline.moveTo(state.currentX, state.currentY);
							}
							else
								outline.moveTo(state.currentX, state.currentY);
						}
						break;
					}
					
					// An odd number of remaining values means this group starts with a dx; each
					// curve ends vertically. For example, [5, 10, 20, 30, 40] from (0,0) draws
					// through (5,10) and (25,40) to (25,80).
					case OP_VVCURVETO: {
						int count = state.stackSize;
						int i = 0;
						while (i < count) {
							boolean hasDx = ((count - i) & 1) != 0;
							int z1, z2, z3, z4, z5;
							if (hasDx) {
								z1 = state.stack[i] + state.currentX;
								z2 = state.stack[i + 1] + state.currentY;
								z3 = state.stack[i + 2] + z1;
								z4 = state.stack[i + 3] + z2;
								z5 = state.stack[i + 4];
							} else {
								z1 = state.currentX;
								z2 = state.stack[i] + state.currentY;
								z3 = state.stack[i + 1] + z1;
								z4 = state.stack[i + 2] + z2;
								z5 = state.stack[i + 3];
							}
							
							state.currentY = z4 + z5;
							state.currentX = z3;
							outline.cubicTo(z1, z2, z3, z4, z3, state.currentY);
							
							i += hasDx ? 5 : 4;
						}
						state.stackSize = 0;
						state.pathOpen = true;
						break;
					}
					
					// Same as callsubr but uses the global subroutine index shared by all fonts in
					// fontData.
					case OP_CALLGSUBR: {
						int a = state.stack[--state.stackSize];
						if (!callSubroutine(state, outline, is, a, fontData.globalSubrs))
							return false;
						break;
					}
					
					// An odd count means a leading dy, read from stack[0] on the first group. For
					// example, [5, 10, 20, 30, 40] from (0,0) draws through (10,5) and (30,35) to
					// (70,35).
					case OP_HHCURVETO: {
						for (int i = 0, count = state.stackSize; i < count; i += 4) {
							int y1;
							if (((count - i) & 1) != 0) {
								y1 = state.stack[0] + state.currentY;
								i++;
							} else
								y1 = state.currentY;
							
							int x1 = state.stack[i] + state.currentX;
							int x2 = x1 + state.stack[i + 1];
							int y2 = y1 + state.stack[i + 2];
							int x3 = x2 + state.stack[i + 3];
							
							outline.cubicTo(x1, y1, x2, y2, x3, y2);
							
							state.currentX = x3;
							state.currentY = y2;
						}
						state.stackSize = 0;
						state.pathOpen = true;
						break;
					}
					
					case OP_SHORTINT: {
						// Two-byte signed big-endian operand, high byte read first: FF 38 gives
						// -200.
						state.push((short) (is.read() << 8 & 0xff00 | is.read()));
						break;
					}
					
					// Unknown and reserved operators are ignored and leave their operands on the
					// stack.
					default:
						break;
				}
			} else {
				// Any byte of 32 or more starts an operand.
				state.push(readNumber(is, opcode));
			}
			opcode = is.read();
		}
		
		return true;
	}

	/**
	 * Runs the subroutine on the same state, using a stream from subrIndex keyed by
	 * subrKeys[fontIndex]. A null index or the depth limit skips the call and returns true, so the
	 * caller keeps going.
	 */
	private boolean callSubroutine(ExecutionState state, Path outline, InputStream outerIs, int index, SubroutineIndex subrIndex) throws Exception {
		if(subrIndex == null || state.subrDepth >= MAX_SUBR_DEPTH)
			return true;
			
		// Cleared first so a flag left from an earlier call cannot trigger an extra read from
		// outerIs.
		state.escapePending = false;
		state.subrDepth++;
		boolean result;
		try {
			result = interpretCharString(outline, state, subrIndex.getSubroutine(index, fontData.subrKeys[fontIndex]), charstringType);
		} finally {
			// Done in finally so the depth stays balanced even when an exception passes through.
			state.subrDepth--;
		}
		
		// an escape at the end of the subroutine takes its second byte from the calling stream
		if(state.escapePending)
			executeOperator(-1, state, outerIs, charstringType, outline);
		
		return result;
	}
	
	/**
	 * Out-of-range indexes read as 0 instead of throwing.
	 */
	private int loadTransient(int index, ExecutionState state) {
		if (index >= 0 && index < state.transients.length)
			return state.transients[index];
		return 0;
	}
	
	/**
	 * Public entry point: each call starts from a fresh state, so glyphs share only the static
	 * random generator and fontData. type governs the top-level width and hint handling. The
	 * result is the width set by hsbw, sbw, a Type 2 width prefix or the default width, and 0 if
	 * none applied; parse errors propagate as exceptions.
	 */
	public int decodeGlyph(Path outline, int type) throws Exception {
		ExecutionState state = new ExecutionState(fontData.transientCount);
		// The endchar flag returned here is not needed; the path and width are already in place.
		interpretCharString(outline, state, new CharStringReader(this.data, this.offset, this.length), type);
		return state.width;
	}
}
