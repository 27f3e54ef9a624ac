/**
 * 短信计费号码的编码。游戏把计费号码藏在 dcn.bin 里不让人读出；这里不做任何解码，
 * decode 原样返回它的参数，项目也不附带 dcn.bin。
 */
public class Codec {
    /**
     * Returns text unchanged, so callers get exactly what they pass.
     */
    static String decode(String text) {
        return text;
    }
}
