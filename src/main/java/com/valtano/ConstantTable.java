/*
 * Defines three mode numbers and four string constants. Each string constant is built at class
 * load by passing a char array through decodeChars and then decodeString.
 */
package com.valtano;

public class ConstantTable 
{
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;

    public static final String ENCODED_A = decodeString(decodeChars(""));
    public static final String ENCODED_B = decodeString(decodeChars(""));
    public static final String ENCODED_C = decodeString(decodeChars(""));
    public static final String ENCODED_D = decodeString(decodeChars(""));

    /**
     * A one-character input has its only char XORed with 34; inputs of any other length are
     * returned unchanged as their char array.
     */
    private static char[] decodeChars(String input)
    {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ ((char) 34));
        }
        return chars;
    }

    /**
     * XORs each char in place with a mask chosen by index modulo 5 (126, 53, 1, 17, 34 in turn),
     * so index 6 gets 6 % 5 = 1 and mask 53; the result is interned.
     */
    private static String decodeString(char[] input)
    {
        int i = 0;
        int iMax = input.length;
        for (; i < iMax; i++) {
            char c = 0;
            switch (i % 5) {
            case 0:
                c = 126;
                break;
            case 1:
                c = 53;
                break;
            case 2:
                c = 1;
                break;
            case 3:
                c = 17;
                break;
            case 4:
                c = 34;
                break;
            }
            input[i] = (char) (input[i] ^ c);
        }
        return new String(input).intern();
    }
}
