/*
 * Holds the glyph-name tables of the standard single-byte encodings as space-separated strings,
 * plus a name-to-code list, and turns them into lookups on demand. names() splits an encoding
 * table into an array indexed by code, which FontEncoding turns into characters through
 * toUnicode(). toUnicode() and nameOf() share two maps that load() builds on first use, so either
 * may be called first. A name missing from UNICODE is still decoded when it spells a code in the
 * uniXXXX or uXXXX to uXXXXXX form.
 */
package com.solvalio.android.pdfViewer.fonts.encoding;

import java.util.HashMap;
import java.util.Map;

/**
 * Glyph names (PDF 1.7, 9.6.6): the names of the codes of the standard encodings (annex D:
 * StandardEncoding, MacRomanEncoding, WinAnsiEncoding, and the built-in encodings of Symbol and
 * ZapfDingbats), and the Unicode character of the names those encodings use, as the Adobe Glyph
 * List gives them; names of the form uniXXXX and uXXXX[XX] are read as their code.
 */
public final class GlyphNames {
	/**
	 * The private constructor keeps the class from being instantiated elsewhere; all members are
	 * static.
	 */
	private GlyphNames() {
	}

	/**
	 * Each table lists one glyph name per code, in code order, separated by spaces, with . for a
	 * code that has no glyph; names() turns it into an array whose entry i is the name for code i.
	 * FontEncoding.getEncoding builds StandardEncoding from this table, and the characters come
	 * from looking each name up in UNICODE.
	 */
	static final String STANDARD = ". . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . space exclam quotedbl numbersign "
			+ "dollar percent ampersand quoteright parenleft parenright asterisk plus comma hyphen period slash "
			+ "zero one two three four five six seven eight nine colon semicolon less equal greater question at A B "
			+ "C D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum "
			+ "underscore quoteleft a b c d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright "
			+ "asciitilde . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . exclamdown cent "
			+ "sterling fraction yen florin section currency quotesingle quotedblleft guillemotleft guilsinglleft "
			+ "guilsinglright fi fl . endash dagger daggerdbl periodcentered . paragraph bullet quotesinglbase "
			+ "quotedblbase quotedblright guillemotright ellipsis perthousand . questiondown . grave acute "
			+ "circumflex tilde macron breve dotaccent dieresis . ring cedilla . hungarumlaut ogonek caron emdash . "
			+ ". . . . . . . . . . . . . . . AE . ordfeminine . . . . Lslash Oslash OE ordmasculine . . . . . ae . "
			+ ". . dotlessi . . lslash oslash oe germandbls . . . . ";

	/**
	 * MacRomanEncoding: space occurs twice, and because the FontEncoding constructor fills its
	 * reverse map from code 255 downward, encoding a space picks the lower of the two codes.
	 */
	static final String MAC_ROMAN = ". . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . space exclam quotedbl numbersign "
			+ "dollar percent ampersand quotesingle parenleft parenright asterisk plus comma hyphen period slash "
			+ "zero one two three four five six seven eight nine colon semicolon less equal greater question at A B "
			+ "C D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum "
			+ "underscore grave a b c d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright "
			+ "asciitilde . Adieresis Aring Ccedilla Eacute Ntilde Odieresis Udieresis aacute agrave acircumflex "
			+ "adieresis atilde aring ccedilla eacute egrave ecircumflex edieresis iacute igrave icircumflex "
			+ "idieresis ntilde oacute ograve ocircumflex odieresis otilde uacute ugrave ucircumflex udieresis "
			+ "dagger degree cent sterling section bullet paragraph germandbls registered copyright trademark acute "
			+ "dieresis . AE Oslash . plusminus . . yen mu . . . . . ordfeminine ordmasculine . ae oslash "
			+ "questiondown exclamdown logicalnot . florin . . guillemotleft guillemotright ellipsis space Agrave "
			+ "Atilde Otilde OE oe endash emdash quotedblleft quotedblright quoteleft quoteright divide . ydieresis "
			+ "Ydieresis fraction currency guilsinglleft guilsinglright fi fl daggerdbl periodcentered "
			+ "quotesinglbase quotedblbase perthousand Acircumflex Ecircumflex Aacute Edieresis Egrave Iacute "
			+ "Icircumflex Idieresis Igrave Oacute Ocircumflex . Ograve Uacute Ucircumflex Ugrave dotlessi "
			+ "circumflex tilde macron breve dotaccent ring cedilla hungarumlaut ogonek caron ";

	/**
	 * FontEncoding takes WinAnsiEncoding's characters from the windows-1252 charset and uses this
	 * table only for its glyph names; bullet stands at several codes, so each of them reports that
	 * name.
	 */
	static final String WIN_ANSI = ". . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . space exclam quotedbl numbersign "
			+ "dollar percent ampersand quotesingle parenleft parenright asterisk plus comma hyphen period slash "
			+ "zero one two three four five six seven eight nine colon semicolon less equal greater question at A B "
			+ "C D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum "
			+ "underscore grave a b c d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright "
			+ "asciitilde bullet Euro bullet quotesinglbase florin quotedblbase ellipsis dagger daggerdbl "
			+ "circumflex perthousand Scaron guilsinglleft OE bullet Zcaron bullet bullet quoteleft quoteright "
			+ "quotedblleft quotedblright bullet endash emdash tilde trademark scaron guilsinglright oe bullet "
			+ "zcaron Ydieresis space exclamdown cent sterling currency yen brokenbar section dieresis copyright "
			+ "ordfeminine guillemotleft logicalnot hyphen registered macron degree plusminus twosuperior "
			+ "threesuperior acute mu paragraph periodcentered cedilla onesuperior ordmasculine guillemotright "
			+ "onequarter onehalf threequarters questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE "
			+ "Ccedilla Egrave Eacute Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve "
			+ "Oacute Ocircumflex Otilde Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn "
			+ "germandbls agrave aacute acircumflex atilde adieresis aring ae ccedilla egrave eacute ecircumflex "
			+ "edieresis igrave iacute icircumflex idieresis eth ntilde ograve oacute ocircumflex otilde odieresis "
			+ "divide oslash ugrave uacute ucircumflex udieresis yacute thorn ydieresis ";

	/**
	 * SymbolEncoding: UNICODE maps some of these names into the private-use range, for example
	 * arrowvertex to f8e6.
	 */
	static final String SYMBOL = ". . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . space exclam universal numbersign "
			+ "existential percent ampersand suchthat parenleft parenright asteriskmath plus comma minus period "
			+ "slash zero one two three four five six seven eight nine colon semicolon less equal greater question "
			+ "congruent Alpha Beta Chi Delta Epsilon Phi Gamma Eta Iota theta1 Kappa Lambda Mu Nu Omicron Pi Theta "
			+ "Rho Sigma Tau Upsilon sigma1 Omega Xi Psi Zeta bracketleft therefore bracketright perpendicular "
			+ "underscore radicalex alpha beta chi delta epsilon phi gamma eta iota phi1 kappa lambda mu nu omicron "
			+ "pi theta rho sigma tau upsilon omega1 omega xi psi zeta braceleft bar braceright similar . . . . . . "
			+ ". . . . . . . . . . . . . . . . . . . . . . . . . . . Euro Upsilon1 minute lessequal fraction "
			+ "infinity florin club diamond heart spade arrowboth arrowleft arrowup arrowright arrowdown degree "
			+ "plusminus second greaterequal multiply proportional partialdiff bullet divide notequal equivalence "
			+ "approxequal ellipsis arrowvertex arrowhorizex carriagereturn aleph Ifraktur Rfraktur weierstrass "
			+ "circlemultiply circleplus emptyset intersection union propersuperset reflexsuperset notsubset "
			+ "propersubset reflexsubset element notelement angle gradient registerserif copyrightserif "
			+ "trademarkserif product radical dotmath logicalnot logicaland logicalor arrowdblboth arrowdblleft "
			+ "arrowdblup arrowdblright arrowdbldown lozenge angleleft registersans copyrightsans trademarksans "
			+ "summation parenlefttp parenleftex parenleftbt bracketlefttp bracketleftex bracketleftbt bracelefttp "
			+ "braceleftmid braceleftbt braceex . angleright integral integraltp integralex integralbt parenrighttp "
			+ "parenrightex parenrightbt bracketrighttp bracketrightex bracketrightbt bracerighttp bracerightmid "
			+ "bracerightbt . ";

	/**
	 * ZapfDingbatsEncoding: the a-numbered names have no entry in UNICODE and match neither the
	 * uni nor the u form, so toUnicode returns 0 for them and FontEncoding gives those codes
	 * U+FFFD. The names themselves are still kept as the encoding's glyph names.
	 */
	static final String ZAPF_DINGBATS = ". . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . space a1 a2 a202 a3 a4 a5 a119 a118 "
			+ "a117 a11 a12 a13 a14 a15 a16 a105 a17 a18 a19 a20 a21 a22 a23 a24 a25 a26 a27 a28 a6 a7 a8 a9 a10 "
			+ "a29 a30 a31 a32 a33 a34 a35 a36 a37 a38 a39 a40 a41 a42 a43 a44 a45 a46 a47 a48 a49 a50 a51 a52 a53 "
			+ "a54 a55 a56 a57 a58 a59 a60 a61 a62 a63 a64 a65 a66 a67 a68 a69 a70 a71 a72 a73 a74 a203 a75 a204 "
			+ "a76 a77 a78 a79 a81 a82 a83 a84 a97 a98 a99 a100 . . . . . . . . . . . . . . . . . . . . . . . . . . "
			+ ". . . . . . . . a101 a102 a103 a104 a106 a107 a108 a112 a111 a110 a109 a120 a121 a122 a123 a124 a125 "
			+ "a126 a127 a128 a129 a130 a131 a132 a133 a134 a135 a136 a137 a138 a139 a140 a141 a142 a143 a144 a145 "
			+ "a146 a147 a148 a149 a150 a151 a152 a153 a154 a155 a156 a157 a158 a159 a160 a161 a163 a164 a196 a165 "
			+ "a192 a166 a167 a168 a169 a170 a171 a172 a173 a162 a174 a175 a176 a177 a178 a179 a193 a180 a199 a181 "
			+ "a200 a182 . a201 a183 a184 a197 a185 a194 a198 a186 a195 a187 a188 a189 a190 a191 . ";

	/**
	 * Pairs of a glyph name and its Unicode value in hex. load() splits on single spaces and reads
	 * two tokens at a time, so a doubled space would shift every later pair. For example, the pair
	 * fi fb01 maps fi to U+FB01.
	 */
	private static final String UNICODE = "A 0041 AE 00c6 Aacute 00c1 Acircumflex 00c2 Adieresis 00c4 Agrave 00c0 Alpha 0391 Aring 00c5 Atilde "
			+ "00c3 B 0042 Beta 0392 C 0043 Ccedilla 00c7 Chi 03a7 D 0044 Delta 2206 E 0045 Eacute 00c9 Ecircumflex "
			+ "00ca Edieresis 00cb Egrave 00c8 Epsilon 0395 Eta 0397 Eth 00d0 Euro 20ac F 0046 G 0047 Gamma 0393 H "
			+ "0048 I 0049 Iacute 00cd Icircumflex 00ce Idieresis 00cf Ifraktur 2111 Igrave 00cc Iota 0399 J 004a K "
			+ "004b Kappa 039a L 004c Lambda 039b Lslash 0141 M 004d Mu 039c N 004e Ntilde 00d1 Nu 039d O 004f OE "
			+ "0152 Oacute 00d3 Ocircumflex 00d4 Odieresis 00d6 Ograve 00d2 Omega 2126 Omicron 039f Oslash 00d8 "
			+ "Otilde 00d5 P 0050 Phi 03a6 Pi 03a0 Psi 03a8 Q 0051 R 0052 Rfraktur 211c Rho 03a1 S 0053 Scaron 0160 "
			+ "Sigma 03a3 T 0054 Tau 03a4 Theta 0398 Thorn 00de U 0055 Uacute 00da Ucircumflex 00db Udieresis 00dc "
			+ "Ugrave 00d9 Upsilon 03a5 Upsilon1 03d2 V 0056 W 0057 X 0058 Xi 039e Y 0059 Yacute 00dd Ydieresis "
			+ "0178 Z 005a Zcaron 017d Zeta 0396 a 0061 aacute 00e1 acircumflex 00e2 acute 00b4 adieresis 00e4 ae "
			+ "00e6 agrave 00e0 aleph 2135 alpha 03b1 ampersand 0026 angle 2220 angleleft 2329 angleright 232a "
			+ "approxequal 2248 aring 00e5 arrowboth 2194 arrowdblboth 21d4 arrowdbldown 21d3 arrowdblleft 21d0 "
			+ "arrowdblright 21d2 arrowdblup 21d1 arrowdown 2193 arrowhorizex f8e7 arrowleft 2190 arrowright 2192 "
			+ "arrowup 2191 arrowvertex f8e6 asciicircum 005e asciitilde 007e asterisk 002a asteriskmath 2217 at "
			+ "0040 atilde 00e3 b 0062 backslash 005c bar 007c beta 03b2 braceex f8f4 braceleft 007b braceleftbt "
			+ "f8f3 braceleftmid f8f2 bracelefttp f8f1 braceright 007d bracerightbt f8fe bracerightmid f8fd "
			+ "bracerighttp f8fc bracketleft 005b bracketleftbt f8f0 bracketleftex f8ef bracketlefttp f8ee "
			+ "bracketright 005d bracketrightbt f8fb bracketrightex f8fa bracketrighttp f8f9 breve 02d8 brokenbar "
			+ "00a6 bullet 2022 c 0063 caron 02c7 carriagereturn 21b5 ccedilla 00e7 cedilla 00b8 cent 00a2 chi 03c7 "
			+ "circlemultiply 2297 circleplus 2295 circumflex 02c6 club 2663 colon 003a comma 002c congruent 2245 "
			+ "copyright 00a9 copyrightsans f8e9 copyrightserif f6d9 currency 00a4 d 0064 dagger 2020 daggerdbl "
			+ "2021 degree 00b0 delta 03b4 diamond 2666 dieresis 00a8 divide 00f7 dollar 0024 dotaccent 02d9 "
			+ "dotlessi 0131 dotmath 22c5 e 0065 eacute 00e9 ecircumflex 00ea edieresis 00eb egrave 00e8 eight 0038 "
			+ "element 2208 ellipsis 2026 emdash 2014 emptyset 2205 endash 2013 epsilon 03b5 equal 003d equivalence "
			+ "2261 eta 03b7 eth 00f0 exclam 0021 exclamdown 00a1 existential 2203 f 0066 fi fb01 five 0035 fl fb02 "
			+ "florin 0192 four 0034 fraction 2044 g 0067 gamma 03b3 germandbls 00df gradient 2207 grave 0060 "
			+ "greater 003e greaterequal 2265 guillemotleft 00ab guillemotright 00bb guilsinglleft 2039 "
			+ "guilsinglright 203a h 0068 heart 2665 hungarumlaut 02dd hyphen 002d i 0069 iacute 00ed icircumflex "
			+ "00ee idieresis 00ef igrave 00ec infinity 221e integral 222b integralbt 2321 integralex f8f5 "
			+ "integraltp 2320 intersection 2229 iota 03b9 j 006a k 006b kappa 03ba l 006c lambda 03bb less 003c "
			+ "lessequal 2264 logicaland 2227 logicalnot 00ac logicalor 2228 lozenge 25ca lslash 0142 m 006d macron "
			+ "00af minus 2212 minute 2032 mu 00b5 multiply 00d7 n 006e nine 0039 notelement 2209 notequal 2260 "
			+ "notsubset 2284 ntilde 00f1 nu 03bd numbersign 0023 o 006f oacute 00f3 ocircumflex 00f4 odieresis "
			+ "00f6 oe 0153 ogonek 02db ograve 00f2 omega 03c9 omega1 03d6 omicron 03bf one 0031 onehalf 00bd "
			+ "onequarter 00bc onesuperior 00b9 ordfeminine 00aa ordmasculine 00ba oslash 00f8 otilde 00f5 p 0070 "
			+ "paragraph 00b6 parenleft 0028 parenleftbt f8ed parenleftex f8ec parenlefttp f8eb parenright 0029 "
			+ "parenrightbt f8f8 parenrightex f8f7 parenrighttp f8f6 partialdiff 2202 percent 0025 period 002e "
			+ "periodcentered 00b7 perpendicular 22a5 perthousand 2030 phi 03c6 phi1 03d5 pi 03c0 plus 002b "
			+ "plusminus 00b1 product 220f propersubset 2282 propersuperset 2283 proportional 221d psi 03c8 q 0071 "
			+ "question 003f questiondown 00bf quotedbl 0022 quotedblbase 201e quotedblleft 201c quotedblright 201d "
			+ "quoteleft 2018 quoteright 2019 quotesinglbase 201a quotesingle 0027 r 0072 radical 221a radicalex "
			+ "f8e5 reflexsubset 2286 reflexsuperset 2287 registered 00ae registersans f8e8 registerserif f6da rho "
			+ "03c1 ring 02da s 0073 scaron 0161 second 2033 section 00a7 semicolon 003b seven 0037 sigma 03c3 "
			+ "sigma1 03c2 similar 223c six 0036 slash 002f space 0020 spade 2660 sterling 00a3 suchthat 220b "
			+ "summation 2211 t 0074 tau 03c4 therefore 2234 theta 03b8 theta1 03d1 thorn 00fe three 0033 "
			+ "threequarters 00be threesuperior 00b3 tilde 02dc trademark 2122 trademarksans f8ea trademarkserif "
			+ "f6db two 0032 twosuperior 00b2 u 0075 uacute 00fa ucircumflex 00fb udieresis 00fc ugrave 00f9 "
			+ "underscore 005f union 222a universal 2200 upsilon 03c5 v 0076 w 0077 weierstrass 2118 x 0078 xi 03be "
			+ "y 0079 yacute 00fd ydieresis 00ff yen 00a5 z 007a zcaron 017e zero 0030 zeta 03b6 ";

	/**
	 * Maps each name to its character; built from UNICODE by load() and null until the first
	 * lookup.
	 */
	private static Map<String, Character> toUnicode;
	/**
	 * The reverse of toUnicode, holding the first name UNICODE lists for each character.
	 */
	private static Map<Character, String> toName;

	/**
	 * Runs under the class lock, so a second caller blocks until the first has filled both maps
	 * and never sees them half built.
	 */
	private static synchronized void load() {
		// Only the first call builds the maps; later calls return here.
		if (toUnicode != null)
			return;
		toUnicode = new HashMap<String, Character>();
		toName = new HashMap<Character, String>();
		// The final space leaves no empty last token, because String.split drops trailing empty
		// strings.
		String[] t = UNICODE.split(" ");
		// Stepping by two keeps each name and its value together; the i + 1 bound skips a last
		// name that has no value.
		for (int i = 0; i + 1 < t.length; i += 2) {
			// The value is parsed as hex and narrowed to a char; for example, 2206 for Delta
			// becomes U+2206.
			char c = (char) Integer.parseInt(t[i + 1], 16);
			toUnicode.put(t[i], c);
			// When two names share a character, the one listed first is kept, so nameOf returns
			// that one.
			if (!toName.containsKey(c))
				toName.put(c, t[i]);
		}
	}

	/** The 256 glyph names of an encoding table above (null where the code has none). */
	static String[] names(String table) {
		// Trimming drops the table's trailing space, and splitting on runs of spaces means extra
		// spaces never yield empty names.
		String[] names = table.trim().split(" +");
		// A . marks a code without a glyph and becomes null, which FontEncoding.unicodeOf turns
		// into U+FFFD.
		for (int i = 0; i < names.length; i++)
			if (names[i].equals("."))
				names[i] = null;
		// The array's length is the token count; unicodeOf treats codes at or past that length as
		// having no glyph.
		return names;
	}

	/** The Unicode character of a glyph name, or 0 if it is not known. */
	public static char toUnicode(String name) {
		// A null name, as stored for codes without a glyph, counts as unknown.
		if (name == null)
			return 0;
		load();
		// The table is tried before the numeric forms.
		Character c = toUnicode.get(name);
		if (c != null)
			return c;
		// A name that starts like a numeric form but holds non-hex text, such as ubreve, makes
		// parseInt throw. The catch turns that into the unknown result 0, and a uni name that
		// fails is not retried as a u name.
		try {
			// Only the four hex digits after uni are read and anything after them is ignored, so
			// uni00E9 and uni00E9.sc both give U+00E9.
			if (name.startsWith("uni") && name.length() >= 7)
				return (char) Integer.parseInt(name.substring(3, 7), 16);
			// Takes four to six hex digits after u; for example, u00E9 gives U+00E9. A name like
			// uni12, too short for the branch above, lands here and fails to parse.
			if (name.startsWith("u") && name.length() >= 5 && name.length() <= 7) {
				int cp = Integer.parseInt(name.substring(1), 16);
				// Values beyond U+FFFF do not fit in a char, so u1F600 gives 0 rather than a
				// truncated character.
				return cp <= 0xFFFF ? (char) cp : 0;
			}
		} catch (NumberFormatException e) {
			// not a Unicode name
		}
		// 0 means unknown; FontEncoding.unicodeOf maps it to U+FFFD.
		return 0;
	}

	/** The glyph name of a Unicode character, or null if no standard encoding has it. */
	public static String nameOf(char c) {
		// FontEncoding.getGlyphNames uses this to name the codes of encodings built from
		// characters, such as PDFDocEncoding; a character with no entry gives null.
		load();
		return toName.get(c);
	}
}
