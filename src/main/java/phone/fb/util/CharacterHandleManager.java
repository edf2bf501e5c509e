/*
 * Maps kana and Latin letters to the head character of an index group and converts hiragana or
 * full-width katakana to half-width katakana. getKanaSymbolChar and getAlphabetSymbolChar return a
 * group's head character, or '1' for anything they do not cover. hiraganaToKatakana shifts
 * hiragana into the full-width katakana block and hands the result to the String form of
 * zenkakuKatakanaToHankakuKatakana, which looks each character up through the char form and the
 * two parallel tables.
 */
package phone.fb.util;

/**
 * Katakana <-> Hiragana <-> Englishの変換を行うクラス
 */
public class CharacterHandleManager {

    // 全角カタカナのUnicodeテーブル
    private static final char [] ZENKAKU_KATAKANA =
            { 'ァ','ア','ィ','イ','ゥ','ウ','ェ','エ','ォ','オ','カ',
                    'ガ','キ','ギ','ク','グ','ケ','ゲ','コ','ゴ','サ','ザ',
                    'シ','ジ','ス','ズ','セ','ゼ','ソ','ゾ','タ','ダ','チ',
                    'ヂ','ッ','ツ','ヅ','テ','デ','ト','ド','ナ','ニ',
                    'ヌ','ネ','ノ','ハ','バ','パ','ヒ','ビ','ピ',
                    'フ','ブ','プ','ヘ','ベ','ペ','ホ','ボ','ポ',
                    'マ','ミ','ム','メ','モ','ャ','ヤ',
                    'ュ','ユ', 'ョ','ヨ','ラ','リ',
                    'ル','レ','ロ','ヮ','ワ', 'ヰ','ヱ','ヲ','ン','ヴ',
                    'ヵ','ヶ'
            };

    // 半角カナの文字列表記され配列
    private static final String [] HANKAKU_KATAKANA =
            {
                    "ｧ","ｱ","ｨ","ｲ","ｩ","ｳ","ｪ","ｴ","ｫ","ｵ","ｶ",
                    "ｶﾞ","ｷ","ｷﾞ","ｸ","ｸﾞ","ｹ","ｹﾞ","ｺ","ｺﾞ","ｻ","ｻﾞ",
                    "ｼ","ｼﾞ","ｽ","ｽﾞ","ｾ","ｾﾞ","ｿ","ｿﾞ","ﾀ","ﾀﾞ","ﾁ",
                    "ﾁﾞ","ｯ","ﾂ","ﾂﾞ","ﾃ","ﾃﾞ","ﾄ","ﾄﾞ","ﾅ","ﾆ",
                    "ﾇ","ﾈ","ﾉ","ﾊ","ﾊﾞ","ﾊﾟ",
                    "ﾋ","ﾋﾞ","ﾋﾟ","ﾌ","ﾌﾞ","ﾌﾟ","ﾍ","ﾍﾞ","ﾍﾟ",
                    "ﾎ","ﾎﾞ","ﾎﾟ",
                    "ﾏ","ﾐ","ﾑ","ﾒ","ﾓ","ｬ","ﾔ",
                    "ｭ","ﾕ","ｮ","ﾖ","ﾗ","ﾘ",
                    "ﾙ","ﾚ","ﾛ","ﾜ","ﾜ","ｲ","ｴ","ｦ","ﾝ","ｳﾞ",
                    "ｶ","ｹ"
            };

    // 全角カタカナの範囲の先頭と末尾の文字
    private static final char ZENKAKU_KATAKANA_FIRST_CHAR = ZENKAKU_KATAKANA[0];
    /**
     * Both tables hold 86 entries, and the entry at offset n of HANKAKU_KATAKANA is the half-width
     * form of the full-width letter at offset n. The full-width table lists consecutive code
     * points, so the char overload can index by the character minus the first entry, and these two
     * bounds close that range.
     */
    private static final char ZENKAKU_KATAKANA_LAST_CHAR = ZENKAKU_KATAKANA[ZENKAKU_KATAKANA.length - 1];

    /**
     *
     * 50音 index取得ようのCharを求める
     *
     * @param initial
     *
     * @return カタカナは含まない HIRAGANA CHARをRETURN
     */
    static public char getKanaSymbolChar(char initial)
    {
        // Checks run in order and the first match wins. Each branch gathers the half-width,
        // hiragana and full-width katakana ranges of one row and returns that row's hiragana head;
        // for example 0x30AB falls in 0x30AB..0x30B4 and returns 0x304B.
        if ((initial >= 0xFF71 && initial <= 0xFF75)
                || (initial >= 0x3041 && initial <= 0x304A)
                || (initial >= 0x30A1 && initial <= 0x30AA)
                || (initial >= 0xFF67 && initial <= 0xFF6B)) {
            return 0x3042;
        }
        if ((initial >= 0xFF76 && initial <= 0xFF7A) || (initial >= 0x304B && initial <= 0x3054)
                || (initial >= 0x30AB && initial <= 0x30B4)) {
            return 0x304B;
        }
        if ((initial >= 0xFF7B && initial <= 0xFF7F) || (initial >= 0x3055 && initial <= 0x305E)
                || (initial >= 0x30B5 && initial <= 0x30BE)) {
            return 0x3055;
        }
        if ((initial >= 0xFF80 && initial <= 0xFF84)
                || (initial == 0xFF6F)
                || (initial >= 0x305F && initial <= 0x3069)
                || (initial >= 0x30BF && initial <= 0x30C9)) {
            return 0x305F;
        }
        if ((initial >= 0xFF85 && initial <= 0xFF89)
                || (initial >= 0x306A && initial <= 0x306E)
                || (initial >= 0x30CA && initial <= 0x30CE)) {
            return 0x306A;
        }
        if ((initial >= 0xFF8A && initial <= 0xFF8E)
                || (initial >= 0x306F && initial <= 0x307D)
                || (initial >= 0x30CF && initial <= 0x30DD)) {
            return 0x306F;
        }
        if ((initial >= 0xFF8F && initial <= 0xFF93)
                || (initial >= 0x307E && initial <= 0x3082)
                || (initial >= 0x30DE && initial <= 0x30E2)) {
            return 0x307E;
        }
        // This row also takes the small half-width letters 0xFF6C..0xFF6E.
        if ((initial >= 0xFF94 && initial <= 0xFF96)
                || (initial >= 0x3083 && initial <= 0x3088)
                || (initial >= 0x30E3 && initial <= 0x30E8)
                || (initial >= 0xFF6C && initial <= 0xFF6E)
                || (initial >= 0x30E3 && initial <= 0x30E7)) {
            return 0x3084;
        }
        if ((initial >= 0xFF97 && initial <= 0xFF9B)
                || (initial >= 0x3089 && initial <= 0x308D)
                || (initial >= 0x30E9 && initial <= 0x30ED)) {
            return 0x3089;
        }
        if ((initial >= 0xFF9C && initial <= 0xFF9D)
                || (initial == 0xFF66)
                || (initial >= 0x308E && initial <= 0x3093)
                || (initial >= 0x30EE && initial <= 0x30F3)) {
            return 0x308F;
        }
        // Anything outside these ranges, including Latin letters, digits and kanji, returns '1'.
        return '1';
    }

    static public char getAlphabetSymbolChar(char initial)
    {
        // Only ASCII letters are folded, both cases to upper case; for example 'q' gives 'Q'.
        // Anything else, full-width letters and digits included, gives '1', the same fallback as
        // getKanaSymbolChar.
        switch(initial)
        {
            case 'a':
            case 'A':
                return 'A';
            case 'b':
            case 'B':
                return 'B';
            case 'c':
            case 'C':
                return 'C';
            case 'd':
            case 'D':
                return 'D';
            case 'e':
            case 'E':
                return 'E';
            case 'f':
            case 'F':
                return 'F';
            case 'g':
            case 'G':
                return 'G';
            case 'h':
            case 'H':
                return 'H';
            case 'i':
            case 'I':
                return 'I';
            case 'j':
            case 'J':
                return 'J';
            case 'k':
            case 'K':
                return 'K';
            case 'l':
            case 'L':
                return 'L';
            case 'm':
            case 'M':
                return 'M';
            case 'n':
            case 'N':
                return 'N';
            case 'o':
            case 'O':
                return 'O';
            case 'p':
            case 'P':
                return 'P';
            case 'q':
            case 'Q':
                return 'Q';
            case 'r':
            case 'R':
                return 'R';
            case 's':
            case 'S':
                return 'S';
            case 't':
            case 'T':
                return 'T';
            case 'u':
            case 'U':
                return 'U';
            case 'v':
            case 'V':
                return 'V';
            case 'w':
            case 'W':
                return 'W';
            case 'x':
            case 'X':
                return 'X';
            case 'y':
            case 'Y':
                return 'Y';
            case 'z':
            case 'Z':
                return 'Z';
            default:
                return '1';
        }
    }

    /**
     *
     * 平仮名 → 片仮名
     *
     * @param src 平仮名文字列
     * @return 片仮名文字列
     */
    public static String hiraganaToKatakana(String src) {

        // The buffer starts as a copy of src, so characters that are not hiragana keep their
        // place; a null src throws NullPointerException here.
        StringBuffer sb = new StringBuffer(src);

        // 変換
        for (int i = 0; i < sb.length(); i++) {
            // Hiragana from 0x3041 to 0x3093 move by the fixed gap to the katakana block: 0x3042
            // plus (0x30A1 minus 0x3041) gives 0x30A2.
            char c = sb.charAt(i);

            // 平仮名の場合
            if (c >= '\u3041' && c <= '\u3093') {
                // 片仮名に変換
                sb.setCharAt(i, (char) (c - '\u3041' + '\u30A1'));
            }
        }


        // 変換文字列の取得・返却
        String zenkakuKatakana = sb.toString();
        // The result is half-width, not full-width katakana. Any character outside the katakana
        // range is kept as it is by the next step.
        return zenkakuKatakanaToHankakuKatakana(zenkakuKatakana);
    }

    /**
     *
     * 全角カタカナ文字列を半角カタカナ文字列に変換する。
     *
     * @param zenkakuKatakana 全角カタカナ文字
     * @return 半角カタカナ文字列。全角カタカナ文字でなければ入力された文字がそのまま返される。
     */
    public static String zenkakuKatakanaToHankakuKatakana(char zenkakuKatakana) {

        // 全角カタカナ文字でない場合は文字をそのまま返す
        if (zenkakuKatakana < ZENKAKU_KATAKANA_FIRST_CHAR
                || zenkakuKatakana > ZENKAKU_KATAKANA_LAST_CHAR) {
            // Callable with any char, so a character outside the table's range comes back as a
            // one-character string.
            return String.valueOf(zenkakuKatakana);
        }

        // The offset from the table's first entry picks the half-width string. For example, 'ガ' is
        // at offset 11 and gives "ｶﾞ", two characters, so output can be longer than input; some
        // letters share an entry, as 'ヵ' and 'カ' both give "ｶ".
        return HANKAKU_KATAKANA[zenkakuKatakana - ZENKAKU_KATAKANA_FIRST_CHAR];
    }

    /**
     *
     * 全角カタカナ文字列を半角カタカナ文字列に変換する。
     *
     * @param zenkakuKatakana 全角カタカナ文字列
     * @return 半角カタカナ文字列。全角カタカナ文字列が入力された場合、それを半角化した文字列を返します。
     */
    public static String zenkakuKatakanaToHankakuKatakana(String zenkakuKatakana) {

        // A buffer collects the output because one input character can add one or two characters.
        StringBuffer sb = new StringBuffer();
        // 変換
        for (int i = 0; i < zenkakuKatakana.length(); i++) {
            char c = zenkakuKatakana.charAt(i);
            // Characters outside this range are copied through; for example "アa" becomes "ｱa".
            if (c >= '\u30A1' && c <= '\u30F6') {
                // This range equals the table's first and last entries, so the lookup index stays
                // between 0 and 85.
                String hankakuKatakana = zenkakuKatakanaToHankakuKatakana(c);
                sb.append(hankakuKatakana);
            } else {
                sb.append(c);
            }
        }
        // An empty input returns an empty string.
        return sb.toString();
    }

}
