/*
 * Linear search: inArray returns the first index holding the value, so with duplicates the lowest
 * index wins, and it returns -1 when the value is absent or the array is empty.
 */
package com.torrovia.core.utils;

public class ArrayUtils {

    /**
     * value 在 array 中的下标，没有时为 -1
     */
    public static int inArray(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
