/*
 * Pairs an integer code with an array of font infos, both public final fields set once by the
 * constructor.
 */
package app.ui;

import androidx.core.provider.FontsContractCompat;

public final class CharacteristicSet {
    public final int code;
    public final FontsContractCompat.FontInfo[] characteristics;

    @Deprecated
    public CharacteristicSet(int code, FontsContractCompat.FontInfo[] chars) {
        this.code = code;
        this.characteristics = chars;
    }
}
