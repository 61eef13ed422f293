/*
 * Holds a fixed table of numbers: 334 int constants written in hex and 143 int arrays. Every field
 * is public, static and final, and the class has no methods, so other code reads each entry by
 * field name through the class. The scalar constants are compile-time constants that javac copies
 * into every class that reads them. The arrays are allocated once, during class initialisation,
 * and are then shared by all readers. Many constants repeat a value and some arrays repeat or
 * overlap in contents, so a name always gives one value, but a value cannot be traced back to a
 * single name.
 */
package id;

/**
 * The class is final, so it cannot be subclassed. It declares no constructor, so Java supplies a
 * public no-argument one. An instance would carry no state, because every field is static and is
 * reached as ResourceIds.NAME.
 */
public final class ResourceIds
{
	/**
	 * Each RES_ID field is a constant variable in the Java sense. Reading it does not initialise
	 * this class, and the compiler inlines its value into the class that reads it. After a number
	 * here changes, every class that reads it must be recompiled; otherwise it keeps the old value
	 * built into its own bytecode.
	 */
	public final static int RES_ID_1 = 0x00000003;
	public final static int RES_ID_2 = 0x00000004;
	/**
	 * RES_ID_3 and RES_ID_4 both hold 0, as do RES_ID_8, RES_ID_15, RES_ID_34 and many later
	 * fields. Zero is also the default for an unset int field or array slot, so a zero seen
	 * elsewhere cannot show which of these constants produced it, or whether any did.
	 */
	public final static int RES_ID_3 = 0x00000000;
	public final static int RES_ID_4 = 0x00000000;
	/**
	 * The hex form only fixes the number. 0x00000032 is 50, and writing 50 or 0x32 would compile
	 * to the same constant; the leading zeros carry no width or sign meaning.
	 */
	public final static int RES_ID_5 = 0x00000032;
	public final static int RES_ID_6 = 0x00000004;
	public final static int RES_ID_7 = 0x00000005;
	public final static int RES_ID_8 = 0x00000000;
	/**
	 * RES_ID_9 and RES_ID_13 both hold 1. Two constants with the same value cannot both label
	 * cases in one switch statement, because the compiler rejects duplicate case values. A switch
	 * over these names must therefore use only one name per value.
	 */
	public final static int RES_ID_9 = 0x00000001;
	public final static int RES_ID_10 = 0x00000033;
	public final static int RES_ID_11 = 0x00000005;
	public final static int RES_ID_12 = 0x00000007;
	public final static int RES_ID_13 = 0x00000001;
	public final static int RES_ID_14 = 0x00000002;
	public final static int RES_ID_15 = 0x00000000;
	public final static int RES_ID_16 = 0x00000034;
	public final static int RES_ID_17 = 0x00000006;
	public final static int RES_ID_18 = 0x00000008;
	public final static int RES_ID_19 = 0x00000002;
	public final static int RES_ID_20 = 0x00000003;
	public final static int RES_ID_21 = 0x00000001;
	public final static int RES_ID_22 = 0x00000035;
	public final static int RES_ID_23 = 0x00000007;
	public final static int RES_ID_24 = 0x00000009;
	public final static int RES_ID_25 = 0x00000004;
	public final static int RES_ID_26 = 0x00000002;
	public final static int RES_ID_27 = 0x00000036;
	public final static int RES_ID_28 = 0x00000008;
	/**
	 * 0x0000000A is 10. RES_ID_39, RES_ID_49, RES_ID_78 and others hold the same value, so a test
	 * such as x == RES_ID_29 is also true for each of them.
	 */
	public final static int RES_ID_29 = 0x0000000A;
	public final static int RES_ID_30 = 0x00000005;
	public final static int RES_ID_31 = 0x00000003;
	public final static int RES_ID_32 = 0x00000037;
	public final static int RES_ID_33 = 0x00000009;
	public final static int RES_ID_34 = 0x00000000;
	public final static int RES_ID_35 = 0x00000006;
	public final static int RES_ID_36 = 0x00000004;
	public final static int RES_ID_37 = 0x00000038;
	public final static int RES_ID_38 = 0x00000001;
	public final static int RES_ID_39 = 0x0000000A;
	public final static int RES_ID_40 = 0x00000000;
	public final static int RES_ID_41 = 0x00000001;
	public final static int RES_ID_42 = 0x00000009;
	public final static int RES_ID_43 = 0x00000005;
	public final static int RES_ID_44 = 0x00000039;
	public final static int RES_ID_45 = 0x00000002;
	public final static int RES_ID_46 = 0x0000000B;
	public final static int RES_ID_47 = 0x00000001;
	public final static int RES_ID_48 = 0x00000002;
	public final static int RES_ID_49 = 0x0000000A;
	public final static int RES_ID_50 = 0x00000006;
	public final static int RES_ID_51 = 0x0000003A;
	public final static int RES_ID_52 = 0x00000003;
	public final static int RES_ID_53 = 0x0000000C;
	public final static int RES_ID_54 = 0x00000000;
	public final static int RES_ID_55 = 0x00000002;
	public final static int RES_ID_56 = 0x00000003;
	public final static int RES_ID_57 = 0x00000007;
	public final static int RES_ID_58 = 0x0000003B;
	public final static int RES_ID_59 = 0x00000004;
	public final static int RES_ID_60 = 0x0000000D;
	public final static int RES_ID_61 = 0x00000001;
	public final static int RES_ID_62 = 0x00000003;
	public final static int RES_ID_63 = 0x00000004;
	public final static int RES_ID_64 = 0x00000002;
	public final static int RES_ID_65 = 0x00000008;
	public final static int RES_ID_66 = 0x0000003C;
	public final static int RES_ID_67 = 0x00000005;
	public final static int RES_ID_68 = 0x0000000E;
	public final static int RES_ID_69 = 0x00000004;
	public final static int RES_ID_70 = 0x00000003;
	public final static int RES_ID_71 = 0x00000009;
	public final static int RES_ID_72 = 0x0000003D;
	public final static int RES_ID_73 = 0x00000006;
	public final static int RES_ID_74 = 0x0000000F;
	public final static int RES_ID_75 = 0x00000000;
	public final static int RES_ID_76 = 0x00000005;
	public final static int RES_ID_77 = 0x00000004;
	public final static int RES_ID_78 = 0x0000000A;
	/**
	 * 0x00000040 is 64. Before this field, the larger values climb by one every few fields, from
	 * 0x32 at RES_ID_5 to 0x3D at RES_ID_72, but the next one is 0x40. No formula maps a field's
	 * number to its value, so each value must be read as written.
	 */
	public final static int RES_ID_79 = 0x00000040;
	public final static int RES_ID_80 = 0x00000007;
	public final static int RES_ID_81 = 0x00000010;
	public final static int RES_ID_82 = 0x00000002;
	public final static int RES_ID_83 = 0x00000006;
	public final static int RES_ID_84 = 0x00000005;
	public final static int RES_ID_85 = 0x0000000B;
	public final static int RES_ID_86 = 0x00000041;
	public final static int RES_ID_87 = 0x00000008;
	public final static int RES_ID_88 = 0x00000011;
	public final static int RES_ID_89 = 0x00000003;
	public final static int RES_ID_90 = 0x00000007;
	public final static int RES_ID_91 = 0x00000006;
	public final static int RES_ID_92 = 0x0000000C;
	public final static int RES_ID_93 = 0x00000042;
	public final static int RES_ID_94 = 0x00000012;
	public final static int RES_ID_95 = 0x00000004;
	public final static int RES_ID_96 = 0x00000000;
	public final static int RES_ID_97 = 0x00000008;
	public final static int RES_ID_98 = 0x0000000D;
	public final static int RES_ID_99 = 0x00000043;
	public final static int RES_ID_100 = 0x00000013;
	public final static int RES_ID_101 = 0x00000005;
	public final static int RES_ID_102 = 0x00000001;
	public final static int RES_ID_103 = 0x00000009;
	public final static int RES_ID_104 = 0x0000000E;
	public final static int RES_ID_105 = 0x00000044;
	public final static int RES_ID_106 = 0x00000014;
	public final static int RES_ID_107 = 0x00000006;
	public final static int RES_ID_108 = 0x00000002;
	public final static int RES_ID_109 = 0x0000000F;
	public final static int RES_ID_110 = 0x00000045;
	public final static int RES_ID_111 = 0x00000000;
	public final static int RES_ID_112 = 0x00000015;
	public final static int RES_ID_113 = 0x00000003;
	public final static int RES_ID_114 = 0x00000000;
	public final static int RES_ID_115 = 0x00000000;
	public final static int RES_ID_116 = 0x00000010;
	public final static int RES_ID_117 = 0x00000046;
	public final static int RES_ID_118 = 0x00000001;
	public final static int RES_ID_119 = 0x00000016;
	public final static int RES_ID_120 = 0x00000000;
	public final static int RES_ID_121 = 0x00000004;
	/**
	 * Adjacent names often hold equal values. RES_ID_122 and RES_ID_123 are both 1, RES_ID_130 and
	 * RES_ID_131 are both 2, and RES_ID_137 and RES_ID_138 are both 3. Being next to each other in
	 * the list says nothing about whether two fields are distinct.
	 */
	public final static int RES_ID_122 = 0x00000001;
	public final static int RES_ID_123 = 0x00000001;
	public final static int RES_ID_124 = 0x00000011;
	public final static int RES_ID_125 = 0x00000047;
	public final static int RES_ID_126 = 0x00000002;
	public final static int RES_ID_127 = 0x00000017;
	public final static int RES_ID_128 = 0x00000001;
	public final static int RES_ID_129 = 0x00000005;
	public final static int RES_ID_130 = 0x00000002;
	public final static int RES_ID_131 = 0x00000002;
	public final static int RES_ID_132 = 0x00000012;
	public final static int RES_ID_133 = 0x00000048;
	public final static int RES_ID_134 = 0x00000003;
	public final static int RES_ID_135 = 0x00000018;
	public final static int RES_ID_136 = 0x00000006;
	public final static int RES_ID_137 = 0x00000003;
	public final static int RES_ID_138 = 0x00000003;
	public final static int RES_ID_139 = 0x00000013;
	/**
	 * 0x49 is 73, the largest RES_ID value. Every RES_ID lies between 0 and 73, so each one
	 * survives a cast to byte or short unchanged and compares the same whether treated as signed
	 * or unsigned.
	 */
	public final static int RES_ID_140 = 0x00000049;
	public final static int RES_ID_141 = 0x00000004;
	public final static int RES_ID_142 = 0x00000019;
	public final static int RES_ID_143 = 0x00000000;
	public final static int RES_ID_144 = 0x00000004;
	public final static int RES_ID_145 = 0x00000004;
	public final static int RES_ID_146 = 0x00000014;
	public final static int RES_ID_147 = 0x00000005;
	public final static int RES_ID_148 = 0x0000001A;
	public final static int RES_ID_149 = 0x00000001;
	public final static int RES_ID_150 = 0x00000000;
	public final static int RES_ID_151 = 0x00000005;
	public final static int RES_ID_152 = 0x00000005;
	public final static int RES_ID_153 = 0x00000015;
	public final static int RES_ID_154 = 0x00000000;
	public final static int RES_ID_155 = 0x00000006;
	public final static int RES_ID_156 = 0x0000001B;
	public final static int RES_ID_157 = 0x00000002;
	public final static int RES_ID_158 = 0x00000001;
	public final static int RES_ID_159 = 0x00000006;
	public final static int RES_ID_160 = 0x00000006;
	public final static int RES_ID_161 = 0x00000016;
	public final static int RES_ID_162 = 0x00000001;
	public final static int RES_ID_163 = 0x00000007;
	public final static int RES_ID_164 = 0x0000001C;
	public final static int RES_ID_165 = 0x00000003;
	public final static int RES_ID_166 = 0x00000002;
	public final static int RES_ID_167 = 0x00000007;
	public final static int RES_ID_168 = 0x00000007;
	public final static int RES_ID_169 = 0x00000017;
	public final static int RES_ID_170 = 0x00000002;
	public final static int RES_ID_171 = 0x00000008;
	public final static int RES_ID_172 = 0x0000001D;
	public final static int RES_ID_173 = 0x00000004;
	public final static int RES_ID_174 = 0x00000003;
	public final static int RES_ID_175 = 0x0000000B;
	public final static int RES_ID_176 = 0x00000008;
	public final static int RES_ID_177 = 0x00000018;
	public final static int RES_ID_178 = 0x00000009;
	public final static int RES_ID_179 = 0x0000001E;
	public final static int RES_ID_180 = 0x00000005;
	public final static int RES_ID_181 = 0x00000004;
	public final static int RES_ID_182 = 0x0000000C;
	public final static int RES_ID_183 = 0x00000009;
	public final static int RES_ID_184 = 0x00000019;
	public final static int RES_ID_185 = 0x0000000A;
	public final static int RES_ID_186 = 0x0000001F;
	public final static int RES_ID_187 = 0x00000006;
	public final static int RES_ID_188 = 0x00000005;
	public final static int RES_ID_189 = 0x0000001A;
	public final static int RES_ID_190 = 0x0000000B;
	public final static int RES_ID_191 = 0x00000020;
	public final static int RES_ID_192 = 0x00000007;
	public final static int RES_ID_193 = 0x00000006;
	public final static int RES_ID_194 = 0x00000000;
	public final static int RES_ID_195 = 0x0000001B;
	public final static int RES_ID_196 = 0x0000000C;
	public final static int RES_ID_197 = 0x00000021;
	public final static int RES_ID_198 = 0x00000008;
	public final static int RES_ID_199 = 0x00000007;
	public final static int RES_ID_200 = 0x00000001;
	public final static int RES_ID_201 = 0x00000000;
	public final static int RES_ID_202 = 0x0000001C;
	public final static int RES_ID_203 = 0x0000000D;
	public final static int RES_ID_204 = 0x00000022;
	public final static int RES_ID_205 = 0x00000009;
	public final static int RES_ID_206 = 0x00000008;
	public final static int RES_ID_207 = 0x00000002;
	public final static int RES_ID_208 = 0x0000001D;
	public final static int RES_ID_209 = 0x0000000E;
	public final static int RES_ID_210 = 0x00000023;
	public final static int RES_ID_211 = 0x0000000A;
	public final static int RES_ID_212 = 0x00000009;
	public final static int RES_ID_213 = 0x00000003;
	public final static int RES_ID_214 = 0x0000001E;
	public final static int RES_ID_215 = 0x0000000F;
	public final static int RES_ID_216 = 0x00000024;
	public final static int RES_ID_217 = 0x0000000B;
	public final static int RES_ID_218 = 0x0000000A;
	public final static int RES_ID_219 = 0x00000004;
	public final static int RES_ID_220 = 0x0000001F;
	public final static int RES_ID_221 = 0x00000010;
	public final static int RES_ID_222 = 0x00000025;
	public final static int RES_ID_223 = 0x0000000C;
	public final static int RES_ID_224 = 0x0000000B;
	public final static int RES_ID_225 = 0x00000006;
	public final static int RES_ID_226 = 0x00000000;
	public final static int RES_ID_227 = 0x00000020;
	public final static int RES_ID_228 = 0x00000011;
	public final static int RES_ID_229 = 0x00000027;
	public final static int RES_ID_230 = 0x0000000F;
	public final static int RES_ID_231 = 0x0000000C;
	public final static int RES_ID_232 = 0x00000007;
	public final static int RES_ID_233 = 0x00000021;
	public final static int RES_ID_234 = 0x00000012;
	public final static int RES_ID_235 = 0x00000028;
	public final static int RES_ID_236 = 0x00000010;
	public final static int RES_ID_237 = 0x0000000D;
	public final static int RES_ID_238 = 0x00000008;
	public final static int RES_ID_239 = 0x00000022;
	public final static int RES_ID_240 = 0x00000000;
	public final static int RES_ID_241 = 0x00000013;
	public final static int RES_ID_242 = 0x00000029;
	public final static int RES_ID_243 = 0x0000000E;
	public final static int RES_ID_244 = 0x00000009;
	public final static int RES_ID_245 = 0x00000000;
	public final static int RES_ID_246 = 0x00000023;
	public final static int RES_ID_247 = 0x00000001;
	public final static int RES_ID_248 = 0x00000014;
	public final static int RES_ID_249 = 0x00000000;
	public final static int RES_ID_250 = 0x0000000F;
	public final static int RES_ID_251 = 0x0000000A;
	public final static int RES_ID_252 = 0x00000000;
	public final static int RES_ID_253 = 0x00000024;
	public final static int RES_ID_254 = 0x00000002;
	public final static int RES_ID_255 = 0x00000015;
	public final static int RES_ID_256 = 0x00000010;
	public final static int RES_ID_257 = 0x00000001;
	public final static int RES_ID_258 = 0x00000025;
	public final static int RES_ID_259 = 0x00000003;
	public final static int RES_ID_260 = 0x00000017;
	public final static int RES_ID_261 = 0x00000000;
	public final static int RES_ID_262 = 0x00000013;
	public final static int RES_ID_263 = 0x00000002;
	public final static int RES_ID_264 = 0x00000026;
	public final static int RES_ID_265 = 0x00000004;
	public final static int RES_ID_266 = 0x00000001;
	public final static int RES_ID_267 = 0x00000014;
	public final static int RES_ID_268 = 0x00000000;
	public final static int RES_ID_269 = 0x00000003;
	public final static int RES_ID_270 = 0x00000027;
	public final static int RES_ID_271 = 0x00000005;
	public final static int RES_ID_272 = 0x00000002;
	public final static int RES_ID_273 = 0x00000015;
	public final static int RES_ID_274 = 0x00000000;
	public final static int RES_ID_275 = 0x00000001;
	public final static int RES_ID_276 = 0x00000004;
	public final static int RES_ID_277 = 0x00000028;
	public final static int RES_ID_278 = 0x00000006;
	public final static int RES_ID_279 = 0x00000000;
	public final static int RES_ID_280 = 0x00000001;
	public final static int RES_ID_281 = 0x00000002;
	public final static int RES_ID_282 = 0x00000005;
	public final static int RES_ID_283 = 0x00000029;
	public final static int RES_ID_284 = 0x00000007;
	public final static int RES_ID_285 = 0x00000003;
	public final static int RES_ID_286 = 0x00000000;
	public final static int RES_ID_287 = 0x00000001;
	public final static int RES_ID_288 = 0x00000000;
	public final static int RES_ID_289 = 0x00000003;
	public final static int RES_ID_290 = 0x00000006;
	public final static int RES_ID_291 = 0x0000002A;
	public final static int RES_ID_292 = 0x00000008;
	public final static int RES_ID_293 = 0x00000001;
	public final static int RES_ID_294 = 0x00000002;
	public final static int RES_ID_295 = 0x00000001;
	public final static int RES_ID_296 = 0x00000000;
	public final static int RES_ID_297 = 0x00000004;
	public final static int RES_ID_298 = 0x00000007;
	public final static int RES_ID_299 = 0x0000002B;
	public final static int RES_ID_300 = 0x00000000;
	public final static int RES_ID_301 = 0x00000002;
	public final static int RES_ID_302 = 0x00000001;
	public final static int RES_ID_303 = 0x00000005;
	public final static int RES_ID_304 = 0x00000008;
	public final static int RES_ID_305 = 0x0000002C;
	public final static int RES_ID_306 = 0x00000000;
	public final static int RES_ID_307 = 0x00000003;
	public final static int RES_ID_308 = 0x00000006;
	public final static int RES_ID_309 = 0x00000009;
	public final static int RES_ID_310 = 0x0000002D;
	public final static int RES_ID_311 = 0x00000000;
	public final static int RES_ID_312 = 0x00000001;
	public final static int RES_ID_313 = 0x00000007;
	public final static int RES_ID_314 = 0x0000000A;
	/**
	 * RES_ID_320 is one of 35 RES_ID fields that hold 0. A lookup keyed on the value 0 alone would
	 * collide across all of them.
	 */
	public final static int RES_ID_315 = 0x0000002E;
	public final static int RES_ID_316 = 0x00000001;
	public final static int RES_ID_317 = 0x00000000;
	public final static int RES_ID_318 = 0x00000002;
	public final static int RES_ID_319 = 0x00000001;
	public final static int RES_ID_320 = 0x00000000;
	public final static int RES_ID_321 = 0x00000008;
	public final static int RES_ID_322 = 0x0000000C;
	public final static int RES_ID_323 = 0x0000002F;
	public final static int RES_ID_324 = 0x00000002;
	public final static int RES_ID_325 = 0x00000001;
	public final static int RES_ID_326 = 0x00000002;
	public final static int RES_ID_327 = 0x00000001;
	public final static int RES_ID_328 = 0x00000009;
	public final static int RES_ID_329 = 0x0000000E;
	public final static int RES_ID_330 = 0x00000030;
	public final static int RES_ID_331 = 0x00000002;
	public final static int RES_ID_332 = 0x00000003;
	public final static int RES_ID_333 = 0x00000002;
	/**
	 * RES_ID_334 is 0x31, or 49. Nothing in the class ties the RES_ID numbering to a count or a
	 * bound, so a new constant's value must be written out explicitly like the others.
	 */
	public final static int RES_ID_334 = 0x00000031;
	/**
	 * Unlike the RES_ID fields, the STYLEABLE arrays are not constant variables. The first read of
	 * any of them initialises the class, which allocates every array in declaration order before
	 * that read returns. final fixes only the reference: all readers share one array object and
	 * must treat its slots as read-only. STYLEABLE_1 holds 29 values in ascending order, so its
	 * valid indices run from 0 to 28.
	 */
	public final static int[] STYLEABLE_1 =
		{2130903116,
	2130903123,
	2130903124,
	2130903368,
	2130903369,
	2130903370,
	2130903371,
	2130903372,
	2130903373,
	2130903414,
	2130903433,
	2130903434,
	2130903469,
	2130903591,
	2130903599,
	2130903605,
	2130903606,
	2130903610,
	2130903629,
	2130903651,
	2130903929,
	2130904061,
	2130904112,
	2130904120,
	2130904121,
	2130904249,
	2130904253,
	2130904387,
	2130904401
	};
	/**
	 * A one-element array: only index 0 is valid, and index 1 throws
	 * ArrayIndexOutOfBoundsException. Its value, 16842931, also opens STYLEABLE_44, STYLEABLE_69
	 * and STYLEABLE_102, so a search for that number finds several arrays, not one.
	 */
	public final static int[] STYLEABLE_2 =
		{16842931
	};
	/**
	 * The sole value 16843071 also appears at index 0 of STYLEABLE_27, index 11 of STYLEABLE_39
	 * and index 4 of STYLEABLE_136. The same number therefore sits at different positions
	 * depending on which array is read.
	 */
	public final static int[] STYLEABLE_3 =
		{16843071
	};
	/**
	 * An empty array. Its length is 0, a for-each loop over it runs zero times, and any index
	 * throws ArrayIndexOutOfBoundsException. It is still a non-null object, so a null check
	 * passes, and callers must test the length instead.
	 */
	public final static int[] STYLEABLE_4 =
		{};
	/**
	 * Five of these six values also appear in STYLEABLE_1, but at other positions. For example,
	 * 2130903591 is at index 3 here and at index 13 in STYLEABLE_1, so an index valid for one
	 * array does not reach the same value in the other.
	 */
	public final static int[] STYLEABLE_5 =
		{2130903116,
	2130903123,
	2130903283,
	2130903591,
	2130904253,
	2130904401
	};
	/**
	 * Two values, so indices 0 and 1 are valid. Neither value appears in STYLEABLE_1 or
	 * STYLEABLE_5.
	 */
	public final static int[] STYLEABLE_6 =
		{2130903496,
	2130903635
	};
	public final static int[] STYLEABLE_7 =
		{16842994,
	2130903196,
	2130903199,
	2130903918,
	2130903919,
	2130904057,
	2130904189,
	2130904197
	};
	/**
	 * STYLEABLE_124 lists the same six values in the same order. Each array initializer creates
	 * its own object, though, so the two compare unequal with == and equal with
	 * java.util.Arrays.equals. Code that keys a map on the array object treats them as different
	 * entries.
	 */
	public final static int[] STYLEABLE_8 =
		{16843036,
	16843156,
	16843157,
	16843158,
	16843532,
	16843533
	};
	/**
	 * 16843161 sits at index 1 here, at index 0 in STYLEABLE_10, and is the only entry of
	 * STYLEABLE_125.
	 */
	public final static int[] STYLEABLE_9 =
		{16842960,
	16843161
	};
	public final static int[] STYLEABLE_10 =
		{16843161,
	16843849,
	16843850,
	16843851
	};
	public final static int[] STYLEABLE_11 =
		{16842964,
	16843919,
	16844096,
	2130903469,
	2130903497,
	2130903907,
	2130903908,
	2130903909,
	2130904239
	};
	public final static int[] STYLEABLE_12 =
		{2130904230,
	2130904231,
	2130904235,
	2130904236
	};
	public final static int[] STYLEABLE_13 =
		{2130903902,
	2130903903,
	2130903904
	};
	/**
	 * A second empty array, with the same rules as STYLEABLE_4. The two are distinct objects even
	 * though both have length 0, so == between them is false.
	 */
	public final static int[] STYLEABLE_14 =
		{};
	public final static int[] STYLEABLE_15 =
		{16843033,
	2130904219,
	2130904384,
	2130904385
	};
	public final static int[] STYLEABLE_16 =
		{16843074,
	2130904378,
	2130904379,
	2130904380
	};
	public final static int[] STYLEABLE_17 =
		{16842804,
	16843117,
	16843118,
	16843119,
	16843120,
	16843666,
	16843667
	};
	/**
	 * 22 values in ascending order. The last four values of STYLEABLE_131 all appear here, at
	 * indices 16, 17, 20 and 21; they are not contiguous, so a slice of one array cannot stand in
	 * for the other.
	 */
	public final static int[] STYLEABLE_18 =
		{16842804,
	2130903109,
	2130903110,
	2130903111,
	2130903112,
	2130903113,
	2130903449,
	2130903450,
	2130903451,
	2130903452,
	2130903454,
	2130903455,
	2130903456,
	2130903457,
	2130903473,
	2130903531,
	2130903569,
	2130903578,
	2130903822,
	2130903911,
	2130904296,
	2130904351
	};
	/**
	 * The largest array in the class, with 127 values and indices 0 to 126. Two values below the
	 * 2130903000 range come first, and every entry is in ascending order, so
	 * java.util.Arrays.binarySearch gives correct positions on it.
	 */
	public final static int[] STYLEABLE_19 =
		{16842839,
	16842926,
	2130903042,
	2130903043,
	2130903044,
	2130903045,
	2130903046,
	2130903047,
	2130903048,
	2130903049,
	2130903050,
	2130903051,
	2130903052,
	2130903053,
	2130903054,
	2130903056,
	2130903057,
	2130903058,
	2130903059,
	2130903060,
	2130903061,
	2130903062,
	2130903063,
	2130903064,
	2130903065,
	2130903066,
	2130903067,
	2130903068,
	2130903069,
	2130903070,
	2130903071,
	2130903072,
	2130903073,
	2130903074,
	2130903080,
	2130903083,
	2130903084,
	2130903085,
	2130903086,
	2130903107,
	2130903169,
	2130903188,
	2130903189,
	2130903190,
	2130903191,
	2130903192,
	2130903201,
	2130903202,
	2130903229,
	2130903240,
	2130903296,
	2130903297,
	2130903298,
	2130903300,
	2130903301,
	2130903302,
	2130903303,
	2130903328,
	2130903330,
	2130903352,
	2130903383,
	2130903430,
	2130903431,
	2130903432,
	2130903439,
	2130903444,
	2130903462,
	2130903463,
	2130903466,
	2130903467,
	2130903468,
	2130903605,
	2130903623,
	2130903914,
	2130903915,
	2130903916,
	2130903917,
	2130903920,
	2130903921,
	2130903922,
	2130903923,
	2130903924,
	2130903925,
	2130903926,
	2130903927,
	2130903928,
	2130904088,
	2130904089,
	2130904090,
	2130904111,
	2130904113,
	2130904128,
	2130904130,
	2130904131,
	2130904132,
	2130904157,
	2130904160,
	2130904161,
	2130904162,
	2130904207,
	2130904208,
	2130904261,
	2130904319,
	2130904321,
	2130904322,
	2130904323,
	2130904325,
	2130904326,
	2130904327,
	2130904328,
	2130904339,
	2130904340,
	2130904404,
	2130904405,
	2130904407,
	2130904408,
	2130904444,
	2130904458,
	2130904459,
	2130904460,
	2130904461,
	2130904462,
	2130904463,
	2130904464,
	2130904465,
	2130904466,
	2130904467
	};
	/**
	 * The run from 2130903127 to 2130903143 skips 2130903132. Counting up from the start of the
	 * run breaks after index 6: index 2 holds 2130903127, index 6 holds 2130903131, and index 7
	 * holds 2130903133.
	 */
	public final static int[] STYLEABLE_20 =
		{2130903105,
	2130903117,
	2130903127,
	2130903128,
	2130903129,
	2130903130,
	2130903131,
	2130903133,
	2130903134,
	2130903135,
	2130903136,
	2130903137,
	2130903138,
	2130903139,
	2130903140,
	2130903141,
	2130903142,
	2130903143,
	2130903607,
	2130903608,
	2130903821,
	2130903987,
	2130903992,
	2130904067,
	2130904069,
	2130904442,
	2130904443
	};
	public final static int[] STYLEABLE_21 =
		{16843065,
	2130903596,
	2130903630,
	2130904001,
	2130904179,
	2130904181,
	2130904416,
	2130904419,
	2130904424
	};
	/**
	 * 2130903469, at index 2 here, also appears in STYLEABLE_1, STYLEABLE_11, STYLEABLE_47,
	 * STYLEABLE_48 and several later arrays. Changing it in one array leaves the others unchanged,
	 * since each array holds its own copy of the number.
	 */
	public final static int[] STYLEABLE_22 =
		{2130903082,
	2130903125,
	2130903469,
	2130903515,
	2130903516,
	2130903517,
	2130903518,
	2130903519,
	2130903520,
	2130903521,
	2130903600,
	2130903997,
	2130904060,
	2130904080,
	2130904082,
	2130904083,
	2130904142
	};
	public final static int[] STYLEABLE_23 =
		{16843072,
	2130903358,
	2130903645,
	2130904166,
	2130904174
	};
	public final static int[] STYLEABLE_24 =
		{16843039,
	16843040,
	16843840,
	2130903125,
	2130903155,
	2130903156,
	2130903157,
	2130903158,
	2130903159,
	2130903161,
	2130903162,
	2130903163,
	2130903164,
	2130903585,
	2130903934,
	2130903935,
	2130903936,
	2130904080,
	2130904082,
	2130904083,
	2130904087,
	2130904166,
	2130904174,
	2130904178
	};
	/**
	 * A single value at index 0. Reading index 1 throws, as with every one-element array here.
	 */
	public final static int[] STYLEABLE_25 =
		{2130903089
	};
	public final static int[] STYLEABLE_26 =
		{2130904127,
	2130904177
	};
	public final static int[] STYLEABLE_27 =
		{16843071,
	16843072,
	2130903205,
	2130903206,
	2130903207,
	2130903209,
	2130903210,
	2130903211,
	2130903374,
	2130903375,
	2130903377,
	2130903378,
	2130903380
	};
	/**
	 * Eleven consecutive integers from 2130903213 to 2130903223. Here, index i holds 2130903213 +
	 * i; that shortcut holds only for this array and stops holding if any entry is inserted or
	 * removed.
	 */
	public final static int[] STYLEABLE_28 =
		{2130903213,
	2130903214,
	2130903215,
	2130903216,
	2130903217,
	2130903218,
	2130903219,
	2130903220,
	2130903221,
	2130903222,
	2130903223
	};
	public final static int[] STYLEABLE_29 =
		{16843016,
	2130903226,
	2130903227,
	2130903228
	};
	/**
	 * 42 values: seven below the 2130903000 range at indices 0 to 6, then 35 larger ones, all in
	 * ascending order.
	 */
	public final static int[] STYLEABLE_30 =
		{16842804,
	16842901,
	16842904,
	16842923,
	16843039,
	16843087,
	16843237,
	2130903232,
	2130903233,
	2130903237,
	2130903238,
	2130903241,
	2130903242,
	2130903243,
	2130903245,
	2130903246,
	2130903247,
	2130903248,
	2130903249,
	2130903250,
	2130903251,
	2130903256,
	2130903257,
	2130903258,
	2130903260,
	2130903276,
	2130903277,
	2130903278,
	2130903279,
	2130903280,
	2130903281,
	2130903282,
	2130903485,
	2130903597,
	2130903611,
	2130903615,
	2130904144,
	2130904166,
	2130904174,
	2130904186,
	2130904341,
	2130904356
	};
	public final static int[] STYLEABLE_31 =
		{2130903231,
	2130903252,
	2130903253,
	2130903254,
	2130904163,
	2130904198,
	2130904199
	};
	public final static int[] STYLEABLE_32 =
		{2130903631,
	2130903633,
	2130903634
	};
	public final static int[] STYLEABLE_33 =
		{2130903272,
	2130903275
	};
	public final static int[] STYLEABLE_34 =
		{2130903273,
	2130903965,
	2130904164
	};
	/**
	 * 24 values. 2130904387 appears here and in STYLEABLE_1 and STYLEABLE_135, at a different
	 * index in each.
	 */
	public final static int[] STYLEABLE_35 =
		{2130903287,
	2130903288,
	2130903289,
	2130903381,
	2130903499,
	2130903500,
	2130903501,
	2130903502,
	2130903503,
	2130903504,
	2130903505,
	2130903506,
	2130903514,
	2130903580,
	2130903991,
	2130904151,
	2130904153,
	2130904240,
	2130904387,
	2130904389,
	2130904390,
	2130904397,
	2130904400,
	2130904403
	};
	public final static int[] STYLEABLE_36 =
		{2130903832,
	2130903833
	};
	public final static int[] STYLEABLE_37 =
		{16843173,
	16843551,
	16844359,
	2130903090,
	2130903817
	};
	public final static int[] STYLEABLE_38 =
		{16843015,
	2130903193,
	2130903203,
	2130903204
	};
	/**
	 * 124 values in ascending order. It shares a long run starting at 2130903834 with
	 * STYLEABLE_40, but that value is at index 55 here and index 57 there. An index computed for
	 * one of these similar arrays must not be reused on another.
	 */
	public final static int[] STYLEABLE_39 =
		{16842948,
	16842960,
	16842972,
	16842996,
	16842997,
	16842999,
	16843000,
	16843001,
	16843002,
	16843039,
	16843040,
	16843071,
	16843072,
	16843551,
	16843552,
	16843553,
	16843554,
	16843555,
	16843556,
	16843557,
	16843558,
	16843559,
	16843560,
	16843701,
	16843702,
	16843770,
	16843840,
	2130903094,
	2130903097,
	2130903150,
	2130903151,
	2130903152,
	2130903225,
	2130903363,
	2130903364,
	2130903448,
	2130903549,
	2130903550,
	2130903551,
	2130903552,
	2130903553,
	2130903554,
	2130903555,
	2130903556,
	2130903557,
	2130903558,
	2130903559,
	2130903560,
	2130903561,
	2130903563,
	2130903564,
	2130903565,
	2130903566,
	2130903567,
	2130903587,
	2130903834,
	2130903835,
	2130903836,
	2130903837,
	2130903838,
	2130903839,
	2130903840,
	2130903841,
	2130903842,
	2130903843,
	2130903844,
	2130903845,
	2130903846,
	2130903847,
	2130903848,
	2130903849,
	2130903850,
	2130903851,
	2130903852,
	2130903853,
	2130903854,
	2130903855,
	2130903856,
	2130903857,
	2130903858,
	2130903859,
	2130903860,
	2130903861,
	2130903862,
	2130903863,
	2130903864,
	2130903865,
	2130903866,
	2130903867,
	2130903868,
	2130903869,
	2130903870,
	2130903871,
	2130903872,
	2130903873,
	2130903874,
	2130903875,
	2130903876,
	2130903877,
	2130903878,
	2130903879,
	2130903881,
	2130903882,
	2130903886,
	2130903887,
	2130903888,
	2130903889,
	2130903890,
	2130903891,
	2130903892,
	2130903895,
	2130903906,
	2130904051,
	2130904052,
	2130904096,
	2130904103,
	2130904109,
	2130904122,
	2130904123,
	2130904124,
	2130904427,
	2130904429,
	2130904431,
	2130904449
	};
	/**
	 * 115 values, the third largest array here. Its leading values below the 2130903000 range
	 * number 25, compared with 27 in STYLEABLE_39, which shifts the shared run by two positions.
	 */
	public final static int[] STYLEABLE_40 =
		{16842948,
	16842965,
	16842966,
	16842967,
	16842968,
	16842969,
	16842972,
	16842996,
	16842997,
	16842998,
	16842999,
	16843000,
	16843001,
	16843002,
	16843039,
	16843040,
	16843071,
	16843072,
	16843699,
	16843700,
	16843701,
	16843702,
	16843840,
	16844091,
	16844092,
	2130903150,
	2130903151,
	2130903152,
	2130903225,
	2130903264,
	2130903265,
	2130903266,
	2130903267,
	2130903268,
	2130903360,
	2130903363,
	2130903364,
	2130903549,
	2130903550,
	2130903551,
	2130903552,
	2130903553,
	2130903554,
	2130903555,
	2130903556,
	2130903557,
	2130903558,
	2130903559,
	2130903560,
	2130903561,
	2130903563,
	2130903564,
	2130903565,
	2130903566,
	2130903567,
	2130903587,
	2130903825,
	2130903834,
	2130903835,
	2130903836,
	2130903837,
	2130903838,
	2130903839,
	2130903840,
	2130903841,
	2130903842,
	2130903843,
	2130903844,
	2130903845,
	2130903846,
	2130903847,
	2130903848,
	2130903849,
	2130903850,
	2130903851,
	2130903852,
	2130903853,
	2130903854,
	2130903855,
	2130903856,
	2130903857,
	2130903858,
	2130903859,
	2130903860,
	2130903861,
	2130903862,
	2130903863,
	2130903864,
	2130903865,
	2130903866,
	2130903867,
	2130903868,
	2130903869,
	2130903870,
	2130903871,
	2130903872,
	2130903873,
	2130903874,
	2130903875,
	2130903876,
	2130903877,
	2130903878,
	2130903879,
	2130903881,
	2130903882,
	2130903886,
	2130903887,
	2130903888,
	2130903889,
	2130903890,
	2130903891,
	2130903892,
	2130903895,
	2130903900,
	2130903906
	};
	public final static int[] STYLEABLE_41 =
		{2130903366,
	2130904108
	};
	/**
	 * 122 values. Unlike STYLEABLE_39, it skips 2130903852 and 2130903875 and adds 2130903359 and
	 * 2130903429, so the common run does not line up index for index.
	 */
	public final static int[] STYLEABLE_42 =
		{16842948,
	16842960,
	16842972,
	16842996,
	16842997,
	16842999,
	16843000,
	16843001,
	16843002,
	16843039,
	16843040,
	16843071,
	16843072,
	16843189,
	16843190,
	16843551,
	16843552,
	16843553,
	16843554,
	16843555,
	16843556,
	16843557,
	16843558,
	16843559,
	16843560,
	16843701,
	16843702,
	16843770,
	16843840,
	2130903094,
	2130903097,
	2130903150,
	2130903151,
	2130903152,
	2130903225,
	2130903359,
	2130903363,
	2130903364,
	2130903429,
	2130903448,
	2130903549,
	2130903550,
	2130903551,
	2130903552,
	2130903553,
	2130903554,
	2130903555,
	2130903556,
	2130903557,
	2130903558,
	2130903559,
	2130903560,
	2130903561,
	2130903563,
	2130903564,
	2130903565,
	2130903566,
	2130903567,
	2130903587,
	2130903834,
	2130903835,
	2130903836,
	2130903837,
	2130903838,
	2130903839,
	2130903840,
	2130903841,
	2130903842,
	2130903843,
	2130903844,
	2130903845,
	2130903846,
	2130903847,
	2130903848,
	2130903849,
	2130903850,
	2130903851,
	2130903853,
	2130903854,
	2130903855,
	2130903856,
	2130903857,
	2130903858,
	2130903859,
	2130903860,
	2130903861,
	2130903862,
	2130903863,
	2130903864,
	2130903865,
	2130903866,
	2130903867,
	2130903868,
	2130903869,
	2130903870,
	2130903871,
	2130903872,
	2130903873,
	2130903874,
	2130903876,
	2130903877,
	2130903878,
	2130903879,
	2130903881,
	2130903882,
	2130903886,
	2130903887,
	2130903888,
	2130903889,
	2130903890,
	2130903891,
	2130903892,
	2130903895,
	2130903906,
	2130904051,
	2130904052,
	2130904096,
	2130904103,
	2130904109,
	2130904124,
	2130904429,
	2130904431
	};
	public final static int[] STYLEABLE_43 =
		{2130903816,
	2130904238
	};
	/**
	 * Seven values. 16842931 at index 0 is the same number that forms the whole of STYLEABLE_2.
	 */
	public final static int[] STYLEABLE_44 =
		{16842931,
	2130903829,
	2130903830,
	2130903831,
	2130903880,
	2130903893,
	2130903894
	};
	/**
	 * The run 2130903408 to 2130903417 skips 2130903414. Index 6 holds 2130903413 and index 7
	 * holds 2130903415.
	 */
	public final static int[] STYLEABLE_45 =
		{2130903104,
	2130903408,
	2130903409,
	2130903410,
	2130903411,
	2130903412,
	2130903413,
	2130903415,
	2130903416,
	2130903417,
	2130903999
	};
	public final static int[] STYLEABLE_46 =
		{2130903102,
	2130903103,
	2130903149,
	2130903295,
	2130903453,
	2130903584,
	2130904206,
	2130904362
	};
	/**
	 * A single value, 2130903469, which also appears in many larger arrays.
	 */
	public final static int[] STYLEABLE_47 =
		{2130903469
	};
	public final static int[] STYLEABLE_48 =
		{2130903286,
	2130903469,
	2130903507,
	2130903508,
	2130903597,
	2130904186,
	2130904190
	};
	public final static int[] STYLEABLE_49 =
		{2130903153,
	2130903154
	};
	public final static int[] STYLEABLE_50 =
		{16842766,
	2130903125,
	2130903126,
	2130903168,
	2130903469,
	2130903485,
	2130903522,
	2130903523,
	2130903597,
	2130903609,
	2130903989,
	2130904118,
	2130904144,
	2130904166,
	2130904174,
	2130904186,
	2130904438
	};
	/**
	 * The only value equals index 0 of STYLEABLE_49. These are separate arrays, so index 1 is
	 * valid in STYLEABLE_49 but throws here.
	 */
	public final static int[] STYLEABLE_51 =
		{2130903153
	};
	public final static int[] STYLEABLE_52 =
		{2130903662,
	2130903912
	};
	/**
	 * Seven consecutive integers, 2130903570 to 2130903576, so index i holds 2130903570 + i for i
	 * from 0 to 6.
	 */
	public final static int[] STYLEABLE_53 =
		{2130903570,
	2130903571,
	2130903572,
	2130903573,
	2130903574,
	2130903575,
	2130903576
	};
	public final static int[] STYLEABLE_54 =
		{16844082,
	16844083,
	16844095,
	16844143,
	16844144,
	2130903568,
	2130903577,
	2130903578,
	2130903579,
	2130904436
	};
	public final static int[] STYLEABLE_55 =
		{16843017,
	16843264,
	2130903582
	};
	/**
	 * STYLEABLE_57 is this array without its middle value. 16842961 is at index 2 here and at
	 * index 1 there.
	 */
	public final static int[] STYLEABLE_56 =
		{16842755,
	16842960,
	16842961
	};
	public final static int[] STYLEABLE_57 =
		{16842755,
	16842961
	};
	/**
	 * Twelve values, none in the 2130903000 range. STYLEABLE_59 ends with 16844052, which is one
	 * above this array's last value but not part of it.
	 */
	public final static int[] STYLEABLE_58 =
		{16843165,
	16843166,
	16843169,
	16843170,
	16843171,
	16843172,
	16843265,
	16843275,
	16844048,
	16844049,
	16844050,
	16844051
	};
	public final static int[] STYLEABLE_59 =
		{16843173,
	16844052
	};
	public final static int[] STYLEABLE_60 =
		{2130903092,
	2130903165,
	2130903187,
	2130903382,
	2130903403,
	2130903624,
	2130903625,
	2130903626,
	2130903627,
	2130904078,
	2130904146,
	2130904147,
	2130904148,
	2130904451
	};
	public final static int[] STYLEABLE_61 =
		{2130903934,
	2130903935,
	2130903936,
	2130904080,
	2130904082,
	2130904083,
	2130904085,
	2130904087
	};
	public final static int[] STYLEABLE_62 =
		{16843551,
	16843552,
	16843553,
	16843554,
	16843555,
	16843556,
	16843557,
	16843558,
	16843559,
	16843560,
	16843770,
	16843840,
	2130903407,
	2130903583,
	2130904051,
	2130904053,
	2130904427,
	2130904429,
	2130904431
	};
	/**
	 * STYLEABLE_63 and STYLEABLE_65 each hold 21 values and match for their first 16. After that,
	 * this array continues with 2130904453 to 2130904457, while STYLEABLE_65 continues with
	 * 2130904452 to 2130904456. So 2130904453 is at index 16 here and index 17 there.
	 */
	public final static int[] STYLEABLE_63 =
		{16843551,
	16843554,
	16843555,
	16843556,
	16843557,
	16843558,
	16843559,
	16843560,
	16843770,
	16843840,
	2130903407,
	2130903583,
	2130904051,
	2130904053,
	2130904429,
	2130904431,
	2130904453,
	2130904454,
	2130904455,
	2130904456,
	2130904457
	};
	public final static int[] STYLEABLE_64 =
		{2130903407,
	2130903448,
	2130903583,
	2130903814,
	2130904053,
	2130904096,
	2130904098,
	2130904099,
	2130904100,
	2130904101,
	2130904200,
	2130904429
	};
	/**
	 * Index 16 holds 2130904452, a value absent from STYLEABLE_63; see that array for how the two
	 * tails differ.
	 */
	public final static int[] STYLEABLE_65 =
		{16843551,
	16843554,
	16843555,
	16843556,
	16843557,
	16843558,
	16843559,
	16843560,
	16843770,
	16843840,
	2130903407,
	2130903583,
	2130904051,
	2130904053,
	2130904429,
	2130904431,
	2130904452,
	2130904453,
	2130904454,
	2130904455,
	2130904456
	};
	public final static int[] STYLEABLE_66 =
		{2130903583,
	2130904053,
	2130904054,
	2130904055,
	2130904070,
	2130904072,
	2130904073,
	2130904433,
	2130904434,
	2130904435,
	2130904446,
	2130904447,
	2130904448
	};
	/**
	 * 76 values in ascending order. It skips 2130903868, which STYLEABLE_39 and STYLEABLE_40 both
	 * include, and ends with four values above 2130903906 that those arrays lack.
	 */
	public final static int[] STYLEABLE_67 =
		{16842948,
	16842996,
	16842997,
	16842999,
	16843000,
	16843001,
	16843002,
	16843701,
	16843702,
	2130903150,
	2130903151,
	2130903152,
	2130903225,
	2130903363,
	2130903364,
	2130903587,
	2130903834,
	2130903835,
	2130903836,
	2130903837,
	2130903838,
	2130903839,
	2130903840,
	2130903841,
	2130903842,
	2130903843,
	2130903844,
	2130903845,
	2130903846,
	2130903847,
	2130903848,
	2130903849,
	2130903850,
	2130903851,
	2130903852,
	2130903853,
	2130903854,
	2130903855,
	2130903856,
	2130903857,
	2130903858,
	2130903859,
	2130903860,
	2130903861,
	2130903862,
	2130903863,
	2130903864,
	2130903865,
	2130903866,
	2130903867,
	2130903869,
	2130903870,
	2130903871,
	2130903872,
	2130903873,
	2130903874,
	2130903875,
	2130903876,
	2130903877,
	2130903878,
	2130903879,
	2130903881,
	2130903882,
	2130903886,
	2130903887,
	2130903888,
	2130903889,
	2130903890,
	2130903891,
	2130903892,
	2130903895,
	2130903906,
	2130903988,
	2130903994,
	2130904000,
	2130904004
	};
	public final static int[] STYLEABLE_68 =
		{16842927,
	16842948,
	16843046,
	16843047,
	16843048,
	2130903434,
	2130903442,
	2130903995,
	2130904185
	};
	public final static int[] STYLEABLE_69 =
		{16842931,
	16842996,
	16842997,
	16843137
	};
	public final static int[] STYLEABLE_70 =
		{2130903628,
	2130903632
	};
	public final static int[] STYLEABLE_71 =
		{16843436,
	16843437
	};
	/**
	 * Indices 0 to 3 hold the consecutive values 2130903118 to 2130903121, and index 4 jumps to
	 * 2130903125.
	 */
	public final static int[] STYLEABLE_72 =
		{2130903118,
	2130903119,
	2130903120,
	2130903121,
	2130903125
	};
	/**
	 * Six consecutive integers, 2130903937 to 2130903942.
	 */
	public final static int[] STYLEABLE_73 =
		{2130903937,
	2130903938,
	2130903939,
	2130903940,
	2130903941,
	2130903942
	};
	public final static int[] STYLEABLE_74 =
		{16843296,
	16843916,
	2130903461,
	2130904193,
	2130904194,
	2130904195,
	2130904196
	};
	public final static int[] STYLEABLE_75 =
		{16842964,
	16843191,
	16843192,
	16843193,
	16843194,
	16843237,
	2130903125,
	2130903126,
	2130903391,
	2130903469,
	2130903610,
	2130903612,
	2130903613,
	2130903614,
	2130903616,
	2130903617,
	2130904144,
	2130904166,
	2130904174,
	2130904241,
	2130904242,
	2130904402
	};
	public final static int[] STYLEABLE_76 =
		{16842766,
	2130903230,
	2130904163,
	2130904199
	};
	/**
	 * The largest values in STYLEABLE_77, such as 2130904470 at index 10, are only 16,579,177
	 * below Integer.MAX_VALUE (2,147,483,647). Adding two entries, or adding any larger offset,
	 * wraps around to a negative int.
	 */
	public final static int[] STYLEABLE_77 =
		{16843277,
	2130903125,
	2130903418,
	2130903419,
	2130903420,
	2130903421,
	2130904066,
	2130904129,
	2130904468,
	2130904469,
	2130904470
	};
	public final static int[] STYLEABLE_78 =
		{16843191,
	16843192,
	16843193,
	16843194,
	2130903643,
	2130903655,
	2130903656,
	2130903663,
	2130903664,
	2130903669
	};
	public final static int[] STYLEABLE_79 =
		{16843237,
	2130903208,
	2130903232,
	2130903234,
	2130903235,
	2130903236,
	2130903237,
	2130904144,
	2130904166,
	2130904174,
	2130904232,
	2130904241,
	2130904242
	};
	public final static int[] STYLEABLE_80 =
		{16843015,
	2130903193,
	2130903195,
	2130903197,
	2130903198,
	2130903203,
	2130903224,
	2130903239,
	2130903486,
	2130903493,
	2130904440
	};
	public final static int[] STYLEABLE_81 =
		{2130904233,
	2130904234
	};
	public final static int[] STYLEABLE_82 =
		{2130903435,
	2130903440,
	2130903441,
	2130903443,
	2130903823
	};
	public final static int[] STYLEABLE_83 =
		{2130903203,
	2130904440
	};
	public final static int[] STYLEABLE_84 =
		{2130904166,
	2130904174
	};
	public final static int[] STYLEABLE_85 =
		{2130904365,
	2130904366,
	2130904367,
	2130904368,
	2130904420,
	2130904421,
	2130904422
	};
	/**
	 * This array and STYLEABLE_87 differ only at index 0: 16843958 here and 16842804 there.
	 * Indices 1 and 2 hold the same values in both.
	 */
	public final static int[] STYLEABLE_86 =
		{16843958,
	16844159,
	2130903911
	};
	public final static int[] STYLEABLE_87 =
		{16842804,
	16844159,
	2130903911
	};
	public final static int[] STYLEABLE_88 =
		{2130903125,
	2130903274,
	2130903815
	};
	public final static int[] STYLEABLE_89 =
		{2130903930,
	2130903932,
	2130904060,
	2130904250,
	2130904388
	};
	public final static int[] STYLEABLE_90 =
		{16842766,
	16842960,
	16843156,
	16843230,
	16843231,
	16843232
	};
	public final static int[] STYLEABLE_91 =
		{16842754,
	16842766,
	16842960,
	16843014,
	16843156,
	16843230,
	16843231,
	16843233,
	16843234,
	16843235,
	16843236,
	16843237,
	16843375,
	2130903055,
	2130903075,
	2130903077,
	2130903091,
	2130903367,
	2130903616,
	2130903617,
	2130904068,
	2130904180,
	2130904410
	};
	public final static int[] STYLEABLE_92 =
		{16842926,
	16843052,
	16843053,
	16843054,
	16843055,
	16843056,
	16843057,
	2130904117,
	2130904243
	};
	/**
	 * Six consecutive integers, 2130904005 to 2130904010.
	 */
	public final static int[] STYLEABLE_93 =
		{2130904005,
	2130904006,
	2130904007,
	2130904008,
	2130904009,
	2130904010
	};
	public final static int[] STYLEABLE_94 =
		{2130903094,
	2130903097,
	2130903448,
	2130904050,
	2130904052,
	2130904096,
	2130904122,
	2130904123,
	2130904124,
	2130904429
	};
	public final static int[] STYLEABLE_95 =
		{2130904071,
	2130904074
	};
	public final static int[] STYLEABLE_96 =
		{2130903100,
	2130903404,
	2130903825,
	2130904011,
	2130904051,
	2130904187
	};
	public final static int[] STYLEABLE_97 =
		{2130903422,
	2130903826
	};
	/**
	 * Three consecutive integers, 2130904293 to 2130904295.
	 */
	public final static int[] STYLEABLE_98 =
		{2130904293,
	2130904294,
	2130904295
	};
	public final static int[] STYLEABLE_99 =
		{16843093,
	16843097,
	16843173,
	2130903933,
	2130904166
	};
	public final static int[] STYLEABLE_100 =
		{2130903078,
	2130903125,
	2130903469,
	2130903641,
	2130903642,
	2130903647,
	2130903648,
	2130903652,
	2130903653,
	2130903654,
	2130903666,
	2130903667,
	2130903668,
	2130903669,
	2130903820,
	2130903996
	};
	public final static int[] STYLEABLE_101 =
		{2130903590,
	2130903650,
	2130903998,
	2130904080,
	2130904085,
	2130904087,
	2130904166,
	2130904174
	};
	/**
	 * 36 values, with four below the 2130903000 range at indices 0 to 3.
	 */
	public final static int[] STYLEABLE_102 =
		{16842931,
	16842964,
	16842973,
	16843039,
	2130903171,
	2130903440,
	2130903441,
	2130903459,
	2130903469,
	2130903590,
	2130903642,
	2130903644,
	2130903646,
	2130903647,
	2130903648,
	2130903649,
	2130903654,
	2130903655,
	2130903656,
	2130903657,
	2130903658,
	2130903659,
	2130903660,
	2130903661,
	2130903665,
	2130903667,
	2130903669,
	2130903670,
	2130903996,
	2130904166,
	2130904174,
	2130904244,
	2130904245,
	2130904246,
	2130904247,
	2130904411
	};
	public final static int[] STYLEABLE_103 =
		{2130903271,
	2130904292
	};
	public final static int[] STYLEABLE_104 =
		{2130903106,
	2130903445,
	2130903446,
	2130903447,
	2130903910,
	2130903984,
	2130903993,
	2130904056,
	2130904064,
	2130904076,
	2130904145,
	2130904214,
	2130904215,
	2130904216,
	2130904217,
	2130904218,
	2130904412,
	2130904413,
	2130904414
	};
	public final static int[] STYLEABLE_105 =
		{16843126,
	16843465,
	2130904077
	};
	public final static int[] STYLEABLE_106 =
		{2130904229
	};
	public final static int[] STYLEABLE_107 =
		{16842972,
	16843551,
	2130903868,
	2130904051,
	2130904449
	};
	public final static int[] STYLEABLE_108 =
		{2130903965
	};
	public final static int[] STYLEABLE_109 =
		{2130904002,
	2130904441
	};
	public final static int[] STYLEABLE_110 =
		{2130904079,
	2130904086
	};
	public final static int[] STYLEABLE_111 =
		{16842948,
	16842987,
	16842993,
	2130903524,
	2130903525,
	2130903526,
	2130903527,
	2130903528,
	2130903827,
	2130904143,
	2130904205,
	2130904220
	};
	public final static int[] STYLEABLE_112 =
		{2130903636
	};
	public final static int[] STYLEABLE_113 =
		{2130903160
	};
	public final static int[] STYLEABLE_114 =
		{16842804,
	16843087,
	16843088,
	2130903125,
	2130903423,
	2130903425,
	2130903469,
	2130903581,
	2130903598,
	2130904060,
	2130904241,
	2130904242,
	2130904386
	};
	/**
	 * 29 values. Seven smaller values fill indices 0 to 6 before the larger ones begin.
	 */
	public final static int[] STYLEABLE_115 =
		{16842804,
	16842970,
	16843039,
	16843087,
	16843088,
	16843296,
	16843364,
	2130903095,
	2130903096,
	2130903108,
	2130903115,
	2130903125,
	2130903276,
	2130903357,
	2130903424,
	2130903586,
	2130903590,
	2130903598,
	2130903618,
	2130903824,
	2130904125,
	2130904126,
	2130904154,
	2130904155,
	2130904156,
	2130904248,
	2130904257,
	2130904439,
	2130904450
	};
	/**
	 * The run 2130903386 to 2130903396 skips 2130903391, so index 4 holds 2130903390 and index 5
	 * holds 2130903392.
	 */
	public final static int[] STYLEABLE_116 =
		{2130903386,
	2130903387,
	2130903388,
	2130903389,
	2130903390,
	2130903392,
	2130903393,
	2130903394,
	2130903395,
	2130903396
	};
	public final static int[] STYLEABLE_117 =
		{2130903374,
	2130903375,
	2130903376,
	2130903377,
	2130903378,
	2130903379,
	2130903380,
	2130904166,
	2130904174,
	2130904241,
	2130904242
	};
	public final static int[] STYLEABLE_118 =
		{16843039,
	16843040,
	16843840,
	2130903125,
	2130903155,
	2130903385,
	2130904166,
	2130904174
	};
	public final static int[] STYLEABLE_119 =
		{16842766,
	16842788,
	16843078,
	16843486,
	16843487,
	2130903588,
	2130903589,
	2130903818,
	2130903819,
	2130904003,
	2130904363,
	2130904364,
	2130904369,
	2130904370,
	2130904371,
	2130904375,
	2130904376,
	2130904377,
	2130904381,
	2130904382,
	2130904383,
	2130904416,
	2130904417,
	2130904418,
	2130904423
	};
	public final static int[] STYLEABLE_120 =
		{2130904202,
	2130904203,
	2130904204
	};
	public final static int[] STYLEABLE_121 =
		{16843039,
	2130903076,
	2130903098,
	2130903122,
	2130903125,
	2130903126,
	2130903469,
	2130903985,
	2130904166,
	2130904174
	};
	public final static int[] STYLEABLE_122 =
		{16842930,
	16843126,
	16843131,
	16843362,
	2130904112
	};
	public final static int[] STYLEABLE_123 =
		{16842960,
	2130903365
	};
	/**
	 * Same contents as STYLEABLE_8, but a separate object; writing a slot in one would not show in
	 * the other.
	 */
	public final static int[] STYLEABLE_124 =
		{16843036,
	16843156,
	16843157,
	16843158,
	16843532,
	16843533
	};
	public final static int[] STYLEABLE_125 =
		{16843161
	};
	public final static int[] STYLEABLE_126 =
		{2130903426
	};
	public final static int[] STYLEABLE_127 =
		{16843044,
	16843045,
	16843074,
	2130904188,
	2130904213,
	2130904259,
	2130904260,
	2130904262,
	2130904372,
	2130904373,
	2130904374,
	2130904415,
	2130904425,
	2130904426
	};
	public final static int[] STYLEABLE_128 =
		{2130904440
	};
	public final static int[] STYLEABLE_129 =
		{16842754,
	16842994,
	16843087
	};
	/**
	 * 27 values from 2130904263 to 2130904291, skipping 2130904285 and 2130904288. Index 21 holds
	 * 2130904284, index 22 holds 2130904286, and index 24 holds 2130904289.
	 */
	public final static int[] STYLEABLE_130 =
		{2130904263,
	2130904264,
	2130904265,
	2130904266,
	2130904267,
	2130904268,
	2130904269,
	2130904270,
	2130904271,
	2130904272,
	2130904273,
	2130904274,
	2130904275,
	2130904276,
	2130904277,
	2130904278,
	2130904279,
	2130904280,
	2130904281,
	2130904282,
	2130904283,
	2130904284,
	2130904286,
	2130904287,
	2130904289,
	2130904290,
	2130904291
	};
	/**
	 * Sixteen values. Twelve below the 2130903000 range come first, then four larger ones that
	 * also appear in STYLEABLE_18.
	 */
	public final static int[] STYLEABLE_131 =
		{16842901,
	16842902,
	16842903,
	16842904,
	16842906,
	16842907,
	16843105,
	16843106,
	16843107,
	16843108,
	16843692,
	16844165,
	2130903569,
	2130903578,
	2130904296,
	2130904351
	};
	public final static int[] STYLEABLE_132 =
		{2130904346
	};
	/**
	 * 74 values in ascending order: seven smaller values at indices 0 to 6, followed by 67 larger
	 * ones.
	 */
	public final static int[] STYLEABLE_133 =
		{16842766,
	16842906,
	16843039,
	16843071,
	16843088,
	16843095,
	16843098,
	2130903176,
	2130903177,
	2130903178,
	2130903179,
	2130903180,
	2130903181,
	2130903182,
	2130903183,
	2130903184,
	2130903185,
	2130903186,
	2130903397,
	2130903398,
	2130903399,
	2130903400,
	2130903401,
	2130903402,
	2130903405,
	2130903406,
	2130903475,
	2130903476,
	2130903477,
	2130903478,
	2130903479,
	2130903480,
	2130903481,
	2130903482,
	2130903487,
	2130903488,
	2130903489,
	2130903490,
	2130903491,
	2130903492,
	2130903494,
	2130903495,
	2130903498,
	2130903592,
	2130903593,
	2130903594,
	2130903595,
	2130903601,
	2130903602,
	2130903603,
	2130903604,
	2130904091,
	2130904092,
	2130904093,
	2130904094,
	2130904095,
	2130904105,
	2130904106,
	2130904107,
	2130904114,
	2130904115,
	2130904116,
	2130904166,
	2130904174,
	2130904222,
	2130904223,
	2130904224,
	2130904225,
	2130904226,
	2130904227,
	2130904228,
	2130904254,
	2130904255,
	2130904256
	};
	public final static int[] STYLEABLE_134 =
		{16842804,
	2130903483,
	2130903484
	};
	/**
	 * 30 values. The six consecutive values 2130903368 to 2130903373 sit at indices 5 to 10 here
	 * and at indices 3 to 8 in STYLEABLE_1.
	 */
	public final static int[] STYLEABLE_135 =
		{16842927,
	16843072,
	2130903194,
	2130903284,
	2130903285,
	2130903368,
	2130903369,
	2130903370,
	2130903371,
	2130903372,
	2130903373,
	2130903929,
	2130903931,
	2130903986,
	2130903996,
	2130904058,
	2130904059,
	2130904112,
	2130904249,
	2130904251,
	2130904252,
	2130904387,
	2130904391,
	2130904392,
	2130904393,
	2130904394,
	2130904395,
	2130904396,
	2130904398,
	2130904399
	};
	public final static int[] STYLEABLE_136 =
		{16842804,
	16842904,
	16842965,
	16842998,
	16843071,
	16843072,
	16843087,
	2130903125
	};
	public final static int[] STYLEABLE_137 =
		{16843552,
	16843553,
	16843554,
	16843555,
	16843556,
	16843557,
	16843558,
	16843559,
	16843560,
	16843770,
	16843840,
	2130904427
	};
	public final static int[] STYLEABLE_138 =
		{16842960,
	2130903114,
	2130903361,
	2130903362,
	2130903464,
	2130903826,
	2130904048,
	2130904096,
	2130904221,
	2130904428,
	2130904430
	};
	public final static int[] STYLEABLE_139 =
		{2130903365,
	2130904138,
	2130904139,
	2130904140,
	2130904141
	};
	public final static int[] STYLEABLE_140 =
		{16842752,
	16842970,
	2130904081,
	2130904084,
	2130904361
	};
	public final static int[] STYLEABLE_141 =
		{16842964,
	2130903125,
	2130903126
	};
	public final static int[] STYLEABLE_142 =
		{16842948
	};
	/**
	 * The last array, with three values. Nothing in the class lists or counts the arrays, so each
	 * one is reachable only through its own field name.
	 */
	public final static int[] STYLEABLE_143 =
		{16842960,
	16842994,
	16842995
	};
}
