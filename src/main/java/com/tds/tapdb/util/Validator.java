/*
 * Static argument guards that hand back their input on success, so a caller can check and assign
 * in one expression, and throw IllegalArgumentException or NullPointerException on failure. The
 * length helpers come in two kinds. The require* forms throw when the text is empty or its length
 * reaches the limit. The is* forms only report, and they return true when the text is empty or
 * longer than the limit. At the boundary the two kinds differ by one.
 */
package com.tds.tapdb.util;

import android.text.TextUtils;

import java.util.Collection;

public class Validator {

    /**
     * 检查字符串, 不能为空且长度小于 limit
     *
     * @param str 字符串
     * @return 如果字符串合格返回此字符串
     * @throws IllegalArgumentException 非法传参异常
     */
    public static <T extends CharSequence> T requireWithinLimit(final int limit, final T str, Object message) {
        // Emptiness is checked first with a fixed message; the caller's message is used only for
        // the length failure.
        requireNonEmptyMessage(str, "string is empty");
        // The limit is exclusive: with a limit of 128, a 127-character string passes and a
        // 128-character one throws.
        if (str.length() >= limit) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return str;
    }

    /**
     * 检查字符串, 不能是空字符串或者null
     *
     * @param str 字符串
     * @return 如果字符串合格返回此字符串
     */
    public static <T extends CharSequence> T requireNonEmpty(T str) {
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException();
        }
        return str;
    }

    /**
     * 检查字符串, 不能是空字符串或者null
     *
     * @param str     字符串
     * @param message 异常信息
     * @return 如果字符串合格返回此字符串
     */
    public static <T extends CharSequence> T requireNonEmptyMessage(T str, Object message) {
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return str;
    }

    /**
     * Does no validation; it returns checkValue when condition is true, otherwise defaultValue.
     */
    public static <T extends CharSequence> T selectSequence(boolean condition, T defaultValue, final T checkValue) {
        return condition ? checkValue : defaultValue;
    }

    /**
     * 检查对象不能是null
     *
     * @param obj 对象
     * @return 如果是null抛出异常
     */
    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            // Throwing null raises a NullPointerException with no message.
            throw null;
        }
        return obj;
    }

    /**
     * 检查对象不能是null
     *
     * @param obj     对象
     * @param message 异常信息
     * @return 如果是null抛出异常
     */
    public static <T> T requireNonNullMessage(T obj, Object message) {
        if (obj == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return obj;
    }

    /**
     * Null and empty are told apart by exception type, and the message is built from
     * collectionName, so "tags" gives "tags is empty".
     */
    public static <T> Collection<T> requireNonEmptyCollection(Collection<T> collection, final String collectionName) {
        if (collection == null) {
            throw new NullPointerException(collectionName + " must not be null");
        }
        if (collection.isEmpty()) {
            throw new IllegalArgumentException(collectionName + " is empty");
        }
        return collection;
    }

    /**
     * 检查条件不能为假
     *
     * @param condition 条件
     */
    public static void requireTrue(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * 检查条件不能为假
     *
     * @param message 异常信息
     */
    public static void requireTrueMessage(boolean condition, Object message) {
        if (!condition) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    /**
     * 字符串为空或长度超过 limit 时返回true
     */
    public static <T extends CharSequence> boolean isInvalidLength(final int limit, final T str) {
        // The limit is inclusive here: for 64, a 64-character string gives false and a
        // 65-character one gives true, while requireWithinLimit(64, ...) rejects the 64-character
        // string.
        return TextUtils.isEmpty(str) || str.length() > limit;
    }

    /**
     * 检查字符串, 不能为空且长度小于 128
     *
     * @param str 字符串
     * @return 如果字符串合格返回此字符串
     */
    public static <T extends CharSequence> T requireWithin128(T str, Object message) {
        return requireWithinLimit(128, str, message);
    }

    /**
     * 字符串为空或长度超过 128 时返回true
     *
     * @param str 字符串
     */

    public static <T extends CharSequence> boolean isWithin128(T str) {
        // A true result means the text failed, being empty or longer than 128 characters.
        return isInvalidLength(128, str);
    }

    public static <T extends CharSequence> T requireWithin256(T str, Object message) {
        return requireWithinLimit(256, str, message);
    }

    /**
     * 字符串为空或长度超过 256 时返回true
     *
     * @param str 字符串
     */
    public static <T extends CharSequence> boolean isWithin256(T str) {
        return isInvalidLength(256, str);
    }

    public static <T extends CharSequence> T requireWithin64(T str, Object message) {
        return requireWithinLimit(64, str, message);
    }

    /**
     * 字符串为空或长度超过 64 时返回true
     *
     * @param str 字符串
     */
    public static <T extends CharSequence> boolean isWithin64(T str) {
        return isInvalidLength(64, str);
    }

    /**
     * Accepts only 1 to 7 characters, since the limit is exclusive.
     */
    public static <T extends CharSequence> T requireWithin8(T str, Object message) {
        return requireWithinLimit(8, str, message);
    }

    /**
     * Same result as isWithin64: true for empty text or text over 64 characters.
     */
    public static <T extends CharSequence> boolean isWithin64Check(T str) {
        return isInvalidLength(64, str);
    }
}
