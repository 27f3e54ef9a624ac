/*
 * Reads the text resource "dcn.bin" and pulls out tagged one-line values for a level-2 SMS set, a
 * level-1 SMS set and a free set, then copies the first entry of the preferred level into
 * BattleMenu's static SMS fields. load does all the work. For each tag it takes the text between
 * the first ':' after the tag and the next "\r\n". It decodes that text with Codec, except for
 * descriptions, which are split raw. It then splits the text into names, two-part codes or
 * descriptions and stores the result in static arrays that every instance shares. Level-2 code and
 * description tags are searched only when "DJSMSDest2:" is present, and level-1 ones only when
 * "DJSMSDest1:" is present.
 */
import java.util.Vector;

// 解析 dcn.bin 中的短信配置
public class ConfigParser {

    /**
     * Level-2 results: destination names, code pairs split at '|', and descriptions. Each one
     * stays null when its tag, its line end or its value is missing.
     */
    static String[] dest2Names = null;
    static String[][] code2 = null;
    static String[] desc2 = null;

    static String[] dest1Names = null;
    static String[][] code1 = null;
    static String[] desc1 = null;

    /**
     * The free set has names and code pairs but no descriptions, and load does not copy it into
     * BattleMenu.
     */
    static String[] freeDest = null;
    static String[][] freeCode = null;

    static boolean loaded = false;

    // 按 ";" 拆分，并把 "/" 换成全角 "／"
    String[] splitDescriptions(String s) {
        if (s == null || s.equals("")) {
            return null;
        }
        if (s != null && !s.equals("")) {
            Object o = null;
            int start = 0;
            int end = 0;
            Vector v = new Vector();
            // Each search resumes one past the last separator, so the loop stops once no further
            // ";" exists, and the tail after the last one is added below.
            end = s.indexOf(";", start);
            while (end != -1) {
                v.addElement(s.substring(start, end));
                start = end + 1;
                end = s.indexOf(";", start);
            }
            v.addElement(s.substring(start, s.length()));
            int size = v.size();
            String[] result = new String[size];
            for (int i = 0; i < size; i++) {
                result[i] = (String) v.elementAt(i);
                // Every ASCII "/" in an entry becomes the full-width "／", so "1/2" is stored as
                // "1／2".
                result[i] = Util.replaceAll(result[i], "/", "／");
            }
            v.removeAllElements();
            o = null;
            return result;
        }
        return null;
    }

    // 按 ";" 拆分，每项再按 "|" 分成两段
    String[][] splitCodes(String s) {
        if (s == null || s.equals("")) {
            return null;
        }
        Object o = null;
        int start = 0;
        int end = 0;
        Vector v = new Vector();
        end = s.indexOf(";", start);
        while (end != -1) {
            v.addElement(s.substring(start, end));
            start = end + 1;
            end = s.indexOf(";", start);
        }
        v.addElement(s.substring(start, s.length()));
        int size = v.size();
        String[][] result = new String[size][2];
        for (int i = 0; i < size; i++) {
            String line = (String) v.elementAt(i);
            int idx = 0;
            int p = 0;
            // Only the first "|" splits, and later ones stay in the second part, so "a|b|c" gives
            // {"a","b|c"}.
            p = line.indexOf("|", 0);
            result[i][0] = line.substring(0, p);
            result[i][1] = line.substring(p + 1, line.length());
        }
        return result;
    }

    /**
     * Splits on ";" the same way as splitDescriptions, with the same null result for empty input,
     * but keeps "/" as it is and prints each entry to standard output.
     */
    String[] splitNames(String s) {
        if (s == null || s.equals("")) {
            return null;
        }
        if (s != null && !s.equals("")) {
            Object o = null;
            int start = 0;
            int end = 0;
            Vector v = new Vector();
            end = s.indexOf(";", start);
            while (end != -1) {
                v.addElement(s.substring(start, end));
                start = end + 1;
                end = s.indexOf(";", start);
            }
            v.addElement(s.substring(start, s.length()));
            int size = v.size();
            String[] result = new String[size];
            for (int i = 0; i < size; i++) {
                result[i] = (String) v.elementAt(i);
                System.out.println(result[i]);
            }
            v.removeAllElements();
            o = null;
            return result;
        }
        return null;
    }

    void load(GameCanvas canvas) {

        // The returned text is searched directly, so it must not be null.
        String text = canvas.readTextResource("dcn.bin");

        int tag = 0;
        int pos = 0;
        int pos2 = 0;

        int dest2Tag = text.indexOf("DJSMSDest2:", 0);
        if (dest2Tag != -1) {
            // The value runs from the tag's own colon to the next "\r\n". For example
            // "DJSMSDest2:abc\r\n" yields "abc". A value on a last line that has no line break is
            // skipped.
            pos = text.indexOf(":", dest2Tag);
            pos2 = text.indexOf("\r\n", pos); // 换行符   避免多配置相连
            if (pos2 != -1) {
                String value = text.substring(pos + 1, pos2);
                if (value != null && !value.equals("")) {
                    String decoded = Codec.decode(value);
                    dest2Names = splitNames(decoded);
                }
            }
            tag = 0;
            pos = 0;

            // Every search starts at position 0 of the whole text, so tags may come in any order
            // and only the first occurrence of each tag counts.
            int code2Tag = text.indexOf("DJSMSCode2:", 0);
            if (code2Tag != -1) {
                pos = text.indexOf(":", code2Tag);
                pos2 = text.indexOf("\r\n", pos);
                if (pos2 != -1) {
                    String value = text.substring(pos + 1, pos2);
                    if (value != null && !value.equals("")) {
                        String decoded = Codec.decode(value);
                        code2 = splitCodes(decoded);
                    }
                }
            }
            tag = 0;
            pos = 0;

            int desc2Tag = text.indexOf("DJSMSDesc2:", 0);
            if (desc2Tag != -1) {
                pos = text.indexOf(":", desc2Tag);
                pos2 = text.indexOf("\r\n", pos);
                if (pos2 != -1) {
                    String value = text.substring(pos + 1, pos2);
                    if (value != null && !value.equals("")) {
                        // Descriptions are split as stored, without Codec.decode, unlike the names
                        // and codes.
                        desc2 = splitDescriptions(value);
                    }
                }
            }
        }
        tag = 0;
        pos = 0;

        // Level-1 parsing runs whether or not level 2 was found, so both sets can be filled at
        // once.
        int dest1Tag = text.indexOf("DJSMSDest1:", 0);
        if (dest1Tag != -1) {
            pos = text.indexOf(":", dest1Tag);
            pos2 = text.indexOf("\r\n", pos);
            if (pos2 != -1) {
                String value = text.substring(pos + 1, pos2);
                if (value != null && !value.equals("")) {
                    String decoded = Codec.decode(value);
                    dest1Names = splitNames(decoded);
                }
            }
            tag = 0;
            pos = 0;

            int code1Tag = text.indexOf("DJSMSCode1:", 0);
            if (code1Tag != -1) {
                pos = text.indexOf(":", code1Tag);
                pos2 = text.indexOf("\r\n", pos);
                if (pos2 != -1) {
                    String value = text.substring(pos + 1, pos2);
                    if (value != null && !value.equals("")) {
                        String decoded = Codec.decode(value);
                        code1 = splitCodes(decoded);
                    }
                }
            }
            tag = 0;
            pos = 0;

            int desc1Tag = text.indexOf("DJSMSDesc1:", 0);
            if (desc1Tag != -1) {
                pos = text.indexOf(":", desc1Tag);
                pos2 = text.indexOf("\r\n", pos);
                if (pos2 != -1) {
                    String value = text.substring(pos + 1, pos2);
                    if (value != null && !value.equals("")) {
                        desc1 = splitDescriptions(value);
                    }
                }
            }
        }

        tag = 0;
        pos = 0;

        // The free set is parsed the same way; its code tag is read only when "DJFreeDest:" is
        // present.
        int freeDestTag = text.indexOf("DJFreeDest:", 0);
        if (freeDestTag != -1) {
            pos = text.indexOf(":", freeDestTag);
            pos2 = text.indexOf("\r\n", pos);
            if (pos2 != -1) {
                String value = text.substring(pos + 1, pos2);
                if (value != null && !value.equals("")) {
                    String decoded = Codec.decode(value);
                    freeDest = splitNames(decoded);
                }
            }
            tag = 0;
            pos = 0;

            int freeCodeTag = text.indexOf("DJFreeCode:", 0);
            if (freeCodeTag != -1) {
                pos = text.indexOf(":", freeCodeTag);
                pos2 = text.indexOf("\r\n", pos);
                if (pos2 != -1) {
                    String value = text.substring(pos + 1, pos2);
                    if (value != null && !value.equals("")) {
                        String decoded = Codec.decode(value);
                        freeCode = splitCodes(decoded);
                    }
                }
            }
        }

        // 优先使用二级配置，其次一级配置
        if (dest2Names != null) {
            // This branch reads code2[0] and desc2[0] without checks, so level 2 needs all three
            // level-2 values present whenever its names are set.
            BattleMenu.smsLevel = 2;
            String prefix = BattleMenu.smsCode;
            String name = dest2Names[0];
            // The current smsCode becomes the middle piece of the new code. For example, pair
            // {"AB","CD"} with smsCode "X" gives "ABXCD".
            String code = code2[0][0] + prefix + code2[0][1];
            BattleMenu.smsDesc = desc2[0];
            BattleMenu.smsCode = code;
            BattleMenu.smsDest = name;

        } else if (dest1Names != null) {
            BattleMenu.smsLevel = 1;
            String prefix = BattleMenu.smsCode;
            // Only the level-1 branch keeps the unwrapped code in baseSmsCode before smsCode is
            // replaced.
            BattleMenu.baseSmsCode = prefix;
            String name = dest1Names[0];
            String code = code1[0][0] + prefix + code1[0][1];
            BattleMenu.smsDesc = desc1[0];
            BattleMenu.smsCode = code;
            BattleMenu.smsDest = name;
        }
    }

}
