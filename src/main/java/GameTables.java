public final class GameTables extends BaseTables {

	public static final short speedByLevel[] = { 40, 35, 30, 25, 20 };
	public static final short damageByLevel[] = { 39, 28, 24, 17, 14 };
	/**
	 * Taken from damageByLevel's length: 5 entries give 4, the highest valid level index, so
	 * speedByLevel must be at least as long.
	 */
	public static final int maxLevel = damageByLevel.length - 1;

	/**
	 * levels, widths, offsets, superMoves and superEffects are read by the same index, 12 entries
	 * each, so a new entry needs one in every table.
	 */
	public static final short levels[][] = { new short[] { 2, 2, 2, 2 },
			new short[] { 1, 3, 3, 1 }, new short[] { 3, 2, 1, 2 },
			new short[] { 2, 2, 1, 3 }, new short[] { 2, 2, 2, 2 },
			new short[] { 1, 1, 3, 3 }, new short[] { 3, 3, 1, 1 },
			new short[] { 1, 2, 2, 3 }, new short[] { 2, 1, 2, 3 },
			new short[] { 1, 2, 1, 3 }, new short[] { 2, 2, 1, 2 },
			new short[] { 2, 2, 1, 2 } };

	public static final short widths[] = { 19, 8, 11, 17, 19, 18, 10, 16, 17,
			18, 11, 9 };

	public static final short offsets[] = { 0, 35, 35, 0, 0, 20, 0, 0, 0, 0, 0,
			35 };

	public static final short superMoves[][] = { new short[] { 0, 0, 65 },
			new short[] { 2, 0, 0 }, new short[] { 1, 0, 0 },
			new short[] { 5, 0, 0 }, new short[] { 0, 0, 65 },
			new short[] { 3, 20, 0 }, new short[] { 3, 23, 0 },
			new short[] { 0, 0, 54 }, new short[] { 2, 0, 0 },
			new short[] { 4, 0, 0 }, new short[] { 0, 0, 55 },
			new short[] { 2, 0, 0 } };

	public static final short superEffects[] = { 0, 99, 99, 99, 0, 3, 4, 1, 99, 23, 2,
			99 };
}
