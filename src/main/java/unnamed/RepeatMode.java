/*
 * Repeat setting with an integer code. fromCode maps 1 and 2 to their modes and any other value to
 * REPEAT_NONE, next cycles NONE to ALL to ONE to NONE, and getLabelResId gives each mode's label
 * string.
 */
package unnamed;

public enum RepeatMode {
    REPEAT_NONE(0), REPEAT_ONE(1), REPEAT_ALL(2);

    private int code;

    RepeatMode(int code) {
        this.code = code;
    }

    public static RepeatMode fromCode(int code) {
        return code == 1 ? REPEAT_ONE : (code == 2 ? REPEAT_ALL : REPEAT_NONE);
    }


    public int getCode() {
        return code;
    }

    /**
     * Cycle order differs from code order: REPEAT_ALL (2) is followed by REPEAT_ONE (1).
     */
    public RepeatMode next() {
        switch (this) {
            case REPEAT_ALL:
                return REPEAT_ONE;
            case REPEAT_ONE:
                return REPEAT_NONE;
            default:
                return REPEAT_ALL;
        }
    }

    public int getLabelResId() {
        int id;
        switch (this) {
            case REPEAT_ALL:
                id = R.string.repeat_all;
                break;
            case REPEAT_ONE:
                id = R.string.repeat_one;
                break;
            default:
                id = R.string.repeat_off;
                break;
        }
        return id;
    }
}
