/*
 * Converts non-negative integers held as strings between bases, up to the length of its
 * 78-character digit alphabet, using BigInteger so that values of any size fit. convertBase() goes
 * through base 10: fromBase() builds the decimal value and toBase() turns it into the target base.
 */
package app.support;

import java.math.BigInteger;
import java.util.Stack;

/**
 * 进制转换类
 *
 */
public class RadixConverter {

	private static final char[] DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ!@}{[])(*?><~`$^"
			.toCharArray();
	private static final BigInteger ZERO = new BigInteger("0");

	/**
	 * 把十进制转化到指定的进制. <br/>
	 * 
	 * @param decimal 十进制数字
	 * @param radix 目标进制
	 * @return 转换后的值
	 */
	public static String toBase(String decimal, int radix) {
		// 如果超出范围
		if (radix < 0 || radix > DIGITS.length) {
			// An out-of-range radix is clamped to the alphabet size, 78.
			radix = DIGITS.length;
		}

		BigInteger value = new BigInteger(decimal.toString());
		BigInteger bigRadix = new BigInteger("" + radix);
		Stack<Character> temp = new Stack<Character>(); // 存储余数
		StringBuilder sb = new StringBuilder(0);

		while (!value.equals(ZERO)) {
			// Remainders come out least significant first, and the stack reverses them. Example:
			// 255 in base 16 pushes 'f' twice and yields "ff", while 0 yields "0".
			temp.add(DIGITS[value.remainder(bigRadix).intValue()]);
			value = value.divide(bigRadix);
		}
		while (!temp.isEmpty()) {
			sb.append(temp.pop());
		}
		return (sb.length() == 0) ? "0" : sb.toString();
	}

	/**
	 * 将转化成10进制
	 * 
	 * @param value 指定进制的值
	 * @param radix 指定进制的类型
	 * @return 十进制的值
	 */
	public static String fromBase(String value, int radix) {
		if (radix < 0 || radix > DIGITS.length) {
			radix = DIGITS.length;
		}

		// 因为10进制不需要转换返回本身的值
		if (radix == 10) {
			return value;
		}

		char[] temp = value.toCharArray();

		int len = temp.length;

		BigInteger bigRadix = new BigInteger("" + radix);
		BigInteger result = new BigInteger("0");
		BigInteger base = new BigInteger("1");

		for (int i = len - 1; i >= 0; i--) {

			// Digits are case-sensitive: 'A' is index 36, not 10. Example: "ff" in base 16 gives
			// 15 + 15*16 = 255; a character outside the alphabet contributes -1.
			result = result.add(new BigInteger("" + new String(DIGITS).indexOf(temp[i])).multiply(base));
			base = base.multiply(bigRadix);

		}
		return result.toString();
	}

	/**
	 * 转化为其他进制 返回转化后的进制
	 * @param value 值
	 * @param from 原始进制
	 * @param to 目标进制
	 * @return 目标进制的值
	 */
	public static String convertBase(String value, int from, int to) {
		String  decimal = fromBase(value, from);
		return toBase(decimal, to);
	}

	/**
	 * @return Int 返回最大的进制
	 */
	public static int getMaxRadix() {
		return DIGITS.length;
	}
}
