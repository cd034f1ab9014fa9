/*
 * Parses dotted version strings into int parts and orders them numerically, so "1.10" is later
 * than "1.9" where a string comparison would say the opposite. compareTo treats missing trailing
 * parts as zero, so "1.2" equals "1.2.0". toString prints only the parts that were parsed.
 */
package com.w2.libraries.chrome.update;

/**
 * A dotted firmware version such as "1.2.3", compared part by part; missing parts count as 0.
 */
public class FirmwareVersion implements Comparable<FirmwareVersion> {
    private final int[] mParts;

    private FirmwareVersion(int[] parts) {
        mParts = parts;
    }

    public static FirmwareVersion fromString(String version) {
        // Surrounding whitespace is trimmed. A part that is not a plain integer, such as "2-beta",
        // or an empty part from "1..2", makes parseInt throw NumberFormatException.
        final String[] texts = version.trim().split("\\.");
        final int[] parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            parts[i] = Integer.parseInt(texts[i]);
        }
        return new FirmwareVersion(parts);
    }

    public boolean laterVersionThan(FirmwareVersion other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(FirmwareVersion other) {
        // Walks the longer length and pads the shorter side with zeros. "1.2" against "1.2.1"
        // compares 1=1, then 2=2, then 0<1, giving a negative result.
        final int length = Math.max(mParts.length, other.mParts.length);
        for (int i = 0; i < length; i++) {
            final int mine = i < mParts.length ? mParts[i] : 0;
            final int theirs = i < other.mParts.length ? other.mParts[i] : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mParts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(mParts[i]);
        }
        return sb.toString();
    }
}
