/*
 * Converts emoji text for display, and filters emoji typed into Android text fields. Private-use
 * emoji (one block of BMP characters and one block of supplementary characters) are rewritten to
 * standard Unicode emoji code points through a lookup table that is built lazily. Emoji in chosen
 * ranges can also be overlaid with drawable ImageSpans looked up by name. Every public path first
 * checks systemSupportsColouredEmoji, which decides whether text is converted to standard code
 * points or decorated with image spans. emojiStringBuilder and isInReplaceableEmojiRange are the
 * shared core that both input filters and both display converters end in.
 */
package ata.common;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.SparseIntArray;

import ata.core.ATAApplication;

/**
 * Holds only static members, so callers use the filters and converters directly without making an
 * instance; the only mutable shared state is the lazily built lookup table.
 */
public class Emoji {
    // Unicode 6 emoji range
    private static final int MIN_CODEPOINT_UNICODE6 = 126976;
    /**
     * Bounds are inclusive in every comparison below, so 0x1F000 (126976) through 0x1F700 (128768)
     * all count. These are supplementary code points, so each one takes two chars in a Java
     * string.
     */
    private static final int MAX_CODEPOINT_UNICODE6 = 128768;
    // Google private use area emoji range
    private static final int MIN_CODEPOINT_GOOGLE = 1040384;
    /**
     * Inclusive bounds equal to 0xFE000 (1040384) and 0xFEBA1 (1043361), which are exactly the
     * smallest and largest of these keys in the table. Every value in this range is above 0xFFFF,
     * so it is stored as a surrogate pair; the converter relies on that when it picks how many
     * chars to replace.
     */
    private static final int MAX_CODEPOINT_GOOGLE = 1043361;
    // Softbank private use area emoji range
    private static final int MIN_CODEPOINT_SOFTBANK = 57345;
    /**
     * Inclusive bounds 0xE001 (57345) to 0xE537 (58679), which are the first and last keys of the
     * table's BMP blocks. These code points fit in one char each.
     */
    private static final int MAX_CODEPOINT_SOFTBANK = 58679;

    // Special emojis
    private static final int RED_HEART_UNICODE = 0x2764; // [heavy black heart]
    /**
     * 0x1F49B is 128155 and 0x1F49A is 128154, both already inside the Unicode 6 range above, so
     * in the heart check of isInReplaceableEmojiRange only the red heart (0x2764, 10084) is newly
     * admitted.
     */
    private static final int YELLOW_HEART_UNICODE = 0x1F49B; // [yellow heart]
    /**
     * Used together with YELLOW_HEART_UNICODE in emojiStringBuilder to choose a drawable named
     * after the code point itself when heart handling is on.
     */
    private static final int GREEN_HEART_UNICODE = 0x1F49A; // [green heart]

    /**
     * Input filter meant for text fields, scanning only the inserted slice [start, end) of source.
     * Returning null tells Android to keep the source text unchanged; returning a CharSequence
     * replaces that slice.
     */
    public static InputFilter emojiInputFilterIfNeeded = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Since systemSupportsColouredEmoji returns true, this block is skipped and the filter
            // returns null, so typed text passes through unchanged.
            if (!systemSupportsColouredEmoji()) {
                // An empty insertion (end equal to start), such as a deletion, skips the scan and
                // falls through to null.
                if (end > start) {
                    // The index steps by char, not by code point. At the low half of a surrogate
                    // pair, codePointAt returns only that lone surrogate, which is outside every
                    // range, so each supplementary emoji is tested once, at its high half.
                    for (int index = start; index < end; index++) {
                        if (isInReplaceableEmojiRange(Character.codePointAt(source, index), false)) {
                            // One match is enough: the whole inserted slice is rebuilt at once,
                            // with heart handling off, and becomes the replacement text.
                            return emojiStringBuilder(source.subSequence(start, end).toString(), false);
                        }
                    }
                }
            }

            // null means keep the source as given, which is the result when nothing in the slice
            // matched.
            return null;
        }
    };

    /**
     * Same scan as emojiInputFilterIfNeeded but without the colour-support check, so any insertion
     * that holds a Softbank-range or Unicode 6-range code point is replaced with the output of
     * emojiStringBuilder.
     */
    public static InputFilter emojiInputFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Empty insertions, as when text is deleted, go straight to the null return.
            if (end > start) {
                for (int index = start; index < end; index++) {
                    // Stops at the first code point in the Softbank or Unicode 6 range. A later
                    // match in the same slice gets no separate treatment, because the whole slice
                    // is passed on.
                    if (isInReplaceableEmojiRange(Character.codePointAt(source, index), false)) {
                        // The replacement keeps the inserted characters. emojiStringBuilder adds
                        // image spans only when a drawable is chosen, which with heart handling
                        // off needs systemSupportsColouredEmoji to return false.
                        return emojiStringBuilder(source.subSequence(start, end).toString(), false);
                    }
                }
            }

            // No match in the slice, so the insertion is accepted unchanged.
            return null;
        }
    };

    /**
     * Prepares text for display. It returns a SpannedString in both branches, so callers get
     * immutable text either way.
     */
    public static SpannedString convertImageEmojiIfNeeded(CharSequence originalIn) {
        if (Emoji.systemSupportsColouredEmoji()) {
            // convertPrivateUseAreaToUnifiedEmoji returns a plain String, so any spans on
            // originalIn are not carried into this result; only the text with remapped code points
            // is wrapped.
            return new SpannedString(convertPrivateUseAreaToUnifiedEmoji(originalIn));
        }
        // Fallback when coloured emoji are not supported: the code points stay as they are, and
        // Softbank-range and Unicode 6-range characters get image spans where a matching drawable
        // exists.
        return emojiStringBuilder(originalIn, false);
    }

    /**
     * Like convertImageEmojiIfNeeded, but runs emojiStringBuilder with heart handling on, so heart
     * code points can become images even when coloured emoji are supported.
     */
    public static SpannedString convertImageHeartEmojiIfNeeded(CharSequence originalIn) {
        SpannedString result;

        if (Emoji.systemSupportsColouredEmoji()) {
            // The order matters. Remapping first turns, for example, the Softbank key 0xE022,
            // which the table maps to 0x2764, into RED_HEART_UNICODE, so the heart pass that
            // follows recognises it and uses the emoji_e022 drawable.
            result = emojiStringBuilder(convertPrivateUseAreaToUnifiedEmoji(originalIn), true);
        } else {
            // Without coloured support the original code points are kept, and emojiStringBuilder's
            // heart branch also accepts any other in-range code point, because its
            // !systemSupportsColouredEmoji test is true there.
            result = emojiStringBuilder(originalIn, true);
        }

        // The result is either way a new SpannedString built by emojiStringBuilder, which carries
        // over spans of whatever text it was given.
        return result;
    }

    // Maps Softbank and Google private use area code points to unified emoji code points
    private static SparseIntArray PUA_UNIFIED_MAPPING = null;
    /**
     * Fills the shared table with every key in both private-use ranges paired with a standard
     * emoji code point. It is called only from convertPrivateUseAreaToUnifiedEmoji, when the table
     * is still null, so the cost is paid only once text with a private-use code point is first
     * seen.
     */
    private static void buildPuaUnifiedMapping() {
        // A fresh table replaces any earlier one. Because a put with a repeated key would
        // overwrite the earlier pair, each key keeps only the last value given for it.
        PUA_UNIFIED_MAPPING = new SparseIntArray();

        // First Softbank block, keys 0xE001 to 0xE05A with no gaps (90 entries). Each key is a
        // single BMP char; many values are supplementary, so the converter may replace one char
        // with two.
        PUA_UNIFIED_MAPPING.put(0xE001, 0x1F466);
        PUA_UNIFIED_MAPPING.put(0xE002, 0x1F467);
        PUA_UNIFIED_MAPPING.put(0xE003, 0x1F48B);
        PUA_UNIFIED_MAPPING.put(0xE004, 0x1F468);
        PUA_UNIFIED_MAPPING.put(0xE005, 0x1F469);
        PUA_UNIFIED_MAPPING.put(0xE006, 0x1F45A);
        PUA_UNIFIED_MAPPING.put(0xE007, 0x1F45F);
        PUA_UNIFIED_MAPPING.put(0xE008, 0x1F4F7);
        PUA_UNIFIED_MAPPING.put(0xE009, 0x1F4DE);
        PUA_UNIFIED_MAPPING.put(0xE00A, 0x1F4F1);
        PUA_UNIFIED_MAPPING.put(0xE00B, 0x1F4E0);
        PUA_UNIFIED_MAPPING.put(0xE00C, 0x1F4BB);
        PUA_UNIFIED_MAPPING.put(0xE00D, 0x1F44A);
        PUA_UNIFIED_MAPPING.put(0xE00E, 0x1F44D);
        PUA_UNIFIED_MAPPING.put(0xE00F, 0x261D);
        PUA_UNIFIED_MAPPING.put(0xE010, 0x270A);
        PUA_UNIFIED_MAPPING.put(0xE011, 0x270C);
        PUA_UNIFIED_MAPPING.put(0xE012, 0x1F64B);
        PUA_UNIFIED_MAPPING.put(0xE013, 0x1F3BF);
        PUA_UNIFIED_MAPPING.put(0xE014, 0x26F3);
        PUA_UNIFIED_MAPPING.put(0xE015, 0x1F3BE);
        PUA_UNIFIED_MAPPING.put(0xE016, 0x26BE);
        PUA_UNIFIED_MAPPING.put(0xE017, 0x1F3C4);
        PUA_UNIFIED_MAPPING.put(0xE018, 0x26BD);
        PUA_UNIFIED_MAPPING.put(0xE019, 0x1F421);
        PUA_UNIFIED_MAPPING.put(0xE01A, 0x1F434);
        PUA_UNIFIED_MAPPING.put(0xE01B, 0x1F697);
        PUA_UNIFIED_MAPPING.put(0xE01C, 0x26F5);
        PUA_UNIFIED_MAPPING.put(0xE01D, 0x2708);
        PUA_UNIFIED_MAPPING.put(0xE01E, 0x1F683);
        PUA_UNIFIED_MAPPING.put(0xE01F, 0x1F685);
        PUA_UNIFIED_MAPPING.put(0xE020, 0x2753);
        PUA_UNIFIED_MAPPING.put(0xE021, 0x2757);
        PUA_UNIFIED_MAPPING.put(0xE022, 0x2764);
        PUA_UNIFIED_MAPPING.put(0xE023, 0x1F494);
        PUA_UNIFIED_MAPPING.put(0xE024, 0x1F550);
        PUA_UNIFIED_MAPPING.put(0xE025, 0x1F551);
        PUA_UNIFIED_MAPPING.put(0xE026, 0x1F552);
        PUA_UNIFIED_MAPPING.put(0xE027, 0x1F553);
        PUA_UNIFIED_MAPPING.put(0xE028, 0x1F554);
        PUA_UNIFIED_MAPPING.put(0xE029, 0x1F555);
        PUA_UNIFIED_MAPPING.put(0xE02A, 0x1F556);
        PUA_UNIFIED_MAPPING.put(0xE02B, 0x1F557);
        PUA_UNIFIED_MAPPING.put(0xE02C, 0x1F558);
        PUA_UNIFIED_MAPPING.put(0xE02D, 0x1F559);
        PUA_UNIFIED_MAPPING.put(0xE02E, 0x1F55A);
        PUA_UNIFIED_MAPPING.put(0xE02F, 0x1F55B);
        PUA_UNIFIED_MAPPING.put(0xE030, 0x1F338);
        PUA_UNIFIED_MAPPING.put(0xE031, 0x1F531);
        PUA_UNIFIED_MAPPING.put(0xE032, 0x1F339);
        PUA_UNIFIED_MAPPING.put(0xE033, 0x1F384);
        PUA_UNIFIED_MAPPING.put(0xE034, 0x1F48D);
        PUA_UNIFIED_MAPPING.put(0xE035, 0x1F48E);
        PUA_UNIFIED_MAPPING.put(0xE036, 0x1F3E1);
        PUA_UNIFIED_MAPPING.put(0xE037, 0x26EA);
        PUA_UNIFIED_MAPPING.put(0xE038, 0x1F3E2);
        PUA_UNIFIED_MAPPING.put(0xE039, 0x1F689);
        PUA_UNIFIED_MAPPING.put(0xE03A, 0x26FD);
        PUA_UNIFIED_MAPPING.put(0xE03B, 0x1F5FB);
        PUA_UNIFIED_MAPPING.put(0xE03C, 0x1F3A4);
        PUA_UNIFIED_MAPPING.put(0xE03D, 0x1F4F9);
        PUA_UNIFIED_MAPPING.put(0xE03E, 0x1F3B5);
        PUA_UNIFIED_MAPPING.put(0xE03F, 0x1F511);
        PUA_UNIFIED_MAPPING.put(0xE040, 0x1F3B7);
        PUA_UNIFIED_MAPPING.put(0xE041, 0x1F3B8);
        PUA_UNIFIED_MAPPING.put(0xE042, 0x1F3BA);
        PUA_UNIFIED_MAPPING.put(0xE043, 0x1F374);
        PUA_UNIFIED_MAPPING.put(0xE044, 0x1F379);
        PUA_UNIFIED_MAPPING.put(0xE045, 0x2615);
        PUA_UNIFIED_MAPPING.put(0xE046, 0x1F370);
        PUA_UNIFIED_MAPPING.put(0xE047, 0x1F37A);
        PUA_UNIFIED_MAPPING.put(0xE048, 0x26C4);
        PUA_UNIFIED_MAPPING.put(0xE049, 0x2601);
        PUA_UNIFIED_MAPPING.put(0xE04A, 0x2600);
        PUA_UNIFIED_MAPPING.put(0xE04B, 0x2614);
        PUA_UNIFIED_MAPPING.put(0xE04C, 0x1F31B);
        PUA_UNIFIED_MAPPING.put(0xE04D, 0x1F304);
        PUA_UNIFIED_MAPPING.put(0xE04E, 0x1F47C);
        PUA_UNIFIED_MAPPING.put(0xE04F, 0x1F431);
        PUA_UNIFIED_MAPPING.put(0xE050, 0x1F42F);
        PUA_UNIFIED_MAPPING.put(0xE051, 0x1F43B);
        PUA_UNIFIED_MAPPING.put(0xE052, 0x1F436);
        PUA_UNIFIED_MAPPING.put(0xE053, 0x1F42D);
        PUA_UNIFIED_MAPPING.put(0xE054, 0x1F433);
        PUA_UNIFIED_MAPPING.put(0xE055, 0x1F427);
        PUA_UNIFIED_MAPPING.put(0xE056, 0x1F60B);
        PUA_UNIFIED_MAPPING.put(0xE057, 0x1F63A);
        PUA_UNIFIED_MAPPING.put(0xE058, 0x1F61E);
        PUA_UNIFIED_MAPPING.put(0xE059, 0x1F620);
        PUA_UNIFIED_MAPPING.put(0xE05A, 0x1F4A9);

        // Second Softbank block, 0xE101 to 0xE15A, again 90 contiguous keys. Keys between blocks,
        // such as 0xE05B to 0xE100, fall inside the Softbank range but have no entry, so the
        // converter leaves them unchanged.
        PUA_UNIFIED_MAPPING.put(0xE101, 0x1F4EB);
        PUA_UNIFIED_MAPPING.put(0xE102, 0x1F4EE);
        PUA_UNIFIED_MAPPING.put(0xE103, 0x1F4E9);
        PUA_UNIFIED_MAPPING.put(0xE104, 0x1F4F2);
        PUA_UNIFIED_MAPPING.put(0xE105, 0x1F61C);
        PUA_UNIFIED_MAPPING.put(0xE106, 0x1F63B);
        PUA_UNIFIED_MAPPING.put(0xE107, 0x1F631);
        PUA_UNIFIED_MAPPING.put(0xE108, 0x1F613);
        PUA_UNIFIED_MAPPING.put(0xE109, 0x1F435);
        PUA_UNIFIED_MAPPING.put(0xE10A, 0x1F419);
        PUA_UNIFIED_MAPPING.put(0xE10B, 0x1F43D);
        PUA_UNIFIED_MAPPING.put(0xE10C, 0x1F47D);
        PUA_UNIFIED_MAPPING.put(0xE10D, 0x1F680);
        PUA_UNIFIED_MAPPING.put(0xE10E, 0x1F451);
        PUA_UNIFIED_MAPPING.put(0xE10F, 0x1F4A1);
        PUA_UNIFIED_MAPPING.put(0xE110, 0x1F340);
        PUA_UNIFIED_MAPPING.put(0xE111, 0x1F48F);
        PUA_UNIFIED_MAPPING.put(0xE112, 0x1F4E6);
        PUA_UNIFIED_MAPPING.put(0xE113, 0x1F52B);
        PUA_UNIFIED_MAPPING.put(0xE114, 0x1F50E);
        PUA_UNIFIED_MAPPING.put(0xE115, 0x1F3C3);
        PUA_UNIFIED_MAPPING.put(0xE116, 0x1F528);
        PUA_UNIFIED_MAPPING.put(0xE117, 0x1F386);
        PUA_UNIFIED_MAPPING.put(0xE118, 0x1F341);
        PUA_UNIFIED_MAPPING.put(0xE119, 0x1F342);
        PUA_UNIFIED_MAPPING.put(0xE11A, 0x1F47F);
        PUA_UNIFIED_MAPPING.put(0xE11B, 0x1F47B);
        PUA_UNIFIED_MAPPING.put(0xE11C, 0x1F480);
        PUA_UNIFIED_MAPPING.put(0xE11D, 0x1F525);
        PUA_UNIFIED_MAPPING.put(0xE11E, 0x1F4BC);
        PUA_UNIFIED_MAPPING.put(0xE11F, 0x1F4BA);
        PUA_UNIFIED_MAPPING.put(0xE120, 0x1F354);
        PUA_UNIFIED_MAPPING.put(0xE121, 0x26F2);
        PUA_UNIFIED_MAPPING.put(0xE122, 0x26FA);
        PUA_UNIFIED_MAPPING.put(0xE123, 0x2668);
        PUA_UNIFIED_MAPPING.put(0xE124, 0x1F3A1);
        PUA_UNIFIED_MAPPING.put(0xE125, 0x1F3AB);
        PUA_UNIFIED_MAPPING.put(0xE126, 0x1F4BF);
        PUA_UNIFIED_MAPPING.put(0xE127, 0x1F4C0);
        PUA_UNIFIED_MAPPING.put(0xE128, 0x1F4FB);
        PUA_UNIFIED_MAPPING.put(0xE129, 0x1F4FC);
        PUA_UNIFIED_MAPPING.put(0xE12A, 0x1F4FA);
        PUA_UNIFIED_MAPPING.put(0xE12B, 0x1F47E);
        PUA_UNIFIED_MAPPING.put(0xE12C, 0x303D);
        PUA_UNIFIED_MAPPING.put(0xE12D, 0x1F004);
        PUA_UNIFIED_MAPPING.put(0xE12E, 0x1F19A);
        PUA_UNIFIED_MAPPING.put(0xE12F, 0x1F4B5);
        PUA_UNIFIED_MAPPING.put(0xE130, 0x1F3AF);
        PUA_UNIFIED_MAPPING.put(0xE131, 0x1F3C6);
        PUA_UNIFIED_MAPPING.put(0xE132, 0x1F3C1);
        PUA_UNIFIED_MAPPING.put(0xE133, 0x1F3B0);
        PUA_UNIFIED_MAPPING.put(0xE134, 0x1F40E);
        PUA_UNIFIED_MAPPING.put(0xE135, 0x1F6A4);
        PUA_UNIFIED_MAPPING.put(0xE136, 0x1F6B2);
        PUA_UNIFIED_MAPPING.put(0xE137, 0x1F6A7);
        PUA_UNIFIED_MAPPING.put(0xE138, 0x1F6B9);
        PUA_UNIFIED_MAPPING.put(0xE139, 0x1F6BA);
        PUA_UNIFIED_MAPPING.put(0xE13A, 0x1F6BC);
        PUA_UNIFIED_MAPPING.put(0xE13B, 0x1F489);
        PUA_UNIFIED_MAPPING.put(0xE13C, 0x1F4A4);
        PUA_UNIFIED_MAPPING.put(0xE13D, 0x26A1);
        PUA_UNIFIED_MAPPING.put(0xE13E, 0x1F460);
        PUA_UNIFIED_MAPPING.put(0xE13F, 0x1F6C0);
        PUA_UNIFIED_MAPPING.put(0xE140, 0x1F6BD);
        PUA_UNIFIED_MAPPING.put(0xE141, 0x1F50A);
        PUA_UNIFIED_MAPPING.put(0xE142, 0x1F4E2);
        PUA_UNIFIED_MAPPING.put(0xE143, 0x1F38C);
        PUA_UNIFIED_MAPPING.put(0xE144, 0x1F512);
        PUA_UNIFIED_MAPPING.put(0xE145, 0x1F513);
        PUA_UNIFIED_MAPPING.put(0xE146, 0x1F306);
        PUA_UNIFIED_MAPPING.put(0xE147, 0x1F373);
        PUA_UNIFIED_MAPPING.put(0xE148, 0x1F4DA);
        PUA_UNIFIED_MAPPING.put(0xE149, 0x1F4B1);
        PUA_UNIFIED_MAPPING.put(0xE14A, 0x1F4CA);
        PUA_UNIFIED_MAPPING.put(0xE14B, 0x1F4E1);
        PUA_UNIFIED_MAPPING.put(0xE14C, 0x1F4AA);
        PUA_UNIFIED_MAPPING.put(0xE14D, 0x1F3E6);
        PUA_UNIFIED_MAPPING.put(0xE14E, 0x1F6A5);
        PUA_UNIFIED_MAPPING.put(0xE14F, 0x1F17F);
        PUA_UNIFIED_MAPPING.put(0xE150, 0x1F68F);
        PUA_UNIFIED_MAPPING.put(0xE151, 0x1F6BB);
        PUA_UNIFIED_MAPPING.put(0xE152, 0x1F46E);
        PUA_UNIFIED_MAPPING.put(0xE153, 0x1F3E3);
        PUA_UNIFIED_MAPPING.put(0xE154, 0x1F3E7);
        PUA_UNIFIED_MAPPING.put(0xE155, 0x1F3E5);
        PUA_UNIFIED_MAPPING.put(0xE156, 0x1F3EA);
        PUA_UNIFIED_MAPPING.put(0xE157, 0x1F3EB);
        PUA_UNIFIED_MAPPING.put(0xE158, 0x1F3E8);
        PUA_UNIFIED_MAPPING.put(0xE159, 0x1F68C);
        PUA_UNIFIED_MAPPING.put(0xE15A, 0x1F695);

        // Third Softbank block, 0xE201 to 0xE253. 0xE210 and 0xE21C to 0xE225 have no entry, so
        // those code points reach the converter's zero check and are left as they are.
        PUA_UNIFIED_MAPPING.put(0xE201, 0x1F6B6);
        PUA_UNIFIED_MAPPING.put(0xE202, 0x1F6A2);
        PUA_UNIFIED_MAPPING.put(0xE203, 0x1F201);
        PUA_UNIFIED_MAPPING.put(0xE204, 0x1F49F);
        PUA_UNIFIED_MAPPING.put(0xE205, 0x2734);
        PUA_UNIFIED_MAPPING.put(0xE206, 0x2733);
        PUA_UNIFIED_MAPPING.put(0xE207, 0x1F51E);
        PUA_UNIFIED_MAPPING.put(0xE208, 0x1F6AD);
        PUA_UNIFIED_MAPPING.put(0xE209, 0x1F530);
        PUA_UNIFIED_MAPPING.put(0xE20A, 0x267F);
        PUA_UNIFIED_MAPPING.put(0xE20B, 0x1F4F6);
        PUA_UNIFIED_MAPPING.put(0xE20C, 0x2665);
        PUA_UNIFIED_MAPPING.put(0xE20D, 0x2666);
        PUA_UNIFIED_MAPPING.put(0xE20E, 0x2660);
        PUA_UNIFIED_MAPPING.put(0xE20F, 0x2663);
        PUA_UNIFIED_MAPPING.put(0xE211, 0x27BF);
        PUA_UNIFIED_MAPPING.put(0xE212, 0x1F195);
        PUA_UNIFIED_MAPPING.put(0xE213, 0x1F199);
        PUA_UNIFIED_MAPPING.put(0xE214, 0x1F192);
        PUA_UNIFIED_MAPPING.put(0xE215, 0x1F236);
        PUA_UNIFIED_MAPPING.put(0xE216, 0x1F21A);
        PUA_UNIFIED_MAPPING.put(0xE217, 0x1F237);
        PUA_UNIFIED_MAPPING.put(0xE218, 0x1F238);
        PUA_UNIFIED_MAPPING.put(0xE219, 0x1F534);
        PUA_UNIFIED_MAPPING.put(0xE21A, 0x1F535);
        PUA_UNIFIED_MAPPING.put(0xE21B, 0x1F539);
        PUA_UNIFIED_MAPPING.put(0xE226, 0x1F250);
        PUA_UNIFIED_MAPPING.put(0xE227, 0x1F239);
        PUA_UNIFIED_MAPPING.put(0xE228, 0x1F202);
        PUA_UNIFIED_MAPPING.put(0xE229, 0x1F194);
        PUA_UNIFIED_MAPPING.put(0xE22A, 0x1F235);
        PUA_UNIFIED_MAPPING.put(0xE22B, 0x1F233);
        PUA_UNIFIED_MAPPING.put(0xE22C, 0x1F22F);
        PUA_UNIFIED_MAPPING.put(0xE22D, 0x1F23A);
        PUA_UNIFIED_MAPPING.put(0xE22E, 0x1F446);
        PUA_UNIFIED_MAPPING.put(0xE22F, 0x1F447);
        PUA_UNIFIED_MAPPING.put(0xE230, 0x1F448);
        PUA_UNIFIED_MAPPING.put(0xE231, 0x1F449);
        PUA_UNIFIED_MAPPING.put(0xE232, 0x2B06);
        PUA_UNIFIED_MAPPING.put(0xE233, 0x2B07);
        PUA_UNIFIED_MAPPING.put(0xE234, 0x27A1);
        PUA_UNIFIED_MAPPING.put(0xE235, 0x1F519);
        PUA_UNIFIED_MAPPING.put(0xE236, 0x2934);
        PUA_UNIFIED_MAPPING.put(0xE237, 0x2196);
        PUA_UNIFIED_MAPPING.put(0xE238, 0x2935);
        PUA_UNIFIED_MAPPING.put(0xE239, 0x2199);
        PUA_UNIFIED_MAPPING.put(0xE23A, 0x25B6);
        PUA_UNIFIED_MAPPING.put(0xE23B, 0x25C0);
        PUA_UNIFIED_MAPPING.put(0xE23C, 0x23E9);
        PUA_UNIFIED_MAPPING.put(0xE23D, 0x23EA);
        PUA_UNIFIED_MAPPING.put(0xE23E, 0x1F52F);
        PUA_UNIFIED_MAPPING.put(0xE23F, 0x2648);
        PUA_UNIFIED_MAPPING.put(0xE240, 0x2649);
        PUA_UNIFIED_MAPPING.put(0xE241, 0x264A);
        PUA_UNIFIED_MAPPING.put(0xE242, 0x264B);
        PUA_UNIFIED_MAPPING.put(0xE243, 0x264C);
        PUA_UNIFIED_MAPPING.put(0xE244, 0x264D);
        PUA_UNIFIED_MAPPING.put(0xE245, 0x264E);
        PUA_UNIFIED_MAPPING.put(0xE246, 0x264F);
        PUA_UNIFIED_MAPPING.put(0xE247, 0x2650);
        PUA_UNIFIED_MAPPING.put(0xE248, 0x2651);
        PUA_UNIFIED_MAPPING.put(0xE249, 0x2652);
        PUA_UNIFIED_MAPPING.put(0xE24A, 0x2653);
        PUA_UNIFIED_MAPPING.put(0xE24B, 0x26CE);
        PUA_UNIFIED_MAPPING.put(0xE24C, 0x1F51D);
        PUA_UNIFIED_MAPPING.put(0xE24D, 0x1F197);
        PUA_UNIFIED_MAPPING.put(0xE24E, 0x00A9);
        PUA_UNIFIED_MAPPING.put(0xE24F, 0x00AE);
        PUA_UNIFIED_MAPPING.put(0xE250, 0x1F4F3);
        PUA_UNIFIED_MAPPING.put(0xE251, 0x1F4F4);
        PUA_UNIFIED_MAPPING.put(0xE252, 0x26A0);
        PUA_UNIFIED_MAPPING.put(0xE253, 0x1F481);

        // Fourth Softbank block, 0xE301 to 0xE34D, contiguous (77 entries). Values may repeat ones
        // used by other keys; the table only maps key to value, so several keys can yield the same
        // standard code point.
        PUA_UNIFIED_MAPPING.put(0xE301, 0x1F4DD);
        PUA_UNIFIED_MAPPING.put(0xE302, 0x1F454);
        PUA_UNIFIED_MAPPING.put(0xE303, 0x1F33A);
        PUA_UNIFIED_MAPPING.put(0xE304, 0x1F337);
        PUA_UNIFIED_MAPPING.put(0xE305, 0x1F33C);
        PUA_UNIFIED_MAPPING.put(0xE306, 0x1F490);
        PUA_UNIFIED_MAPPING.put(0xE307, 0x1F334);
        PUA_UNIFIED_MAPPING.put(0xE308, 0x1F335);
        PUA_UNIFIED_MAPPING.put(0xE309, 0x1F6BE);
        PUA_UNIFIED_MAPPING.put(0xE30A, 0x1F3A7);
        PUA_UNIFIED_MAPPING.put(0xE30B, 0x1F3EE);
        PUA_UNIFIED_MAPPING.put(0xE30C, 0x1F37B);
        PUA_UNIFIED_MAPPING.put(0xE30D, 0x3297);
        PUA_UNIFIED_MAPPING.put(0xE30E, 0x1F6AC);
        PUA_UNIFIED_MAPPING.put(0xE30F, 0x1F48A);
        PUA_UNIFIED_MAPPING.put(0xE310, 0x1F388);
        PUA_UNIFIED_MAPPING.put(0xE311, 0x1F4A3);
        PUA_UNIFIED_MAPPING.put(0xE312, 0x1F389);
        PUA_UNIFIED_MAPPING.put(0xE313, 0x2702);
        PUA_UNIFIED_MAPPING.put(0xE314, 0x1F380);
        PUA_UNIFIED_MAPPING.put(0xE315, 0x3299);
        PUA_UNIFIED_MAPPING.put(0xE316, 0x1F4BE);
        PUA_UNIFIED_MAPPING.put(0xE317, 0x1F4E3);
        PUA_UNIFIED_MAPPING.put(0xE318, 0x1F452);
        PUA_UNIFIED_MAPPING.put(0xE319, 0x1F457);
        PUA_UNIFIED_MAPPING.put(0xE31A, 0x1F461);
        PUA_UNIFIED_MAPPING.put(0xE31B, 0x1F462);
        PUA_UNIFIED_MAPPING.put(0xE31C, 0x1F484);
        PUA_UNIFIED_MAPPING.put(0xE31D, 0x1F485);
        PUA_UNIFIED_MAPPING.put(0xE31E, 0x1F486);
        PUA_UNIFIED_MAPPING.put(0xE31F, 0x1F487);
        PUA_UNIFIED_MAPPING.put(0xE320, 0x1F488);
        PUA_UNIFIED_MAPPING.put(0xE321, 0x1F458);
        PUA_UNIFIED_MAPPING.put(0xE322, 0x1F459);
        PUA_UNIFIED_MAPPING.put(0xE323, 0x1F45C);
        PUA_UNIFIED_MAPPING.put(0xE324, 0x1F3AC);
        PUA_UNIFIED_MAPPING.put(0xE325, 0x1F514);
        PUA_UNIFIED_MAPPING.put(0xE326, 0x1F3BC);
        PUA_UNIFIED_MAPPING.put(0xE327, 0x1F49E);
        PUA_UNIFIED_MAPPING.put(0xE328, 0x1F497);
        PUA_UNIFIED_MAPPING.put(0xE329, 0x1F498);
        PUA_UNIFIED_MAPPING.put(0xE32A, 0x1F499);
        PUA_UNIFIED_MAPPING.put(0xE32B, 0x1F49A);
        PUA_UNIFIED_MAPPING.put(0xE32C, 0x1F49B);
        PUA_UNIFIED_MAPPING.put(0xE32D, 0x1F49C);
        PUA_UNIFIED_MAPPING.put(0xE32E, 0x2747);
        PUA_UNIFIED_MAPPING.put(0xE32F, 0x2B50);
        PUA_UNIFIED_MAPPING.put(0xE330, 0x1F4A8);
        PUA_UNIFIED_MAPPING.put(0xE331, 0x1F4A7);
        PUA_UNIFIED_MAPPING.put(0xE332, 0x2B55);
        PUA_UNIFIED_MAPPING.put(0xE333, 0x274E);
        PUA_UNIFIED_MAPPING.put(0xE334, 0x1F4A2);
        PUA_UNIFIED_MAPPING.put(0xE335, 0x1F31F);
        PUA_UNIFIED_MAPPING.put(0xE336, 0x2754);
        PUA_UNIFIED_MAPPING.put(0xE337, 0x2755);
        PUA_UNIFIED_MAPPING.put(0xE338, 0x1F375);
        PUA_UNIFIED_MAPPING.put(0xE339, 0x1F35E);
        PUA_UNIFIED_MAPPING.put(0xE33A, 0x1F366);
        PUA_UNIFIED_MAPPING.put(0xE33B, 0x1F35F);
        PUA_UNIFIED_MAPPING.put(0xE33C, 0x1F361);
        PUA_UNIFIED_MAPPING.put(0xE33D, 0x1F358);
        PUA_UNIFIED_MAPPING.put(0xE33E, 0x1F35A);
        PUA_UNIFIED_MAPPING.put(0xE33F, 0x1F35D);
        PUA_UNIFIED_MAPPING.put(0xE340, 0x1F35C);
        PUA_UNIFIED_MAPPING.put(0xE341, 0x1F35B);
        PUA_UNIFIED_MAPPING.put(0xE342, 0x1F359);
        PUA_UNIFIED_MAPPING.put(0xE343, 0x1F362);
        PUA_UNIFIED_MAPPING.put(0xE344, 0x1F363);
        PUA_UNIFIED_MAPPING.put(0xE345, 0x1F34F);
        PUA_UNIFIED_MAPPING.put(0xE346, 0x1F34A);
        PUA_UNIFIED_MAPPING.put(0xE347, 0x1F353);
        PUA_UNIFIED_MAPPING.put(0xE348, 0x1F349);
        PUA_UNIFIED_MAPPING.put(0xE349, 0x1F345);
        PUA_UNIFIED_MAPPING.put(0xE34A, 0x1F346);
        PUA_UNIFIED_MAPPING.put(0xE34B, 0x1F382);
        PUA_UNIFIED_MAPPING.put(0xE34C, 0x1F371);
        PUA_UNIFIED_MAPPING.put(0xE34D, 0x1F372);

        // Fifth Softbank block, 0xE401 to 0xE44C, contiguous (76 entries).
        PUA_UNIFIED_MAPPING.put(0xE401, 0x1F625);
        PUA_UNIFIED_MAPPING.put(0xE402, 0x1F60F);
        PUA_UNIFIED_MAPPING.put(0xE403, 0x1F64D);
        PUA_UNIFIED_MAPPING.put(0xE404, 0x1F63C);
        PUA_UNIFIED_MAPPING.put(0xE405, 0x1F609);
        PUA_UNIFIED_MAPPING.put(0xE406, 0x1F635);
        PUA_UNIFIED_MAPPING.put(0xE407, 0x1F616);
        PUA_UNIFIED_MAPPING.put(0xE408, 0x1F62A);
        PUA_UNIFIED_MAPPING.put(0xE409, 0x1F61D);
        PUA_UNIFIED_MAPPING.put(0xE40A, 0x1F60C);
        PUA_UNIFIED_MAPPING.put(0xE40B, 0x1F628);
        PUA_UNIFIED_MAPPING.put(0xE40C, 0x1F637);
        PUA_UNIFIED_MAPPING.put(0xE40D, 0x1F633);
        PUA_UNIFIED_MAPPING.put(0xE40E, 0x1F612);
        PUA_UNIFIED_MAPPING.put(0xE40F, 0x1F630);
        PUA_UNIFIED_MAPPING.put(0xE410, 0x1F632);
        PUA_UNIFIED_MAPPING.put(0xE411, 0x1F62D);
        PUA_UNIFIED_MAPPING.put(0xE412, 0x1F639);
        PUA_UNIFIED_MAPPING.put(0xE413, 0x1F63F);
        PUA_UNIFIED_MAPPING.put(0xE414, 0x263A);
        PUA_UNIFIED_MAPPING.put(0xE415, 0x1F604);
        PUA_UNIFIED_MAPPING.put(0xE416, 0x1F64E);
        PUA_UNIFIED_MAPPING.put(0xE417, 0x1F61A);
        PUA_UNIFIED_MAPPING.put(0xE418, 0x1F63D);
        PUA_UNIFIED_MAPPING.put(0xE419, 0x1F440);
        PUA_UNIFIED_MAPPING.put(0xE41A, 0x1F443);
        PUA_UNIFIED_MAPPING.put(0xE41B, 0x1F442);
        PUA_UNIFIED_MAPPING.put(0xE41C, 0x1F444);
        PUA_UNIFIED_MAPPING.put(0xE41D, 0x1F64F);
        PUA_UNIFIED_MAPPING.put(0xE41E, 0x1F44B);
        PUA_UNIFIED_MAPPING.put(0xE41F, 0x1F44F);
        PUA_UNIFIED_MAPPING.put(0xE420, 0x1F44C);
        PUA_UNIFIED_MAPPING.put(0xE421, 0x1F44E);
        PUA_UNIFIED_MAPPING.put(0xE422, 0x1F450);
        PUA_UNIFIED_MAPPING.put(0xE423, 0x1F645);
        PUA_UNIFIED_MAPPING.put(0xE424, 0x1F646);
        PUA_UNIFIED_MAPPING.put(0xE425, 0x1F491);
        PUA_UNIFIED_MAPPING.put(0xE426, 0x1F647);
        PUA_UNIFIED_MAPPING.put(0xE427, 0x1F64C);
        PUA_UNIFIED_MAPPING.put(0xE428, 0x1F46B);
        PUA_UNIFIED_MAPPING.put(0xE429, 0x1F46F);
        PUA_UNIFIED_MAPPING.put(0xE42A, 0x1F3C0);
        PUA_UNIFIED_MAPPING.put(0xE42B, 0x1F3C8);
        PUA_UNIFIED_MAPPING.put(0xE42C, 0x1F3B1);
        PUA_UNIFIED_MAPPING.put(0xE42D, 0x1F3CA);
        PUA_UNIFIED_MAPPING.put(0xE42E, 0x1F699);
        PUA_UNIFIED_MAPPING.put(0xE42F, 0x1F69A);
        PUA_UNIFIED_MAPPING.put(0xE430, 0x1F692);
        PUA_UNIFIED_MAPPING.put(0xE431, 0x1F691);
        PUA_UNIFIED_MAPPING.put(0xE432, 0x1F6A8);
        PUA_UNIFIED_MAPPING.put(0xE433, 0x1F3A2);
        PUA_UNIFIED_MAPPING.put(0xE434, 0x1F687);
        PUA_UNIFIED_MAPPING.put(0xE435, 0x1F684);
        PUA_UNIFIED_MAPPING.put(0xE436, 0x1F38D);
        PUA_UNIFIED_MAPPING.put(0xE437, 0x1F49D);
        PUA_UNIFIED_MAPPING.put(0xE438, 0x1F38E);
        PUA_UNIFIED_MAPPING.put(0xE439, 0x1F393);
        PUA_UNIFIED_MAPPING.put(0xE43A, 0x1F392);
        PUA_UNIFIED_MAPPING.put(0xE43B, 0x1F38F);
        PUA_UNIFIED_MAPPING.put(0xE43C, 0x1F302);
        PUA_UNIFIED_MAPPING.put(0xE43D, 0x1F492);
        PUA_UNIFIED_MAPPING.put(0xE43E, 0x1F30A);
        PUA_UNIFIED_MAPPING.put(0xE43F, 0x1F367);
        PUA_UNIFIED_MAPPING.put(0xE440, 0x1F387);
        PUA_UNIFIED_MAPPING.put(0xE441, 0x1F41A);
        PUA_UNIFIED_MAPPING.put(0xE442, 0x1F390);
        PUA_UNIFIED_MAPPING.put(0xE443, 0x1F300);
        PUA_UNIFIED_MAPPING.put(0xE444, 0x1F33E);
        PUA_UNIFIED_MAPPING.put(0xE445, 0x1F383);
        PUA_UNIFIED_MAPPING.put(0xE446, 0x1F391);
        PUA_UNIFIED_MAPPING.put(0xE447, 0x1F343);
        PUA_UNIFIED_MAPPING.put(0xE448, 0x1F385);
        PUA_UNIFIED_MAPPING.put(0xE449, 0x1F305);
        PUA_UNIFIED_MAPPING.put(0xE44A, 0x1F307);
        PUA_UNIFIED_MAPPING.put(0xE44B, 0x1F30C);
        PUA_UNIFIED_MAPPING.put(0xE44C, 0x1F308);

        // Last Softbank block, 0xE501 to 0xE509 and then 0xE515 to 0xE537 (44 entries). Its final
        // key 0xE537 equals MAX_CODEPOINT_SOFTBANK, so the range check and the table end at the
        // same point.
        PUA_UNIFIED_MAPPING.put(0xE501, 0x1F3E9);
        PUA_UNIFIED_MAPPING.put(0xE502, 0x1F3A8);
        PUA_UNIFIED_MAPPING.put(0xE503, 0x1F3AD);
        PUA_UNIFIED_MAPPING.put(0xE504, 0x1F3EC);
        PUA_UNIFIED_MAPPING.put(0xE505, 0x1F3EF);
        PUA_UNIFIED_MAPPING.put(0xE506, 0x1F3F0);
        PUA_UNIFIED_MAPPING.put(0xE507, 0x1F3A6);
        PUA_UNIFIED_MAPPING.put(0xE508, 0x1F3ED);
        PUA_UNIFIED_MAPPING.put(0xE509, 0x1F5FC);
        PUA_UNIFIED_MAPPING.put(0xE515, 0x1F471);
        PUA_UNIFIED_MAPPING.put(0xE516, 0x1F472);
        PUA_UNIFIED_MAPPING.put(0xE517, 0x1F473);
        PUA_UNIFIED_MAPPING.put(0xE518, 0x1F474);
        PUA_UNIFIED_MAPPING.put(0xE519, 0x1F475);
        PUA_UNIFIED_MAPPING.put(0xE51A, 0x1F476);
        PUA_UNIFIED_MAPPING.put(0xE51B, 0x1F477);
        PUA_UNIFIED_MAPPING.put(0xE51C, 0x1F478);
        PUA_UNIFIED_MAPPING.put(0xE51D, 0x1F5FD);
        PUA_UNIFIED_MAPPING.put(0xE51E, 0x1F482);
        PUA_UNIFIED_MAPPING.put(0xE51F, 0x1F483);
        PUA_UNIFIED_MAPPING.put(0xE520, 0x1F42C);
        PUA_UNIFIED_MAPPING.put(0xE521, 0x1F426);
        PUA_UNIFIED_MAPPING.put(0xE522, 0x1F420);
        PUA_UNIFIED_MAPPING.put(0xE523, 0x1F425);
        PUA_UNIFIED_MAPPING.put(0xE524, 0x1F439);
        PUA_UNIFIED_MAPPING.put(0xE525, 0x1F41B);
        PUA_UNIFIED_MAPPING.put(0xE526, 0x1F418);
        PUA_UNIFIED_MAPPING.put(0xE527, 0x1F428);
        PUA_UNIFIED_MAPPING.put(0xE528, 0x1F412);
        PUA_UNIFIED_MAPPING.put(0xE529, 0x1F411);
        PUA_UNIFIED_MAPPING.put(0xE52A, 0x1F43A);
        PUA_UNIFIED_MAPPING.put(0xE52B, 0x1F42E);
        PUA_UNIFIED_MAPPING.put(0xE52C, 0x1F430);
        PUA_UNIFIED_MAPPING.put(0xE52D, 0x1F40D);
        PUA_UNIFIED_MAPPING.put(0xE52E, 0x1F414);
        PUA_UNIFIED_MAPPING.put(0xE52F, 0x1F417);
        PUA_UNIFIED_MAPPING.put(0xE530, 0x1F42B);
        PUA_UNIFIED_MAPPING.put(0xE531, 0x1F438);
        PUA_UNIFIED_MAPPING.put(0xE532, 0x1F170);
        PUA_UNIFIED_MAPPING.put(0xE533, 0x1F171);
        PUA_UNIFIED_MAPPING.put(0xE534, 0x1F18E);
        PUA_UNIFIED_MAPPING.put(0xE535, 0x1F17E);
        PUA_UNIFIED_MAPPING.put(0xE536, 0x1F463);
        PUA_UNIFIED_MAPPING.put(0xE537, 0x2122);

        // First Google-range block, 0xFE000 to 0xFE05B, contiguous (92 entries). These keys are
        // supplementary, so each takes two chars in the input and the converter replaces two
        // chars. For example 0xFE000 maps to 0x2600, a BMP value, so the text gets one char
        // shorter.
        PUA_UNIFIED_MAPPING.put(0xFE000, 0x2600);
        PUA_UNIFIED_MAPPING.put(0xFE001, 0x2601);
        PUA_UNIFIED_MAPPING.put(0xFE002, 0x2614);
        PUA_UNIFIED_MAPPING.put(0xFE003, 0x26C4);
        PUA_UNIFIED_MAPPING.put(0xFE004, 0x26A1);
        PUA_UNIFIED_MAPPING.put(0xFE005, 0x1F300);
        PUA_UNIFIED_MAPPING.put(0xFE006, 0x1F301);
        PUA_UNIFIED_MAPPING.put(0xFE007, 0x1F302);
        PUA_UNIFIED_MAPPING.put(0xFE008, 0x1F303);
        PUA_UNIFIED_MAPPING.put(0xFE009, 0x1F304);
        PUA_UNIFIED_MAPPING.put(0xFE00A, 0x1F305);
        PUA_UNIFIED_MAPPING.put(0xFE00B, 0x1F306);
        PUA_UNIFIED_MAPPING.put(0xFE00C, 0x1F307);
        PUA_UNIFIED_MAPPING.put(0xFE00D, 0x1F308);
        PUA_UNIFIED_MAPPING.put(0xFE00E, 0x2744);
        PUA_UNIFIED_MAPPING.put(0xFE00F, 0x26C5);
        PUA_UNIFIED_MAPPING.put(0xFE010, 0x1F309);
        PUA_UNIFIED_MAPPING.put(0xFE011, 0x1F311);
        PUA_UNIFIED_MAPPING.put(0xFE012, 0x1F314);
        PUA_UNIFIED_MAPPING.put(0xFE013, 0x1F313);
        PUA_UNIFIED_MAPPING.put(0xFE014, 0x1F319);
        PUA_UNIFIED_MAPPING.put(0xFE015, 0x1F315);
        PUA_UNIFIED_MAPPING.put(0xFE016, 0x1F31B);
        PUA_UNIFIED_MAPPING.put(0xFE017, 0x1F391);
        PUA_UNIFIED_MAPPING.put(0xFE018, 0x1F51C);
        PUA_UNIFIED_MAPPING.put(0xFE019, 0x1F51B);
        PUA_UNIFIED_MAPPING.put(0xFE01A, 0x1F51A);
        PUA_UNIFIED_MAPPING.put(0xFE01B, 0x23F3);
        PUA_UNIFIED_MAPPING.put(0xFE01C, 0x231B);
        PUA_UNIFIED_MAPPING.put(0xFE01D, 0x231A);
        PUA_UNIFIED_MAPPING.put(0xFE01E, 0x1F550);
        PUA_UNIFIED_MAPPING.put(0xFE01F, 0x1F551);
        PUA_UNIFIED_MAPPING.put(0xFE020, 0x1F552);
        PUA_UNIFIED_MAPPING.put(0xFE021, 0x1F553);
        PUA_UNIFIED_MAPPING.put(0xFE022, 0x1F554);
        PUA_UNIFIED_MAPPING.put(0xFE023, 0x1F555);
        PUA_UNIFIED_MAPPING.put(0xFE024, 0x1F556);
        PUA_UNIFIED_MAPPING.put(0xFE025, 0x1F557);
        PUA_UNIFIED_MAPPING.put(0xFE026, 0x1F558);
        PUA_UNIFIED_MAPPING.put(0xFE027, 0x1F559);
        PUA_UNIFIED_MAPPING.put(0xFE028, 0x1F55A);
        PUA_UNIFIED_MAPPING.put(0xFE029, 0x1F55B);
        PUA_UNIFIED_MAPPING.put(0xFE02A, 0x23F0);
        PUA_UNIFIED_MAPPING.put(0xFE02B, 0x2648);
        PUA_UNIFIED_MAPPING.put(0xFE02C, 0x2649);
        PUA_UNIFIED_MAPPING.put(0xFE02D, 0x264A);
        PUA_UNIFIED_MAPPING.put(0xFE02E, 0x264B);
        PUA_UNIFIED_MAPPING.put(0xFE02F, 0x264C);
        PUA_UNIFIED_MAPPING.put(0xFE030, 0x264D);
        PUA_UNIFIED_MAPPING.put(0xFE031, 0x264E);
        PUA_UNIFIED_MAPPING.put(0xFE032, 0x264F);
        PUA_UNIFIED_MAPPING.put(0xFE033, 0x2650);
        PUA_UNIFIED_MAPPING.put(0xFE034, 0x2651);
        PUA_UNIFIED_MAPPING.put(0xFE035, 0x2652);
        PUA_UNIFIED_MAPPING.put(0xFE036, 0x2653);
        PUA_UNIFIED_MAPPING.put(0xFE037, 0x26CE);
        PUA_UNIFIED_MAPPING.put(0xFE038, 0x1F30A);
        PUA_UNIFIED_MAPPING.put(0xFE039, 0x1F30F);
        PUA_UNIFIED_MAPPING.put(0xFE03A, 0x1F30B);
        PUA_UNIFIED_MAPPING.put(0xFE03B, 0x1F30C);
        PUA_UNIFIED_MAPPING.put(0xFE03C, 0x1F340);
        PUA_UNIFIED_MAPPING.put(0xFE03D, 0x1F337);
        PUA_UNIFIED_MAPPING.put(0xFE03E, 0x1F331);
        PUA_UNIFIED_MAPPING.put(0xFE03F, 0x1F341);
        PUA_UNIFIED_MAPPING.put(0xFE040, 0x1F338);
        PUA_UNIFIED_MAPPING.put(0xFE041, 0x1F339);
        PUA_UNIFIED_MAPPING.put(0xFE042, 0x1F342);
        PUA_UNIFIED_MAPPING.put(0xFE043, 0x1F343);
        PUA_UNIFIED_MAPPING.put(0xFE044, 0x1F530);
        PUA_UNIFIED_MAPPING.put(0xFE045, 0x1F33A);
        PUA_UNIFIED_MAPPING.put(0xFE046, 0x1F33B);
        PUA_UNIFIED_MAPPING.put(0xFE047, 0x1F334);
        PUA_UNIFIED_MAPPING.put(0xFE048, 0x1F335);
        PUA_UNIFIED_MAPPING.put(0xFE049, 0x1F33E);
        PUA_UNIFIED_MAPPING.put(0xFE04A, 0x1F33D);
        PUA_UNIFIED_MAPPING.put(0xFE04B, 0x1F344);
        PUA_UNIFIED_MAPPING.put(0xFE04C, 0x1F330);
        PUA_UNIFIED_MAPPING.put(0xFE04D, 0x1F33C);
        PUA_UNIFIED_MAPPING.put(0xFE04E, 0x1F33F);
        PUA_UNIFIED_MAPPING.put(0xFE04F, 0x1F352);
        PUA_UNIFIED_MAPPING.put(0xFE050, 0x1F34C);
        PUA_UNIFIED_MAPPING.put(0xFE051, 0x1F34E);
        PUA_UNIFIED_MAPPING.put(0xFE052, 0x1F34A);
        PUA_UNIFIED_MAPPING.put(0xFE053, 0x1F353);
        PUA_UNIFIED_MAPPING.put(0xFE054, 0x1F349);
        PUA_UNIFIED_MAPPING.put(0xFE055, 0x1F345);
        PUA_UNIFIED_MAPPING.put(0xFE056, 0x1F346);
        PUA_UNIFIED_MAPPING.put(0xFE057, 0x1F348);
        PUA_UNIFIED_MAPPING.put(0xFE058, 0x1F34D);
        PUA_UNIFIED_MAPPING.put(0xFE059, 0x1F347);
        PUA_UNIFIED_MAPPING.put(0xFE05A, 0x1F351);
        PUA_UNIFIED_MAPPING.put(0xFE05B, 0x1F34F);

        // Google-range block 0xFE190 to 0xFE1E2, contiguous (83 entries). Several values here also
        // appear under Softbank keys, so the same standard emoji can come from either private-use
        // range.
        PUA_UNIFIED_MAPPING.put(0xFE190, 0x1F440);
        PUA_UNIFIED_MAPPING.put(0xFE191, 0x1F442);
        PUA_UNIFIED_MAPPING.put(0xFE192, 0x1F443);
        PUA_UNIFIED_MAPPING.put(0xFE193, 0x1F444);
        PUA_UNIFIED_MAPPING.put(0xFE194, 0x1F445);
        PUA_UNIFIED_MAPPING.put(0xFE195, 0x1F484);
        PUA_UNIFIED_MAPPING.put(0xFE196, 0x1F485);
        PUA_UNIFIED_MAPPING.put(0xFE197, 0x1F486);
        PUA_UNIFIED_MAPPING.put(0xFE198, 0x1F487);
        PUA_UNIFIED_MAPPING.put(0xFE199, 0x1F488);
        PUA_UNIFIED_MAPPING.put(0xFE19A, 0x1F464);
        PUA_UNIFIED_MAPPING.put(0xFE19B, 0x1F466);
        PUA_UNIFIED_MAPPING.put(0xFE19C, 0x1F467);
        PUA_UNIFIED_MAPPING.put(0xFE19D, 0x1F468);
        PUA_UNIFIED_MAPPING.put(0xFE19E, 0x1F469);
        PUA_UNIFIED_MAPPING.put(0xFE19F, 0x1F46A);
        PUA_UNIFIED_MAPPING.put(0xFE1A0, 0x1F46B);
        PUA_UNIFIED_MAPPING.put(0xFE1A1, 0x1F46E);
        PUA_UNIFIED_MAPPING.put(0xFE1A2, 0x1F46F);
        PUA_UNIFIED_MAPPING.put(0xFE1A3, 0x1F470);
        PUA_UNIFIED_MAPPING.put(0xFE1A4, 0x1F471);
        PUA_UNIFIED_MAPPING.put(0xFE1A5, 0x1F472);
        PUA_UNIFIED_MAPPING.put(0xFE1A6, 0x1F473);
        PUA_UNIFIED_MAPPING.put(0xFE1A7, 0x1F474);
        PUA_UNIFIED_MAPPING.put(0xFE1A8, 0x1F475);
        PUA_UNIFIED_MAPPING.put(0xFE1A9, 0x1F476);
        PUA_UNIFIED_MAPPING.put(0xFE1AA, 0x1F477);
        PUA_UNIFIED_MAPPING.put(0xFE1AB, 0x1F478);
        PUA_UNIFIED_MAPPING.put(0xFE1AC, 0x1F479);
        PUA_UNIFIED_MAPPING.put(0xFE1AD, 0x1F47A);
        PUA_UNIFIED_MAPPING.put(0xFE1AE, 0x1F47B);
        PUA_UNIFIED_MAPPING.put(0xFE1AF, 0x1F47C);
        PUA_UNIFIED_MAPPING.put(0xFE1B0, 0x1F47D);
        PUA_UNIFIED_MAPPING.put(0xFE1B1, 0x1F47E);
        PUA_UNIFIED_MAPPING.put(0xFE1B2, 0x1F47F);
        PUA_UNIFIED_MAPPING.put(0xFE1B3, 0x1F480);
        PUA_UNIFIED_MAPPING.put(0xFE1B4, 0x1F481);
        PUA_UNIFIED_MAPPING.put(0xFE1B5, 0x1F482);
        PUA_UNIFIED_MAPPING.put(0xFE1B6, 0x1F483);
        PUA_UNIFIED_MAPPING.put(0xFE1B7, 0x1F436);
        PUA_UNIFIED_MAPPING.put(0xFE1B8, 0x1F431);
        PUA_UNIFIED_MAPPING.put(0xFE1B9, 0x1F40C);
        PUA_UNIFIED_MAPPING.put(0xFE1BA, 0x1F424);
        PUA_UNIFIED_MAPPING.put(0xFE1BB, 0x1F425);
        PUA_UNIFIED_MAPPING.put(0xFE1BC, 0x1F427);
        PUA_UNIFIED_MAPPING.put(0xFE1BD, 0x1F41F);
        PUA_UNIFIED_MAPPING.put(0xFE1BE, 0x1F434);
        PUA_UNIFIED_MAPPING.put(0xFE1BF, 0x1F437);
        PUA_UNIFIED_MAPPING.put(0xFE1C0, 0x1F42F);
        PUA_UNIFIED_MAPPING.put(0xFE1C1, 0x1F43B);
        PUA_UNIFIED_MAPPING.put(0xFE1C2, 0x1F42D);
        PUA_UNIFIED_MAPPING.put(0xFE1C3, 0x1F433);
        PUA_UNIFIED_MAPPING.put(0xFE1C4, 0x1F435);
        PUA_UNIFIED_MAPPING.put(0xFE1C5, 0x1F419);
        PUA_UNIFIED_MAPPING.put(0xFE1C6, 0x1F41A);
        PUA_UNIFIED_MAPPING.put(0xFE1C7, 0x1F42C);
        PUA_UNIFIED_MAPPING.put(0xFE1C8, 0x1F426);
        PUA_UNIFIED_MAPPING.put(0xFE1C9, 0x1F420);
        PUA_UNIFIED_MAPPING.put(0xFE1CA, 0x1F439);
        PUA_UNIFIED_MAPPING.put(0xFE1CB, 0x1F41B);
        PUA_UNIFIED_MAPPING.put(0xFE1CC, 0x1F418);
        PUA_UNIFIED_MAPPING.put(0xFE1CD, 0x1F428);
        PUA_UNIFIED_MAPPING.put(0xFE1CE, 0x1F412);
        PUA_UNIFIED_MAPPING.put(0xFE1CF, 0x1F411);
        PUA_UNIFIED_MAPPING.put(0xFE1D0, 0x1F43A);
        PUA_UNIFIED_MAPPING.put(0xFE1D1, 0x1F42E);
        PUA_UNIFIED_MAPPING.put(0xFE1D2, 0x1F430);
        PUA_UNIFIED_MAPPING.put(0xFE1D3, 0x1F40D);
        PUA_UNIFIED_MAPPING.put(0xFE1D4, 0x1F414);
        PUA_UNIFIED_MAPPING.put(0xFE1D5, 0x1F417);
        PUA_UNIFIED_MAPPING.put(0xFE1D6, 0x1F42B);
        PUA_UNIFIED_MAPPING.put(0xFE1D7, 0x1F438);
        PUA_UNIFIED_MAPPING.put(0xFE1D8, 0x1F429);
        PUA_UNIFIED_MAPPING.put(0xFE1D9, 0x1F421);
        PUA_UNIFIED_MAPPING.put(0xFE1DA, 0x1F41C);
        PUA_UNIFIED_MAPPING.put(0xFE1DB, 0x1F43E);
        PUA_UNIFIED_MAPPING.put(0xFE1DC, 0x1F422);
        PUA_UNIFIED_MAPPING.put(0xFE1DD, 0x1F423);
        PUA_UNIFIED_MAPPING.put(0xFE1DE, 0x1F432);
        PUA_UNIFIED_MAPPING.put(0xFE1DF, 0x1F43C);
        PUA_UNIFIED_MAPPING.put(0xFE1E0, 0x1F43D);
        PUA_UNIFIED_MAPPING.put(0xFE1E1, 0x1F41D);
        PUA_UNIFIED_MAPPING.put(0xFE1E2, 0x1F41E);

        // Google-range block 0xFE320 to 0xFE35B; 0xFE337 has no entry (59 entries), so that code
        // point is left unchanged by the converter.
        PUA_UNIFIED_MAPPING.put(0xFE320, 0x1F620);
        PUA_UNIFIED_MAPPING.put(0xFE321, 0x1F629);
        PUA_UNIFIED_MAPPING.put(0xFE322, 0x1F632);
        PUA_UNIFIED_MAPPING.put(0xFE323, 0x1F61E);
        PUA_UNIFIED_MAPPING.put(0xFE324, 0x1F635);
        PUA_UNIFIED_MAPPING.put(0xFE325, 0x1F630);
        PUA_UNIFIED_MAPPING.put(0xFE326, 0x1F612);
        PUA_UNIFIED_MAPPING.put(0xFE327, 0x1F60D);
        PUA_UNIFIED_MAPPING.put(0xFE328, 0x1F624);
        PUA_UNIFIED_MAPPING.put(0xFE329, 0x1F61C);
        PUA_UNIFIED_MAPPING.put(0xFE32A, 0x1F61D);
        PUA_UNIFIED_MAPPING.put(0xFE32B, 0x1F60B);
        PUA_UNIFIED_MAPPING.put(0xFE32C, 0x1F618);
        PUA_UNIFIED_MAPPING.put(0xFE32D, 0x1F61A);
        PUA_UNIFIED_MAPPING.put(0xFE32E, 0x1F637);
        PUA_UNIFIED_MAPPING.put(0xFE32F, 0x1F633);
        PUA_UNIFIED_MAPPING.put(0xFE330, 0x1F603);
        PUA_UNIFIED_MAPPING.put(0xFE331, 0x1F605);
        PUA_UNIFIED_MAPPING.put(0xFE332, 0x1F606);
        PUA_UNIFIED_MAPPING.put(0xFE333, 0x1F601);
        PUA_UNIFIED_MAPPING.put(0xFE334, 0x1F602);
        PUA_UNIFIED_MAPPING.put(0xFE335, 0x1F60A);
        PUA_UNIFIED_MAPPING.put(0xFE336, 0x263A);
        PUA_UNIFIED_MAPPING.put(0xFE338, 0x1F604);
        PUA_UNIFIED_MAPPING.put(0xFE339, 0x1F622);
        PUA_UNIFIED_MAPPING.put(0xFE33A, 0x1F62D);
        PUA_UNIFIED_MAPPING.put(0xFE33B, 0x1F628);
        PUA_UNIFIED_MAPPING.put(0xFE33C, 0x1F623);
        PUA_UNIFIED_MAPPING.put(0xFE33D, 0x1F621);
        PUA_UNIFIED_MAPPING.put(0xFE33E, 0x1F60C);
        PUA_UNIFIED_MAPPING.put(0xFE33F, 0x1F616);
        PUA_UNIFIED_MAPPING.put(0xFE340, 0x1F614);
        PUA_UNIFIED_MAPPING.put(0xFE341, 0x1F631);
        PUA_UNIFIED_MAPPING.put(0xFE342, 0x1F62A);
        PUA_UNIFIED_MAPPING.put(0xFE343, 0x1F60F);
        PUA_UNIFIED_MAPPING.put(0xFE344, 0x1F613);
        PUA_UNIFIED_MAPPING.put(0xFE345, 0x1F625);
        PUA_UNIFIED_MAPPING.put(0xFE346, 0x1F62B);
        PUA_UNIFIED_MAPPING.put(0xFE347, 0x1F609);
        PUA_UNIFIED_MAPPING.put(0xFE348, 0x1F63A);
        PUA_UNIFIED_MAPPING.put(0xFE349, 0x1F638);
        PUA_UNIFIED_MAPPING.put(0xFE34A, 0x1F639);
        PUA_UNIFIED_MAPPING.put(0xFE34B, 0x1F63D);
        PUA_UNIFIED_MAPPING.put(0xFE34C, 0x1F63B);
        PUA_UNIFIED_MAPPING.put(0xFE34D, 0x1F63F);
        PUA_UNIFIED_MAPPING.put(0xFE34E, 0x1F63E);
        PUA_UNIFIED_MAPPING.put(0xFE34F, 0x1F63C);
        PUA_UNIFIED_MAPPING.put(0xFE350, 0x1F640);
        PUA_UNIFIED_MAPPING.put(0xFE351, 0x1F645);
        PUA_UNIFIED_MAPPING.put(0xFE352, 0x1F646);
        PUA_UNIFIED_MAPPING.put(0xFE353, 0x1F647);
        PUA_UNIFIED_MAPPING.put(0xFE354, 0x1F648);
        PUA_UNIFIED_MAPPING.put(0xFE355, 0x1F64A);
        PUA_UNIFIED_MAPPING.put(0xFE356, 0x1F649);
        PUA_UNIFIED_MAPPING.put(0xFE357, 0x1F64B);
        PUA_UNIFIED_MAPPING.put(0xFE358, 0x1F64C);
        PUA_UNIFIED_MAPPING.put(0xFE359, 0x1F64D);
        PUA_UNIFIED_MAPPING.put(0xFE35A, 0x1F64E);
        PUA_UNIFIED_MAPPING.put(0xFE35B, 0x1F64F);

        // Google-range block 0xFE4B0 to 0xFE553, with no entries for 0xFE4C5 or for 0xFE4E5 to
        // 0xFE4EE.
        PUA_UNIFIED_MAPPING.put(0xFE4B0, 0x1F3E0);
        PUA_UNIFIED_MAPPING.put(0xFE4B1, 0x1F3E1);
        PUA_UNIFIED_MAPPING.put(0xFE4B2, 0x1F3E2);
        PUA_UNIFIED_MAPPING.put(0xFE4B3, 0x1F3E3);
        PUA_UNIFIED_MAPPING.put(0xFE4B4, 0x1F3E5);
        PUA_UNIFIED_MAPPING.put(0xFE4B5, 0x1F3E6);
        PUA_UNIFIED_MAPPING.put(0xFE4B6, 0x1F3E7);
        PUA_UNIFIED_MAPPING.put(0xFE4B7, 0x1F3E8);
        PUA_UNIFIED_MAPPING.put(0xFE4B8, 0x1F3E9);
        PUA_UNIFIED_MAPPING.put(0xFE4B9, 0x1F3EA);
        PUA_UNIFIED_MAPPING.put(0xFE4BA, 0x1F3EB);
        PUA_UNIFIED_MAPPING.put(0xFE4BB, 0x26EA);
        PUA_UNIFIED_MAPPING.put(0xFE4BC, 0x26F2);
        PUA_UNIFIED_MAPPING.put(0xFE4BD, 0x1F3EC);
        PUA_UNIFIED_MAPPING.put(0xFE4BE, 0x1F3EF);
        PUA_UNIFIED_MAPPING.put(0xFE4BF, 0x1F3F0);
        PUA_UNIFIED_MAPPING.put(0xFE4C0, 0x1F3ED);
        PUA_UNIFIED_MAPPING.put(0xFE4C1, 0x2693);
        PUA_UNIFIED_MAPPING.put(0xFE4C2, 0x1F3EE);
        PUA_UNIFIED_MAPPING.put(0xFE4C3, 0x1F5FB);
        PUA_UNIFIED_MAPPING.put(0xFE4C4, 0x1F5FC);
        PUA_UNIFIED_MAPPING.put(0xFE4C6, 0x1F5FD);
        PUA_UNIFIED_MAPPING.put(0xFE4C7, 0x1F5FE);
        PUA_UNIFIED_MAPPING.put(0xFE4C8, 0x1F5FF);
        PUA_UNIFIED_MAPPING.put(0xFE4C9, 0x1F527);
        PUA_UNIFIED_MAPPING.put(0xFE4CA, 0x1F528);
        PUA_UNIFIED_MAPPING.put(0xFE4CB, 0x1F529);
        PUA_UNIFIED_MAPPING.put(0xFE4CC, 0x1F45E);
        PUA_UNIFIED_MAPPING.put(0xFE4CD, 0x1F45F);
        PUA_UNIFIED_MAPPING.put(0xFE4CE, 0x1F453);
        PUA_UNIFIED_MAPPING.put(0xFE4CF, 0x1F455);
        PUA_UNIFIED_MAPPING.put(0xFE4D0, 0x1F456);
        PUA_UNIFIED_MAPPING.put(0xFE4D1, 0x1F451);
        PUA_UNIFIED_MAPPING.put(0xFE4D2, 0x1F531);
        PUA_UNIFIED_MAPPING.put(0xFE4D3, 0x1F454);
        PUA_UNIFIED_MAPPING.put(0xFE4D4, 0x1F452);
        PUA_UNIFIED_MAPPING.put(0xFE4D5, 0x1F457);
        PUA_UNIFIED_MAPPING.put(0xFE4D6, 0x1F460);
        PUA_UNIFIED_MAPPING.put(0xFE4D7, 0x1F461);
        PUA_UNIFIED_MAPPING.put(0xFE4D8, 0x1F462);
        PUA_UNIFIED_MAPPING.put(0xFE4D9, 0x1F458);
        PUA_UNIFIED_MAPPING.put(0xFE4DA, 0x1F459);
        PUA_UNIFIED_MAPPING.put(0xFE4DB, 0x1F45A);
        PUA_UNIFIED_MAPPING.put(0xFE4DC, 0x1F45B);
        PUA_UNIFIED_MAPPING.put(0xFE4DD, 0x1F4B0);
        PUA_UNIFIED_MAPPING.put(0xFE4DE, 0x1F4B1);
        PUA_UNIFIED_MAPPING.put(0xFE4DF, 0x1F4B9);
        PUA_UNIFIED_MAPPING.put(0xFE4E0, 0x1F4B2);
        PUA_UNIFIED_MAPPING.put(0xFE4E1, 0x1F4B3);
        PUA_UNIFIED_MAPPING.put(0xFE4E2, 0x1F4B4);
        PUA_UNIFIED_MAPPING.put(0xFE4E3, 0x1F4B5);
        PUA_UNIFIED_MAPPING.put(0xFE4E4, 0x1F4B8);
        PUA_UNIFIED_MAPPING.put(0xFE4EF, 0x1F4F7);
        PUA_UNIFIED_MAPPING.put(0xFE4F0, 0x1F45C);
        PUA_UNIFIED_MAPPING.put(0xFE4F1, 0x1F45D);
        PUA_UNIFIED_MAPPING.put(0xFE4F2, 0x1F514);
        PUA_UNIFIED_MAPPING.put(0xFE4F3, 0x1F6AA);
        PUA_UNIFIED_MAPPING.put(0xFE4F4, 0x1F4A9);
        PUA_UNIFIED_MAPPING.put(0xFE4F5, 0x1F52B);
        PUA_UNIFIED_MAPPING.put(0xFE4F6, 0x1F525);
        PUA_UNIFIED_MAPPING.put(0xFE4F7, 0x1F52E);
        PUA_UNIFIED_MAPPING.put(0xFE4F8, 0x1F52F);
        PUA_UNIFIED_MAPPING.put(0xFE4F9, 0x1F4F9);
        PUA_UNIFIED_MAPPING.put(0xFE4FA, 0x1F52A);
        PUA_UNIFIED_MAPPING.put(0xFE4FB, 0x1F526);
        PUA_UNIFIED_MAPPING.put(0xFE4FC, 0x1F50B);
        PUA_UNIFIED_MAPPING.put(0xFE4FD, 0x1F4DC);
        PUA_UNIFIED_MAPPING.put(0xFE4FE, 0x1F50C);
        PUA_UNIFIED_MAPPING.put(0xFE4FF, 0x1F4D7);
        PUA_UNIFIED_MAPPING.put(0xFE500, 0x1F4D8);
        PUA_UNIFIED_MAPPING.put(0xFE501, 0x1F4D9);
        PUA_UNIFIED_MAPPING.put(0xFE502, 0x1F4D5);
        PUA_UNIFIED_MAPPING.put(0xFE503, 0x1F4DA);
        PUA_UNIFIED_MAPPING.put(0xFE504, 0x1F4DB);
        PUA_UNIFIED_MAPPING.put(0xFE505, 0x1F6C0);
        PUA_UNIFIED_MAPPING.put(0xFE506, 0x1F6BB);
        PUA_UNIFIED_MAPPING.put(0xFE507, 0x1F6BD);
        PUA_UNIFIED_MAPPING.put(0xFE508, 0x1F6BE);
        PUA_UNIFIED_MAPPING.put(0xFE509, 0x1F489);
        PUA_UNIFIED_MAPPING.put(0xFE50A, 0x1F48A);
        PUA_UNIFIED_MAPPING.put(0xFE50B, 0x1F170);
        PUA_UNIFIED_MAPPING.put(0xFE50C, 0x1F171);
        PUA_UNIFIED_MAPPING.put(0xFE50D, 0x1F18E);
        PUA_UNIFIED_MAPPING.put(0xFE50E, 0x1F17E);
        PUA_UNIFIED_MAPPING.put(0xFE50F, 0x1F380);
        PUA_UNIFIED_MAPPING.put(0xFE510, 0x1F381);
        PUA_UNIFIED_MAPPING.put(0xFE511, 0x1F382);
        PUA_UNIFIED_MAPPING.put(0xFE512, 0x1F384);
        PUA_UNIFIED_MAPPING.put(0xFE513, 0x1F385);
        PUA_UNIFIED_MAPPING.put(0xFE514, 0x1F38C);
        PUA_UNIFIED_MAPPING.put(0xFE515, 0x1F386);
        PUA_UNIFIED_MAPPING.put(0xFE516, 0x1F388);
        PUA_UNIFIED_MAPPING.put(0xFE517, 0x1F389);
        PUA_UNIFIED_MAPPING.put(0xFE518, 0x1F38D);
        PUA_UNIFIED_MAPPING.put(0xFE519, 0x1F38E);
        PUA_UNIFIED_MAPPING.put(0xFE51A, 0x1F393);
        PUA_UNIFIED_MAPPING.put(0xFE51B, 0x1F392);
        PUA_UNIFIED_MAPPING.put(0xFE51C, 0x1F38F);
        PUA_UNIFIED_MAPPING.put(0xFE51D, 0x1F387);
        PUA_UNIFIED_MAPPING.put(0xFE51E, 0x1F390);
        PUA_UNIFIED_MAPPING.put(0xFE51F, 0x1F383);
        PUA_UNIFIED_MAPPING.put(0xFE520, 0x1F38A);
        PUA_UNIFIED_MAPPING.put(0xFE521, 0x1F38B);
        PUA_UNIFIED_MAPPING.put(0xFE522, 0x1F4DF);
        PUA_UNIFIED_MAPPING.put(0xFE523, 0x260E);
        PUA_UNIFIED_MAPPING.put(0xFE524, 0x1F4DE);
        PUA_UNIFIED_MAPPING.put(0xFE525, 0x1F4F1);
        PUA_UNIFIED_MAPPING.put(0xFE526, 0x1F4F2);
        PUA_UNIFIED_MAPPING.put(0xFE527, 0x1F4DD);
        PUA_UNIFIED_MAPPING.put(0xFE528, 0x1F4E0);
        PUA_UNIFIED_MAPPING.put(0xFE529, 0x2709);
        PUA_UNIFIED_MAPPING.put(0xFE52A, 0x1F4E8);
        PUA_UNIFIED_MAPPING.put(0xFE52B, 0x1F4E9);
        PUA_UNIFIED_MAPPING.put(0xFE52C, 0x1F4EA);
        PUA_UNIFIED_MAPPING.put(0xFE52D, 0x1F4EB);
        PUA_UNIFIED_MAPPING.put(0xFE52E, 0x1F4EE);
        PUA_UNIFIED_MAPPING.put(0xFE52F, 0x1F4E2);
        PUA_UNIFIED_MAPPING.put(0xFE530, 0x1F4E3);
        PUA_UNIFIED_MAPPING.put(0xFE531, 0x1F4E1);
        PUA_UNIFIED_MAPPING.put(0xFE532, 0x1F4AC);
        PUA_UNIFIED_MAPPING.put(0xFE533, 0x1F4E4);
        PUA_UNIFIED_MAPPING.put(0xFE534, 0x1F4E5);
        PUA_UNIFIED_MAPPING.put(0xFE535, 0x1F4E6);
        PUA_UNIFIED_MAPPING.put(0xFE536, 0x2712);
        PUA_UNIFIED_MAPPING.put(0xFE537, 0x1F4BA);
        PUA_UNIFIED_MAPPING.put(0xFE538, 0x1F4BB);
        PUA_UNIFIED_MAPPING.put(0xFE539, 0x270F);
        PUA_UNIFIED_MAPPING.put(0xFE53A, 0x1F4CE);
        PUA_UNIFIED_MAPPING.put(0xFE53B, 0x1F4BC);
        PUA_UNIFIED_MAPPING.put(0xFE53C, 0x1F4BD);
        PUA_UNIFIED_MAPPING.put(0xFE53D, 0x1F4BE);
        PUA_UNIFIED_MAPPING.put(0xFE53E, 0x2702);
        PUA_UNIFIED_MAPPING.put(0xFE53F, 0x1F4CD);
        PUA_UNIFIED_MAPPING.put(0xFE540, 0x1F4C3);
        PUA_UNIFIED_MAPPING.put(0xFE541, 0x1F4C4);
        PUA_UNIFIED_MAPPING.put(0xFE542, 0x1F4C5);
        PUA_UNIFIED_MAPPING.put(0xFE543, 0x1F4C1);
        PUA_UNIFIED_MAPPING.put(0xFE544, 0x1F4C2);
        PUA_UNIFIED_MAPPING.put(0xFE545, 0x1F4D3);
        PUA_UNIFIED_MAPPING.put(0xFE546, 0x1F4D6);
        PUA_UNIFIED_MAPPING.put(0xFE547, 0x1F4D4);
        PUA_UNIFIED_MAPPING.put(0xFE548, 0x1F4CB);
        PUA_UNIFIED_MAPPING.put(0xFE549, 0x1F4C6);
        PUA_UNIFIED_MAPPING.put(0xFE54A, 0x1F4CA);
        PUA_UNIFIED_MAPPING.put(0xFE54B, 0x1F4C8);
        PUA_UNIFIED_MAPPING.put(0xFE54C, 0x1F4C9);
        PUA_UNIFIED_MAPPING.put(0xFE54D, 0x1F4C7);
        PUA_UNIFIED_MAPPING.put(0xFE54E, 0x1F4CC);
        PUA_UNIFIED_MAPPING.put(0xFE54F, 0x1F4D2);
        PUA_UNIFIED_MAPPING.put(0xFE550, 0x1F4CF);
        PUA_UNIFIED_MAPPING.put(0xFE551, 0x1F4D0);
        PUA_UNIFIED_MAPPING.put(0xFE552, 0x1F4D1);
        PUA_UNIFIED_MAPPING.put(0xFE553, 0x1F463);

        // Google-range block 0xFE7D0 to 0xFE83B, with no entries for 0xFE82C to 0xFE837.
        PUA_UNIFIED_MAPPING.put(0xFE7D0, 0x1F3BD);
        PUA_UNIFIED_MAPPING.put(0xFE7D1, 0x26BE);
        PUA_UNIFIED_MAPPING.put(0xFE7D2, 0x26F3);
        PUA_UNIFIED_MAPPING.put(0xFE7D3, 0x1F3BE);
        PUA_UNIFIED_MAPPING.put(0xFE7D4, 0x26BD);
        PUA_UNIFIED_MAPPING.put(0xFE7D5, 0x1F3BF);
        PUA_UNIFIED_MAPPING.put(0xFE7D6, 0x1F3C0);
        PUA_UNIFIED_MAPPING.put(0xFE7D7, 0x1F3C1);
        PUA_UNIFIED_MAPPING.put(0xFE7D8, 0x1F3C2);
        PUA_UNIFIED_MAPPING.put(0xFE7D9, 0x1F3C3);
        PUA_UNIFIED_MAPPING.put(0xFE7DA, 0x1F3C4);
        PUA_UNIFIED_MAPPING.put(0xFE7DB, 0x1F3C6);
        PUA_UNIFIED_MAPPING.put(0xFE7DC, 0x1F40E);
        PUA_UNIFIED_MAPPING.put(0xFE7DD, 0x1F3C8);
        PUA_UNIFIED_MAPPING.put(0xFE7DE, 0x1F3CA);
        PUA_UNIFIED_MAPPING.put(0xFE7DF, 0x1F683);
        PUA_UNIFIED_MAPPING.put(0xFE7E0, 0x1F687);
        PUA_UNIFIED_MAPPING.put(0xFE7E1, 0x24C2);
        PUA_UNIFIED_MAPPING.put(0xFE7E2, 0x1F684);
        PUA_UNIFIED_MAPPING.put(0xFE7E3, 0x1F685);
        PUA_UNIFIED_MAPPING.put(0xFE7E4, 0x1F697);
        PUA_UNIFIED_MAPPING.put(0xFE7E5, 0x1F699);
        PUA_UNIFIED_MAPPING.put(0xFE7E6, 0x1F68C);
        PUA_UNIFIED_MAPPING.put(0xFE7E7, 0x1F68F);
        PUA_UNIFIED_MAPPING.put(0xFE7E8, 0x1F6A2);
        PUA_UNIFIED_MAPPING.put(0xFE7E9, 0x2708);
        PUA_UNIFIED_MAPPING.put(0xFE7EA, 0x26F5);
        PUA_UNIFIED_MAPPING.put(0xFE7EB, 0x1F6B2);
        PUA_UNIFIED_MAPPING.put(0xFE7EC, 0x1F689);
        PUA_UNIFIED_MAPPING.put(0xFE7ED, 0x1F680);
        PUA_UNIFIED_MAPPING.put(0xFE7EE, 0x1F6A4);
        PUA_UNIFIED_MAPPING.put(0xFE7EF, 0x1F695);
        PUA_UNIFIED_MAPPING.put(0xFE7F0, 0x1F6B6);
        PUA_UNIFIED_MAPPING.put(0xFE7F1, 0x1F69A);
        PUA_UNIFIED_MAPPING.put(0xFE7F2, 0x1F692);
        PUA_UNIFIED_MAPPING.put(0xFE7F3, 0x1F691);
        PUA_UNIFIED_MAPPING.put(0xFE7F4, 0x1F693);
        PUA_UNIFIED_MAPPING.put(0xFE7F5, 0x26FD);
        PUA_UNIFIED_MAPPING.put(0xFE7F6, 0x1F17F);
        PUA_UNIFIED_MAPPING.put(0xFE7F7, 0x1F6A5);
        PUA_UNIFIED_MAPPING.put(0xFE7F8, 0x1F6A7);
        PUA_UNIFIED_MAPPING.put(0xFE7F9, 0x1F6A8);
        PUA_UNIFIED_MAPPING.put(0xFE7FA, 0x2668);
        PUA_UNIFIED_MAPPING.put(0xFE7FB, 0x26FA);
        PUA_UNIFIED_MAPPING.put(0xFE7FC, 0x1F3A0);
        PUA_UNIFIED_MAPPING.put(0xFE7FD, 0x1F3A1);
        PUA_UNIFIED_MAPPING.put(0xFE7FE, 0x1F3A2);
        PUA_UNIFIED_MAPPING.put(0xFE7FF, 0x1F3A3);
        PUA_UNIFIED_MAPPING.put(0xFE800, 0x1F3A4);
        PUA_UNIFIED_MAPPING.put(0xFE801, 0x1F3A5);
        PUA_UNIFIED_MAPPING.put(0xFE802, 0x1F3A6);
        PUA_UNIFIED_MAPPING.put(0xFE803, 0x1F3A7);
        PUA_UNIFIED_MAPPING.put(0xFE804, 0x1F3A8);
        PUA_UNIFIED_MAPPING.put(0xFE805, 0x1F3A9);
        PUA_UNIFIED_MAPPING.put(0xFE806, 0x1F3AA);
        PUA_UNIFIED_MAPPING.put(0xFE807, 0x1F3AB);
        PUA_UNIFIED_MAPPING.put(0xFE808, 0x1F3AC);
        PUA_UNIFIED_MAPPING.put(0xFE809, 0x1F3AD);
        PUA_UNIFIED_MAPPING.put(0xFE80A, 0x1F3AE);
        PUA_UNIFIED_MAPPING.put(0xFE80B, 0x1F004);
        PUA_UNIFIED_MAPPING.put(0xFE80C, 0x1F3AF);
        PUA_UNIFIED_MAPPING.put(0xFE80D, 0x1F3B0);
        PUA_UNIFIED_MAPPING.put(0xFE80E, 0x1F3B1);
        PUA_UNIFIED_MAPPING.put(0xFE80F, 0x1F3B2);
        PUA_UNIFIED_MAPPING.put(0xFE810, 0x1F3B3);
        PUA_UNIFIED_MAPPING.put(0xFE811, 0x1F3B4);
        PUA_UNIFIED_MAPPING.put(0xFE812, 0x1F0CF);
        PUA_UNIFIED_MAPPING.put(0xFE813, 0x1F3B5);
        PUA_UNIFIED_MAPPING.put(0xFE814, 0x1F3B6);
        PUA_UNIFIED_MAPPING.put(0xFE815, 0x1F3B7);
        PUA_UNIFIED_MAPPING.put(0xFE816, 0x1F3B8);
        PUA_UNIFIED_MAPPING.put(0xFE817, 0x1F3B9);
        PUA_UNIFIED_MAPPING.put(0xFE818, 0x1F3BA);
        PUA_UNIFIED_MAPPING.put(0xFE819, 0x1F3BB);
        PUA_UNIFIED_MAPPING.put(0xFE81A, 0x1F3BC);
        PUA_UNIFIED_MAPPING.put(0xFE81B, 0x303D);
        PUA_UNIFIED_MAPPING.put(0xFE81C, 0x1F4FA);
        PUA_UNIFIED_MAPPING.put(0xFE81D, 0x1F4BF);
        PUA_UNIFIED_MAPPING.put(0xFE81E, 0x1F4C0);
        PUA_UNIFIED_MAPPING.put(0xFE81F, 0x1F4FB);
        PUA_UNIFIED_MAPPING.put(0xFE820, 0x1F4FC);
        PUA_UNIFIED_MAPPING.put(0xFE821, 0x1F50A);
        PUA_UNIFIED_MAPPING.put(0xFE822, 0x1F4F0);
        PUA_UNIFIED_MAPPING.put(0xFE823, 0x1F48B);
        PUA_UNIFIED_MAPPING.put(0xFE824, 0x1F48C);
        PUA_UNIFIED_MAPPING.put(0xFE825, 0x1F48D);
        PUA_UNIFIED_MAPPING.put(0xFE826, 0x1F48E);
        PUA_UNIFIED_MAPPING.put(0xFE827, 0x1F48F);
        PUA_UNIFIED_MAPPING.put(0xFE828, 0x1F490);
        PUA_UNIFIED_MAPPING.put(0xFE829, 0x1F491);
        PUA_UNIFIED_MAPPING.put(0xFE82A, 0x1F492);
        PUA_UNIFIED_MAPPING.put(0xFE82B, 0x27BF);
        PUA_UNIFIED_MAPPING.put(0xFE838, 0x1F4F6);
        PUA_UNIFIED_MAPPING.put(0xFE839, 0x1F4F3);
        PUA_UNIFIED_MAPPING.put(0xFE83A, 0x1F4F4);
        PUA_UNIFIED_MAPPING.put(0xFE83B, 0x1F51F);

        // Google-range block 0xFE960 to 0xFE988, contiguous (41 entries).
        PUA_UNIFIED_MAPPING.put(0xFE960, 0x1F354);
        PUA_UNIFIED_MAPPING.put(0xFE961, 0x1F359);
        PUA_UNIFIED_MAPPING.put(0xFE962, 0x1F370);
        PUA_UNIFIED_MAPPING.put(0xFE963, 0x1F35C);
        PUA_UNIFIED_MAPPING.put(0xFE964, 0x1F35E);
        PUA_UNIFIED_MAPPING.put(0xFE965, 0x1F373);
        PUA_UNIFIED_MAPPING.put(0xFE966, 0x1F366);
        PUA_UNIFIED_MAPPING.put(0xFE967, 0x1F35F);
        PUA_UNIFIED_MAPPING.put(0xFE968, 0x1F361);
        PUA_UNIFIED_MAPPING.put(0xFE969, 0x1F358);
        PUA_UNIFIED_MAPPING.put(0xFE96A, 0x1F35A);
        PUA_UNIFIED_MAPPING.put(0xFE96B, 0x1F35D);
        PUA_UNIFIED_MAPPING.put(0xFE96C, 0x1F35B);
        PUA_UNIFIED_MAPPING.put(0xFE96D, 0x1F362);
        PUA_UNIFIED_MAPPING.put(0xFE96E, 0x1F363);
        PUA_UNIFIED_MAPPING.put(0xFE96F, 0x1F371);
        PUA_UNIFIED_MAPPING.put(0xFE970, 0x1F372);
        PUA_UNIFIED_MAPPING.put(0xFE971, 0x1F367);
        PUA_UNIFIED_MAPPING.put(0xFE972, 0x1F356);
        PUA_UNIFIED_MAPPING.put(0xFE973, 0x1F365);
        PUA_UNIFIED_MAPPING.put(0xFE974, 0x1F360);
        PUA_UNIFIED_MAPPING.put(0xFE975, 0x1F355);
        PUA_UNIFIED_MAPPING.put(0xFE976, 0x1F357);
        PUA_UNIFIED_MAPPING.put(0xFE977, 0x1F368);
        PUA_UNIFIED_MAPPING.put(0xFE978, 0x1F369);
        PUA_UNIFIED_MAPPING.put(0xFE979, 0x1F36A);
        PUA_UNIFIED_MAPPING.put(0xFE97A, 0x1F36B);
        PUA_UNIFIED_MAPPING.put(0xFE97B, 0x1F36C);
        PUA_UNIFIED_MAPPING.put(0xFE97C, 0x1F36D);
        PUA_UNIFIED_MAPPING.put(0xFE97D, 0x1F36E);
        PUA_UNIFIED_MAPPING.put(0xFE97E, 0x1F36F);
        PUA_UNIFIED_MAPPING.put(0xFE97F, 0x1F364);
        PUA_UNIFIED_MAPPING.put(0xFE980, 0x1F374);
        PUA_UNIFIED_MAPPING.put(0xFE981, 0x2615);
        PUA_UNIFIED_MAPPING.put(0xFE982, 0x1F378);
        PUA_UNIFIED_MAPPING.put(0xFE983, 0x1F37A);
        PUA_UNIFIED_MAPPING.put(0xFE984, 0x1F375);
        PUA_UNIFIED_MAPPING.put(0xFE985, 0x1F376);
        PUA_UNIFIED_MAPPING.put(0xFE986, 0x1F377);
        PUA_UNIFIED_MAPPING.put(0xFE987, 0x1F37B);
        PUA_UNIFIED_MAPPING.put(0xFE988, 0x1F379);

        // Last Google-range block, 0xFEAF0 to 0xFEBA1, with no entries for 0xFEB4C to 0xFEB4E or
        // 0xFEB89. Its final key equals MAX_CODEPOINT_GOOGLE.
        PUA_UNIFIED_MAPPING.put(0xFEAF0, 0x2197);
        PUA_UNIFIED_MAPPING.put(0xFEAF1, 0x2198);
        PUA_UNIFIED_MAPPING.put(0xFEAF2, 0x2196);
        PUA_UNIFIED_MAPPING.put(0xFEAF3, 0x2199);
        PUA_UNIFIED_MAPPING.put(0xFEAF4, 0x2934);
        PUA_UNIFIED_MAPPING.put(0xFEAF5, 0x2935);
        PUA_UNIFIED_MAPPING.put(0xFEAF6, 0x2194);
        PUA_UNIFIED_MAPPING.put(0xFEAF7, 0x2195);
        PUA_UNIFIED_MAPPING.put(0xFEAF8, 0x2B06);
        PUA_UNIFIED_MAPPING.put(0xFEAF9, 0x2B07);
        PUA_UNIFIED_MAPPING.put(0xFEAFA, 0x27A1);
        PUA_UNIFIED_MAPPING.put(0xFEAFB, 0x2B05);
        PUA_UNIFIED_MAPPING.put(0xFEAFC, 0x25B6);
        PUA_UNIFIED_MAPPING.put(0xFEAFD, 0x25C0);
        PUA_UNIFIED_MAPPING.put(0xFEAFE, 0x23E9);
        PUA_UNIFIED_MAPPING.put(0xFEAFF, 0x23EA);
        PUA_UNIFIED_MAPPING.put(0xFEB00, 0x1F53D);
        PUA_UNIFIED_MAPPING.put(0xFEB01, 0x1F53C);
        PUA_UNIFIED_MAPPING.put(0xFEB02, 0x23EC);
        PUA_UNIFIED_MAPPING.put(0xFEB03, 0x23EB);
        PUA_UNIFIED_MAPPING.put(0xFEB04, 0x2757);
        PUA_UNIFIED_MAPPING.put(0xFEB05, 0x2049);
        PUA_UNIFIED_MAPPING.put(0xFEB06, 0x203C);
        PUA_UNIFIED_MAPPING.put(0xFEB07, 0x3030);
        PUA_UNIFIED_MAPPING.put(0xFEB08, 0x27B0);
        PUA_UNIFIED_MAPPING.put(0xFEB09, 0x2753);
        PUA_UNIFIED_MAPPING.put(0xFEB0A, 0x2754);
        PUA_UNIFIED_MAPPING.put(0xFEB0B, 0x2755);
        PUA_UNIFIED_MAPPING.put(0xFEB0C, 0x2764);
        PUA_UNIFIED_MAPPING.put(0xFEB0D, 0x1F493);
        PUA_UNIFIED_MAPPING.put(0xFEB0E, 0x1F494);
        PUA_UNIFIED_MAPPING.put(0xFEB0F, 0x1F495);
        PUA_UNIFIED_MAPPING.put(0xFEB10, 0x1F496);
        PUA_UNIFIED_MAPPING.put(0xFEB11, 0x1F497);
        PUA_UNIFIED_MAPPING.put(0xFEB12, 0x1F498);
        PUA_UNIFIED_MAPPING.put(0xFEB13, 0x1F499);
        PUA_UNIFIED_MAPPING.put(0xFEB14, 0x1F49A);
        PUA_UNIFIED_MAPPING.put(0xFEB15, 0x1F49B);
        PUA_UNIFIED_MAPPING.put(0xFEB16, 0x1F49C);
        PUA_UNIFIED_MAPPING.put(0xFEB17, 0x1F49D);
        PUA_UNIFIED_MAPPING.put(0xFEB18, 0x1F49E);
        PUA_UNIFIED_MAPPING.put(0xFEB19, 0x1F49F);
        PUA_UNIFIED_MAPPING.put(0xFEB1A, 0x2665);
        PUA_UNIFIED_MAPPING.put(0xFEB1B, 0x2660);
        PUA_UNIFIED_MAPPING.put(0xFEB1C, 0x2666);
        PUA_UNIFIED_MAPPING.put(0xFEB1D, 0x2663);
        PUA_UNIFIED_MAPPING.put(0xFEB1E, 0x1F6AC);
        PUA_UNIFIED_MAPPING.put(0xFEB1F, 0x1F6AD);
        PUA_UNIFIED_MAPPING.put(0xFEB20, 0x267F);
        PUA_UNIFIED_MAPPING.put(0xFEB21, 0x1F193);
        PUA_UNIFIED_MAPPING.put(0xFEB22, 0x1F6A9);
        PUA_UNIFIED_MAPPING.put(0xFEB23, 0x26A0);
        PUA_UNIFIED_MAPPING.put(0xFEB24, 0x1F201);
        PUA_UNIFIED_MAPPING.put(0xFEB25, 0x1F51E);
        PUA_UNIFIED_MAPPING.put(0xFEB26, 0x26D4);
        PUA_UNIFIED_MAPPING.put(0xFEB27, 0x1F197);
        PUA_UNIFIED_MAPPING.put(0xFEB28, 0x1F196);
        PUA_UNIFIED_MAPPING.put(0xFEB29, 0x00A9);
        PUA_UNIFIED_MAPPING.put(0xFEB2A, 0x2122);
        PUA_UNIFIED_MAPPING.put(0xFEB2B, 0x3299);
        PUA_UNIFIED_MAPPING.put(0xFEB2C, 0x267B);
        PUA_UNIFIED_MAPPING.put(0xFEB2D, 0x00AE);
        PUA_UNIFIED_MAPPING.put(0xFEB2E, 0x1F232);
        PUA_UNIFIED_MAPPING.put(0xFEB2F, 0x1F233);
        PUA_UNIFIED_MAPPING.put(0xFEB30, 0x1F234);
        PUA_UNIFIED_MAPPING.put(0xFEB31, 0x1F235);
        PUA_UNIFIED_MAPPING.put(0xFEB32, 0x1F19A);
        PUA_UNIFIED_MAPPING.put(0xFEB33, 0x1F6B9);
        PUA_UNIFIED_MAPPING.put(0xFEB34, 0x1F6BA);
        PUA_UNIFIED_MAPPING.put(0xFEB35, 0x1F6BC);
        PUA_UNIFIED_MAPPING.put(0xFEB36, 0x1F195);
        PUA_UNIFIED_MAPPING.put(0xFEB37, 0x1F199);
        PUA_UNIFIED_MAPPING.put(0xFEB38, 0x1F192);
        PUA_UNIFIED_MAPPING.put(0xFEB39, 0x1F236);
        PUA_UNIFIED_MAPPING.put(0xFEB3A, 0x1F21A);
        PUA_UNIFIED_MAPPING.put(0xFEB3B, 0x1F237);
        PUA_UNIFIED_MAPPING.put(0xFEB3C, 0x1F238);
        PUA_UNIFIED_MAPPING.put(0xFEB3D, 0x1F250);
        PUA_UNIFIED_MAPPING.put(0xFEB3E, 0x1F239);
        PUA_UNIFIED_MAPPING.put(0xFEB3F, 0x1F202);
        PUA_UNIFIED_MAPPING.put(0xFEB40, 0x1F22F);
        PUA_UNIFIED_MAPPING.put(0xFEB41, 0x1F23A);
        PUA_UNIFIED_MAPPING.put(0xFEB42, 0x1F51D);
        PUA_UNIFIED_MAPPING.put(0xFEB43, 0x3297);
        PUA_UNIFIED_MAPPING.put(0xFEB44, 0x2B55);
        PUA_UNIFIED_MAPPING.put(0xFEB45, 0x274C);
        PUA_UNIFIED_MAPPING.put(0xFEB46, 0x274E);
        PUA_UNIFIED_MAPPING.put(0xFEB47, 0x2139);
        PUA_UNIFIED_MAPPING.put(0xFEB48, 0x1F6AB);
        PUA_UNIFIED_MAPPING.put(0xFEB49, 0x2714);
        PUA_UNIFIED_MAPPING.put(0xFEB4A, 0x2705);
        PUA_UNIFIED_MAPPING.put(0xFEB4B, 0x1F517);
        PUA_UNIFIED_MAPPING.put(0xFEB4F, 0x1F198);
        PUA_UNIFIED_MAPPING.put(0xFEB50, 0x1F251);
        PUA_UNIFIED_MAPPING.put(0xFEB51, 0x2795);
        PUA_UNIFIED_MAPPING.put(0xFEB52, 0x2796);
        PUA_UNIFIED_MAPPING.put(0xFEB53, 0x2716);
        PUA_UNIFIED_MAPPING.put(0xFEB54, 0x2797);
        PUA_UNIFIED_MAPPING.put(0xFEB55, 0x1F4A0);
        PUA_UNIFIED_MAPPING.put(0xFEB56, 0x1F4A1);
        PUA_UNIFIED_MAPPING.put(0xFEB57, 0x1F4A2);
        PUA_UNIFIED_MAPPING.put(0xFEB58, 0x1F4A3);
        PUA_UNIFIED_MAPPING.put(0xFEB59, 0x1F4A4);
        PUA_UNIFIED_MAPPING.put(0xFEB5A, 0x1F4A5);
        PUA_UNIFIED_MAPPING.put(0xFEB5B, 0x1F4A6);
        PUA_UNIFIED_MAPPING.put(0xFEB5C, 0x1F4A7);
        PUA_UNIFIED_MAPPING.put(0xFEB5D, 0x1F4A8);
        PUA_UNIFIED_MAPPING.put(0xFEB5E, 0x1F4AA);
        PUA_UNIFIED_MAPPING.put(0xFEB5F, 0x1F4AB);
        PUA_UNIFIED_MAPPING.put(0xFEB60, 0x2728);
        PUA_UNIFIED_MAPPING.put(0xFEB61, 0x2734);
        PUA_UNIFIED_MAPPING.put(0xFEB62, 0x2733);
        PUA_UNIFIED_MAPPING.put(0xFEB63, 0x1F534);
        PUA_UNIFIED_MAPPING.put(0xFEB64, 0x1F535);
        PUA_UNIFIED_MAPPING.put(0xFEB65, 0x26AA);
        PUA_UNIFIED_MAPPING.put(0xFEB66, 0x26AB);
        PUA_UNIFIED_MAPPING.put(0xFEB67, 0x1F533);
        PUA_UNIFIED_MAPPING.put(0xFEB68, 0x2B50);
        PUA_UNIFIED_MAPPING.put(0xFEB69, 0x1F31F);
        PUA_UNIFIED_MAPPING.put(0xFEB6A, 0x1F320);
        PUA_UNIFIED_MAPPING.put(0xFEB6B, 0x2B1C);
        PUA_UNIFIED_MAPPING.put(0xFEB6C, 0x2B1B);
        PUA_UNIFIED_MAPPING.put(0xFEB6D, 0x25AB);
        PUA_UNIFIED_MAPPING.put(0xFEB6E, 0x25AA);
        PUA_UNIFIED_MAPPING.put(0xFEB6F, 0x25FD);
        PUA_UNIFIED_MAPPING.put(0xFEB70, 0x25FE);
        PUA_UNIFIED_MAPPING.put(0xFEB71, 0x25FB);
        PUA_UNIFIED_MAPPING.put(0xFEB72, 0x25FC);
        PUA_UNIFIED_MAPPING.put(0xFEB73, 0x1F536);
        PUA_UNIFIED_MAPPING.put(0xFEB74, 0x1F537);
        PUA_UNIFIED_MAPPING.put(0xFEB75, 0x1F538);
        PUA_UNIFIED_MAPPING.put(0xFEB76, 0x1F539);
        PUA_UNIFIED_MAPPING.put(0xFEB77, 0x2747);
        PUA_UNIFIED_MAPPING.put(0xFEB78, 0x1F53A);
        PUA_UNIFIED_MAPPING.put(0xFEB79, 0x1F53B);
        PUA_UNIFIED_MAPPING.put(0xFEB7A, 0x1F4AE);
        PUA_UNIFIED_MAPPING.put(0xFEB7B, 0x1F4AF);
        PUA_UNIFIED_MAPPING.put(0xFEB7C, 0x1F520);
        PUA_UNIFIED_MAPPING.put(0xFEB7D, 0x1F521);
        PUA_UNIFIED_MAPPING.put(0xFEB7E, 0x1F522);
        PUA_UNIFIED_MAPPING.put(0xFEB7F, 0x1F523);
        PUA_UNIFIED_MAPPING.put(0xFEB80, 0x1F524);
        PUA_UNIFIED_MAPPING.put(0xFEB81, 0x1F194);
        PUA_UNIFIED_MAPPING.put(0xFEB82, 0x1F511);
        PUA_UNIFIED_MAPPING.put(0xFEB83, 0x21A9);
        PUA_UNIFIED_MAPPING.put(0xFEB84, 0x1F191);
        PUA_UNIFIED_MAPPING.put(0xFEB85, 0x1F50D);
        PUA_UNIFIED_MAPPING.put(0xFEB86, 0x1F512);
        PUA_UNIFIED_MAPPING.put(0xFEB87, 0x1F513);
        PUA_UNIFIED_MAPPING.put(0xFEB88, 0x21AA);
        PUA_UNIFIED_MAPPING.put(0xFEB8A, 0x1F510);
        PUA_UNIFIED_MAPPING.put(0xFEB8B, 0x2611);
        PUA_UNIFIED_MAPPING.put(0xFEB8C, 0x1F518);
        PUA_UNIFIED_MAPPING.put(0xFEB8D, 0x1F50E);
        PUA_UNIFIED_MAPPING.put(0xFEB8E, 0x1F519);
        PUA_UNIFIED_MAPPING.put(0xFEB8F, 0x1F516);
        PUA_UNIFIED_MAPPING.put(0xFEB90, 0x1F50F);
        PUA_UNIFIED_MAPPING.put(0xFEB91, 0x1F503);
        PUA_UNIFIED_MAPPING.put(0xFEB92, 0x1F4E7);
        PUA_UNIFIED_MAPPING.put(0xFEB93, 0x270A);
        PUA_UNIFIED_MAPPING.put(0xFEB94, 0x270C);
        PUA_UNIFIED_MAPPING.put(0xFEB95, 0x270B);
        PUA_UNIFIED_MAPPING.put(0xFEB96, 0x1F44A);
        PUA_UNIFIED_MAPPING.put(0xFEB97, 0x1F44D);
        PUA_UNIFIED_MAPPING.put(0xFEB98, 0x261D);
        PUA_UNIFIED_MAPPING.put(0xFEB99, 0x1F446);
        PUA_UNIFIED_MAPPING.put(0xFEB9A, 0x1F447);
        PUA_UNIFIED_MAPPING.put(0xFEB9B, 0x1F448);
        PUA_UNIFIED_MAPPING.put(0xFEB9C, 0x1F449);
        PUA_UNIFIED_MAPPING.put(0xFEB9D, 0x1F44B);
        PUA_UNIFIED_MAPPING.put(0xFEB9E, 0x1F44F);
        PUA_UNIFIED_MAPPING.put(0xFEB9F, 0x1F44C);
        PUA_UNIFIED_MAPPING.put(0xFEBA0, 0x1F44E);
        PUA_UNIFIED_MAPPING.put(0xFEBA1, 0x1F450);
    }

    /**
     * Rewrites private-use emoji to standard code points, one code point at a time, and returns a
     * plain String. Spans on the input are not kept. Code points outside both private-use ranges,
     * and private-use code points with no table entry, are copied unchanged.
     */
    public static CharSequence convertPrivateUseAreaToUnifiedEmoji(CharSequence originalIn) {
        // Edits happen on a copy, so the caller's CharSequence is not changed.
        StringBuilder builder = new StringBuilder(originalIn);
        // The loop counts code points, not chars. Each replacement swaps one code point for one
        // code point, so this count stays right even when the char length grows or shrinks.
        int length = builder.codePointCount(0, builder.length());

        for (int i = 0; i < length; ++i) {
            // The char offset is recomputed from the start on every pass rather than carried
            // forward, because an earlier replacement may have changed the char length before this
            // point. For example, after U+E001 (one char) becomes 0x1F466 (two chars), the next
            // code point sits one char later than it did in the input.
            int codePoint0Pos = builder.offsetByCodePoints(0, i);
            int codePoint0 = builder.codePointAt(codePoint0Pos);
            boolean doubleWidth = false;

            // Cheap range test first, so text with no private-use code points never triggers
            // building the table.
            if ((codePoint0 >= MIN_CODEPOINT_GOOGLE && codePoint0 <= MAX_CODEPOINT_GOOGLE) || (codePoint0 >= MIN_CODEPOINT_SOFTBANK && codePoint0 <= MAX_CODEPOINT_SOFTBANK)) {
                // Lazy build: the table is created the first time an in-range code point is met
                // and is reused by every later call.
                if (PUA_UNIFIED_MAPPING == null) {
                    Emoji.buildPuaUnifiedMapping();
                }

                // SparseIntArray.get with a default returns 0 for a missing key. No key maps to 0,
                // so 0 stands for "no mapping".
                int codePoint1 = PUA_UNIFIED_MAPPING.get(codePoint0, 0);

                // Unmapped private-use code points, such as 0xE210, skip the replacement and stay
                // in the text.
                if (codePoint1 != 0) {
                    // Google range code points are surrogate pairs
                    if (codePoint0 >= MIN_CODEPOINT_GOOGLE && codePoint0 <= MAX_CODEPOINT_GOOGLE) {
                        // A Google-range code point spans two chars, a surrogate pair, while a
                        // Softbank one spans a single char. This flag sets the end of the range to
                        // be replaced.
                        doubleWidth = true;
                    }

                    // Replaces exactly the chars of the old code point with the chars of the new
                    // one. For example, "a" + U+FE000 + "b" is four chars; at i = 1 the chars [1,
                    // 3) become the single char 0x2600, giving three chars, and at i = 2 the
                    // recomputed offset 2 still lands on "b".
                    builder.replace(codePoint0Pos, doubleWidth ? codePoint0Pos + 2 : codePoint0Pos + 1, new String(Character.toChars(codePoint1)));
                }
            }
        }

        // Always returns a String, so any spans that originalIn carried are dropped here.
        return builder.toString();
    }


    // Replaces emoji code points with drawable image spans where needed
    public static SpannedString emojiStringBuilder(CharSequence originalIn, boolean doHeartEmoji) {
        // Drawables are looked up through the app-wide context. It has to be set before a call
        // reaches a resource lookup, because a null here would throw there; text with no in-range
        // code point never touches it.
        Context context = ATAApplication.sharedApplication;
        // A plain copy used for code point walking; its char offsets match the spannable copy,
        // since both hold the same text.
        String original = originalIn.toString();
        // The spannable copy that receives the ImageSpans. The input itself is never changed.
        SpannableString stringBuilder = new SpannableString(originalIn);
        int length;

        if (originalIn instanceof Spanned) {
            // Carries over spans from a Spanned input across its whole length, so styling already
            // present survives alongside any image spans added below.
            TextUtils.copySpansFrom((Spanned) originalIn, 0, originalIn.length(), null, stringBuilder, 0);
        }

        // Counted in code points so that each supplementary emoji is visited once, not once for
        // each surrogate half.
        length = original.codePointCount(0, original.length());

        for (int i = 0; i < length; ++i) {
            // Recomputed from the start every time; nothing here changes the text, so these
            // offsets also index stringBuilder.
            int codePoint0Pos = original.offsetByCodePoints(0, i);
            int codePoint0 = original.codePointAt(codePoint0Pos);

            // Only Softbank-range or Unicode 6-range code points, plus hearts when doHeartEmoji is
            // set, can get a span; every other character stays as plain text.
            if (isInReplaceableEmojiRange(codePoint0, doHeartEmoji)) {
                int resourceId = 0;

                // With heart handling on, hearts always get images, while other in-range code
                // points get one only when coloured emoji are unsupported.
                if (doHeartEmoji) {
                    if (codePoint0 == RED_HEART_UNICODE) {
                        // The red heart uses the drawable named emoji_e022, matching the Softbank
                        // key 0xE022 that the table maps to 0x2764, not a name made from its own
                        // code point.
                        resourceId = context.getResources().getIdentifier("emoji_e022", "drawable", context.getPackageName());
                    } else if (codePoint0 == YELLOW_HEART_UNICODE || codePoint0 == GREEN_HEART_UNICODE || !systemSupportsColouredEmoji()) {
                        // The name is built from the lower-case hex of the code point; for example
                        // the yellow heart 0x1F49B gives "emoji_1f49b". getIdentifier returns 0
                        // when no such drawable exists, and then no span is set.
                        resourceId = context.getResources().getIdentifier("emoji_" + Integer.toHexString(codePoint0), "drawable", context.getPackageName());
                    }
                }
                else if (!systemSupportsColouredEmoji()) {
                    // With heart handling off, images are used only when coloured emoji are
                    // unsupported. Since systemSupportsColouredEmoji returns true, resourceId
                    // stays 0 on this path and no span is added.
                    resourceId = context.getResources().getIdentifier("emoji_" + Integer.toHexString(codePoint0), "drawable", context.getPackageName());
                }

                // 0 covers both "no branch chose a drawable" and "no drawable with that name", and
                // in either case the character is left as text.
                if (resourceId != 0) {
                    // The span covers all chars of the code point: two for a supplementary emoji
                    // such as 0x1F49B and one for a Softbank character, so a surrogate pair is
                    // never split by the image.
                    stringBuilder.setSpan(new ImageSpan(context, resourceId), codePoint0Pos, codePoint0Pos + Character.charCount(codePoint0), 0);
                }
            }
        }

        // An immutable snapshot of the text with its spans, which is what the filters and
        // converters hand back.
        return new SpannedString(stringBuilder);
    }

    /**
     * The single switch that every public path checks. It returns a constant true, so the "if
     * needed" filter passes input through, and the converters take the remapping branch instead of
     * adding images to non-heart code points.
     */
    public static boolean systemSupportsColouredEmoji() {
        return true;
    }

    public static boolean isSingleEmojiString(CharSequence charSequence) {
        // True only for a non-null sequence holding exactly one code point whose Unicode general
        // category is OTHER_SYMBOL. A single supplementary emoji is two chars but one code point,
        // so it passes; an empty sequence counts zero and a letter is the wrong category, so both
        // fail.
        return charSequence != null && Character.codePointCount(charSequence, 0, charSequence.length()) == 1 && Character.getType(Character.codePointAt(charSequence, 0)) == Character.OTHER_SYMBOL;
    }

    /**
     * Decides which code points emojiStringBuilder and the input filters treat as candidates for
     * image replacement. The Google private-use range is not included, so those code points are
     * never given spans directly.
     */
    public static boolean isInReplaceableEmojiRange(int codePoint, boolean doHeartEmoji) {
        // Ranges are inclusive. The heart test adds anything only for the red heart, because the
        // yellow and green hearts already fall in the Unicode 6 range; for example 0x2764 is
        // accepted only when doHeartEmoji is true.
        return (MIN_CODEPOINT_SOFTBANK <= codePoint && codePoint <= MAX_CODEPOINT_SOFTBANK) || (MIN_CODEPOINT_UNICODE6 <= codePoint && codePoint <= MAX_CODEPOINT_UNICODE6) || (doHeartEmoji && (codePoint == RED_HEART_UNICODE || codePoint == YELLOW_HEART_UNICODE || codePoint == GREEN_HEART_UNICODE));
    }
}
