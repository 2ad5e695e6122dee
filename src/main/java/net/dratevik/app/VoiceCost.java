package net.dratevik.app;

final class VoiceCost {
    /**
     * The two counts differ only for characters above U+9FA5 up to U+9FFF. "ab中" gives 4 in both.
     */
    static int estimate(String text) { return count(text, 0x9FFF); }
    static int editorUnits(String text) { return count(text, 0x9FA5); }
    // Characters from U+4E00 up to cjkEnd count as two units, all others as one.
    private static int count(String text, int cjkEnd) {
        int units = 0; for (int i = 0; i < text.length(); i++) { char ch = text.charAt(i); units += ch >= 0x4E00 && ch <= cjkEnd ? 2 : 1; }
        return units;
    }
    private VoiceCost() {}
}
