/**
 * Holds four spacing values, 10, 15, 30 and 45 passed through BaseCanvas.scale, plus four aliases
 * that reuse them one size up, with baseOffset taking the smallest.
 */
public interface Offsets {
    public static final int smallStep = BaseCanvas.scale(10);
    public static final int mediumStep = BaseCanvas.scale(15);
    public static final int largeStep = BaseCanvas.scale(30);
    public static final int hugeStep = BaseCanvas.scale(45);
    public static final int smallOffset = Offsets.mediumStep;
    public static final int mediumOffset = Offsets.largeStep;
    public static final int largeOffset = Offsets.hugeStep;
    public static final int baseOffset = Offsets.smallStep;
}
