/*
 * Builds an identifier for the running app: it concatenates the package name in reordered and
 * plain forms, an installed-package lookup, the first-install time formatted in UTC and the
 * caller's value, then hands that text to two methods of q. The result has two characters
 * overwritten with hex digits encoding strings of bit flags from class-presence, cache-directory
 * and package-info checks, and applyChecksum then writes a digit-sum and a two-character figure
 * into it. Every helper also updates the shared static counters flowCounter and flowState, so the
 * branch taken at each parity test depends on the sequence of earlier calls.
 */
package com.appsflyer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppIdBuilder {
    // Counters that select between branches
    private static int flowCounter = 1;
    private static long xorKey = -285441353350097683L;
    /**
     * Paired with flowCounter; each method sets one from the other plus a constant, mod 128,
     * keeping both in 0..127.
     */
    private static int flowState;
    // Encoded characters read by decode()
    private static char[] encodedChars = {};

    /**
     * Returns the package name reported by PackageInfo for this context's own package, or null
     * when the package manager cannot find it; the flags passed are 0 or 1 depending on counter
     * parity.
     */
    private static String getInstalledPackageName(Context context) {
        int i = flowState + 47;
        flowCounter = i % 128;
        int flags = i % 2 == 0 ? 1 : 0;
        String packageName;
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), flags).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        int j = flowCounter + 63;
        flowState = j % 128;
        if (j % 2 == 0) {
            return packageName;
        }
        // throws ArithmeticException
        int unused = 21 / 0;
        return packageName;
    }

    /**
     * Returns null only if the q methods or applyChecksum do; on a missing package the fixed
     * 32-character fallback string is returned instead of an id.
     */
    @Nullable
    static String generateId(Context context, long value) {
        StringBuilder idBuilder = new StringBuilder();
        StringBuilder flagsBuilder = new StringBuilder();
        StringBuilder classFlagsBuilder = new StringBuilder();
        String flag;
        if (classExists(decode(34, '\ub2a0', 0).intern())) {
            int i = flowCounter + 61;
            flowState = i % 128;
            if (i % 2 != 0) {
                flag = decode(0, '\0', 88).intern();
            } else {
                flag = decode(1, '\0', 34).intern();
            }
        } else {
            flag = decode(1, '\0', 35).intern();
        }
        // flagsBuilder collects up to four one-character pieces that are later parsed with radix
        // 2, so each must be a binary digit or Integer.parseInt throws NumberFormatException.
        flagsBuilder.append(flag);
        StringBuilder source = new StringBuilder();
        String packageName = context.getPackageName();
        String reordered = reorderSegments(packageName);
        flagsBuilder.append(decode(1, '\0', 34).intern());
        source.append(reordered);
        // Only the null or non-null result of matchCacheDir matters; either way the plain package
        // name is appended, so only the flag bit differs.
        if (matchCacheDir(context) == null) {
            flagsBuilder.append(decode(1, '\0', 35).intern());
            source.append(packageName);
        } else {
            flagsBuilder.append(decode(1, '\0', 34).intern());
            source.append(packageName);
        }
        String installedName = getInstalledPackageName(context);
        if (installedName == null) {
            flagsBuilder.append(decode(1, '\0', 35).intern());
            source.append(packageName);
        } else {
            flagsBuilder.append(decode(1, '\0', 34).intern());
            source.append(installedName);
        }
        // The concatenation order here, then install time, then value, defines the hashed text;
        // reordering any append changes every id produced.
        idBuilder.append(source.append(isPackageInstalled(context, packageName)).toString());
        try {
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            String pattern = decode(18, '\0', 36).intern();
            // Locale.US and UTC make the formatted install time independent of the device's locale
            // and time zone.
            DateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            idBuilder.append(format.format(new Date(firstInstallTime)));
        } catch (PackageManager.NameNotFoundException e) {
            return decode(32, '\ube29', 54).intern();
        }
        int i = flowState + 63;
        flowCounter = i % 128;
        idBuilder.append(value);

        // Four class-presence checks each add one binary digit to classFlagsBuilder, in the same
        // way the first group fills flagsBuilder.
        String firstClassFlag;
        if (classExists(decode(25, '\ubb03', 86).intern())) {
            firstClassFlag = decode(1, '\0', 34).intern();
        } else {
            firstClassFlag = decode(1, '\0', 35).intern();
            int j = flowCounter + 105;
            flowState = j % 128;
        }
        classFlagsBuilder.append(firstClassFlag);

        String secondClassFlag;
        if (!classExists(decode(23, '\u38ac', 111).intern())) {
            secondClassFlag = decode(1, '\0', 35);
        } else {
            int j = flowState + 95;
            flowCounter = j % 128;
            secondClassFlag = decode(1, '\0', 34);
        }
        classFlagsBuilder.append(secondClassFlag.intern());

        String thirdClassFlag;
        if (classExists(decode(20, '\u1266', 134).intern())) {
            int j = flowState + 117;
            flowCounter = j % 128;
            if (j % 2 == 0) {
                thirdClassFlag = decode(0, '\0', 121).intern();
            } else {
                thirdClassFlag = decode(1, '\0', 34).intern();
            }
        } else {
            thirdClassFlag = decode(1, '\0', 35).intern();
        }
        classFlagsBuilder.append(thirdClassFlag);

        String fourthClassFlag;
        if (!classExists(decode(15, '\0', 154).intern())) {
            fourthClassFlag = decode(1, '\0', 35);
        } else {
            int j = flowState + 7;
            flowCounter = j % 128;
            fourthClassFlag = decode(1, '\0', 34);
        }
        classFlagsBuilder.append(fourthClassFlag.intern());

        // setCharAt(17) and setCharAt(27) below need the q result to be at least 28 characters
        // long; applyChecksum additionally requires exactly 32.
        String hash = q.ˊ(q.ˋ(idBuilder.toString()));
        String flagBits = flagsBuilder.toString();
        StringBuilder withFlags = new StringBuilder(hash);
        // Up to four binary digits give a value of at most 15, so Integer.toString(..., 16) yields
        // exactly one hex digit to place at index 17.
        withFlags.setCharAt(17, Integer.toString(Integer.parseInt(flagBits, 2), 16).charAt(0));
        String flaggedHash = withFlags.toString();
        String classFlagBits = classFlagsBuilder.toString();
        StringBuilder withClassFlags = new StringBuilder(flaggedHash);
        withClassFlags.setCharAt(27, Integer.toString(Integer.parseInt(classFlagBits, 2), 16).charAt(0));
        return applyChecksum(withClassFlags.toString(), Long.valueOf(value));
    }

    /**
     * Class.forName also initializes the class when it loads it; only ClassNotFoundException maps
     * to false, and other errors, such as linkage errors, propagate.
     */
    private static boolean classExists(String className) {
        int i = flowCounter + 91;
        flowState = i % 128;
        boolean found = false;
        try {
            if (i % 2 == 0) {
                Class.forName(className);
                found = true;
            } else {
                Class.forName(className);
                found = true;
            }
        } catch (ClassNotFoundException e) {
            return found;
        }
        int j = flowCounter + 5;
        flowState = j % 128;
        return found;
    }

    // Decodes `length` characters of encodedChars starting at `offset`
    private static String decode(int length, char key, int offset) {
        int i = flowCounter + 125;
        flowState = i % 128;
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * xorKey ^ key);
            int step = flowCounter + 13;
            flowState = step % 128;
        }
        String result = new String(chars);
        int j = flowCounter + 117;
        flowState = j % 128;
        return result;
    }

    /**
     * Returns null when a given system property is absent, when the pattern finds nothing in the
     * cache path or when any exception occurs (logged through u); otherwise returns the first
     * capture group.
     */
    private static String matchCacheDir(Context context) {
        if (!System.getProperties().containsKey(decode(14, '\ueb2b', 172).intern())) {
            return null;
        }
        int i = flowState + 105;
        flowCounter = i % 128;
        try {
            // A decoded substring is removed from the cache directory path before matching, so the
            // pattern sees the shortened path.
            String path = context.getCacheDir().getPath().replace(decode(6, '\ubc68', 186).intern(), "");
            Matcher matcher = Pattern.compile(decode(10, '\u4629', 192).intern()).matcher(path);
            if (!matcher.find()) {
                return null;
            }
            int j = flowState + 35;
            flowCounter = j % 128;
            return matcher.group(1);
        } catch (Exception e) {
            u.ˎ().ˎ(decode(17, '\0', 202).intern(),
                    new StringBuilder().append(decode(41, '\uef8e', 219).intern()).append(e).toString());
            return null;
        }
    }

    // Puts the last segment first, the first segment last and keeps the middle ones in order
    private static String reorderSegments(String name) {
        int i = flowCounter + 23;
        flowState = i % 128;
        if (!name.contains(decode(1, '\0', 169).intern())) {
            int j = flowCounter + 65;
            flowState = j % 128;
            if (j % 2 != 0) {
                // throws NullPointerException
                int unusedLength = ((Object[]) null).length;
            }
            int k = flowCounter + 3;
            flowState = k % 128;
            if (k % 2 != 0) {
                // throws NullPointerException
                ((AppIdBuilder) null).superHashCode();
            }
            return name;
        }
        // The split argument is a regex, and trailing empty segments are dropped by String.split.
        String[] segments = name.split(decode(2, '\0', 170).intern());
        int lastIndex = segments.length - 1;
        StringBuilder builder = new StringBuilder();
        builder.append(segments[lastIndex]);
        builder.append(decode(1, '\0', 169).intern());
        for (int index = 1; index < lastIndex; index++) {
            builder.append(segments[index]);
            builder.append(decode(1, '\0', 169).intern());
        }
        return builder.append(segments[0]).toString();
    }

    /**
     * Reflectively calls a PackageManager method that takes an int, passing 0, and scans the
     * returned list of ApplicationInfo for an exact package-name match, returning the text "true"
     * or "false".
     */
    private static String isPackageInstalled(Context context, String packageName) {
        int i = flowCounter + 73;
        flowState = i % 128;
        PackageManager packageManager = context.getPackageManager();
        try {
            Iterator iterator = ((List) PackageManager.class
                    .getDeclaredMethod(decode(24, '\0', 260).intern(), int.class).invoke(packageManager, 0))
                    .iterator();
            while (iterator.hasNext()) {
                if (((ApplicationInfo) iterator.next()).packageName.equals(packageName)) {
                    int j = flowState + 75;
                    flowCounter = j % 128;
                    String result = Boolean.TRUE.toString();
                    int k = flowState + 19;
                    flowCounter = k % 128;
                    return result;
                }
            }
        } catch (IllegalAccessException e) {
            u.ˎ().ˎ(decode(24, '\0', 284).intern(),
                    new StringBuilder().append(decode(47, '\u627f', 308).intern()).append(e).toString());
        } catch (NoSuchMethodException e) {
            u.ˎ().ˎ(decode(24, '\0', 284).intern(),
                    new StringBuilder().append(decode(47, '\u627f', 308).intern()).append(e).toString());
        } catch (InvocationTargetException e) {
            u.ˎ().ˎ(decode(24, '\0', 284).intern(),
                    new StringBuilder().append(decode(47, '\u627f', 308).intern()).append(e).toString());
        }
        return Boolean.FALSE.toString();
    }

    /**
     * Returns the fixed fallback string unless hash is non-null with exactly 32 characters and
     * value is non-null; the success result is longer than 32 because digits are inserted.
     */
    private static String applyChecksum(String hash, Long value) {
        int i = flowCounter + 19;
        flowState = i % 128;
        if (hash != null && value != null) {
            int j = flowState + 121;
            flowCounter = j % 128;
            if (hash.length() == 32) {
                StringBuilder builder = new StringBuilder(hash);
                String digits = value.toString();
                long sum = 0L;
                int k = flowState + 9;
                flowCounter = k % 128;
                int digitSum = 0;
                for (int index = 0; index < digits.length(); index++) {
                    int step = flowState + 47;
                    flowCounter = step % 128;
                    // For a negative value the '-' sign yields -1 from getNumericValue; e.g. 1234
                    // gives digitSum 10, hex "a", which replaces the character at index 7.
                    digitSum += Character.getNumericValue(digits.charAt(index));
                }
                String hexSum = Integer.toHexString(digitSum);
                // A digit sum of 16 or more produces two hex digits and so overwrites indexes 7
                // and 8.
                builder.replace(7, hexSum.length() + 7, hexSum);
                int index = 0;
                // flowCounter is not changed inside this loop, so step keeps one parity for the
                // whole loop; on the adding path each character's numeric value (hex letters count
                // 10 to 15) is summed.
                while (index < builder.length()) {
                    int step = flowCounter + 111;
                    flowState = step % 128;
                    if (step % 2 != 0) {
                        sum /= Character.getNumericValue(builder.charAt(index));
                        index += 19;
                        continue;
                    }
                    sum += Character.getNumericValue(builder.charAt(index));
                    index++;
                }
                // One modulo step suffices: e.g. 205 becomes 5, while exactly 100 is left
                // unchanged and inserts three digits.
                while (sum > 100L) {
                    sum %= 100L;
                }
                // The sum is inserted at index 23, and a sum below 10 gets a one-character prefix
                // at the same index, so the figure occupies at least two characters.
                builder.insert(23, (int) sum);
                if (sum < 10L) {
                    builder.insert(23, decode(1, '\0', 35).intern());
                }
                return builder.toString();
            }
        }
        return decode(32, '\ube29', 54).intern();
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
